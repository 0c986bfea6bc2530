/*
 * Runs face recognition on one image and fans the recognized faces out to child handlers. handle
 * copies the image info from the inherited in field, cuts the image to the input box when one is
 * set, asks the prediction service for faces, stores them as the result list and publishes them.
 * process calls handle and then sends one new face message per recognized face to every child node
 * through the scheduler. If the model call fails, the error is logged and the result list stays
 * empty, so nothing is dispatched. Nothing in this handler sets the terminate flag to true.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.dto.FaceRecognizeObj;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.handler.config.FaceRecognizeConfig;
import com.valdanix.ai.commons.dto.handler.input.DetectionImageInput;
import com.valdanix.ai.commons.dto.handler.output.FacePositionImageOutput;
import com.valdanix.ai.commons.dto.handler.output.FaceRecognizeImageOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.mts.enums.HandlerEnum;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.service.PredictServiceImpl;
import com.valdanix.ai.mts.util.BoxUtil;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.util.image.ImageUtil;
import org.apache.commons.lang3.StringUtils;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.core.ParameterizedTypeReference;

/**
 * 人脸划分
 */
public class FaceRecognizeModelHandler extends AbstractHandler<DetectionImageInput,FaceRecognizeImageOutput> implements IModelHandler {
    /**
     * Looked up from the Spring context once, when the class is loaded, and shared by every
     * instance, so the context must be ready before this class is first used.
     */
    public static PredictServiceImpl modelService = SpringContextHolder.getBean(PredictServiceImpl.class);

    public FaceRecognizeModelHandler(HandlerDto node, DetectionImageInput detectionImageInput, String config, HandlerScheduler handlerScheduler) {
        super(node, detectionImageInput, config, handlerScheduler);
    }
    /**
     * Stops without dispatching when there is no output, when terminate is set, when the node has
     * no children, or when no faces were found. Terminate is a Boolean, so it is checked for null
     * before it is unboxed.
     */
    @Override
    public void process() throws Exception {
        logger.debug("treeId[{}] handler[{}], process begin", node.getTreeId(), node.getName());
        FaceRecognizeImageOutput output = handle(in);
        // 空数据
        if (output == null) {
            logger.error("treeId[{}] handler[{}], no output", node.getTreeId(), node.getName());
            return;
        }
        // 终止标记
        if (output.getTerminate() != null && output.getTerminate()) {
            logger.error("treeId[{}] handler[{}], terminate flag is true", node.getTreeId(), node.getName());
            return;
        }

        // CollectionUtils.isEmpty treats a null child list or a null result list as empty.
        if(CollectionUtils.isEmpty(node.getChildList())){
            return;
        }

        if(CollectionUtils.isEmpty(output.getResultList())){
            return;
        }

        //每个子节点处理每个识别到的人脸
        for (HandlerDto childNode :node.getChildList()) {
            // Each child gets its own copy of every face, so 2 children and 3 faces give 6 calls
            // to the scheduler.
            int resultListSize = output.getResultList().size();
            FaceRecognizeObj item=null;
            for (int i = 0; i < resultListSize ; i++) {
                item= output.getResultList().get(i);
                FacePositionImageOutput imageInput=new FacePositionImageOutput();
                // Copies from output, not from in, so a face message carries the cut image when
                // the input had a box.
                copyImageInfo(output,imageInput);
                // A fresh random id per message keeps the copies of one face that go to different
                // children apart.
                imageInput.setImageId(UUID.randomUUID().toString());
                imageInput.setFaceId(item.getFaceId());
                // 设置人脸编号
                imageInput.setCode(item.getCode());

                //保留原始box用于绘制
                imageInput.setBox(item.getBox());
                handlerScheduler.handle(imageInput,childNode);
            }

        }

    }
    @Override
    public FaceRecognizeImageOutput handle(DetectionImageInput detectionImageInput) {
        FaceRecognizeImageOutput output = new FaceRecognizeImageOutput();

        // The detection list of the input becomes the area list, and getOutput later carries it
        // into the published copy.
        copyImageInfo(in, output);
        output.setAreaList(in.getDetectionList());

        FaceRecognizeConfig config = JSON.parseObject(this.config, FaceRecognizeConfig.class);
        // If the config parses to null, the output goes back with only the image info and areas:
        // no prediction runs and nothing is published.
        if (config == null) {
            logger.warn("no config or not valid: {}", JSON.toJSONString(config));
            return output;
        }

        // A box on the input means this is a region of an earlier image. The image is cut to that
        // box, recognition runs on the cut, and the captured box is shifted to match.
        if(in.getBox()!=null){
            //不是原始图片,截取图片放入output
            BufferedImage image = ImageUtil.cut(in.getImage(),in.getBox());
            output.setImage(image);
            output.setCapturedBox(BoxUtil.getAdjustBoxByBox(in.getCapturedBox(), in.getBox()));
        }

        String algorithmCode = getAlgorithmCode();
        String pictureClassCode = getPictureClassCode();

        // Starts as an empty immutable list, so a blank algorithm code or a failed call leaves
        // nothing to dispatch.
        List<FaceRecognizeObj> predictList = Collections.emptyList();
        if (StringUtils.isNotBlank(algorithmCode)) {
            try {
                // The image is output.getImage(), which is already the cut region when the input
                // had a box.
                predictList = getResult(output.getImage(), algorithmCode, pictureClassCode);
            } catch (Exception e) {
                String errMsg = "algorithmCode:%s, pictureClassCode:%s, exception:%s";
                errMsg = String.format(errMsg, algorithmCode, pictureClassCode, e.toString());
                logger.error(errMsg, e);
            }
            logger.debug("##### result is {}", JSON.toJSONString(predictList));
        } else {
            logger.debug("algorithmCode is blank, return empty predictList");
        }

        boolean matched=true;
        logger.debug("##### matched[{}]", matched);

        output.setTerminate(!matched);

        List<FaceRecognizeObj> matchList =predictList;
        List<FaceRecognizeObj> pubList = predictList;

        // The full prediction list is stored, and process iterates it to build one face message
        // per entry.
        output.setResultList(matchList);

        // 过滤结果发布
        if (CollectionUtils.isNotEmpty(pubList)) {
            // The published object is a separate copy that holds only the image info, the
            // published list and the areas.
            publish(HandlerResultCodeEnum.Detection, getOutput(output,pubList), config.getPublishConfig());
        }

        return output;
    }

    /**
     * The anonymous ParameterizedTypeReference keeps the generic result type, so the response can
     * be read as a list of FaceRecognizeObj. A nonzero rc becomes an exception that handle catches
     * and logs. A null ret passes through as a null list, which the emptiness checks in handle and
     * process treat as empty.
     */
    private List<FaceRecognizeObj> getResult(BufferedImage image, String algorithmCode, String pictureClassCode) throws Exception {
        ParameterizedTypeReference<Result<List<FaceRecognizeObj>>> ptr = new ParameterizedTypeReference<Result<List<FaceRecognizeObj>>>() {};

        Result<List<FaceRecognizeObj>> result = modelService.process(image, HandlerEnum.faceRecognize.getTypeEnum().name(),
                algorithmCode, pictureClassCode, ptr);

        if (result.getRc() != 0) {
            throw new Exception(result.getErr());
        }


        return result.getRet();
    }
    private FaceRecognizeImageOutput getOutput(FaceRecognizeImageOutput in, List<FaceRecognizeObj> dataList) {
        FaceRecognizeImageOutput output = new FaceRecognizeImageOutput();
        copyImageInfo(in, output);
        output.setResultList(dataList);
        output.setAreaList(in.getAreaList());
        return output;
    }
}
