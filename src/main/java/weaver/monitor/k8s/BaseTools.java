package weaver.monitor.k8s;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

import weaver.monitor.k8s.kubectl.KubectlTools;

/**
 * What the cluster the new containers run in holds, asked through kubectl.
 */
public class BaseTools {

    @Data
    @AllArgsConstructor
    public static class DeploymentInfo {
        private String name;
    }

    @Data
    @AllArgsConstructor
    public static class StatefulsetsInfo {
        private String name;
    }

    /**
     * The image of each pod (its first container's), by the pod's name.
     */
    public Map<String, String> getPodImageMap(long timeoutMillis) throws IOException, InterruptedException {
        Map<String, String> images = new HashMap<>();
        for (Object item : items("pods", timeoutMillis)) {
            JSONObject pod = (JSONObject) item;
            images.put(pod.getJSONObject("metadata").getString("name"),
                    pod.getJSONObject("spec").getJSONArray("containers").getJSONObject(0).getString("image"));
        }
        return images;
    }

    public List<DeploymentInfo> getDeploymentInfos(long timeoutMillis) throws IOException, InterruptedException {
        List<DeploymentInfo> deployments = new ArrayList<>();
        for (Object item : items("deployments", timeoutMillis)) {
            deployments.add(new DeploymentInfo(((JSONObject) item).getJSONObject("metadata").getString("name")));
        }
        return deployments;
    }

    public List<StatefulsetsInfo> getStatefulsetsInfos(long timeoutMillis) throws IOException, InterruptedException {
        List<StatefulsetsInfo> statefulsets = new ArrayList<>();
        for (Object item : items("statefulsets", timeoutMillis)) {
            statefulsets.add(new StatefulsetsInfo(((JSONObject) item).getJSONObject("metadata").getString("name")));
        }
        return statefulsets;
    }

    private static JSONArray items(String kind, long timeoutMillis) throws IOException, InterruptedException {
        String list = KubectlTools.kubectl(timeoutMillis, "get", kind, "-o", "json");
        if (list == null) {
            throw new IOException("kubectl get " + kind + " failed");
        }
        return JSON.parseObject(list).getJSONArray("items");
    }
}
