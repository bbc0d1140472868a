package weaver.monitor.bean;

import lombok.Builder;
import lombok.Data;

/**
 * An operation the logged-in user may do on a server: its menu's name and the last part of the
 * menu's permission (e.g. restart).
 */
@Data
@Builder
public class PermissionDTO {
    private String permissionName;
    private String permission;
}
