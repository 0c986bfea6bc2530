/*
 * Uploads the image of a handler result to the file service and tells the caller whether
 * publishing may go on. When a live upload fails, it stores the result in a Mongo retry
 * collection, and each call to republish replays a page of those records on one background worker.
 * HandlerResultPublishServiceImpl calls getFileId before it sends anything, and the boolean that
 * comes back gates the send. During replay, publishOne calls back into that service with
 * skipRepublish set, so a retry that fails again never writes a second record. A default-type
 * record is deleted only once a file id has been obtained; an artificial record is deleted as soon
 * as its publish call returns.
 */
package com.valdanix.ai.mts.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.support.spring.PropertyPreFilters;
import com.valdanix.ai.commons.dto.HandlerResultPublishDto;
import com.valdanix.ai.commons.dto.handler.output.ImageOutput;
import com.valdanix.ai.mts.dao.mongo.HandlerRePublishDataRepository;
import com.valdanix.ai.mts.enums.PublishTypeEnum;
import com.valdanix.ai.mts.model.mongo.HandlerRePublishData;
import com.valdanix.ai.mts.scheduler.ArtificialPublishScheduler;
import com.valdanix.ai.mts.util.TimeUtils;
import com.valdanix.ai.util.image.ImageUtil;
import org.apache.commons.lang3.StringUtils;
import io.micrometer.core.instrument.util.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * 特征：
 * 1. 将handler推理结果发布到mq中，需做重试
 * 2. 将handler抓拍的图片上传图片服务，需做重试
 * 3. handler业务和重试业务分离。
 * 4. 重试是，无序。
 * <p>
 * Retry side of handler publishing: uploads captured images and replays stored results in the
 * background, apart from the live handler path and in no particular order.
 */


@Service
public class HandlerRePublishServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(HandlerRePublishServiceImpl.class);

    @Autowired
    private HandlerRePublishDataRepository rePublishDataRepository;

    @Autowired
    private IFileService fileService;

    @Autowired
    @Lazy
    private HandlerResultPublishServiceImpl handlerResultPublishService;

    @Autowired
    private ArtificialHandlerServiceImpl artificialHandlerService;

    @Autowired
    private ArtificialPublishScheduler artificialPublishScheduler;

    /**
     * 查询重试表的数据量
     */
    @Value("${task.handler.republish.querySize:10}")
    private int rePublishSize;

    private static ExecutorService executorService;

    /** The batch last submitted; no new batch is read until it is done. */
    private static Future<?> lastBatch;

    @PostConstruct
    public void init() {
        // One worker with a bounded queue of 100; when the queue is full, the oldest queued task
        // is dropped to make room for the new one.
        executorService = new ThreadPoolExecutor(1,
                1, 120,
                TimeUnit.SECONDS,
                new LinkedBlockingDeque<>(100),
                new NamedThreadFactory("republishWorker"),
                new ThreadPoolExecutor.DiscardOldestPolicy());

    }

    /**
     * Returns false only when an image was due for upload and no file id came back; the caller
     * then drops the publish, and on the live path for non-train types the dto is first saved for
     * retry. Returns true when there is no image to handle, when uploads are off, or when a file
     * id was obtained. Along the way it sets box, time, image and fileId on dto.
     */
    public boolean getFileId(HandlerResultPublishDto dto, PublishTypeEnum publishType,
                             boolean enableKafka, boolean enableHttp, boolean skipRepublish, boolean notUploadImage) {
        // On the live path only ImageOutput data carries an image, and anything else is published
        // as it is. On replay the data comes back from stored JSON, so below it is always
        // converted rather than type-checked.
        Object data = dto.getData();
        /**
         * 判断handler推理引用返回的结果中，是否有图片
         */
        if (!skipRepublish && !(data instanceof ImageOutput)) {
            return true;
        }

        /**
         * 此场景中，忽略data中的图片内容。不处理图片。对图片的处理，仅从dto的image字段中，处理与获取。
         */
        String[] excludeProperties = {"capturedImage", "image"};
        PropertyPreFilters.MySimplePropertyPreFilter excludeFilter = new PropertyPreFilters()
                .addFilter().addExcludes(excludeProperties);

        ImageOutput out = null;
        if (skipRepublish) {
            // Replay builds a fresh ImageOutput copy from the data, so capturedImage and image are
            // absent if they were excluded when the record was stored; the upload then relies on
            // the base64 image the caller put on dto.
            out = JSON.parseObject(JSON.toJSONString(data), ImageOutput.class);
        } else {
            // On the live path dto gets a copy of data without capturedImage and image, so no raw
            // image goes into the published or stored JSON. out still points at the original
            // object, whose image fields stay readable below.
            dto.setData(JSON.parseObject(JSON.toJSONString(data,
                    excludeFilter, new SerializerFeature[]{}), data.getClass()));
            out = (ImageOutput) data;
        }
        dto.setBox(out.getCapturedBox());

        log.debug("HandlerResultPublishDto use capturedImageTime[{}]", out.getCapturedImageTime());
        log.debug("HandlerResultPublishDto use box[{}]", out.getCapturedBox());
        // Replaces the creation time set when the dto was built with the capture time, so the
        // published time is when the frame was taken.
        dto.setTime(out.getCapturedImageTime());


        /**
         * 人工推送时，将图片转为base64
         */
        if (PublishTypeEnum.artificial.getText().equals(publishType.getText()) && out.getImage() != null) {
            // Artificial publishes prefer the original image. Otherwise the captured image is
            // encoded only if dto has no image yet, which keeps the base64 restored from a retry
            // record.
            dto.setImage(ImageUtil.imageToBase64(out.getImage()));
        } else if (StringUtils.isBlank(dto.getImage()) && out.getCapturedImage() != null) {
            dto.setImage(ImageUtil.imageToBase64(out.getCapturedImage()));
        }

        /**
         * 上传图片
         * 成功，获取fileId
         * 失败，跳过当前process.
         */
        String fileId = null;
        // 没有可上传的图片(如抓不到帧时的结果), 同不上传图片
        notUploadImage = notUploadImage || (out.getCapturedImage() == null && StringUtils.isBlank(dto.getImage()) && out.getImage() == null);
        //不上传图片开关
        if (!(notUploadImage)) {
            // notUploadImage was forced on just above when none of the three image sources exists,
            // so such a result publishes without a file id and is never queued for retry.
            fileId = getFileId(dto.getTenantId(), dto.getChannelId(), out, dto.getImage(), publishType);
        }
        if (!(notUploadImage) && !StringUtils.isNotBlank(fileId)) {
            //非重试阶段，并且不是推送到机器学习平台的数据
            if (!skipRepublish && !PublishTypeEnum.train.getText().equals(publishType.getText())) {
                // Only reached for a blank id after an attempted upload. Replays and train
                // publishes skip this save, so a replay that fails again leaves its existing
                // record in place instead of adding a duplicate.
                HandlerRePublishData rePublishData = new HandlerRePublishData();
                rePublishData.setChannelId(dto.getChannelId());
                rePublishData.setImageId(out.getCapturedImageId());
                rePublishData.setPublishType(publishType.getText());
                // Serialized after the filtering above, so the stored data lacks raw images. The
                // base64 image is kept in its own field and put back by publishOne.
                rePublishData.setData(JSON.toJSONString(dto));
                rePublishData.setImage(dto.getImage());
                rePublishData.setEnableKafka(enableKafka);
                rePublishData.setEnableHttp(enableHttp);
                rePublishDataRepository.save(rePublishData);
            }

            return false;
        }

        dto.setFileId(fileId);
        // Also recorded on out, because the private getFileId returns a non-blank capturedFileId
        // at once, so a later pass over the same object does not upload again.
        out.setCapturedFileId(fileId);
        return true;
    }

    /**
     * Returns the file id, or null. Upload errors are logged and swallowed, so a null or blank
     * return is the only sign of failure. Sources are tried in order: captured image as multipart,
     * then the base64 string, then the original image.
     */
    private String getFileId(String tenantId, String channelId, ImageOutput out, String imageInBase64, PublishTypeEnum publishType) {
        /**
         * 场景：
         * 1. 正常的handler抓拍推送业务
         * 2. 重试的handler抓拍推送业务
         */
        //已经上传处理过
        if (StringUtils.isNotBlank(out.getCapturedFileId())) {
            return out.getCapturedFileId();
        }

        String fileId = null;
        try {
            // For channel c1 and capture time 1234, the name is c1_1234.jpg.
            String fileName = channelId + "_" + out.getCapturedImageTime() + ".jpg";
            if (out.getCapturedImage() != null) {
                fileId = fileService.uploadMultipart(null, tenantId, fileName, out.getCapturedImage());
            } else if (StringUtils.isNotBlank(imageInBase64)) {
                //base64图片上传
                fileId = fileService.upload(null, tenantId, fileName, imageInBase64);
            } else if (out.getImage() != null) {
                // 原始图片上传
                fileId = fileService.uploadMultipart(null, tenantId, fileName, out.getImage());
            }
            // Also reached when no source was present and nothing was uploaded.
            if (StringUtils.isBlank(fileId)) {
                log.error("image upload failed, channelId[{}] capturedImageTime[{}]", channelId, TimeUtils.formatYMDHMSTime(out.getCapturedImageTime()));
            }

        } catch (Exception e) {
            log.error(e.toString(), e);
        }

        return fileId;
    }


    /**
     * Reads at most rePublishSize records (default 10) from the first page with an empty query, so
     * order is whatever the store returns. Skipped while the previous batch is still queued or running.
     */
    public void republish() {
        /**
         * 从数据库中，重新拿取handler结果
         * 进入发布流程。
         */
        if (lastBatch != null && !lastBatch.isDone()) {
            // While a batch is still queued or running, its records are not yet deleted, so
            // reading now would hand the same records to the worker twice.
            return;
        }
        // Always page 0: handled records are deleted, so the next call sees whatever remains,
        // including records that failed again.
        Page<HandlerRePublishData> page = rePublishDataRepository.find(new Query(), PageRequest.of(0, rePublishSize));

        if (page.getContent().size() > 0) {
            // The task captures the page and publishes its records one after another. An exception
            // stops the rest of that batch, and those records stay in the store for a later call.
            lastBatch = executorService.submit(() -> {
                try {
                    page.getContent().forEach(dto -> {
                        publishOne(dto);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });


            log.info("republish submitSize[{}]", page.getContent().size());
        }


    }

    /**
     * Rebuilds the dto from stored JSON and restores the separately stored base64 image before
     * republishing.
     */
    private void publishOne(HandlerRePublishData dto) {
        log.debug("Handler result republish, publishType[{}], channelId[{}], imageId[{}]", dto.getPublishType(), dto.getChannelId(), dto.getImageId());

        HandlerResultPublishDto publishDto = JSON.parseObject(dto.getData(), HandlerResultPublishDto.class);

        //再次处理图片
        publishDto.setImage(dto.getImage());

        // Records of any other publish type match neither branch and are left in the store.
        if (PublishTypeEnum.defaultType.getText().equals(dto.getPublishType())) {

            // skipRepublish is true so a second failure is not saved again; notUploadImage is
            // false so another upload is attempted.
            handlerResultPublishService.publish(publishDto, dto.isEnableKafka(), dto.isEnableHttp(), true, false);

            // getFileId sets fileId on publishDto, so a non-blank value means an id was obtained
            // and the record can go; otherwise it stays for a later run.
            if (StringUtils.isNotBlank(publishDto.getFileId())) {
                rePublishDataRepository.deleteById(dto.getId());
            }
        } else if (PublishTypeEnum.artificial.getText().equals(dto.getPublishType())) {

            // Handed to the artificial scheduler, then deleted as soon as that call returns,
            // without a check on its outcome.
            artificialPublishScheduler.publish(publishDto);

            rePublishDataRepository.deleteById(dto.getId());

        }


    }



}
