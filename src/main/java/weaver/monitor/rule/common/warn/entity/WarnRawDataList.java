package weaver.monitor.rule.common.warn.entity;

import java.util.ArrayList;

/**
 * What a warning check found: yes/no, a number or a text, as its data source's result type says.
 */
public class WarnRawDataList extends ArrayList<Object> {

    public static WarnRawDataList newWarnRawDataList(Object data) {
        WarnRawDataList list = new WarnRawDataList();
        list.add(data);
        return list;
    }
}
