/*
 * Base for the nodes of a handler tree. process runs a subclass's handle on the node's input.
 * Unless the output is null or marked as terminating, it passes that output to the scheduler once
 * per child node. Helpers resolve the node's current configuration through static caches keyed by
 * handler id, tree id, algorithm id and picture class id, and pass results to publishing services.
 * The caches and services are fetched from the Spring context once, when the class is first
 * initialized, and every handler instance shares them.
 */
package com.valdanix.ai.mts.handler;

import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.AlgorithmDto;
import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.HandlerTreeDto;
import com.valdanix.ai.commons.dto.PictureClassDto;
import com.valdanix.ai.commons.dto.PicturePredictDto;
import com.valdanix.ai.commons.dto.PointDto;
import com.valdanix.ai.commons.dto.PushDetailDto;
import com.valdanix.ai.commons.dto.PushMsgCacheDto;
import com.valdanix.ai.commons.dto.RelativePointDto;
import com.valdanix.ai.commons.dto.handler.config.PublishConfig;
import com.valdanix.ai.commons.dto.handler.config.PublishFilterConfig;
import com.valdanix.ai.commons.dto.handler.input.Input;
import com.valdanix.ai.commons.dto.handler.output.Output;
import com.valdanix.ai.commons.dto.handler.param.AbstractImage;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.commons.enums.HandlerTypeEnum;
import com.valdanix.ai.commons.exception.VortexException;
import com.valdanix.ai.mts.cache.HandlerInstanceCache;
import com.valdanix.ai.mts.cache.MtsAlgorithmCache;
import com.valdanix.ai.mts.cache.MtsHandlerTreeInstanceCache;
import com.valdanix.ai.mts.cache.MtsPictureClassCache;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.service.ArtificialHandlerServiceImpl;
import com.valdanix.ai.mts.service.HandlerResultPublishServiceImpl;
import com.valdanix.ai.mts.service.HandlerResultRealtimePublishService;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.mts.util.TimeUtils;
import org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 抽象算法
 */
public abstract class AbstractHandler<IN extends Input, OUT extends Output> implements IHandler<IN, OUT> {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public static HandlerInstanceCache handlerInstanceCache;
    public static MtsHandlerTreeInstanceCache treeInstanceCache;
    public static MtsAlgorithmCache algorithmCache;
    public static MtsPictureClassCache pictureClassCache;
    public static HandlerResultPublishServiceImpl handlerResultPublishService;
    public static HandlerResultRealtimePublishService realtimePublishService;
    public static ArtificialHandlerServiceImpl artificialHandlerService;

    static {
        // Each bean is fetched once, at class initialization, and reused by every instance of
        // every subclass.
        handlerInstanceCache = SpringContextHolder.getBean(HandlerInstanceCache.class);
        treeInstanceCache = SpringContextHolder.getBean(MtsHandlerTreeInstanceCache.class);
        algorithmCache = SpringContextHolder.getBean(MtsAlgorithmCache.class);
        pictureClassCache = SpringContextHolder.getBean(MtsPictureClassCache.class);
        handlerResultPublishService = SpringContextHolder.getBean(HandlerResultPublishServiceImpl.class);
        realtimePublishService = SpringContextHolder.getBean(HandlerResultRealtimePublishService.class);
        artificialHandlerService = SpringContextHolder.getBean(ArtificialHandlerServiceImpl.class);
    }

    /**
     * Tree node this handler runs for. Its id keys the cache lookups, and its child list drives
     * dispatch in process.
     */
    protected final HandlerDto node;
    protected final IN in;
    protected final String config;
    /**
     * Receives each child node together with this handler's output, so the tree is walked one node
     * at a time through the scheduler.
     */
    protected final HandlerScheduler handlerScheduler;

    public AbstractHandler(final HandlerDto node, final IN in, final String config, final HandlerScheduler handlerScheduler) {
        this.node = node;
        this.config = config;
        this.in = in;
        this.handlerScheduler = handlerScheduler;
    }

    @Override
    public void process() throws Exception {
        // Capture id and time are logged only when the input is an AbstractImage; other inputs log
        // just the tree and handler.
        if (in instanceof AbstractImage) {
            AbstractImage inImage = (AbstractImage) in;
            logger.debug("treeId[{}] handler[{}], begin process, capturedImageId[{}], capturedTime[{}]", node.getTreeId(), node.getName(), inImage.getCapturedImageId(), inImage.getCapturedImageTime());
        } else {
            logger.debug("treeId[{}] handler[{}], begin process", node.getTreeId(), node.getName());
        }
        OUT output = this.handle(in);
        // A null output is logged as an error and ends this branch; no child is scheduled.
        if (output == null) {
            logger.error("treeId[{}] handler[{}], no output", node.getTreeId(), node.getName());
            return;
        }
        logger.debug("treeId[{}] handler[{}], output generated", node.getTreeId(), node.getName());
        // A true terminate flag also stops the branch. A null flag counts as false.
        if (output.getTerminate() != null && output.getTerminate()) {
            logger.error("treeId[{}] handler[{}], terminate flag is true", node.getTreeId(), node.getName());
            return;
        }
        if (CollectionUtils.isEmpty(node.getChildList())) {
            return;
        }
        // Every child receives the same output object, scheduled in list order.
        for (HandlerDto childNode : node.getChildList()) {
            handlerScheduler.handle(output, childNode);
        }
    }

    /**
     * 获取处理器
     *
     * @return
     */
    protected HandlerDto getHandler() {
        // Reads the handler from the cache by the node's id instead of using node, so the settings
        // returned are whatever the cache holds at call time. getPictureClassId treats a null
        // result as having no picture class.
        return handlerInstanceCache.getById(node.getId());
    }

    /**
     * 获取视频流编号
     *
     * @return
     */
    protected String getChannelId() {
        // Two lookups: the handler gives the tree id, and the tree gives the channel id.
        HandlerDto handler = getHandler();
        HandlerTreeDto tree = treeInstanceCache.getById(handler.getTreeId());
        return tree.getChannelId();
    }

    /**
     * 获取算法Code
     *
     * @return
     */
    protected String getAlgorithmCode() {
        HandlerDto handler = getHandler();
        AlgorithmDto dto = algorithmCache.getById(handler.getAlgorithmId());
        // Null when the handler's algorithm id is not in the cache.
        return dto == null ? null : dto.getCode();
    }

    /**
     * 获取图像类别ID
     *
     * @return
     */
    protected String getPictureClassId() {
        HandlerDto handler = getHandler();
        // Null when the handler is not in the cache. getPictureClassCode, getImageLabelMap and
        // getPictureClassName all start from this id.
        return handler == null ? null : handler.getPictureClassId();
    }

    /**
     * 获取图像类别Code
     *
     * @return
     */
    protected String getPictureClassCode() {
        PictureClassDto dto = pictureClassCache.getById(getPictureClassId());
        return dto == null ? null : dto.getCode();
    }

    /**
     * 获取图像类别预测名称MAP
     *
     * @return
     */
    protected Map<String, String> getImageLabelMap() {
        PictureClassDto dto = pictureClassCache.getById(getPictureClassId());
        // A missing class, or one with a null or empty prediction list, yields an empty mutable
        // map.
        if (dto == null || !CollectionUtils.isNotEmpty(dto.getPredictList())) {
            return Maps.newHashMap();
        }
        // Maps each prediction code to its display name. When codes repeat, the first entry wins:
        // [(p1,"A"),(p1,"B")] yields {p1=A}.
        return dto.getPredictList().stream().collect(Collectors.toMap(PicturePredictDto::getCode, PicturePredictDto::getName, (a, b) -> a));
    }

    /**
     * 获取图像类别名称
     *
     * @return
     */
    protected String getPictureClassName() {
        PictureClassDto dto = pictureClassCache.getById(getPictureClassId());
        return dto == null ? null : dto.getName();
    }

    /**
     * 消息推送
     *
     * @param data        推送数据
     */
    protected void publish(HandlerResultCodeEnum msgCode, Object data, PublishConfig publishConfig) {
        publish(msgCode, data, publishConfig, false);
    }

    /**
     * 消息推送
     *
     * @param data        推送数据
     * @param notUploadImage 是否不上传图片
     */
    protected void publish(HandlerResultCodeEnum msgCode, Object data, PublishConfig publishConfig, boolean notUploadImage) {
        // The channel lookup runs outside the try, so a failure there reaches the caller. A
        // failure inside the publish call is only logged.
        String channelId = getChannelId();
        try {
            handlerResultPublishService.publish(channelId, msgCode, pictureClassCache.getById(getPictureClassId()), data, publishConfig, notUploadImage);
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
        }
    }

    /**
     * 消息推送到人工处理
     *
     * @param data 推送数据
     */
    protected void publish2Artificial(HandlerResultCodeEnum msgCode, Object data, PublishConfig publishConfig) {
        try {
            // Here the channel lookup is inside the try, so every failure is logged and none
            // reaches the caller.
            artificialHandlerService.publish(getChannelId(), msgCode, pictureClassCache.getById(getPictureClassId()), data, publishConfig);
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
        }
    }

    /**
     * 消息推送到模型训练
     *
     * @param data 推送数据
     */
    protected void publish2Train(HandlerResultCodeEnum msgCode, Object data) {
        String channelId = getChannelId();
        try {
            handlerResultPublishService.publish2Train(channelId, msgCode, pictureClassCache.getById(getPictureClassId()), data);
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
        }
    }

    /**
     * 消息推送新训练中心
     *
     * @param data 推送数据
     */
    protected void publish2TrainingCenter(HandlerResultCodeEnum msgCode, Object data) {
        String channelId = getChannelId();
        try {
            handlerResultPublishService.publish2TrainingCenter(channelId, msgCode, pictureClassCache.getById(getPictureClassId()), data);
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
        }
    }

    /**
     * 算法实时结果推送
     * @param handlerTypeEnum
     * @param detailList
     */
    protected void publishRealtime(HandlerTypeEnum handlerTypeEnum, List<PushDetailDto> detailList) {
        // A null or empty list publishes nothing and skips all lookups.
        if (CollectionUtils.isEmpty(detailList)) {
            return;
        }

        try {
            // One timestamp feeds both the raw and the formatted push time, so the two always
            // match.
            long now = System.currentTimeMillis();
            PushMsgCacheDto pushDto = new PushMsgCacheDto();
            pushDto.setChannelId(getChannelId());
            HandlerDto handler = getHandler();
            pushDto.setHandlerId(handler.getId());
            pushDto.setHandlerName(handler.getName());
            // The enum constant name becomes the type code, and its text becomes the display name.
            pushDto.setHandlerTypeCode(handlerTypeEnum.name());
            pushDto.setHandlerTypeName(handlerTypeEnum.getText());
            pushDto.setPushTime(now);
            pushDto.setPushTimeFormat(TimeUtils.formatYMDHMSTime(now));
            pushDto.setDetailList(detailList);
            realtimePublishService.publish(pushDto);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * 复制图片信息
     *
     * @param source
     * @param target
     * @param <S>
     * @param <T>
     */
    protected <S extends AbstractImage, T extends AbstractImage> void copyImageInfo(S source, T target) {
        // Sets the seven image fields of target from source. Other fields of target are left
        // unchanged.
        target.setCapturedImage(source.getCapturedImage());
        target.setCapturedImageTime(source.getCapturedImageTime());
        target.setCapturedImageId(source.getCapturedImageId());
        target.setCapturedFileId(source.getCapturedFileId());
        target.setImage(source.getImage());
        target.setImageId(source.getImageId());
        target.setCapturedBox(source.getCapturedBox());
    }

    /**
     * 复制图片数据，用于训练输出
     * @param in
     * @param out
     * @param <T>
     */
    protected <T extends AbstractImage> void copyTrainOutput(T in, T out, boolean cut) {
        // With cut=false, the original captured image and its id are forwarded. With cut=true, the
        // cropped image becomes the output's captured image. In that case a null image throws
        // VortexException, and a blank image id is replaced by a random UUID on in itself, so
        // later uses of in see the same id.
        if (!cut) {
            out.setCapturedImage(in.getCapturedImage());
            out.setCapturedImageId(in.getCapturedImageId());
        } else {
            if (in.getImage() == null) {
                throw new VortexException("copyTrainOutput. field image[null]");
            }
            if (StringUtils.isBlank(in.getImageId())) {
                in.setImageId(UUID.randomUUID().toString());
            }
            out.setCapturedImage(in.getImage());
            out.setCapturedImageId(in.getImageId());
        }
    }

    /**
     * 相对坐标集合, 转成像素坐标集合
     * @param width
     * @param height
     * @param relativePointDtoList
     * @return
     */
    protected List<PointDto> relativePointsToPoints(int width, int height, List<RelativePointDto> relativePointDtoList) {
        // Keeps the input order; each point is converted by relativePointToPoint.
        return relativePointDtoList.stream().map(p -> relativePointToPoint(width, height, p)).collect(Collectors.toList());
    }

    /**
     * 相对坐标, 转成像素坐标
     * @param width
     * @param height
     * @param relativePointDto
     * @return
     */
    protected PointDto relativePointToPoint(int width, int height, RelativePointDto relativePointDto) {
        // Scales each relative coordinate by the image size, e.g. (0.25, 0.5) on a 1920x1080 image
        // gives (480, 540).
        return new PointDto(relativePointDto.getX() * width, relativePointDto.getY() * height);
    }

    protected boolean publishNoResult(PublishFilterConfig config) {
        // A missing config, or a config whose flag is unset, means results with nothing found are
        // not published.
        if (config == null || config.getPublishNoResult() == null) {
            return false;
        }
        return config.getPublishNoResult();
    }

    protected Box copyBox(Box source) {
        if (source != null) {
            // Returns a new Box with the same four values, so later changes to it leave source
            // untouched; a null source gives null.
            return new Box(source.getLeft(), source.getTop(), source.getWidth(), source.getHeight());
        }
        return null;
    }
}
