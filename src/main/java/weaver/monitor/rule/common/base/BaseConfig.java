package weaver.monitor.rule.common.base;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import weaver.monitor.common.RuntimeUtil;

/**
 * Where the monitor keeps the files it writes.
 */
public class BaseConfig {

    /**
     * Today's pool-information file of a server: data/poolinfo/&lt;ip&gt;_&lt;server&gt;/&lt;yyyy-MM-dd&gt;.txt in
     * the monitor's home, its folders made.
     */
    public static File getCurrentPoolInfoFile(String ip, String serverName) {
        File dir = new File(RuntimeUtil.getMonitorPath(), "data" + File.separator + "poolinfo" + File.separator + ip + "_" + serverName);
        dir.mkdirs();
        return new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
    }
}
