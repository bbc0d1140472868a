package weaver.monitor.upgrade.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import weaver.monitor.upgrade.entity.PackageTypeEnum;

/**
 * An uploaded upgrade package: its file, code, check code and what it holds.
 */
@Data
public class UpPackageFile {

    private String pgFileName;

    private String pgCode;

    private String pgFullPath;

    private String decryptPgFullPath;

    private String rootDir = "ecology";

    private String md5Code;

    private long pglength;

    private String checkCode;

    private int checkpass;

    private String emonitorUpgPath;

    private PackageTypeEnum pgType;

    private String lable;

    private String sysVersion;

    private List<String> serverDirNames;

    private Map<String, UpPackageVersion> packageVersionMap;

    /**
     * The versions of one service that the package brings.
     */
    @Data
    public static class UpPackageVersion {

        private String serverName;

        private List<String> curServiceVer = new ArrayList<>();
    }
}
