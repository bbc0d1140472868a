// Stand-in for the APM agent jar (weaver-emonitor-runtime.jar) that the monitor loads into
// application JVMs through the attach API: it only records that it was loaded.
package standin.apm;

import java.lang.instrument.Instrumentation;

public class ApmAgentStandIn {

    public static void agentmain(String args, Instrumentation inst) {
        load(args);
    }

    public static void premain(String args, Instrumentation inst) {
        load(args);
    }

    private static void load(String args) {
        System.setProperty("standin.apm.loaded", "true");
        System.setProperty("standin.apm.args", args == null ? "" : args);
        System.err.println("APM agent stand-in loaded into pid " + ProcessHandle.current().pid()
                + " with args [" + (args == null ? "" : args) + "]");
    }
}
