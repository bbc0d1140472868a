// Stand-in for hotswap.HookUtil, the outside library that installs the hot-swap hooks before an
// upgrade. Here initialize() only marks the hooks as installed, once.
package hotswap;

public class HookUtil {

    private static volatile boolean initialized;

    public static synchronized void initialize() {
        initialized = true;
    }
}
