/*
 * Runs one video frame through the AI models configured for a monitored area and records any hits.
 * process looks up the area and model config, optionally crops the frame to the area polygon, and
 * drops frames whose histogram matches the last kept frame for that area. It then builds the list
 * of sub-areas to inspect, from a depending model's detections or the whole image. The chosen
 * model type then decides the recognition path: image labelling, object detection or face
 * recognition. Each path calls a remote HTTP model, uploads the plain and annotated images, and
 * saves a monitor record or a low-confidence record.
 */
package com.valdanix.ai.mts.worker;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.ai.commons.constant.CommonConstants;
import com.valdanix.ai.commons.constants.ModelTypeEnum;
import com.valdanix.ai.commons.constants.PicTypeEnum;
import com.valdanix.ai.commons.dto.AreaDto;
import com.valdanix.ai.commons.dto.BatchRequestDto;
import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.DetectedObj;
import com.valdanix.ai.commons.dto.FaceDto;
import com.valdanix.ai.commons.dto.ImageLabelResultDto;
import com.valdanix.ai.commons.dto.InfoDto;
import com.valdanix.ai.commons.dto.ModelConfigDto;
import com.valdanix.ai.commons.dto.ModelDetailDto;
import com.valdanix.ai.commons.dto.RelativePosition;
import com.valdanix.ai.commons.dto.RequestDto;
import com.valdanix.ai.commons.dto.SignDto;
import com.valdanix.ai.commons.dto.VideoConfigDto;
import com.valdanix.ai.commons.exception.VortexException;
import com.valdanix.ai.mts.cache.AreaFrameCache;
import com.valdanix.ai.mts.cache.ModelConfigCache;
import com.valdanix.ai.mts.dto.Area;
import com.valdanix.ai.mts.dto.ImageLabelSign;
import com.valdanix.ai.mts.dto.MissionDto;
import com.valdanix.ai.mts.dto.ObjectDetectionSign;
import com.valdanix.ai.mts.service.IFileService;
import com.valdanix.ai.mts.service.IMtsPicService;
import com.valdanix.ai.mts.util.FileNameAwareByteArrayResource;
import com.valdanix.ai.mts.util.RestTemplateUtils;
import com.valdanix.ai.util.image.ImageHistogramUtil;
import com.valdanix.ai.util.image.ImageUtil;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Component
public class JudgeFrameWorker extends AbstractWorker{
	private static final Logger log=LoggerFactory.getLogger(JudgeFrameWorker.class);
	@Autowired
	private IFileService fileService;
	@Autowired
	private IMtsPicService mtsPicService;
	@Autowired
	private ModelConfigCache modelConfigCache;
	@Autowired
	private AreaFrameCache areaFrameCache;
	/**
	 * Default 1 leaves depending-model boxes unchanged; enlargeImage only grows boxes when the
	 * factor is above 1.
	 */
	@Value("${area.magnification.factor: 1}")
	private float areaMagnificationFactor;
	
	/**
	 * Model code whose detection boxes are cut down to their upper part by adjustChouYanArea
	 * before labelling.
	 */
	@Value("${model.code.chouyan:chouyan-2}")
	private String chouyanCode;
	/**
	 * Fraction of a box's height that adjustChouYanArea keeps, measured from the box top.
	 */
	@Value("${head.radio:0.2}")
	private float headRadio;
	@Override
	protected String getWorkerName() {
		return "judgeFrameWorker";
	}

	@Override
	protected void process(MissionDto dto) throws Exception{
		log.info("[{}] process",dto.getVideoConfigDto().getChannelName());
		// One name per channel and model, so every upload made for this frame uses the same file
		// name.
		String fileName=dto.getVideoConfigDto().getVideoChannelId()+"_"+dto.getModelId()+".jpg";
		VideoConfigDto videoConfigDto=dto.getVideoConfigDto();
		AreaDto areaDto= getArea(videoConfigDto,dto.getAreaId());
		ModelConfigDto modelConfig=getModelConfig(areaDto,dto.getModelId());
		// getModelConfig returns null when the area has no config with this model id, and then the
		// frame is skipped.
		if(modelConfig==null){
			log.error("no model");
			return;
		}
		BufferedImage frame=dto.getFrame();
		// By default the position covers the whole frame; boxes from later steps are relative to
		// relativePosition's image, and getBox and drawing use its offset and size to map them
		// back onto the original frame.
		RelativePosition relativePosition=RelativePosition.getInstance(frame);
		//如果识别范围为区域，裁剪区域图片
		if("area".equals(videoConfigDto.getIdentityRange())){
			relativePosition=ImageUtil.cutPolygen(frame,areaDto.getArea());//有可能图片变化
		}
		//判断是否为同一幅画面
		if(areaDto.isPicDifference()){
			// Compares the possibly cropped image, so the check only sees changes inside the area.
			if(isSameframe(relativePosition.getImage(),areaDto.getId(),areaDto.getDifferenceThreshold())){
				log.info("{}帧{}重复，丢弃",videoConfigDto.getChannelName(),dto.getTime());
				return;//直接丢弃
			}
		}

		List<Area> areas= Lists.newArrayList();
		//处理依赖模型
		if(modelConfig.getDependingModel()!=null){
			ModelDetailDto model=modelConfigCache.get(modelConfig.getDependingModel().getModelId());
			areas= processDependingModel(relativePosition.getImage(),model,modelConfig.getDependingModel().getSignList(),modelConfig.getRecognitionScope());
		}else{
			Area area=new Area();
			area.setWholePic(true);
			areas.add(area);
		}

		//没有范围
		if(areas.size()==0){
			return;
		}

		// Placed after the depending-model step so that a "whole" range still needs a
		// depending-model hit but then inspects the full image.
		if("whole".equals(videoConfigDto.getIdentityRange())){//如果识别范围为整个图片，直接取整个图片
			areas.clear();
			Area area=new Area();
			area.setWholePic(true);
			areas.add(area);
		}

		// Enlarges boxes in place before any cropping, so every later step sees the enlarged
		// boxes.
		enlargeImage(areas);
		//识别区域
		if(modelConfig.getModelType()==ModelTypeEnum.PATTERN_RECOGNITION.getCode()){
			processLabelImage(areas,relativePosition,frame,videoConfigDto,areaDto,modelConfig,fileName,dto.getTime());
		}else if(modelConfig.getModelType()==ModelTypeEnum.OBJECT_DETECTION.getCode()){
			processObjectDetection(areas,relativePosition,frame,videoConfigDto,areaDto,modelConfig,fileName,dto.getTime());
		}else if(modelConfig.getModelType()==ModelTypeEnum.FACE_RECOGNITION.getCode()){
			processFaceRecognition(areas,relativePosition,frame,videoConfigDto,areaDto,modelConfig,fileName,dto.getTime());
		}
	}

	//把图片轻微扩大
	private void enlargeImage(List<Area> areas){
		for(Area area:areas){
			if(area.isWholePic()){
				continue;
			}
			// The small tolerance keeps a configured factor of 1 from being treated as an
			// enlargement because of float rounding.
			if(areaMagnificationFactor<=1.00001){
				continue;
			}
			//扩大图片
			enlargeBox(area.getBox(),areaMagnificationFactor);
		}
	}

	//left=left-(n-1)w, top=top-(n-1)h, right=left+nw, bottom=top+nh，结果限制在[0,1]内
	//factor 为放大的倍数
	private static void enlargeBox(Box box,float factor){
		// Coordinates are fractions of the image, hence the clamp to [0,1]. Example: left 0.4, top
		// 0.3, width and height 0.2, factor 1.5 gives left 0.3, top 0.2, right 0.7, bottom 0.6, so
		// a 0.4 by 0.4 box. The width grows to (2n-1)w, with (n-1)w added on each side.
		float left=box.getLeft()-(factor-1)*box.getWidth();
		float top=box.getTop()-(factor-1)*box.getHeight();
		float right=box.getLeft()+factor*box.getWidth();
		float bottom=box.getTop()+factor*box.getHeight();
		left=Math.max(left,0);
		top=Math.max(top,0);
		right=Math.min(right,1);
		bottom=Math.min(bottom,1);
		box.setLeft(left);
		box.setTop(top);
		box.setWidth(right-left);
		box.setHeight(bottom-top);
	}

	/**
	 * The first frame for an area only seeds the cache and counts as new. A later frame counts as
	 * a duplicate when its histogram similarity is at least 1 minus the threshold scaled by
	 * ONEPERCENT. The cached reference is replaced only by a frame that differs, so slow drift is
	 * measured against the last frame that was kept.
	 */
	private boolean isSameframe(BufferedImage image,String areaid,float differenceThreshold){
		float[] data=areaFrameCache.get(areaid);
		if(data==null){
			data= ImageHistogramUtil.filter(image);
			areaFrameCache.put(areaid,data);
			return false;
		}
		float[] candidateData=ImageHistogramUtil.filter(image);
		double similarity= ImageHistogramUtil.calcSimilarity(data,candidateData);
		if(similarity<1-differenceThreshold*CommonConstants.ONEPERCENT){
			areaFrameCache.put(areaid,candidateData);
			return false;
		}
		return true;
	}

	//针对人脸识别
	private void processFaceRecognition(List<Area> areas,RelativePosition relativePosition, BufferedImage oriframe,VideoConfigDto videoConfigDto,AreaDto areaDto,ModelConfigDto modelConfig, String fileName, long time) throws Exception {
		BufferedImage frame = relativePosition.getImage();
		List<DetectedObj> detectedObjList = Lists.newArrayList();
		//依次识别每个区域
		for (Area area : areas) {
			BufferedImage pic = null;
			if (!area.isWholePic()) {
				pic = ImageUtil.cut(frame, area.getBox());
			} else {
				pic = frame;
			}
			List<DetectedObj> detectedObjs = callFaceRecognition(modelConfig.getApiAddress(), pic);
			// A null result means the response had no "ret" array, so that area adds nothing.
			if (detectedObjs==null) {
				continue;
			}
			detectedObjs.forEach(detectedObj -> {
				// createBox must run before adjustBox, which reads the box and turns coordinates
				// relative to the area crop into coordinates relative to the frame.
				detectedObj.createBox();//增加box
				adjustBox(detectedObj, area);//调整box
			});
			detectedObjList.addAll(detectedObjs);
		}
		if(detectedObjList.size()>0) {
			// Only the first detection's label is looked up; its sign supplies the label value for
			// every face and the key and id of the saved record.
			SignDto signDto = getSign(modelConfig.getSignList(), detectedObjList.get(0).getLabel());
			if(signDto==null){
				log.warn("no label {}",detectedObjList.get(0).getLabel());
				return;
			}
			List<FaceDto> faceDtos = Lists.newArrayList();
			detectedObjList.forEach(detectedObj -> {
				//设置label为中文
				detectedObj.setLabelVal(signDto.getVal());

				Map<String, Object> json = detectedObj.getInfo();
				if(json == null){
					json = Maps.newHashMap();
				}
				// Pixel box in original-frame coordinates; it is written into the detection's info
				// map and the FaceDto, and the FaceDto also takes that map's "feature" entry.
				double[] box = getBox(relativePosition, detectedObj.getBox());
				json.put("box", box);
				FaceDto faceDto = new FaceDto();
				faceDto.setBox(box);
				faceDto.setFeature((double[]) json.get("feature"));
				faceDtos.add(faceDto);

			});

			// The plain image is resized to the area's configured size and uploaded first; the
			// annotated original frame is uploaded second, and either failing upload stops the
			// save.
			BufferedImage saveImg = ImageUtil.adjustSize(relativePosition.getImage(), areaDto.getHeight(), areaDto.getWidth());
			String fileId = fileService.upload(null, videoConfigDto.getTenantId(), fileName, saveImg);
			if (fileId == null) {
				log.error("上传图片失败");
				return;
			}
			//绘制检测结果
			BufferedImage image = ImageUtil.drawDetectedObjects(oriframe, detectedObjList,relativePosition);
			String markFileId = fileService.upload(null, videoConfigDto.getTenantId(), fileName, image);
			if (markFileId == null) {
				log.error("上传图片失败");
				return;
			}
			InfoDto infoDto = new InfoDto();
			infoDto.setFaces(faceDtos);
			List<InfoDto> info = Lists.newArrayList(infoDto);
			// The record's score is the first detection's score, not the highest.
			mtsPicService.saveMonitor(videoConfigDto, areaDto, modelConfig, signDto.getVal(), signDto.getKey(), signDto.getModelSignId(), markFileId, fileId, time, detectedObjList.get(0).getScore(), info, null, saveImg.getHeight(), saveImg.getWidth());
		}
	}

	/**
	 * Converts a fractional box into pixel [x, y, width, height] on the original frame. Example:
	 * position x 100, y 50, w 400, h 200 and box left 0.25, top 0.5, width 0.5, height 0.1 gives
	 * [200, 150, 200, 20].
	 */
	private double[] getBox(RelativePosition rp,Box box){
		double[] adjustBox=new double[4];
		adjustBox[0]=rp.getX()+box.getLeft()*rp.getW();
		adjustBox[1]=rp.getY()+box.getTop()*rp.getH();
		adjustBox[2]=box.getWidth()*rp.getW();
		adjustBox[3]=box.getHeight()*rp.getH();
		return adjustBox;

	}

	private List<DetectedObj> callFaceRecognition(String apiAddress,BufferedImage image){
		HttpHeaders headers=new HttpHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		// The image goes as a multipart "file" part with a fixed file name.
		ByteArrayResource resource=new FileNameAwareByteArrayResource("1.jpg",ImageUtil.imageToBytes(image),null);
		MultiValueMap<String,Object> param=new LinkedMultiValueMap<String,Object>();
		param.add("file",resource);
		Long startTime=System.currentTimeMillis();
		JSONObject jo=RestTemplateUtils.getInstance().postForObject(apiAddress,param,JSONObject.class);
		log.info("call faceRecognition cost {}",System.currentTimeMillis()-startTime);
		// An "rc" of 1 marks a model error, which is raised and ends processing of this frame.
		if (jo.getInteger("rc")==1){
			log.error("识别失败:{}",jo.getString("err"));
			throw new VortexException("识别失败");
		}
		JSONArray ja=jo.getJSONArray("ret");
		if(ja==null){
			return null;
		}
		List<DetectedObj> detectedObjs=JSONArray.parseArray(ja.toJSONString(),DetectedObj.class);
		return detectedObjs;
	}
	//针对目标检测算法,oriFrame为原始图像
	private void processObjectDetection(List<Area> areas,RelativePosition relativePosition, BufferedImage oriframe,VideoConfigDto videoConfigDto,AreaDto areaDto,ModelConfigDto modelConfig, String fileName, long time) throws Exception {
		BufferedImage frame=relativePosition.getImage();
		TreeMap<Float, DetectedObj> satisfiedMap = new TreeMap<>();
		TreeMap<Float, DetectedObj> lowScoreMap = new TreeMap<>();
		boolean needSaveLowConfidence = modelConfig.isSaveLowConfidence();
		// At most CommonConstants.MAX_NUM areas are sent, one single-image request each.
		for (int i=0;i<areas.size()&&i< CommonConstants.MAX_NUM;i++) {
			Area area=areas.get(i);
			BufferedImage pic = frame;
			if(!area.isWholePic()){
				pic = ImageUtil.cut(frame, area.getBox());
			}
			List<byte[]> list = Lists.newArrayList();
			list.add(ImageUtil.imageToBytes(pic));
			BatchRequestDto requestDto = new BatchRequestDto(list, modelConfig.getModelCode());
			JSONObject datas = getBatchObjectDetctionResult(modelConfig.getApiAddress(), requestDto);
			// Results in "ret" are keyed by the image's index in the batch, and each request holds
			// just one image, hence key "0".
			JSONArray ja = datas.getJSONArray("0");
			if (ja != null) {//存在识别结果
				List<DetectedObj> detectedObjs = JSONArray.parseArray(ja.toJSONString(), DetectedObj.class);
				ObjectDetectionSign objectDetectionSign = getObjectDetctionSign(detectedObjs, modelConfig.getSignList(), needSaveLowConfidence, modelConfig.getLowerConfidence(), modelConfig.getHigherConfidence(), area);
				// Once one area has a hit above its sign threshold, low-confidence collection is
				// turned off for the areas that follow. Low scores from an area are kept only when
				// that area had no hit.
				if (objectDetectionSign.getSatisfiedMap().size() > 0) {//存在满足条件的label
					satisfiedMap.putAll(objectDetectionSign.getSatisfiedMap());
					needSaveLowConfidence = false;//表示在检测到满足条件的label后不需要保存低置信度
				} else if (objectDetectionSign.getLowScoreMap().size() > 0) {//存在描述符合小于输出阀值但大于最低阀值的描述符
					lowScoreMap.putAll(objectDetectionSign.getLowScoreMap());
				}
			}
		}
		if(satisfiedMap.size()>0 || lowScoreMap.size()>0){
			// Both maps are keyed by score, so two detections with the same score keep only the
			// later one.
			BufferedImage saveImg = ImageUtil.adjustSize(frame, areaDto.getHeight(), areaDto.getWidth());
			String orifileId=fileService.upload(null,videoConfigDto.getTenantId(),fileName,saveImg);
			if(orifileId==null){
				log.error("上传图片失败");
				return;
			}
			if (satisfiedMap.size() > 0) {
				// TreeMap orders by ascending score, so the last entry is the best detection and
				// supplies the label and score of the record.
				DetectedObj bestDetectedObj = satisfiedMap.lastEntry().getValue();
				List<DetectedObj> detectedObjList = Lists.newArrayList();
				for (Map.Entry<Float, DetectedObj> entry : satisfiedMap.entrySet()) {
					detectedObjList.add(entry.getValue());
				}

				//绘制检测结果
				BufferedImage image = ImageUtil.drawDetectedObjects(oriframe, detectedObjList,relativePosition);
				String markFileId = fileService.upload(null, videoConfigDto.getTenantId(), fileName, image);
				if (markFileId == null) {
					log.error("上传图片失败");
					return;
				}
				mtsPicService.saveMonitor(videoConfigDto, areaDto, modelConfig, bestDetectedObj.getLabelVal(), bestDetectedObj.getLabel(), bestDetectedObj.getLabelId(), markFileId, orifileId, time, bestDetectedObj.getScore(), null, detectedObjList, saveImg.getHeight(), saveImg.getWidth());
			} else if (lowScoreMap.size() > 0) {
				// The low-confidence path reports the lowest score in the map, its first entry,
				// and no annotated image is uploaded.
				Map.Entry<Float, DetectedObj> firstEntry = lowScoreMap.firstEntry();
				DetectedObj detectedObj = firstEntry.getValue();
				List<DetectedObj> detectedObjList = Lists.newArrayList();
				for (Map.Entry<Float, DetectedObj> entry : lowScoreMap.entrySet()) {
					detectedObjList.add(entry.getValue());
				}
				mtsPicService.processLowConfidence(PicTypeEnum.LOW_CONFIDENCE.getCode(), videoConfigDto, modelConfig, detectedObj.getLabel(), orifileId, time, detectedObj.getScore(), detectedObjList, saveImg.getHeight(), saveImg.getWidth());
			}
		}
	}
	private JSONObject getBatchObjectDetctionResult(String apiAddress, BatchRequestDto requestDto){
		long startTime=System.currentTimeMillis();
		JSONObject jo= RestTemplateUtils.post(apiAddress,requestDto);
		log.info("call batchObjectDection cost {}",System.currentTimeMillis()-startTime);
		if (jo.getInteger("rc")==1){
			log.error("识别失败:{}",jo.getString("err"));
			throw new VortexException("识别失败");
		}
		// Returns the "ret" object keyed by batch index; callers read key "0".
		JSONObject data=jo.getJSONObject("ret");
		return data;

	}

	//针对图像分类算法和目标分类算法
	private void processLabelImage(List<Area> areas,RelativePosition relativePosition, BufferedImage oriframe,VideoConfigDto videoConfigDto,AreaDto areaDto,ModelConfigDto modelConfig, String fileName, Long time) throws Exception {
		BufferedImage frame=relativePosition.getImage();
		TreeMap<Float,DetectedObj> satisfiedMap = new TreeMap<>();
		TreeMap<Float,DetectedObj> lowScoreMap = new TreeMap<>();
		boolean needSaveLowConfidence = modelConfig.isSaveLowConfidence();
		for (Area area:areas) {
			// adjustChouYanArea changes the shared area box in place.
			if(chouyanCode.equals(modelConfig.getModelCode())){
				//如果是抽烟，把检测区域缩小
				adjustChouYanArea(area);
			}
			BufferedImage pic = null;
			if(!area.isWholePic()) {
				pic =ImageUtil.cut(frame,area.getBox());
			} else {
				pic = frame;
			}
			// Each crop is resized to the model's input size before the call.
			BufferedImage img = ImageUtil.adjustSize(pic,modelConfig.getHeight(),modelConfig.getWidth());
			RequestDto requestDto= new RequestDto(ImageUtil.imageToBytes(img),modelConfig.getModelCode());
			List<ImageLabelResultDto> imageLableResultDtos=getImageLableResult(modelConfig.getApiAddress(),requestDto);
			ImageLabelSign imageLabelSign = getImageLabelSign(imageLableResultDtos, modelConfig.getSignList(), needSaveLowConfidence, modelConfig.getLowerConfidence(), modelConfig.getHigherConfidence());
			if(imageLabelSign.getSignDto()!=null) {
				DetectedObj detectedObj=new DetectedObj();
				detectedObj.setLabelId(imageLabelSign.getSignDto().getModelSignId());
				detectedObj.setLabel(imageLabelSign.getSignDto().getKey());
				detectedObj.setLabelVal(imageLabelSign.getSignDto().getVal());
				detectedObj.setScore(imageLabelSign.getConfidence());
				if(area.isWholePic()) {
					detectedObj.setWholeArea(true);
				} else {
					detectedObj.setBox(area.getBox());
				}
				// One detection per area, carrying the area box because the labelling model gives
				// no box of its own; the best score over all areas wins below.
				satisfiedMap.put(detectedObj.getScore(), detectedObj);
				needSaveLowConfidence = false;//表示在检测到满足条件的label后不需要保存低置信度
			} else if(imageLabelSign.getLowConfideceSignDto()!=null) {//描述符合大于最低阀值但是小于最高阀值则把描述符加入到lowSet
				DetectedObj detectedObj=new DetectedObj();
				detectedObj.setLabelId(imageLabelSign.getLowConfideceSignDto().getModelSignId());
				detectedObj.setLabel(imageLabelSign.getLowConfideceSignDto().getKey());
				detectedObj.setLabelVal(imageLabelSign.getLowConfideceSignDto().getVal());
				detectedObj.setScore(imageLabelSign.getLowConfidece());
				if(area.isWholePic()) {
					detectedObj.setWholeArea(true);
				} else {
					detectedObj.setBox(area.getBox());
				}
				lowScoreMap.put(detectedObj.getScore(), detectedObj);
			}
		}
		if(satisfiedMap.size()>0 || lowScoreMap.size()>0){
			// This upload is the cropped frame at its own size, unlike the object-detection path,
			// which resizes to the area size.
			String orifileId=fileService.upload(null,videoConfigDto.getTenantId(),fileName,frame);
			if(orifileId==null){
				log.error("上传图片失败");
				return;
			}
			String fileId=orifileId;//截取的图片id
			// With only low-confidence results on an area-type area, the uncropped original frame
			// is uploaded as the second file.
			if(satisfiedMap.size()==0 && "area".equals(areaDto.getAreaType())) {//保存截取图片，针对低置信度图片按整张面积进行截图
				fileId = fileService.upload(null, videoConfigDto.getTenantId(), fileName, oriframe);
				if (fileId == null) {
					log.error("上传图片失败");
					return ;
				}
			}
			if(satisfiedMap.size()>0){
				DetectedObj highestDetectedObject=satisfiedMap.get(satisfiedMap.lastKey());
				// An annotated image is drawn only when the best hit has a box; a whole-image hit
				// reuses the plain upload as both files.
				if(!highestDetectedObject.isWholeArea()) {
					List<DetectedObj> detectedObjs = Lists.newArrayList();
					for(Map.Entry<Float,DetectedObj> entry : satisfiedMap.entrySet()) {
						detectedObjs.add(entry.getValue());
					}
					//绘制检测结果
					BufferedImage drawImage = ImageUtil.drawDetectedObjects(oriframe, detectedObjs,relativePosition);
					fileId = fileService.upload(null, videoConfigDto.getTenantId(), fileName, drawImage);
					if (fileId == null) {
						log.error("上传图片失败");
						return;
					}
				}
				mtsPicService.saveMonitor(videoConfigDto,areaDto,modelConfig,highestDetectedObject.getLabelVal(),highestDetectedObject.getLabel(),highestDetectedObject.getLabelId(),fileId,orifileId,time,highestDetectedObject.getScore(),null,null,frame.getHeight(),frame.getWidth());
			} else if(lowScoreMap.size()>0) {//存在满足小于预设阀值但大于最低阀值
				// Lowest-scoring low-confidence entry; it reports the label value rather than the
				// key.
				DetectedObj detectedObj = lowScoreMap.get(lowScoreMap.firstKey());
				mtsPicService.processLowConfidence(PicTypeEnum.LOW_CONFIDENCE.getCode(), videoConfigDto, modelConfig, detectedObj.getLabelVal() , orifileId, time, detectedObj.getScore(),null, frame.getHeight(), frame.getWidth());
			}
		}
	}

	private void adjustChouYanArea(Area area) {
		// Only the height shrinks and the top stays fixed, so the upper part of the box remains.
		// Example: height 0.5 with headRadio 0.2 becomes 0.1.
		area.getBox().setHeight(area.getBox().getHeight()*headRadio);
	}

	//处理依赖模型
	private List<Area> processDependingModel(BufferedImage frame, ModelDetailDto model, List<SignDto> signs,String recognitionScope) {
		// The image is resized to the depending model's input size; model types other than object
		// detection and pattern recognition yield an empty list, which makes process skip the
		// frame.
		BufferedImage image=ImageUtil.adjustSize(frame,model.getHeight(),model.getWidth());
		List<Area> areas=Lists.newArrayList();
		RequestDto requestDto=new RequestDto(ImageUtil.imageToBytes(image),model.getModelCode());
		if(model.getModelType()==ModelTypeEnum.OBJECT_DETECTION.getCode()){
			areas= processDependingOdModel(model.getApiAddress(),requestDto,signs,recognitionScope);
		}else if(model.getModelType()==ModelTypeEnum.PATTERN_RECOGNITION.getCode()){
			areas= processDependingPrModel(model.getApiAddress(),requestDto,signs);
		}
		return areas;
	}

	private List<Area> processDependingPrModel(String apiAddress, RequestDto requestDto, List<SignDto> signs) {
		List<Area> areas = Lists.newArrayList();
		List<ImageLabelResultDto> imageLableResultDtos=getImageLableResult(apiAddress,requestDto);
		// Low-confidence checks are off, so only a chosen sign above its own threshold counts. A
		// hit yields one whole-image area and no hit yields none.
		ImageLabelSign imageLabelSign = getImageLabelSign(imageLableResultDtos, signs, false, null, null);
		if(imageLabelSign.getSignDto() != null) {
			Area area = new Area();
			area.setWholePic(true);
			areas.add(area);
		}
		return areas;
	}

	private List<Area> processDependingOdModel(String apiAddress, RequestDto requestDto, List<SignDto> signs,String recognitionScope) {
		List<Area> areas = Lists.newArrayList();
		BatchRequestDto batchRequestDto = new BatchRequestDto();
		batchRequestDto.setModelCode(requestDto.getModelCode());
		batchRequestDto.setImageBytes(Lists.newArrayList(requestDto.getImageBytes()));
		JSONObject datas = getBatchObjectDetctionResult(apiAddress, batchRequestDto);
		JSONArray ja = datas.getJSONArray("0");
		if (ja == null) {//无识别结果
			return areas;
		}
		List<DetectedObj> detectedObjs = JSONArray.parseArray(ja.toJSONString(), DetectedObj.class);
		// A null area leaves detection boxes as the model returned them, as fractions of the
		// resized image, which match fractions of the unresized image.
		ObjectDetectionSign objectDetectionSign = getObjectDetctionSign(detectedObjs, signs, false, null, null, null);
		if (objectDetectionSign.getSatisfiedMap().size()>0) {
			for (Map.Entry<Float, DetectedObj> entry : objectDetectionSign.getSatisfiedMap().entrySet()) {
				DetectedObj detectedObj = entry.getValue();
				Area area = new Area();
				// With a "whole" scope the first qualifying detection ends the loop with a single
				// whole-image area.
				if("whole".equals(recognitionScope)){//全图识别
					area.setWholePic(true);
					areas.add(area);
					return areas;
				}
				area.setBox(detectedObj.getBox());
				areas.add(area);
			}
			return areas;
		}
		return areas;
	}

	//获取满足条件的描述
	private ImageLabelSign getImageLabelSign(List<ImageLabelResultDto> imageLableResultDtos,List<SignDto> signs,boolean needLowConfidence,Float lowConfidence,Float highConfidence) {
		SignDto resultSign=null;
		float highestConfidence=0;//存储满足条件时最高的得分
		SignDto lowConfidenceSign=null;
		float highestLowConfidence=0;
		for(ImageLabelResultDto imageLableResultDto:imageLableResultDtos){
			SignDto signDto=getSign(signs,imageLableResultDto.getLabel());
			if(signDto==null){
				log.warn("no label {}",imageLableResultDto.getLabel());
				continue;
			}
			if(signDto.isChosen()){
				float confidence=imageLableResultDto.getConfidence();
				// Strict comparisons: a score equal to the threshold or to the current best is not
				// taken, so among equal scores the earlier result wins.
				if((imageLableResultDto.getConfidence()>signDto.getConfidence()&& imageLableResultDto.getConfidence()>highestConfidence)){//判断label是否满足条件
					highestConfidence=confidence;
					resultSign=signDto;
				}
				if(needLowConfidence && confidence>highestLowConfidence
						&& confidence >lowConfidence&&confidence<highConfidence) {//判断label是否大于最低阀值
					highestLowConfidence = confidence;
					lowConfidenceSign = signDto;
				}
			}
		}
		return new ImageLabelSign(resultSign,highestConfidence,lowConfidenceSign,highestLowConfidence);
	}

	//判断目标检测中满足条件的Detected
	private ObjectDetectionSign getObjectDetctionSign(List<DetectedObj> detectedObjs,List<SignDto> signs,boolean needLowConfidence,Float lowConfidence,Float highConfidence,Area area){
		// Detections of chosen signs are relabelled with the sign's key, value and id, their boxes
		// are moved into frame coordinates, and they are keyed by score, so equal scores
		// overwrite.
		TreeMap<Float,DetectedObj> satisfiedMap = new TreeMap<>(); //满足条件的集合
		TreeMap<Float,DetectedObj> lowScoreMap = new TreeMap<>();//最低阀值的描述集合
		for(DetectedObj detectedObj:detectedObjs){
			SignDto signDto=getSign(signs,detectedObj.getLabel());
			if(signDto==null){
				log.warn("no label {}",detectedObj.getLabel());
				continue;
			}
			// A detection may land in both maps when it beats its sign threshold and also lies
			// between the low and high bounds.
			if(signDto.isChosen()){
				float score=detectedObj.getScore();//得分
				if(score>signDto.getConfidence()) {//表示满足条件
					detectedObj.setLabel(signDto.getKey());
					detectedObj.setLabelVal(signDto.getVal());
					detectedObj.setLabelId(signDto.getModelSignId());
					adjustBox(detectedObj,area);
					satisfiedMap.put(score, detectedObj);
				}
				if( needLowConfidence && score>lowConfidence&&score<highConfidence) {//判断descriptionSign是否大于最低阀值
					detectedObj.setLabel(signDto.getKey());
					detectedObj.setLabelVal(signDto.getVal());
					detectedObj.setLabelId(signDto.getModelSignId());
					// A box already shifted above is not shifted twice.
					if(score<=signDto.getConfidence()) {
						adjustBox(detectedObj,area);
					}
					lowScoreMap.put(detectedObj.getScore(), detectedObj);
				}
			}
		}
		return new ObjectDetectionSign(satisfiedMap,lowScoreMap);
	}


	//调整box位置
	private void adjustBox(DetectedObj detectedObj,Area area){
		// A null area, as used for depending models, or a whole-image area leaves the box as it
		// is.
		if(area==null){
			return;
		}
		if(area.isWholePic()) {
			return;
		}
		Box wrapBox=area.getBox();
		Box box=detectedObj.getBox();
		// Maps a box relative to the crop into the enclosing image. Example: area left 0.2, top
		// 0.1, width 0.5, height 0.4 and box left 0.5, top 0.5, width 0.2, height 0.5 becomes left
		// 0.45, top 0.3, width 0.1, height 0.2.
		box.setLeft(wrapBox.getLeft()+box.getLeft()*wrapBox.getWidth());
		box.setTop(wrapBox.getTop()+box.getTop()*wrapBox.getHeight());
		box.setHeight(wrapBox.getHeight()*box.getHeight());
		box.setWidth(wrapBox.getWidth()*box.getWidth());

	}

	private List<ImageLabelResultDto> getImageLableResult(String apiAddress,RequestDto requestDto){
		long start=System.currentTimeMillis();
		JSONObject jo= RestTemplateUtils.post(apiAddress,requestDto);
		log.info("call imageLable cost:{}",System.currentTimeMillis()-start);
		if (jo.getInteger("rc")==1){
			log.error("识别失败:{}",jo.getString("err"));
			throw new VortexException("识别失败");
		}
		JSONArray ja=jo.getJSONArray("ret");
		// The "ret" array holds the label results; an "rc" of 1 is raised before this point.
		List<ImageLabelResultDto> imageLableResultDtos=JSONArray.parseArray(ja.toJSONString(),ImageLabelResultDto.class);
		return imageLableResultDtos;
	}



	/**
	 * Returns the first sign whose key equals the label, or null when none matches.
	 */
	private SignDto getSign(List<SignDto> signDtos,String label){
		for(SignDto signDto:signDtos){
			if(label.equals(signDto.getKey())){
				return signDto;
			}
		}
		return null;
	}

	/**
	 * Returns the first area of the channel with a matching id, or null when none matches.
	 */
	private AreaDto getArea(VideoConfigDto videoConfigDto,String areaId) {
		for(AreaDto dto:videoConfigDto.getAiVideoAreaDtos()){
			if(dto.getId().equals(areaId)){
				return dto;
			}
		}
		return null;
	}

	/**
	 * Returns the first model config of the area with a matching model id, or null; process stops
	 * on null.
	 */
	private ModelConfigDto getModelConfig(AreaDto areaDto,String modelId){
		List<ModelConfigDto> modelConfigDtos=areaDto.getTsModelDtos();
		for(ModelConfigDto modelConfigDto:modelConfigDtos){
			if(modelId.equals(modelConfigDto.getModelId())){
				return modelConfigDto;
			}
		}
		return null;
	}

}
