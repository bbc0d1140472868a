package weaver.monitor.rule.common.ui.services.aroundInstall;

import weaver.monitor.rule.common.util.LinuxOP;

/**
 * Installs a headless Google Chrome container (debugging port 9222) on each machine that hosts
 * the prints service, which renders pages into PDF with it.
 */
public class GoogleChromeInstallHelper extends PrintsServiceContainerInstallHelper {

    @Override
    protected String getName() {
        return "google-chrome";
    }

    @Override
    protected String getCheckCommand() {
        return "docker exec google-chrome /opt/google/chrome/google-chrome --version";
    }

    @Override
    protected String getCheckText() {
        return "Google Chrome";
    }

    @Override
    protected String getInstallPathKey() {
        return "google_chrome_install_path";
    }

    @Override
    protected String getRunOptions() {
        return "-p [serverPort]:9222 ";
    }

    /**
     * The first free port from 9222 on the machine, 9222 when none is found.
     */
    @Override
    protected String fillRunOptions(String cmd, String ip) {
        int serverPort = LinuxOP.getAvailablePort(ip, 9222);
        if (serverPort == 0) {
            serverPort = 9222;
        }
        return cmd.replace("[serverPort]", serverPort + "");
    }
}
