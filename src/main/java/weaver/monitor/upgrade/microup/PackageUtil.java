package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.upgrade.domain.UpPackageFile;

/**
 * Checks of the uploaded packages.
 */
public class PackageUtil {

    /**
     * Whether the check code given with the package is its MD5 (case does not count).
     */
    public JSONObject checkCode(UpPackageFile upg, String checkCode) {
        if (upg.getMd5Code() != null && upg.getMd5Code().equalsIgnoreCase(checkCode)) {
            return UpHelper.successed("校验通过");
        }
        return UpHelper.failed("补丁包" + upg.getPgFileName() + "的校验码不正确");
    }
}
