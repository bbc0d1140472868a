// Stand-in for the outside tool that runs the chat service's MongoDB upgrade scripts against its
// MongoDB. Neither a MongoDB server nor its shell can be had from Debian's or Maven Central's
// packages, so this one does not run them: it reads each script (*.js) of the folder in name
// order, checks that it is JavaScript that compiles, and keeps it in RUN ("database path").
// It answers as the tool does: status "1" when all are good; else status "0" with msg, and the
// script (mongoScript) and file (scriptFilePath) that failed.
package com.weaver.mongodb.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.script.Compilable;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class MongodbInit {

    public static final List<String> RUN = new CopyOnWriteArrayList<>();

    public static Map<String, Object> runMongodbScript(String scriptDir, Map<String, Object> params) throws IOException {
        Map<String, Object> result = new HashMap<>();
        for (String key : Arrays.asList("username", "password", "database")) {
            if (params.get(key) == null || params.get(key).toString().isEmpty()) {
                result.put("status", "0");
                result.put("msg", "no " + key);
                return result;
            }
        }
        File[] scripts = new File(scriptDir).listFiles((dir, name) -> name.endsWith(".js"));
        scripts = scripts == null ? new File[0] : scripts;
        Arrays.sort(scripts);
        Compilable engine = (Compilable) new ScriptEngineManager().getEngineByName("js");
        for (File script : scripts) {
            String content = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
            try {
                engine.compile(content);
            } catch (ScriptException e) {
                result.put("status", "0");
                result.put("msg", e.getMessage());
                result.put("mongoScript", content);
                result.put("scriptFilePath", script.getAbsolutePath());
                return result;
            }
            RUN.add(params.get("database") + " " + script.getAbsolutePath());
        }
        result.put("status", "1");
        result.put("msg", scripts.length + " scripts");
        return result;
    }
}
