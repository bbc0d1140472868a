/*
 * Collects Elasticsearch metrics on a cron schedule and stores them as rows through mapper beans.
 * process walks the servers registered under the name "elasticsearch", and for each one
 * getHttpCurlES fetches node stats and cluster health over HTTP and parses them with fastjson.
 * Each node's JSON sections go to parseJvm, parseThreadPool and praseIndices, which insert rows;
 * the cluster row is inserted after all node rows. All rows from one server's pass share one
 * timestamp string. The mapper beans are fetched from the Spring context when the class loads, so
 * the context must be ready before the first use.
 */
package weaver.monitor.rule.ESMonitor;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ESIndexData;
import weaver.monitor.rule.common.entity.ESJvmData;
import weaver.monitor.rule.common.entity.ESNodeData;
import weaver.monitor.rule.common.entity.ESSearchData;
import weaver.monitor.rule.common.entity.ESThreadPoolData;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ESIndexDataMapper;
import weaver.monitor.rule.common.mapper.ESJvmDataMapper;
import weaver.monitor.rule.common.mapper.ESNodeDataMapper;
import weaver.monitor.rule.common.mapper.ESSearchDataMapper;
import weaver.monitor.rule.common.mapper.ESThreadPoolDataMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.SpringContextUtil;

public class ESRule extends CronScheduleRuleTemplate{
    /**
     * Static and resolved once at class load, so the static helpers below can insert without an
     * instance.
     */
    private static ESJvmDataMapper JvmDataMapper = SpringContextUtil.getBean(ESJvmDataMapper.class);
    private static ESIndexDataMapper indexDataMapper = SpringContextUtil.getBean(ESIndexDataMapper.class);
    private static ESThreadPoolDataMapper poolDataMapper = SpringContextUtil.getBean(ESThreadPoolDataMapper.class);
    private static ESNodeDataMapper nodeDataMapper = SpringContextUtil.getBean(ESNodeDataMapper.class);
    private static ESSearchDataMapper searchDataMapper = SpringContextUtil.getBean(ESSearchDataMapper.class);
    @Override
    public void process() {
        // Each server runs in its own try block, so an unreachable host, bad JSON or a missing key
        // is logged with that server's ip:port and the loop moves on to the next server.
        for (ServerInfo es : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("elasticsearch")) {
            try {
                getHttpCurlES(es.getMachineInfo().getIp() + ":" + es.getServerport());
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "elasticsearch " + es.getMachineInfo().getIp() + ":" + es.getServerport() + " 采集失败");
            }
        }
    }
    /**
     * Always returns null; every exception goes up to process, and rows inserted before the
     * failure stay in the database.
     */
    private String getHttpCurlES(String httpcurl) {
      if (!httpcurl.startsWith("http")) {
          httpcurl = "http://" + httpcurl;
      }
        // Taken once per server, so every row from this pass carries the same day-month-year time
        // text, stored in the varchar CREATETIME columns.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String createData = sdf.format(new Date());
        String nodeStatusCurl = httpcurl + "/_nodes/stats?pretty";
        String clusterStatusCurl = httpcurl + "/_cluster/health?pretty";

        // Both requests finish before any parsing, so a failed cluster request stops the pass
        // before any node row is written.
        String nodeMsg = HttpClient.doGetForLicense(nodeStatusCurl).entity;
        String clusterMsg = HttpClient.doGetForLicense(clusterStatusCurl).entity;

        JSONObject jsonObjectNode = JSONObject.parseObject(nodeMsg);
        JSONObject clusterObj = JSONObject.parseObject(clusterMsg);
        String nodeId = "";
        String Ip = "";
        // The "nodes" object is keyed by node id, and each value holds that node's stats sections.
        JSONObject nodeObj = jsonObjectNode.getJSONObject("nodes");
        Set<String> nodeIdSet= nodeObj.keySet();
        for(String Id:nodeIdSet){
            // The node value is turned back into text and parsed again to get a JSONObject for it.
            JSONObject baseObj = JSONObject.parseObject(nodeObj.get(Id).toString());
            Ip = baseObj.getString("ip");
            nodeId = Id;
            JSONObject jvmObjBase = baseObj.getJSONObject("jvm");
            JSONObject fsObjBase = baseObj.getJSONObject("fs");
            JSONObject indicesObjBase = baseObj.getJSONObject("indices");
            JSONObject threadPoolObjBase = baseObj.getJSONObject("thread_pool");
            JSONObject segementObj = indicesObjBase.getJSONObject("segments");
            // Per node the order is one JVM row, six thread pool rows, then one search row and one
            // index row; a missing key stops the pass partway through that node.
            parseJvm(jvmObjBase,Ip, nodeId,createData);
            parseThreadPool(threadPoolObjBase,Ip, nodeId,createData);
            praseIndices(indicesObjBase,fsObjBase,segementObj,Ip, nodeId,createData);
            baseObj = null;
        }

        // After the loop nodeId holds the id of the last node visited, or "" if "nodes" was empty,
        // and that id goes into the single cluster row written per pass.
        String cluster_name = clusterObj.getString("cluster_name");
        String status = clusterObj.getString("status");
        String active_shards = clusterObj.getString("active_shards");
        String unassigned_shards = clusterObj.getString("unassigned_shards");
        String active_primary_shards = clusterObj.getString( "active_primary_shards");
        ESNodeData nodeData = new ESNodeData();
        nodeData.setNODE_ID(nodeId);
        nodeData.setACTIVE_SHARDS(active_shards);
        nodeData.setACTIVE_PRIMARY_SHARDS(active_primary_shards);
        nodeData.setCLUSTER_NAME(cluster_name);
        nodeData.setSTATUS(status);
        nodeData.setUNASSIGNED_SHARDS(unassigned_shards);
        nodeData.setCREATETIME(createData);
        nodeDataMapper.insert(nodeData);
        return null;
    }

    /**
     * Reads get, search and docs counters from indices, disk totals from fs.total and the segment
     * count, and inserts one search row. It then reads merge and refresh totals and inserts one
     * index row. Values are taken with getString, so numbers are stored as text.
     */
    private static void praseIndices(JSONObject indicesObjBase,JSONObject fsObj,JSONObject segementObj,String Ip,String nodeId,String createData) {
        JSONObject getObj = indicesObjBase.getJSONObject("get");
        String search_Get_Total = getObj.getString("total");
        String search_get_total_intime = getObj.getString("time_in_millis");

        JSONObject searchObj = indicesObjBase.getJSONObject("search");

        String search_Query_total = searchObj.getString("query_total");
        String search_Query_total_imtime = searchObj.getString("query_time_in_millis");
        String search_query_current = searchObj.getString("query_current");

        JSONObject docsObj = indicesObjBase.getJSONObject("docs");
        String search_docs_count = docsObj.getString("count");

        JSONObject fs_totalObj = fsObj.getJSONObject("total");
        String fs_total_bytes =fs_totalObj.getString("total_in_bytes");
        String free_in_bytes = fs_totalObj.getString("free_in_bytes");

        String segments_count = segementObj.getString("count");



        ESSearchData searchData = new ESSearchData();
        searchData.setIP(Ip);
        searchData.setNODE_ID(nodeId);
        searchData.setSEARCH_GET_TOTAL(search_Get_Total);
        searchData.setSEARCH_GET_TOTAL_INTIME(search_get_total_intime);
        searchData.setSEARCH_QUERY_TOTAL(search_Query_total);
        searchData.setSEARCH_QUERY_TOTAL_INTIME(search_Query_total_imtime);
        searchData.setSEARCH_QUERY_TOTAL_CURRENT(search_query_current);
        searchData.setSEARCH_DOCS_COUNT(search_docs_count);
        searchData.setFS_TOTAL_BYTES(fs_total_bytes);
        searchData.setFS_FREE_BYTES(free_in_bytes);
        searchData.setSEGMENT_COUNT(segments_count);
        searchData.setCREATETIME(createData);
        // The search row is written before merges and refresh are read, so if either of those is
        // missing only the search row exists for this node.
        searchDataMapper.insert(searchData);
        JSONObject mergeObj = indicesObjBase.getJSONObject("merges");
        String merge_total = mergeObj.getString("total");
        String total_time_in_millis = mergeObj.getString("total_time_in_millis");

        JSONObject refreshObj = indicesObjBase.getJSONObject("refresh");
        String perfresh_total = refreshObj.getString("total");
        String perfresh_total_intime = refreshObj.getString("total_time_in_millis");
        ESIndexData indexData = new ESIndexData();
        indexData.setIP(Ip);
        indexData.setNODE_ID(nodeId);
        indexData.setREFRESH_TOTAL(perfresh_total);
        indexData.setREFRESH_TOTAL_INTIME(perfresh_total_intime);
        indexData.setMERGE_TOTAL(merge_total);
        indexData.setMERGE_TOTAL_INTIME(total_time_in_millis);
        indexData.setCREATETIME(createData);
        indexDataMapper.insert(indexData);
    }

    /**
     * Writes one row per listed pool, six per node, in a fixed order; if a pool is absent,
     * getJSONObject yields null and insertDb throws, so the pools after it are skipped.
     */
    private static void parseThreadPool(JSONObject threadPoolObjBase, String Ip,String nodeId,String createData) {
        //分别找到generic management get force_merge flush analyze
        insertDb(threadPoolObjBase,"generic",Ip,nodeId,createData);

        insertDb(threadPoolObjBase,"management",Ip,nodeId,createData);
        insertDb(threadPoolObjBase,"get",Ip,nodeId,createData);
        insertDb(threadPoolObjBase,"force_merge",Ip,nodeId,createData);
        insertDb(threadPoolObjBase,"flush",Ip,nodeId,createData);
        insertDb(threadPoolObjBase,"analyze",Ip,nodeId,createData);
    }

    /**
     * Reads six counters from the pool named by type and inserts one thread pool row tagged with
     * that type.
     */
    private static void insertDb(JSONObject threadPoolObjBase,String type,String Ip, String nodeId,String createData) {
        JSONObject object = threadPoolObjBase.getJSONObject(type);
        String Thread_count = object.getString("threads");
        String Thread_queue = object.getString("queue");
        String Thread_active = object.getString("active");
        String Thread_rejected = object.getString("rejected");
        String Thread_largest = object.getString("largest");
        String Thread_completed = object.getString("completed");

        ESThreadPoolData poolData = new ESThreadPoolData();
        poolData.setIP(Ip);
        poolData.setTHREAD_TYPE(type);
        poolData.setTHREAD_COUNT(Thread_count);
        poolData.setTHREAD_ACTIVE(Thread_active);
        poolData.setTHREAD_COMPLETED(Thread_completed);
        poolData.setTHREAD_LARGEST(Thread_largest);
        poolData.setTHREAD_REJECTED(Thread_rejected);
        poolData.setTHREAD_QUEUE(Thread_queue);
        poolData.setCREATETIME(createData);
        poolDataMapper.insert(poolData);
        // Printed to standard output after each insert, once for every pool row.
        System.out.println("-----开始入库：Thread_count" + Thread_count+"////Thread_completed:"+Thread_completed);

    }


    /**
     * Reads heap used percent and the young and old collector counts and times, then inserts one
     * JVM row.
     */
    private void parseJvm(JSONObject jvmObjBase,String Ip, String nodeId,String createData){
        HashMap<String,Object> map = new HashMap<>();

        JSONObject memObj = jvmObjBase.getJSONObject("mem");
        String head_user_percent = memObj.getString("heap_used_percent");
        // The path is jvm.gc.collectors.young; the old collector below uses the same path ending
        // in "old".
        JSONObject gc_obj_yong = jvmObjBase.getJSONObject("gc").getJSONObject("collectors").getJSONObject("young");
        String gc_yong_collection_count = gc_obj_yong.getString("collection_count");
        String gc_yong_collection_inTime = gc_obj_yong.getString("collection_time_in_millis");

        JSONObject gc_obj_old = jvmObjBase.getJSONObject("gc").getJSONObject("collectors").getJSONObject("old");
        String gc_old_collection_count = gc_obj_old.getString("collection_count");
        String gc_old_collection_inTime = gc_obj_old.getString("collection_time_in_millis");
        ESJvmData jvmData = new ESJvmData();
        jvmData.setHEAD_USER_PERCENT(head_user_percent);
        jvmData.setCREATETIME(createData);
        jvmData.setGC_OLD_COUNT(gc_old_collection_count);
        jvmData.setGC_OLD_COUNT_INTIME(gc_old_collection_inTime);
        jvmData.setGC_YONG_COUNT(gc_yong_collection_count);
        jvmData.setGC_YONG_COUNT_INTIME(gc_yong_collection_inTime);
        jvmData.setIP(Ip);
        JvmDataMapper.insert(jvmData);

}
}
