/*
 * Sorts uploaded file names into tomcat, jdk or unknown by substring match. It also checks
 * extensions against a short allow list and maps each sort to an upload folder name.
 */
package weaver.monitor.rule.common.ui.services.aroundService;

import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;

/**
 * 文件类型检测工具类
 */
public class FileTypeDetector {

    /**
     * 根据文件名检测中间件类型
     */
    public static String detectMiddlewareType(String fileName) {
        // A blank or null name yields null, which getRecommendedUploadDir maps to general-update.
        if (StrUtil.isBlank(fileName)) {
            return null;
        }

        // 检查是否包含特定关键词
        if (fileName.toLowerCase().contains("tomcat")) {
            return "tomcat";
        } else if (fileName.toLowerCase().contains("jdk") || fileName.toLowerCase().contains("java")) {
            return "jdk";
        } else if ("tomcat.tar.gz".equals(fileName)) {
            return "tomcat";
        }

        return null;
    }

    /**
     * 验证文件类型是否为允许的格式
     */
    public static boolean isAllowedFileType(String fileName) {
        // extName takes the text after the last dot, so archive.tar.gz yields gz and passes. The
        // comparisons are case-sensitive, so FILE.ZIP is rejected.
        String extension = FileNameUtil.extName(fileName);
        return "txt".equals(extension) ||
               "tar".equals(extension) ||
               "gz".equals(extension) ||
               "zip".equals(extension) ||
               fileName.endsWith("tar.gz");
    }

    /**
     * 获取推荐的上传目录
     */
    public static String getRecommendedUploadDir(String fileName) {
        String type = detectMiddlewareType(fileName);
        if ("tomcat".equals(type)) {
            return "tomcat-update";
        } else if ("jdk".equals(type)) {
            return "jdk-update";
        }
        return "general-update";
    }
}
