package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

public interface ServerInfoMapper {

    /**
     * The registered servers of that type, each with its machine.
     */
    default List<ServerInfo> getServerInfosByType(String servertype) {
        return ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream()
                .filter(serverInfo -> servertype.equals(serverInfo.getServertype()))
                .collect(Collectors.toList());
    }

    /**
     * One page of the registered servers, by name. A condition that is null is not applied; each
     * keyword must be found in the server's name, its machine's ip or its port. A role other than
     * 1 sees only the servers that monitor_role_server gives it.
     */
    @Select("<script>select s.* from server_info s left join machine_info m on m.id = s.machine_id where s.deleted = 0"
            + "<if test='type != null'> and s.servertype = #{type}</if>"
            + "<if test='serverStatus != null'> and s.serverstatus = #{serverStatus}</if>"
            + "<if test='cold != null'> and coalesce(s.cold, 0) = #{cold}</if>"
            + "<if test='attach != null'> and coalesce(s.attach, 0) = #{attach}</if>"
            + "<if test='serverId != null'> and s.id = #{serverId}</if>"
            + "<if test='roleId != null and roleId != 1'> and exists (select 1 from monitor_role_server r where r.role_id = #{roleId} and r.server_id = s.id)</if>"
            + "<if test='keywords != null'><foreach collection='keywords' item='k'> and (s.server_name like concat('%', #{k}, '%') or m.ip like concat('%', #{k}, '%')"
            + " or s.serverport like concat('%', #{k}, '%'))</foreach></if>"
            + " order by s.server_name, s.id</script>")
    IPage<ServerInfo> selectServerPage(Page<ServerInfo> page, @Param("type") String type, @Param("serverStatus") Integer serverStatus,
                                       @Param("keywords") List<String> keywords, @Param("cold") Integer cold, @Param("attach") Integer attach,
                                       @Param("roleId") Integer roleId, @Param("serverId") String serverId);
}
