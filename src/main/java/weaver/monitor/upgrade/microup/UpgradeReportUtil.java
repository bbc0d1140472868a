/*
 * Builds the upgrade report for one task as JSON for a front-end table view. loadUpgradeReport
 * walks every ReportEnum value and calls loadReportByType. That method reads the task's rows of
 * that type through UpgradeReportMapper and hands them to one of three builders: file change, file
 * list or jar duplicate. Each builder defines the same four columns through constructColumn, turns
 * each report's JSON detail into table rows, totals the listed items and writes a summary line
 * with a risk level. Errors are printed and either skipped or shown as error rows, so the response
 * is always a success message.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.upgrade.domain.UpgradeReport.ReportEnum;
import weaver.monitor.upgrade.infrastructure.mapper.UpgradeReportMapper;
import weaver.monitor.util.Util;

/**
 * Holds no fields; every call creates its own mapper and JSON objects, so calls do not share
 * state.
 */
public class UpgradeReportUtil {

    /**
     *   升级报告展示
     */
    public JSONObject loadUpgradeReport(String taskId) {
        // Gets one summary block per report type that produced a non-empty result, kept in
        // ReportEnum declaration order.
        JSONArray resData = new JSONArray();
        try {
            ReportEnum[] enumList = ReportEnum.values();
            JSONObject parseJson;
            for (ReportEnum upReportEnum : enumList) {
                try {
                    // A failure for one type is printed and that type is skipped, so the other
                    // types are still reported.
                    parseJson = loadReportByType(taskId, upReportEnum);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                // Null comes back when the task has no rows of this type, or when the type is none
                // of the three handled by loadReportByType.
                if (parseJson == null || parseJson.isEmpty()) {
                    continue;
                }
                resData.add(parseJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The message is a success even when every type failed or none had data; upgradeReport is
        // added only if at least one block was collected.
        JSONObject resJson = UpHelper.successed("获取升级报告成功");
        if (!Util.isEmpty(resData)) {
            resJson.put("upgradeReport", resData);
        }
        return resJson;
    }

    /**
     *   获取不同类型的报告信息
     */
    public JSONObject loadReportByType(String taskId, ReportEnum upReportEnum) throws Exception {
        JSONObject resJson = null;
        UpgradeReportMapper mapper = new UpgradeReportMapper();
        // Rows are fetched by task id and the enum's key; an empty result returns null before any
        // builder is chosen.
        List<UpgradeReport> reports = mapper.getListInEM(taskId, upReportEnum.getKey());
        if (Util.isEmpty(reports)) {
            return resJson;
        }
        // If a builder throws, resJson stays null, so loadUpgradeReport leaves that type out.
        try {
            if (upReportEnum == ReportEnum.FILE_CHANGE) {
                resJson = getFileChangeReportDetail(reports);
            } else if (upReportEnum == ReportEnum.FILE_LIST) {
                resJson = getFileListReportDetail(reports);
            } else if (upReportEnum == ReportEnum.JAR_DUPLICATE) {
                resJson = getJarDuplicateReportDetail(reports);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resJson;
    }

    /**
     *   文件变动检查结果
     */
    public JSONObject getFileChangeReportDetail(List<UpgradeReport> reports) {
        JSONObject resJson = new JSONObject();
        JSONArray columnData = new JSONArray();
        JSONArray columns = new JSONArray();
        columns.add(constructColumn("服务名", "serverName", "15"));
        columns.add(constructColumn("ip", "ip", "15"));
        columns.add(constructColumn("类型", "detailType", ""));
        columns.add(constructColumn("详细内容", "content", "40%", true));
        int count = 0;
        for (UpgradeReport report : reports) {
            // The type is checked again, so rows of other types in the list are ignored; a report
            // with a blank detail adds no row and no count.
            if (report.getReportType() == ReportEnum.FILE_CHANGE && !Util.isBlank(report.getDetail())) {
                try {
                    // The detail must be a JSON object; a list key that is missing gives null and
                    // is skipped by the isEmpty checks below.
                    JSONObject detailJson = JSON.parseObject(report.getDetail());
                    JSONArray insertFileList = detailJson.getJSONArray("insertFileList");
                    JSONArray updateFileList = detailJson.getJSONArray("updateFileList");
                    JSONArray deleteFileList = detailJson.getJSONArray("deleteFileList");
                    JSONObject record;
                    if (!Util.isEmpty(insertFileList)) {
                        record = new JSONObject();
                        record.put("serverName", report.getServerName());
                        record.put("ip", report.getIp());
                        record.put("detailType", "新增文件：" + insertFileList.size() + "个");
                        // Content is the list's toString form, for example "[a.jsp, b.class]".
                        record.put("content", insertFileList.toJavaList(String.class).toString());
                        // count adds up files, not rows: a server with 3 inserted and 2 deleted
                        // files gives two rows and adds 5.
                        count += insertFileList.size();
                        columnData.add(record);
                    }
                    if (!Util.isEmpty(updateFileList)) {
                        record = new JSONObject();
                        record.put("serverName", report.getServerName());
                        record.put("ip", report.getIp());
                        record.put("detailType", "修改文件：" + updateFileList.size() + "个");
                        record.put("content", updateFileList.toJavaList(String.class).toString());
                        count += updateFileList.size();
                        columnData.add(record);
                    }
                    if (!Util.isEmpty(deleteFileList)) {
                        record = new JSONObject();
                        record.put("serverName", report.getServerName());
                        record.put("ip", report.getIp());
                        record.put("detailType", "删除文件：" + deleteFileList.size() + "个");
                        record.put("content", deleteFileList.toJavaList(String.class).toString());
                        count += deleteFileList.size();
                        columnData.add(record);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject record = new JSONObject();
                    record.put("serverName", report.getServerName());
                    record.put("ip", report.getIp());
                    record.put("detailType", "获取明细报告出错");
                    record.put("content", "出错详情：" + e);
                    columnData.add(record);
                }
            }
        }
        // The level depends on the total file count: up to 20 is risk, 21 to 50 is high risk,
        // above 50 is very high risk. For example, 35 gives 高风险. A total of 0 still builds a
        // block, so loadUpgradeReport includes it.
        String level = count <= 20 ? "风险：" : (count > 20 && count <= 50 ? "高风险：" : "超高风险：");
        // The summary always reports the check as not passed, followed by the total count.
        resJson.put("reportMain", "- " + level + "【" + ReportEnum.FILE_CHANGE.getName() + "】不通过，共检测到" + count + "个文件在升级前已发生过变动；");
        resJson.put("reportDetailColumns", columns);
        resJson.put("reportDetail", columnData);
        resJson.put("reportDetailTitle", "文件变动检查结果详情");
        // The raw total and the enum key are returned next to the text, so the caller can tell the
        // blocks apart and rank them.
        resJson.put("count", count);
        resJson.put("reportEnum", ReportEnum.FILE_CHANGE.getKey());
        return resJson;
    }

    /**
     *   文件列表检查结果
     */
    public JSONObject getFileListReportDetail(List<UpgradeReport> reports) {
        JSONObject resJson = new JSONObject();
        JSONArray columnData = new JSONArray();
        JSONArray columns = new JSONArray();
        columns.add(constructColumn("服务名", "serverName", "15"));
        columns.add(constructColumn("ip", "ip", "15"));
        columns.add(constructColumn("类型", "detailType", ""));
        columns.add(constructColumn("详细内容", "content", "40%", true));
        int count = 0;
        for (UpgradeReport report : reports) {
            // Only FILE_LIST rows with a non-blank detail are read; their changed files are taken
            // from the upgPrivateFile array.
            if (report.getReportType() == ReportEnum.FILE_LIST && !Util.isBlank(report.getDetail())) {
                try {
                    JSONObject detailJson = JSON.parseObject(report.getDetail());
                    JSONArray upgPrivateFile = detailJson.getJSONArray("upgPrivateFile");
                    if (!Util.isEmpty(upgPrivateFile)) {
                        JSONObject record = new JSONObject();
                        record.put("serverName", report.getServerName());
                        record.put("ip", report.getIp());
                        // The type column shows the report's own title, and each report makes at
                        // most one row.
                        record.put("detailType", report.getTitle());
                        record.put("content", upgPrivateFile.toJavaList(String.class).toString());
                        count += upgPrivateFile.size();
                        columnData.add(record);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject record = new JSONObject();
                    record.put("serverName", report.getServerName());
                    record.put("ip", report.getIp());
                    record.put("detailType", "获取明细报告出错");
                    record.put("content", "出错详情：" + e);
                    columnData.add(record);
                }
            }
        }
        // The thresholds here are tighter: up to 10 is risk, 11 to 20 is high risk, above 20 is
        // very high risk. For example, 15 files give 高风险.
        String level_tmp = count <= 10 ? "风险：" : (count > 10 && count <= 20 ? "高风险：" : "超高风险：");
        resJson.put("reportMain", "- " + level_tmp + "【" + ReportEnum.FILE_LIST.getName() + "】不通过，共检测到" + count + "个文件与总部备案不一致；");
        resJson.put("reportDetailColumns", columns);
        resJson.put("reportDetail", columnData);
        resJson.put("reportDetailTitle", "文件列表检查结果详情");
        resJson.put("count", count);
        resJson.put("reportEnum", ReportEnum.FILE_LIST.getKey());
        return resJson;
    }

    /**
     *   获取jar包冲突详情
     */
    public JSONObject getJarDuplicateReportDetail(List<UpgradeReport> reports) {
        JSONObject resJson = new JSONObject();
        JSONArray columnData = new JSONArray();
        JSONArray columns = new JSONArray();
        columns.add(constructColumn("服务名", "serverName", "15"));
        columns.add(constructColumn("ip", "ip", "15"));
        columns.add(constructColumn("类型", "detailType", ""));
        columns.add(constructColumn("详细内容", "content", "40%", true));
        int count = 0;
        for (UpgradeReport report : reports) {
            // Only JAR_DUPLICATE rows with a non-blank detail are read; the conflicting jars come
            // from the duplicateJars array.
            if (report.getReportType() == ReportEnum.JAR_DUPLICATE && !Util.isBlank(report.getDetail())) {
                try {
                    JSONObject detailJson = JSON.parseObject(report.getDetail());
                    JSONArray duplicateJars = detailJson.getJSONArray("duplicateJars");
                    if (!Util.isEmpty(duplicateJars)) {
                        JSONObject record = new JSONObject();
                        record.put("serverName", report.getServerName());
                        record.put("ip", report.getIp());
                        record.put("detailType", report.getTitle());
                        record.put("content", duplicateJars.toJavaList(String.class).toString());
                        // count adds one per entry in duplicateJars, summed over all servers.
                        count += duplicateJars.size();
                        columnData.add(record);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject record = new JSONObject();
                    record.put("serverName", report.getServerName());
                    record.put("ip", report.getIp());
                    record.put("detailType", "获取明细报告出错");
                    record.put("content", "出错详情：" + e);
                    columnData.add(record);
                }
            }
        }
        // Jar conflicts always get the plain risk level whatever the count, and the text says they
        // were handled automatically.
        resJson.put("reportMain", "- " + "风险：" + "【" + ReportEnum.JAR_DUPLICATE.getName() + "】" + " 升级过程中共检测到" + count + "项Jar包冲突" + ",已自动处理；");
        resJson.put("reportDetailColumns", columns);
        resJson.put("reportDetail", columnData);
        resJson.put("reportDetailTitle", "Jar包冲突检查结果详情");
        resJson.put("count", count);
        resJson.put("reportEnum", ReportEnum.JAR_DUPLICATE.getKey());
        return resJson;
    }

    /**
     *   前端表格组装
     */
    private static JSONObject constructColumn(String coloumName, String coloumField, String length) {
        JSONObject json = new JSONObject();
        // title is the column header and dataIndex is the row key it reads, which must match the
        // keys put into each record.
        json.put("title", coloumName);
        json.put("dataIndex", coloumField);
        // A blank length leaves out width; the type column is built this way, while other widths
        // such as "15" or "40%" are stored as given.
        if (!Util.isBlank(length)) {
            json.put("width", length);
        }
        return json;
    }

    /**
     *   前端表格组装
     */
    private static JSONObject constructColumn(String coloumName, String coloumField, String length, boolean showTitle) {
        // Adds an ellipsis object holding showTitle to the base column; only the content column is
        // built with this overload.
        JSONObject json = constructColumn(coloumName, coloumField, length);
        JSONObject json1 = new JSONObject();
        json1.put("showTitle", showTitle);
        json.put("ellipsis", json1);
        return json;
    }
}
