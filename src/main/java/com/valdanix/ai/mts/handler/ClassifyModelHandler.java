/*
 * Classifies an image, cropped first when the input carries a relative box, by sending it to the
 * prediction service, then routes the labelled results to several destinations. Training
 * destinations receive only the highest-confidence label. The label-to-confidence map decides
 * three things through filter configs: whether processing continues (terminate), whether a result
 * is published, and whether the image goes to manual review. The process and publish filters also
 * keep only the items whose confidence lies inside their label's configured range. The three
 * services are static beans that all instances share.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.ImageLabelResultDto;
import com.valdanix.ai.commons.dto.PushDetailDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.handler.config.ClassifyConfig;
import com.valdanix.ai.commons.dto.handler.config.PredictConfig;
import com.valdanix.ai.commons.dto.handler.input.DetectionImageInput;
import com.valdanix.ai.commons.dto.handler.output.ClassifyImageOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.commons.enums.HandlerTypeEnum;
import com.valdanix.ai.mts.config.ArtificialHandlerConfig;
import com.valdanix.ai.mts.enums.HandlerEnum;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.service.MtsFileServiceImpl;
import com.valdanix.ai.mts.service.PredictServiceImpl;
import com.valdanix.ai.mts.util.BoxUtil;
import com.valdanix.ai.mts.util.PredictResultUtil;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.util.image.ImageUtil;
import org.apache.commons.lang3.StringUtils;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.core.ParameterizedTypeReference;

/**
 * 图像分类, 截取图像进行标签识别
 */
public class ClassifyModelHandler extends AbstractHandler<DetectionImageInput, ClassifyImageOutput> implements IModelHandler {

    /**
     * Resolved from the Spring context at class load and shared by all instances, like the two
     * beans below.
     */
    public static PredictServiceImpl modelService = SpringContextHolder.getBean(PredictServiceImpl.class);

    public static ArtificialHandlerConfig appConfig = SpringContextHolder.getBean(ArtificialHandlerConfig.class);

    public static MtsFileServiceImpl fileService = SpringContextHolder.getBean(MtsFileServiceImpl.class);

    public ClassifyModelHandler(HandlerDto node, DetectionImageInput input, String config, HandlerScheduler scheduler) {
        super(node, input, config, scheduler);
    }

    @Override
	public ClassifyImageOutput handle(DetectionImageInput in) {
    	logger.debug("channelId[{}]. image is null? [{}]", getChannelId(), in.getImage() == null ? "Y" : "N");
        ClassifyImageOutput out = new ClassifyImageOutput();
        copyImageInfo(in, out);
		out.setAreaList(in.getDetectionList());

        ClassifyConfig config = JSON.parseObject(this.config, ClassifyConfig.class);
        if (config == null || !PredictResultUtil.isValidPredictConfig(config.getProcessFilterConfig())) {
            logger.warn( "no config or not valid: {}", JSON.toJSONString(config));
            return out;
        }

        BufferedImage image = in.getImage();

        // 有截图要求
        if (in.getBox() != null) {
            // Box values are fractions of the image, so left 0.7 with width 0.4 gives 1.1 and runs
            // past the right edge; this is only logged, and the cut still goes ahead.
            if (in.getBox().getLeft() + in.getBox().getWidth() > 1 || in.getBox().getTop() + in.getBox().getHeight() > 1) {
                logger.error("cut image failed, wrong box, box[{}]", JSON.toJSONString(in.getBox()));
            }
            image = ImageUtil.cut(in.getImage(), in.getBox());
            out.setImage(image);
            // The captured box is recomputed from the previous captured box and the crop box, so
            // it describes the newly cut image set on the output.
            out.setCapturedBox(BoxUtil.getAdjustBoxByBox(in.getCapturedBox(), in.getBox()));
        }

        String algorithmCode = getAlgorithmCode();
        String pictureClassCode = getPictureClassCode();
        // Starts empty, so a blank algorithm code, a null image or a failed prediction all
        // continue with no labels and the filters see an empty map.
        List<ImageLabelResultDto> predictList = Collections.emptyList();
		if (StringUtils.isNotBlank(algorithmCode)) {
			try {
				if (image != null) {
					predictList = getResult(image, algorithmCode, pictureClassCode);
				}
			} catch (Exception e) {
				String errMsg = "algorithmCode:%s, pictureClassCode:%s, exception:%s";
				errMsg = String.format(errMsg, algorithmCode, pictureClassCode, e.toString());
				logger.error(errMsg, e);
				logger.error("predict image failed, algorithmCode[{}], pictureClassCode[{}], error[{}]", algorithmCode, pictureClassCode, e.getMessage());
			}
			logger.info("##### result is {}", JSON.toJSONString(predictList));
		} else {
			logger.info("algorithmCode is blank, return empty predictList");
		}
		logger.info("##### result is {}, channelId[{}] pictureClassCode[{}]", JSON.toJSONString(predictList), getChannelId(), pictureClassCode);
		// 发布模型训练数据
		if (CollectionUtils.isNotEmpty(predictList)) {
			// Only the top label goes to training; the list was just checked non-empty, so the max
			// is always present.
			List<ImageLabelResultDto> topPredictList = Collections.singletonList(getHighestConfidenceLabel(predictList));
			// 发布模型训练
			publish2TrainingCenter(HandlerResultCodeEnum.Classify, getOutput(out, topPredictList));
			// The first training publish uses the cropped image. A second one, with whole-image
			// labels, happens only when the input image is a different object from the captured
			// image (a reference comparison).
			publish2Train(HandlerResultCodeEnum.Classify, getTrainOutput(out, topPredictList, true));
			if (in.getImage() != null) {
				if (in.getImage() != in.getCapturedImage()) {
					publish2Train(HandlerResultCodeEnum.Classify, getTrainOutput(out, topPredictList, false));
				}
			}
		}

		// Maps label to confidence for the filter checks; if a label appears twice, the later
		// confidence wins.
		Map<String, Double> dataMap = getDataMap(predictList);

		// 是否终止
		boolean matched = PredictResultUtil.match(config.getProcessFilterConfig(), dataMap);
		logger.debug("##### matched[{}]", matched);
		// Terminate is the inverse of the process filter, so a non-matching result stops later
		// handlers from receiving this output.
		out.setTerminate(!matched);

		// 是否发布结果
		boolean pubMatched = PredictResultUtil.match(config.getPublishFilterConfig(), dataMap);
		logger.debug("##### pubMatched[{}]", pubMatched);

		// Keyed by label code; when codes repeat, the merge function keeps the first config.
		Map<String, PredictConfig> matchConfigMap = config.getProcessFilterConfig().getConfigList().stream().collect(Collectors.toMap(PredictConfig::getCode, Function.identity(), (a, b) -> a));
		Map<String, PredictConfig> pubConfigMap = config.getPublishFilterConfig().getConfigList().stream().collect(Collectors.toMap(PredictConfig::getCode, Function.identity(), (a, b) -> a));

		List<ImageLabelResultDto> matchList = Lists.newArrayList();
		List<ImageLabelResultDto> pubList = Lists.newArrayList();
		List<PushDetailDto> realtimePubList = Lists.newArrayList();

		if (CollectionUtils.isNotEmpty(predictList)) {
			for (ImageLabelResultDto item : predictList) {
				if (matched) {
					PredictConfig predictCfg = matchConfigMap.get(item.getLabel());
					if (predictCfg != null) {
						// Both bounds are inclusive: with low 0.6 and high 1.0, a confidence of
						// exactly 0.6 is kept.
						if (item.getConfidence() >= predictCfg.getLowValue() && item.getConfidence() <= predictCfg.getHighValue()) {
							matchList.add(item);
						}
					}
				}

                Map<String, String> imageLabelMap = getImageLabelMap();
                if (pubMatched) {
					PredictConfig predictCfg = pubConfigMap.get(item.getLabel());
					if (predictCfg != null) {
						if (item.getConfidence() >= predictCfg.getLowValue() && item.getConfidence() <= predictCfg.getHighValue()) {
							pubList.add(item);
                            realtimePubList.add(new PushDetailDto(predictCfg.getPushCode(), pictureClassCode,
                                    item.getConfidence().doubleValue(), predictCfg.getPushBoard(), predictCfg.getPushChannel(),
                                    imageLabelMap.get(item.getLabel())));
                        }
					}
				}
			}
		}
		out.setResultList(matchList);

		// A no-result publish happens only when publishNoResult allows it; sample is then true,
		// which marks the publish as carrying an empty list.
		if (CollectionUtils.isNotEmpty(pubList) || publishNoResult(config.getPublishFilterConfig())) {
		    boolean sample = CollectionUtils.isEmpty(pubList);
			publish(HandlerResultCodeEnum.Classify, getOutput(out, pubList), config.getPublishConfig(), sample);
		}
		if (CollectionUtils.isNotEmpty(realtimePubList)) {
            publishRealtime(HandlerTypeEnum.classify, realtimePubList);
        }

		// alwaysPublish skips the artificial filter; manual review gets every prediction, not only
		// the filtered ones.
		boolean artificialMatched = appConfig.getAlwaysPublish() || PredictResultUtil.match(config.getArtificialFilterConfig(), dataMap);
		logger.debug("##### artificialMatched[{}]", artificialMatched);
		if (artificialMatched) {
			publish2Artificial(HandlerResultCodeEnum.Classify, getOutput(out, predictList), config.getArtificialPublishConfig());
		}

		return out;
    }

	private String uploadFile(BufferedImage image) {
		String fileName = System.currentTimeMillis() + "_" + getChannelId() + ".jpg";
		return fileService.upload(null, "default", fileName, image);
	}

	/**
	 * Same pattern as the other model handlers: the type reference keeps the generic list type,
	 * and a non-zero rc becomes an exception that handle logs.
	 */
	private List<ImageLabelResultDto> getResult(BufferedImage image, String algorithmCode, String pictureClassCode) throws Exception {
		ParameterizedTypeReference<Result<List<ImageLabelResultDto>>> ptr = new ParameterizedTypeReference<Result<List<ImageLabelResultDto>>>() {
		};
		Result<List<ImageLabelResultDto>> result = modelService.process(image, HandlerEnum.classify.getTypeEnum().name(), algorithmCode, pictureClassCode, ptr);
		if (result.getRc() != 0) {
			throw new Exception(result.getErr());
		}
		return result.getRet();
	}

	private Map<String, Double> getDataMap(List<ImageLabelResultDto> dtoList) {
		Map<String, Double> map = Maps.newHashMap();
		if (CollectionUtils.isNotEmpty(dtoList)) {
			for (ImageLabelResultDto dto : dtoList) {
				map.put(dto.getLabel(), dto.getConfidence().doubleValue());
			}
		}
		return map;
	}

	private ClassifyImageOutput getOutput(ClassifyImageOutput in, List<ImageLabelResultDto> dataList) {
        ClassifyImageOutput out = new ClassifyImageOutput();
        copyImageInfo(in, out);

        // Changes the passed items in place (score, and box when present), so the lists held by
        // the caller see the same values; each item gets its own copy of the box.
        dataList.forEach(e -> e.setScore(e.getConfidence()));
        if (out.getCapturedBox() != null) {
            dataList.forEach(e -> e.setBox(copyBox(out.getCapturedBox())));
        }

        out.setResultList(dataList);
        out.setAreaList(in.getAreaList());
        return out;
    }

	private ClassifyImageOutput getTrainOutput(ClassifyImageOutput in, List<ImageLabelResultDto> dataList, boolean cut) {
		ClassifyImageOutput out = new ClassifyImageOutput();
		copyTrainOutput(in, out, cut);
		if (cut) {
			out.setResultList(dataList);
		} else {
			// The whole-image variant builds new items whose label has the suffix "_whole" and
			// whose box is null, so the cropped-image items stay unchanged.
			out.setResultList(dataList.stream()
					.map(p -> new ImageLabelResultDto(p.getLabel() + "_whole", p.getConfidence(), null, p.getConfidence()))
					.collect(Collectors.toList()));
		}
		return out;
	}

	private ImageLabelResultDto getHighestConfidenceLabel(List<ImageLabelResultDto> dataList) {
		// Stream.max keeps the first item among equal confidences.
		return dataList.stream().max(Comparator.comparing(l -> l.getConfidence())).get();
    }
}
