package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.List;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.entity.EntityDisk;
import weaver.monitor.rule.common.mapper.EntityDiskMapper;
import weaver.monitor.util.SpringContextUtil;

public class DiskSpacePacketHandler extends BaseServerHandler implements BasePacketHandler {

    private static Logger LOGGER=Logger.getLogger(DiskSpacePacketHandler.class);
    @Override
    public Object run(DataPacket message) {
        EntityDiskMapper entityDiskMapper=SpringContextUtil.getBean(EntityDiskMapper.class);
        // The body text is parsed as a JSON array of disk entries. Each entry is tagged with the
        // sender's sign as its IP.
        List<EntityDisk> data= JSONArray.parseArray(message.getBody().toString(),EntityDisk.class);
        LOGGER.debug("DiskSpacePacketHandler:{}",data);
        data.forEach(e->{
            e.setIp(message.getSign());
            // Ratio to four decimals with rounding mode 4 (ROUND_HALF_UP), taken from
            // int-truncated used and total values. For example, used 30 and total 120 give 0.2500.
            // An entry whose truncated total is zero keeps its percentage as reported.
            int total=e.getTotal().intValue();
            if(total!=0){
                e.setPercentage(new BigDecimal(e.getUsed().intValue()).divide(new BigDecimal(total),4,4));
            }

        });
        int count=  entityDiskMapper.batchInsert(data);
        LOGGER.debug("DiskSpacePacketHandler-count:{}",count);
        return null;
    }
}
