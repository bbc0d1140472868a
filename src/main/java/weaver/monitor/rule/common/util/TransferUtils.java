package weaver.monitor.rule.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.transfer.pojo.TransferInfo;

/**
 * The service packages of a migration, in the transfer folder of the monitor's home: one folder
 * per service, named as the service's folder was, holding the service's package (a zip file).
 */
public class TransferUtils {

    /**
     * The transfer folder, under the monitor's home.
     */
    public static final String TRANSFER = "transfer";

    /**
     * The folders a service package holds, separated by spaces: the application (webapps) and its
     * version files (version).
     */
    public static String warDirs = "webapps version";

    /**
     * The packages in the transfer folder, by folder name: name is the folder's, the path (under
     * the monitor's home) is that of the first zip file in it by name, besides the version.zip that
     * the installation makes there. None when the transfer folder is missing.
     */
    public static ArrayList<TransferInfo> getTransferInfos() {
        ArrayList<TransferInfo> transferInfos = new ArrayList<>();
        File[] dirs = new File(RuntimeUtil.getMonitorPath(), TRANSFER).listFiles(File::isDirectory);
        if (dirs == null) {
            return transferInfos;
        }
        Arrays.sort(dirs);
        for (File dir : dirs) {
            String[] packages = dir.list((d, name) -> name.endsWith(".zip") && !"version.zip".equals(name));
            if (packages == null || packages.length == 0) {
                continue;
            }
            Arrays.sort(packages);
            TransferInfo transferInfo = new TransferInfo();
            transferInfo.setName(dir.getName());
            transferInfo.setServerPathInEmonitor(TRANSFER + "/" + dir.getName() + "/" + packages[0]);
            transferInfos.add(transferInfo);
        }
        return transferInfos;
    }
}
