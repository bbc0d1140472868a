package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;

import weaver.monitor.rule.common.entity.EntityDisk;

public interface EntityDiskMapper extends BaseMapper<EntityDisk> {

    @Insert("<script>insert into disk_info(ip,file_system,mounted,used,total,percentage) values "
            + "<foreach collection='list' item='d' separator=','>"
            + "(#{d.ip},#{d.fileSystem},#{d.mounted},#{d.used},#{d.total},#{d.percentage})</foreach></script>")
    int batchInsert(@Param("list") List<EntityDisk> list);
}
