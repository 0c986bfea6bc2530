/*
 * Serves signal point records by id through a Guava cache in front of the SQL repository. Each
 * entry lives five minutes from its write, and at most 10,000 ids are held. Lookups that find no
 * row or that fail store an empty DTO as a marker, so repeated misses for one id skip the database
 * until the entry expires.
 */
package com.valdanix.ai.base.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdanix.ai.base.dao.sql.IModelSignResposity;
import com.valdanix.ai.base.model.sql.ModelSign;
import com.valdanix.ai.commons.dto.ModelSignDto;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SignCache {
    private static final Logger log = LoggerFactory.getLogger(SignCache.class);

    @Autowired
    private IModelSignResposity modelSignResposity;

    private Cache<String, ModelSignDto> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)//5分钟有效，根据最后一次写入缓存算起
            .maximumSize(10000)
            .concurrencyLevel(16)//设置并发级别为16，并发级别是指可以同时操作缓存容器的线程数
            .build();

    /**
     *@description 通过 id 获取信号点
     */
    public ModelSignDto get(String id) {
        try {
            ModelSignDto dto = cache.getIfPresent(id);
            if (dto != null) {
                // A cached DTO with a null id is the miss marker written below, so it is reported
                // as null.
                if (dto.getId() == null) {
                    return null;
                }
                return dto;
            }
            try {
                // No row gives null here; the DTO then keeps a null id and is cached as a miss.
                ModelSign modelSign = modelSignResposity.findById(id).orElse(null);
                ModelSignDto modelSignDto = new ModelSignDto();
                // Misses cache an empty DTO, so this and later calls return null without querying
                // again.
                if (modelSign != null) {
                    BeanUtils.copyProperties(modelSign, modelSignDto);
                }
                cache.put(id, modelSignDto);
                // A hit returns the same DTO object that was just cached, so a caller that changes
                // it changes the cached entry.
                return modelSignDto.getId() == null ? null : modelSignDto;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // On a load error an empty DTO is cached, so this and later calls within 5 minutes
                // get null.
                ModelSignDto modelSignDto = new ModelSignDto();
                cache.put(id, modelSignDto);
                return null;
            }
        } catch (Exception e) {
            // This outer catch covers failures outside the load, such as in the cache read, and
            // returns null without caching anything.
            log.error(e.getMessage(), e);
            return null;
        }
    }
}
