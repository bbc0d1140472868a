package weaver.monitor.upgrade.domain;

import java.util.List;

import lombok.Data;

/**
 * What a package brings to one service: the jars it adds and the jars it deletes.
 */
@Data
public class UpPackageFileDetail {

    private String pgCode;

    private String serverName;

    private String projectname;

    private List<String> jarList;

    private List<String> delHis;
}
