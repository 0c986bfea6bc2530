/*
 * Raises and clears a connection alarm for a video channel by posting alert objects to the OMS
 * alarm URL. A central cache entry keyed by channel id both suppresses repeat alarms and stores
 * the event id that the recovery alert later references. alarm must therefore precede release for
 * release to do anything.
 */
package com.valdanix.ai.mts.service;

import com.valdanix.ai.commons.constant.CommonConstants;
import com.valdanix.ai.commons.dto.AlertDto;
import com.valdanix.ai.mts.config.OmsConfig;
import com.valdanix.ai.mts.util.RestTemplateUtils;
import com.valdanix.util.redis.ICentralCacheService;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChannelAlarmServiceImpl implements IChannelAlarmService{

    private static final Logger log = LoggerFactory.getLogger(ChannelAlarmServiceImpl.class);

    @Autowired
    private ICentralCacheService ccs;

    @Autowired
    private OmsConfig omsConfig;

    @Override
    public void alarm(String channelId, String rtsp){
        log.info("channel[{}] cant connect", channelId);
        // If an alarm for this channel is already open, no second alert is sent until release
        // removes the key.
        if (ccs.containsKey(CommonConstants.REDIS_CHANNEL_ALARM_PREFIX + channelId)){
            return;
        }
        AlertDto alertDto = new AlertDto();
        alertDto.setAlertLevel("average");
        // The clock is in epoch seconds, for example 1700000000123 ms becomes "1700000000".
        alertDto.setClock(String.valueOf(System.currentTimeMillis() / 1000));
        alertDto.setDataSource("ddms");
        alertDto.setEventid(UUID.randomUUID().toString());
        alertDto.setHostType("software");
        alertDto.setMessage(rtsp + "链路无法连接");
        alertDto.setSubject(rtsp + "链路无法连接");
        alertDto.setMonitorObjectCode(omsConfig.getMonitorCode());
        RestTemplateUtils.post(omsConfig.getAlarmUrl(), alertDto);
        log.info("alarm {}", alertDto.toString());
        // The key is stored only after the post returns. If the post throws, no key is written,
        // and the next call tries again.
        ccs.putObject(CommonConstants.REDIS_CHANNEL_ALARM_PREFIX + channelId, alertDto.getEventid());
    }

    @Override
    public void release(String channelId){
        if (!ccs.containsKey(CommonConstants.REDIS_CHANNEL_ALARM_PREFIX + channelId)){
            return;
        }
        String eventId = ccs.getObject(CommonConstants.REDIS_CHANNEL_ALARM_PREFIX + channelId, String.class);
        if (eventId == null){
            return;
        }
        AlertDto alertDto = new AlertDto();
        // This links the recovery alert to the open alarm's event id, while the recovery alert
        // gets its own new event id.
        alertDto.setP_eventid(eventId);
        alertDto.setAlertLevel("average");
        alertDto.setClock(String.valueOf(System.currentTimeMillis() / 1000));
        alertDto.setDataSource("ddms");
        alertDto.setEventid(UUID.randomUUID().toString());
        alertDto.setHostType("software");
        alertDto.setMessage(channelId + "链路连接恢复");
        alertDto.setSubject(channelId + "链路连接恢复");
        alertDto.setMonitorObjectCode(omsConfig.getMonitorCode());
        RestTemplateUtils.post(omsConfig.getAlarmUrl(), alertDto);
        log.info("alarm {}", alertDto.toString());
        ccs.removeObject(CommonConstants.REDIS_CHANNEL_ALARM_PREFIX + channelId);
    }
}
