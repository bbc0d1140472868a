package weaver.monitor.infracore.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jar replace rules of an upgrade package, as its check reads them.
 */
class JarUpgradeSemanticUtilTest {

    // fault: a rule with a condition and no deleteTargetJars adds its jars and is no syntax error
    @Test
    void aRuleWithoutDeleteTargetJarsAddsItsJars(@TempDir File dir) throws Exception {
        File rules = new File(dir, "replaceRule.json");
        Files.write(rules.toPath(), ("{\"replaceItemList\":[{\"sourceJars\":[\"weaver-base-api\"],"
                + "\"condition\":\"weaver-base-api >= \\\"1.0\\\"\",\"addTargetJars\":[\"weaver-new-1.0.jar\"]}]}")
                .getBytes(StandardCharsets.UTF_8));

        Map<String, Object> result = JarUpgradeSemanticUtil.getExeJars(new ArrayList<>(Collections.singletonList("weaver-base-api-1.2.jar")),
                rules.getPath());

        assertEquals(true, result.get("success"), String.valueOf(result));
        assertEquals(Collections.singleton("weaver-new-1.0.jar"), result.get("addJarSet"));
    }
}
