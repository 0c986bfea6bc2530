/*
 * Batches publish results for upload and dispatch. publish routes each dto by its channel's
 * capture type into one of two bounded queues; init must run first, since it creates the queues
 * and starts one endless drain loop per queue. Channel batches go to a small upload pool, while
 * file batches upload on their own drain thread, one after another. batchUpload sends the images
 * as one multipart request, deletes the temp files that succeeded and posts those dtos to the
 * batch URL.
 */
package com.valdanix.ai.mts.scheduler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.valdanix.ai.commons.dto.HandlerResultPublishDto;
import com.valdanix.ai.commons.dto.RestResultDto;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.commons.enums.CaptureTypeEnum;
import com.valdanix.ai.mts.cache.VideoConfigCache;
import com.valdanix.ai.mts.config.ArtificialHandlerConfig;
import com.valdanix.ai.mts.service.IFileService;
import com.valdanix.ai.mts.util.RestTemplateUtils;

import io.micrometer.core.instrument.util.NamedThreadFactory;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 人工过滤上传任务调度
 */
@Component
public class ArtificialPublishScheduler {

    private static final Logger log = LoggerFactory.getLogger(ArtificialPublishScheduler.class);

    /**
     * 过车通道队列阈值，默认50
     */
    @Value("${picture.save.channelSize:50}")
    public int channelSize;

    /**
     * Bounded to channelSize in init; publish blocks while it is full until the drain loop makes
     * room.
     */
    private BlockingQueue<HandlerResultPublishDto> channelPublishQueue;

    private ExecutorService channelExecutorService;

    /**
     * 文件通道队列阈值，默认50
     */
    @Value("${picture.save.fileSize:50}")
    public int fileSize;

    private BlockingQueue<HandlerResultPublishDto> filePublishQueue;

    private ExecutorService fileExecutorService;

    @Autowired
    private IFileService fileService;

    @Autowired
    private VideoConfigCache videoConfigCache;

    @Autowired
    private ArtificialHandlerConfig artificialHandlerConfig;

    /**
     * 过车通道最大线程数量，默认5
     */
    @Value("${picture.save.uploadSize:5}")
    public int uploadSize;

    /**
     * Runs channel batch uploads; it holds uploadSize running plus uploadSize waiting batches, and
     * drops the oldest waiting batch on overflow.
     */
    private ExecutorService uploadExecutorService;

    /**
     * file保存地址的根目录路劲
     */
    @Value("${file.cache.path}")
    public String fileCachePath;

    /**
     * 按采集类型放入文件队列或过车通道队列
     */
    public void publish(HandlerResultPublishDto dto) {
        // put waits while the chosen queue is full, so a slow uploader slows callers; an interrupt
        // or any other exception is only logged and the dto is not queued.
        try {
            VedioConfigDto videoConfigDto = videoConfigCache.get(dto.getChannelId());
            // A missing config falls to the channel branch, so only a channel cached with the file
            // capture type uses the file queue.
            if (videoConfigDto != null && CaptureTypeEnum.file.name().equals(videoConfigDto.getCaptureType())) {
                // file
                filePublishQueue.put(dto);
                log.info("batchPublish added[{}], filePublishQueueSize[{}]", dto.getFileId(), filePublishQueue.size());
            } else {
                // channel
                channelPublishQueue.put(dto);
                log.info("batchPublish added[{}], channelPublishSize[{}]", dto.getFileId(), channelPublishQueue.size());
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            log.error("batchPublish failed[{}], filePublishQueueSize[{}]", dto.getFileId(), filePublishQueue.size());
            log.error("batchPublish failed[{}], channelPublishSize[{}]", dto.getFileId(), channelPublishQueue.size());
        }
    }

    /**
     * 开启自动发布任务
     */
    @PostConstruct
    public void init() {
        // channel
        uploadExecutorService = new ThreadPoolExecutor(uploadSize, uploadSize, 120, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(uploadSize), new NamedThreadFactory("channelUploadWorker"), (r, e) -> {
            // When the pool is live, the oldest waiting batch is discarded and the new one
            // retried; after shutdown the new batch is dropped. With uploadSize 5, five batches
            // run, five wait, and an eleventh submit pushes out the oldest waiting one.
            if (!e.isShutdown()) {
                e.getQueue().poll();
                log.info("{} task full, drop oldest task", "channelUploadWorker");
                e.execute(r);
            }
        });
        // Created here, not at field init, because channelSize is injected only after
        // construction.
        channelPublishQueue = new LinkedBlockingQueue<>(channelSize);
        channelExecutorService = Executors.newSingleThreadExecutor();
        channelExecutorService.submit(() -> {
            while (true) {
                List<HandlerResultPublishDto> dtoList = Lists.newArrayList();
                try {
                    // Waits until channelSize dtos are collected or one minute passes, so a batch
                    // holds at most channelSize items and a quiet minute yields an empty list.
                    Queues.drain(channelPublishQueue, dtoList, channelSize, 1, TimeUnit.MINUTES);
                    log.info("batchPublish drain, channelPublishQueueSize[{}]", channelPublishQueue.size());
                    if (dtoList.size() > 0) {
                        // A new list is made on each pass, so the pool owns this one while the
                        // drain thread goes back to collecting.
                        uploadExecutorService.submit(() -> {
                            batchUpload(dtoList);
                        });

                    }
                } catch (Exception e) {
                    // Any exception, interruption included, is logged and the loop goes on.
                    log.error(e.toString(), e);
                }
            }
        });

        // file
        filePublishQueue = new LinkedBlockingQueue<>(fileSize);
        fileExecutorService = Executors.newSingleThreadExecutor();
        fileExecutorService.submit(() -> {
            while (true) {
                try {
                    List<HandlerResultPublishDto> dtoList = Lists.newArrayList();
                    Queues.drain(filePublishQueue, dtoList, fileSize, 1, TimeUnit.MINUTES);
                    log.info("batchPublish drain, filePublishQueueSize[{}]", filePublishQueue.size());
                    if (dtoList.size() > 0) {
                        // Uploaded on this thread, so the next drain starts only after this upload
                        // and its dispatch finish.
                        batchUpload(dtoList);
                    }
                } catch (Exception e) {
                    log.error(e.toString(), e);
                }
            }
        });
    }

    private void batchUpload(List<HandlerResultPublishDto> dtoList) {
        long start = System.currentTimeMillis();
        log.info("batchUpload start, dtoListSize[{}]", dtoList.size());
        MultiValueMap<String, Object> param = new LinkedMultiValueMap<>();
        Map<String, String> filePathMap = Maps.newHashMap();
        dtoList.stream().forEach(dto -> {
            String fileName = dto.getFileId() + ".jpg";
            // Example: root /data, channel c1 and file f9 give /data/c1/f9.jpg with a Unix
            // separator.
            String filePath = fileCachePath + File.separator + dto.getChannelId() + File.separator + fileName;
            param.add(dto.getFileId(), new FileSystemResource(filePath));
            // A duplicate fileId adds a second part under the same name, but only its last path is
            // kept here.
            filePathMap.put(dto.getFileId(), filePath);
        });
        // The returned ids decide success per dto; a fileId missing from the set counts as failed.
        Set<String> successFileIds = fileService.uploadBatch(param);// 上传
        List<HandlerResultPublishDto> successDtoList = Lists.newArrayList();
        dtoList.stream().forEach(dto -> {
            // Failed dtos are only logged: they are not dispatched and their temp files stay on
            // disk.
            if (!successFileIds.contains(dto.getFileId())) {
                log.info("batchUpload failOne[{}], added to queue", dto.getFileId());
            } else {
                // The image is cleared so it is not sent in the batch post; the result of delete
                // is not checked.
                dto.setImage(null);// 省略图片
                successDtoList.add(dto);
                new File(filePathMap.get(dto.getFileId())).delete();// 删除临时文件
                log.info("batchUpload successOne[{}], temp file deleted", dto.getFileId());
            }
        });
        log.info("batchUpload end, successSize[{}], cost {}ms", successDtoList.size(),
                System.currentTimeMillis() - start);
        // Dispatch runs only for dtos whose file the upload accepted.
        if (successDtoList.size() > 0) { // 分发
            start = System.currentTimeMillis();
            log.info("batchSend start, dtoListSize[{}]", dtoList.size());
            sendToDptBatch(successDtoList);
            log.info("batchSend end, cost {}ms", System.currentTimeMillis() - start);
        }
    }

    /**
     * 回传结果给人工识别系统(批量)
     */
    public void sendToDptBatch(List<HandlerResultPublishDto> dtoList) {
        // Errors are logged and swallowed, so a failed dispatch never reaches batchUpload or the
        // drain loops, and nothing is retried.
        try {
            ParameterizedTypeReference<RestResultDto<?>> ptr = new ParameterizedTypeReference<RestResultDto<?>>() {
            };
            RestResultDto<?> resultDto = invokeHttp(artificialHandlerConfig.getBatchUrl(), dtoList, ptr);// 回传
            if (resultDto == null) {
                log.error("sendToDptBatch result is null");
                return;
            }
            log.info("sendToDptBatch result is {}", JSON.toJSONString(resultDto));
            // Only the RESULT_FAIL value counts as failure; any other result is just logged above.
            if (RestResultDto.RESULT_FAIL.equals(resultDto.getResult())) {
                log.error(resultDto.getMsg());
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * @param url  请求的 URL 地址
     * @param data post 的请求体
     * @param ptr  ParameterizedTypeReference
     */
    private <T> T invokeHttp(String url, Object data, ParameterizedTypeReference<T> ptr) {
        // The list becomes the POST body with no explicit headers; getBody may be null when the
        // response has no body.
        HttpEntity<Object> formEntity = new HttpEntity<>(data);
        ResponseEntity<T> responseEntity = RestTemplateUtils.getInstance().exchange(url, HttpMethod.POST, formEntity,
                ptr);
        return responseEntity.getBody();
    }

}
