package weaver.monitor.rule.common.middleware;

import java.io.File;

import weaver.monitor.core.PlatformConfigHelper.ServicesMidTypeEnum;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * What the machines that run the services are.
 */
public class MiddlewareContext {

    /**
     * Whether the machine with this ip has an ARM processor (uname -m run there by its robot).
     */
    public static boolean isArm(String ip) {
        String machine = XcShellUtils.doLinuxShellRemote(ip, "uname -m");
        return machine != null && (machine.contains("aarch64") || machine.contains("arm"));
    }

    /**
     * The middleware package of the current middleware (package/middleware/&lt;type&gt;.zip).
     */
    public static String getMiddlewarePkgPath() {
        return InstallConstant.PACKAGE_PATH + "middleware" + File.separator + ServicesMidTypeEnum.getMidType() + ".zip";
    }

    /**
     * Whether the middleware package is there to install from.
     */
    public static boolean prepareInstallPacket() {
        return new File(getMiddlewarePkgPath()).isFile();
    }

    /**
     * The part of a command that runs the middleware's install script in the folder the command
     * went to, its output cut to the end ("|tail").
     */
    public static String getInstallSh(String ip) {
        return ";sh install.sh -mid " + ServicesMidTypeEnum.getMidType() + (isArm(ip) ? " -arm" : "") + " -wars|tail";
    }

    /**
     * The folder of the deployed applications within the middleware's install folder.
     */
    public static String getDomainDirFragment() {
        return PlatformConfigHelper.isServicesTomcat() ? "webapps" : "domains/domain1/applications";
    }

    /**
     * The command that sets the memory (MB) of the application in the middleware's start scripts.
     */
    public static String getMemUpdateSh(String installPath, Long xmx, String warName) {
        return "sed -i -e 's/-Xmx[0-9]*[mMgG]/-Xmx" + xmx + "m/g' -e 's/-Xms[0-9]*[mMgG]/-Xms" + xmx + "m/g' " + installPath + "/bin/*.sh && echo true";
    }

    /**
     * The command that sets the port of the application in the middleware's server config.
     */
    public static String getServerUpdatePortSh(String installPath, String warName, Integer port) {
        return "sed -i '/<Connector/{/AJP/!s/port=\"[0-9]*\"/port=\"" + port + "\"/;}' " + installPath + "/conf/server.xml && echo true";
    }
}
