/*
 * Forwards alarm, low-confidence and save-picture requests to URLs taken from AiBaseUrlConfig.
 * Each request wraps the monitor data, image size and tags in an AlarmDto and POSTs it through the
 * shared RestTemplate. Remote failures surface as exceptions to the caller.
 */
package com.valdanix.ai.mts.service;

import com.valdanix.ai.commons.dto.AlarmDto;
import com.valdanix.ai.commons.dto.MonitorDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.TagDto;
import com.valdanix.ai.mts.config.url.AiBaseUrlConfig;
import com.valdanix.ai.mts.util.RestTemplateUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class MtsAlarmProcessServiceImpl implements IAlarmProcessService {

    private static final Logger log = LoggerFactory.getLogger(MtsAlarmProcessServiceImpl.class);

    @Autowired
    private AiBaseUrlConfig urlConfig;

    @Override
    public void processAlarm(MonitorDto dto, int height, int width, List<TagDto> tags) throws Exception{
        // The type argument is null here and in processLowConfidence; only savePic passes one. The
        // three methods differ only in that and in the target URL.
        AlarmDto alarmDto = new AlarmDto(dto, null, height, width, tags);
        process(urlConfig.getAlarm().getProcessAlarm(), alarmDto);
    }

    @Override
    public void processLowConfidence(MonitorDto dto, int height, int width, List<TagDto> tags) throws Exception{
        AlarmDto alarmDto = new AlarmDto(dto, null, height, width, tags);
        process(urlConfig.getAlarm().getProcessLowConfidence(), alarmDto);
    }

    @Override
    public void savePic(MonitorDto dto, int type, int height, int width, List<TagDto> tags) throws Exception{
        AlarmDto alarmDto = new AlarmDto(dto, type, height, width, tags);
        process(urlConfig.getAlarm().getSavePic(), alarmDto);
    }

    private void process(String url, Object data) throws Exception{
        long startTime = System.currentTimeMillis();
        HttpEntity formEntity = new HttpEntity(data);
        ParameterizedTypeReference<Result<?>> ptr = new ParameterizedTypeReference<Result<?>>(){};
        ResponseEntity<Result<?>> responseEntity =
            RestTemplateUtils.getInstance().exchange(url, HttpMethod.POST, formEntity, ptr);
        Result<?> body = responseEntity.getBody();
        // An rc of 0 is the only success. A missing body, or a non-zero rc with its err message,
        // is thrown to the caller, and the cost is logged only on success.
        if (body == null){
            throw new Exception("process, response is null");
        } else if (body.getRc() != 0){
            throw new Exception(body.getErr());
        }
        log.info("process, cost {}", System.currentTimeMillis() - startTime);
    }
}
