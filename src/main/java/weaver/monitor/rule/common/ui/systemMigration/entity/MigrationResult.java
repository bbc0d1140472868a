package weaver.monitor.rule.common.ui.systemMigration.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;

/**
 * How far the last migration got: which stages are done, so that a continued migration redoes
 * only the others. Every change is written at once to migration/MigrationResult.txt in the
 * monitor's home (JSON).
 */
public class MigrationResult {

    private String taskId;
    private String migrationUuid;
    private boolean around;
    private boolean server;
    private boolean config;
    private boolean docker = true;
    private boolean makeimage = true;

    private static File file() {
        return new File(EnvCheck.emonitorRootPath + "migration" + File.separator + "MigrationResult.txt");
    }

    /**
     * The stored result of the last migration, a new one when there is none.
     */
    public static MigrationResult get() {
        MigrationResult result = new MigrationResult();
        File file = file();
        if (file.isFile()) {
            JSONObject json;
            try {
                json = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            result.taskId = json.getString("taskId");
            result.migrationUuid = json.getString("migrationUuid");
            result.around = json.getBooleanValue("around");
            result.server = json.getBooleanValue("server");
            result.config = json.getBooleanValue("config");
            result.docker = json.getBooleanValue("docker");
            result.makeimage = json.getBooleanValue("makeimage");
        }
        return result;
    }

    private void save() {
        JSONObject json = new JSONObject();
        json.put("taskId", taskId);
        json.put("migrationUuid", migrationUuid);
        json.put("around", around);
        json.put("server", server);
        json.put("config", config);
        json.put("docker", docker);
        json.put("makeimage", makeimage);
        File file = file();
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), json.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Whether every stage is done.
     */
    public boolean isSuccess() {
        return around && server && config && docker && makeimage;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
        save();
    }

    public String getMigrationUuid() {
        return migrationUuid;
    }

    public void setMigrationUuid(String migrationUuid) {
        this.migrationUuid = migrationUuid;
        save();
    }

    public boolean getAround() {
        return around;
    }

    public void setAround(boolean around) {
        this.around = around;
        save();
    }

    public boolean getServer() {
        return server;
    }

    public void setServer(boolean server) {
        this.server = server;
        save();
    }

    public boolean getConfig() {
        return config;
    }

    public void setConfig(boolean config) {
        this.config = config;
        save();
    }

    public boolean getDocker() {
        return docker;
    }

    public boolean getMakeimage() {
        return makeimage;
    }
}
