package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * A service image and the tag it was last built with.
 */
@Data
public class DockerImageInfo {

    private String id;

    private String imageName;

    private String tagNum;
}
