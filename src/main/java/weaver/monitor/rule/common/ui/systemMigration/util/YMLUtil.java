package weaver.monitor.rule.common.ui.systemMigration.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * YAML files of the migration.
 */
public class YMLUtil {

    /**
     * Writes the IM proxy's file: the addresses of the IM nodes as the list addrs, in a flow
     * list as the IM's other yml files hold theirs (addrs: [a, b]). False when there are no nodes
     * or the file can't be written.
     */
    public static boolean writerForYml(String path, List<String> imNodeIps) {
        if (imNodeIps == null || imNodeIps.isEmpty()) {
            SystemMigrationLogger.info("没有IM节点，不生成" + path);
            return false;
        }
        Map<String, Object> proxy = new LinkedHashMap<>();
        proxy.put("addrs", imNodeIps);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.AUTO);
        File file = new File(path);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(proxy, out);
            return true;
        } catch (IOException e) {
            SystemMigrationLogger.info("生成" + path + "失败:" + e);
            return false;
        }
    }
}
