/*
 * Splits the selected services into two ordered upgrade batches. It groups them by server name in
 * input order, then puts the first half (rounded down) of each group into batch 1 and the rest
 * into batch 2; every e10-front service goes into batch 1. If batch 1 ends empty, batch 2 is moved
 * into it. getButton describes this policy as a JSON button.
 */
package weaver.monitor.upgrade.microup.policy;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.util.Util;

/**
 * 各模块服务等量分配
 */
public class Half implements Policy {

    @Override
    public LinkedHashMap<String, LinkedHashSet<SelectServerVO>> getResult(List<SelectServerVO> selectServerVOs) throws Exception {
        //最终返回的升级服务批次及对应批次的服务信息（按先后顺序排列，所以使用LinkedHashSet）
        LinkedHashMap<String, LinkedHashSet<SelectServerVO>> resMap = new LinkedHashMap<>();
        //先初始化两个批次
        resMap.put("升级批次1", new LinkedHashSet<>());
        resMap.put("升级批次2", new LinkedHashSet<>());
        // Insertion order is kept, so services appear in the batches in the order their server
        // names first occur in the input.
        LinkedHashMap<String, List<SelectServerVO>> mapByServerName = new LinkedHashMap<>();
        //先将不同serverName对应的多个服务放到同一个列表里
        for(SelectServerVO vo : selectServerVOs){
            String serverName = vo.getServerName();
            if(mapByServerName.containsKey(serverName)) {
                mapByServerName.get(serverName).add(vo);
            } else {
                List<SelectServerVO> list = new ArrayList<>();
                list.add(vo);
                mapByServerName.put(serverName, list);
            }
        }
        try {
            //每个微服务模块的服务一半放入批次1，其余放入批次2
            for(String serverName : mapByServerName.keySet()) {
                List<SelectServerVO> voList = mapByServerName.get(serverName);
                // Integer division: a group of 3 puts 1 service in batch 1 and 2 in batch 2; a
                // group of 1 gives 0, so its only service goes to batch 2.
                int firstBatchNum = voList.size() / 2;
                for(SelectServerVO vo : voList) {
                    //e10-front服务始终置为升级批次1
                    if(firstBatchNum <= 0 && !serverName.equals("e10-front")) {
                        resMap.get("升级批次2").add(vo);
                    } else {
                        resMap.get("升级批次1").add(vo);
                        firstBatchNum--;
                    }
                }
            }
            //如果批次1为空，批次2不为空，则将批次2整体移到批次1中
            if(Util.isEmpty(resMap.get("升级批次1")) && !Util.isEmpty(resMap.get("升级批次2"))) {
                LinkedHashSet<SelectServerVO> linkedHashSet = new LinkedHashSet<>(resMap.get("升级批次2"));
                resMap.put("升级批次1", linkedHashSet);
                resMap.get("升级批次2").clear();
            }
            return resMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("根据升级策略组装服务信息出现异常：" + e);
        }
    }

    /**
     * The disabled flag is the string "0", not a boolean.
     */
    public static JSONObject getButton(){
        JSONObject btn = new JSONObject();
        btn.put("title", UpPolicyEnum.HALF.getName());
        btn.put("upPolicyType", UpPolicyEnum.HALF.getKey());
        btn.put("disabled", "0");
        return btn;
    }
}
