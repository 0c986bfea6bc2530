/*
 * Manages picture records: paged queries copied into DTOs, feedback and classification updates,
 * snapshot registration, and reading or replacing a picture's annotation tags. Export runs the
 * query once on the calling thread, then hands that page of results to a single background worker.
 * The worker writes the pictures as numbered zip files under a timestamped directory on the
 * server; pattern-recognition models get one subdirectory per sign key, and object-detection
 * models also get a Pascal VOC-style XML per image. A shared concurrent set holds the hash of each
 * queued or running export's query string, so the same query cannot be queued twice. The hash is
 * added before submission and removed when the task ends or is rejected.
 */
package com.valdanix.ai.base.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valdanix.ai.base.cache.SignCache;
import com.valdanix.ai.base.config.AddressConfig;
import com.valdanix.ai.base.config.FileConfig;
import com.valdanix.ai.base.dao.mongo.BasePicRepository;
import com.valdanix.ai.base.dao.mongo.BaseTagRepository;
import com.valdanix.ai.base.dao.mongo.impl.MonitorRepository;
import com.valdanix.ai.base.dao.mongo.impl.PicRepository;
import com.valdanix.ai.base.dao.sql.IModelResposity;
import com.valdanix.ai.base.dao.sql.IModelSignResposity;
import com.valdanix.ai.base.model.mongo.Monitor;
import com.valdanix.ai.base.model.mongo.Pic;
import com.valdanix.ai.base.model.mongo.Tag;
import com.valdanix.ai.base.model.sql.Model;
import com.valdanix.ai.base.model.sql.ModelSign;
import com.valdanix.ai.base.service.IPicService;
import com.valdanix.ai.base.service.IVideoConfigService;
import com.valdanix.ai.base.utils.CheckParamUtil;
import com.valdanix.ai.commons.constants.ModelTypeEnum;
import com.valdanix.ai.commons.constants.PicTypeEnum;
import com.valdanix.ai.commons.dto.Condition;
import com.valdanix.ai.commons.dto.ExportDto;
import com.valdanix.ai.commons.dto.KeyValDto;
import com.valdanix.ai.commons.dto.ModelSignDto;
import com.valdanix.ai.commons.dto.PicDto;
import com.valdanix.ai.commons.dto.PicTagsDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;
import com.valdanix.ai.commons.dto.SortInfo;
import com.valdanix.ai.commons.dto.TagDto;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.commons.exception.VortexException;
import io.micrometer.core.instrument.util.NamedThreadFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PicServiceImpl implements IPicService {

    private static final Logger log = LoggerFactory.getLogger(PicServiceImpl.class);

    @Autowired
    private PicRepository picRepository;
    @Autowired
    private BasePicRepository picBaseRepository;
    @Autowired
    private IModelSignResposity modelSignResposity;
    @Autowired
    private IModelResposity modelResposity;
    @Autowired
    private BaseTagRepository tagRepository;
    @Autowired
    private MonitorRepository monitorRepository;
    /**
     * Supplies the base URL that each picture's file id is appended to when images are fetched for
     * export.
     */
    @Autowired
    private AddressConfig addressConfig;
    /**
     * Supplies the root path that export directories are created under.
     */
    @Autowired
    private FileConfig fileConfig;
    @Autowired
    private IVideoConfigService vedioConfigService;
    /**
     * Resolves a tag's sign id to its key and name; tags whose sign is not found here are left out
     * of every tag list this service returns.
     */
    @Autowired
    private SignCache signCache;


    /**
     * Caps each zip at 200 successfully written pictures. Duplicates skipped within the same zip
     * and pictures whose download or XML step threw do not count toward it.
     */
    private static final int MAX_PIC_NUM = 200;
    /**
     * Capacity of the executor's waiting queue, not of the pool.
     */
    private static final int QUEUE_SIZE = 4;
    /**
     * A single worker with a queue of 4 allows at most one running export and four waiting ones. A
     * fifth waiting export is rejected, and asyncDownload turns that into an error for the caller.
     */
    private static ExecutorService executorService = new ThreadPoolExecutor(1, 1, 120L, TimeUnit.SECONDS,
            new LinkedBlockingDeque(QUEUE_SIZE),new NamedThreadFactory("downLoadPicWorker"));
    /**所有报警类型*/
    private static Set<KeyValDto> types = PicTypeEnum.getSet();
    /**检测模块 可接受反馈的代码*/
    private static Set<Integer> feedBackCodeSet = PicTypeEnum.getFeedBackCodeSet();

    /**
     * Holds query-string hash codes of exports that are queued or running. It is concurrent
     * because request threads add entries while the worker thread removes them. Two conditions
     * whose string forms are equal count as the same task.
     */
    private static Set<Integer> downloadMissionSet = Sets.newConcurrentHashSet();

    @Override
    public QueryResult find(QueryCondition queryCondition) {
        // The page size and index come from the condition, so only one page is loaded.
        Page<Pic> page = picRepository.findPage(queryCondition);
        // Total number of matches across all pages, not the size of this page.
        long count = page.getTotalElements();
        //转换成dto
        List<PicDto> list = Lists.newArrayList();
        // BeanUtils copies only properties whose names and types match between Pic and PicDto.
        for (Pic data : page.getContent()) {
            PicDto dto = new PicDto();
            BeanUtils.copyProperties(data, dto);
            list.add(dto);
        }
        return new QueryResult(list, count);
    }

    @Override
    public ExportDto export(QueryCondition queryCondition) {
        ExportDto exportDto = new ExportDto();
        Model model = getModelByCondition(queryCondition.getFilterPropertyMap());
        if(model==null){
            throw new VortexException("请选择一个模型！");
        }
        Page<Pic> page = picRepository.findPage(queryCondition);
        StringBuffer message = new StringBuffer();
        List<Pic> picList = page.getContent();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // A second-resolution timestamp, shared by the returned message and the export directory
        // name, so the caller can locate the output.
        String dateStr = sdf.format(new Date());
        asyncDownload(queryCondition,picList,dateStr,model);
        message.append("图片数量：").append(picList.size()).append(" ").append(dateStr).append("图片将导出至服务器");
        exportDto.setBackendDownload(true);
        exportDto.setMsg(message.toString());
        return exportDto;
    }

    /**
     * Returns the model for the first condition whose code is modelId and whose operator is EQ. It
     * returns null when no such condition exists or the id has no match. A null list throws
     * NullPointerException in the for-each loop.
     */
    private Model getModelByCondition(List<Condition> conditions) {
        for(Condition condition : conditions){
            if("modelId".equals(condition.getCode()) && "EQ".equals(condition.getOperate())){
                return modelResposity.findById(condition.getValue().toString()).orElse(null);
            }
        }
        return null;
    }

    /**
     * Synchronized so the contains-then-add check cannot interleave between two request threads.
     * Without it, both threads could pass the check and queue the same export.
     */
    private synchronized void asyncDownload(QueryCondition queryCondition,List<Pic> picList,String dateStr,Model model){
        String queryStr = queryCondition.toString();
        int hashCode = queryStr.hashCode();
        // The duplicate check runs before submission, so a repeated query is refused even while
        // the first run is only waiting in the queue.
        if(downloadMissionSet.contains(hashCode)){
            throw new VortexException("任务已经在执行");
        }
        downloadMissionSet.add(hashCode);
        try {
            // With the queue full, ThreadPoolExecutor's default abort policy makes submit throw.
            // The catch below removes the hash so the same query can be retried later.
            executorService.submit(new DownloadThread(hashCode,model,dateStr,picList,queryCondition));
        }catch (Exception e){
            downloadMissionSet.remove(hashCode);
            log.error(e.getMessage(),e);
            throw new VortexException("任务队列已满,拒绝执行");
        }
    }

    /**
     * Holds one export's inputs and runs on the worker thread. As an inner class, it reaches the
     * service's repositories, config and tag lookup directly.
     */
    class DownloadThread implements Runnable{

        private int hashCode;
        private Model model;
        private String dateStr;
        private List<Pic> picList;
        private QueryCondition queryCondition;

        public Model getModel() {
            return model;
        }

        public void setModel(Model model) {
            this.model = model;
        }

        public String getDateStr() {
            return dateStr;
        }

        public void setDateStr(String dateStr) {
            this.dateStr = dateStr;
        }

        public List<Pic> getPicList() {
            return picList;
        }

        public void setPicList(List<Pic> picList) {
            this.picList = picList;
        }

        public QueryCondition getQueryCondition() {
            return queryCondition;
        }

        public void setQueryCondition(QueryCondition queryCondition) {
            this.queryCondition = queryCondition;
        }

        public int getHashCode() {
            return hashCode;
        }

        public void setHashCode(int hashCode) {
            this.hashCode = hashCode;
        }

        public DownloadThread(int hashCode,Model model, String dateStr, List<Pic> picList,QueryCondition queryCondition) {
            this.hashCode = hashCode;
            this.model = model;
            this.dateStr = dateStr;
            this.picList = picList;
            this.queryCondition = queryCondition;
        }

        @Override
        public void run() {
            // Copies the hash at start, so the finally block removes the value that was registered
            // even if setHashCode is called while the task runs.
            int h = hashCode;
            log.info("任务开始 hash[{}] queryCondition[{}]",h,queryCondition.toString());
            try {
                if(model.getModelType()==ModelTypeEnum.PATTERN_RECOGNITION.getCode()){
                    Map<String,List<Pic>> listMap = getPicMap();
                    // Each sign key becomes a subdirectory of the same export root, and each
                    // subdirectory gets its own numbering from 0.zip.
                    for (Map.Entry<String,List<Pic>> entry : listMap.entrySet()) {
                        String fileDir = createDir(entry.getKey());
                        download(entry.getValue(),fileDir);
                    }
                }else{
                    // Any other model type writes every picture into the export root without
                    // grouping.
                    String fileDir = createDir(null);
                    download(picList,fileDir);
                }
            }catch (Exception e){
                log.error(e.getMessage(),e);
            }finally {
                log.info(dateStr+"导出任务结束");
                downloadMissionSet.remove(h);
            }
        }

        /**
         * Groups pictures by the key of their result sign, taken from this model's signs only.
         * Example: with signs {s1 to cat}, pictures whose result sign ids are s1, null and s9 give
         * {cat: [p1], null: [p2]}; p3 is dropped because s9 is not one of the model's signs. Two
         * sign ids sharing a key merge into one group.
         */
        private  Map<String,List<Pic>> getPicMap(){
            Map<String,List<Pic>> map = Maps.newHashMap();
            List<ModelSign> modelSigns = modelSignResposity.findByModelId(model.getId());
            Map<String,String> signMap= Maps.newHashMap();
            for(ModelSign modelSign : modelSigns){
                signMap.put(modelSign.getId(),modelSign.getKey());
            }

            for(Pic pic : picList){
                String signVal = null;
                // Pictures with no result sign are grouped under the literal string "null", which
                // becomes a directory name.
                if(pic.getResultSignId()==null){
                    signVal="null";
                }else{
                    signVal = signMap.get(pic.getResultSignId());
                }
                if(signVal==null){
                    continue;
                }
                List<Pic> pics = map.get(signVal);
                // Creates the list on first use of a key; putting it back each time is harmless
                // because it is the same list.
                if(CollectionUtils.isEmpty(pics)){
                    pics = Lists.newArrayList();
                }
                pics.add(pic);
                map.put(signVal,pics);
            }
            return map;
        }

        private String createDir(String subDirName){
            // The directory name is the root path followed directly by the timestamp, the model
            // code and the task key, with no separator added here. mkdir creates only the last
            // level, so the root path must already exist.
            StringBuffer sb = new StringBuffer(fileConfig.getSaveRootPath()).append(dateStr+model.getModelCode()+"_"+hashCode);
            File file=new File(sb.toString());
            if(!file.exists()){
                file.mkdir();
            }
            // With a subdirectory name, the returned path points to the subdirectory rather than
            // the export root.
            if(subDirName!=null){
                sb.append("/").append(subDirName);
                file=new File(sb.toString());
                // The return value of mkdir is ignored. If creation fails, opening the zip in
                // download throws, and that group is abandoned.
                if(!file.exists()){
                    file.mkdir();
                }
            }
            return sb.toString();
        }

        /**
         * Splits the list into 0.zip, 1.zip and so on, each closed after 200 counted pictures.
         * Example: 450 distinct pictures that all succeed give 0.zip with 200, 1.zip with 200 and
         * 2.zip with 50. An empty list creates no file.
         */
        private void download(List<Pic> picList,String fileDir){
            int count = 0;
            int downloadCount = 0;
            int index = 0;
            while(count<picList.size()){
                downloadCount = 0;
                String fileName = new StringBuffer(fileDir).append("/").append(index).append(".zip").toString();
                // The id set resets for each zip, so duplicates are skipped only within one zip.
                // This also avoids ZipOutputStream's duplicate-entry exception, since entry names
                // come from the id.
                Set<String> ids = Sets.newHashSet();
                try(ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fileName));) {
                    // i starts at count and both advance together, so they stay equal. The outer
                    // loop resumes from count for the next zip.
                    for(int i = count;count<picList.size()&&downloadCount<MAX_PIC_NUM;count++,i++){
                        try {
                            String id = picList.get(i).getFileId();
                            if(ids.contains(id)){
                                continue;
                            }
                            ids.add(id);
                            URL url = new URL(addressConfig.getDownloadUrl()+id);
                            // The entry is opened before the fetch, so a fetch that throws can
                            // leave an empty or partial image entry in the zip. That picture then
                            // does not count toward the cap.
                            zos.putNextEntry(new ZipEntry(id+".jpg"));
                            try (InputStream fis = url.openConnection().getInputStream();){
                                byte buffer[] = new byte[1024];
                                int r = 0;
                                while ((r = fis.read(buffer)) != -1){
                                    zos.write(buffer, 0, r);
                                }
                            }
                            //保存标注信息
                            if(model.getModelType()==ModelTypeEnum.OBJECT_DETECTION.getCode()){
                                Pic pic = picList.get(i);
                                List<TagDto> tags = findTags(pic.getId());
                                // Height and width are unboxed as numbers. A null dimension
                                // throws, and the inner catch logs it with the image already
                                // written. A zero or negative dimension skips the XML but still
                                // counts the picture.
                                if(pic.getHeight().intValue()>0 && pic.getWidth().intValue()>0){
                                    Document doc = createXml(pic,tags);
                                    zos.putNextEntry(new ZipEntry(id+".xml"));
                                    // The XML is rendered into memory first, so closing the
                                    // XMLWriter closes only the byte buffer and leaves the zip
                                    // stream open for later entries.
                                    try(ByteArrayOutputStream byteOut = new ByteArrayOutputStream();){
                                        XMLWriter xmlWriter = new XMLWriter(byteOut);
                                        try {
                                            xmlWriter.write(doc);
                                            byte[] xmlFile = byteOut.toByteArray();
                                            zos.write(xmlFile);
                                        } finally {
                                            xmlWriter.close();
                                        }
                                    }
                                }
                            }
                            // Counted only after the image and any XML have been written without
                            // an exception.
                            downloadCount++;
                        }catch (Exception e){
                            log.error(e.getMessage(),e);
                        }
                    }
                    index++;
                } catch (IOException e) {
                    log.error(e.getMessage(),e);
                    return;
                }
            }
        }

        /**
         * The document records the file name, width and height, with depth fixed at 3. Each tag
         * becomes an object with its sign key and a box read as xmin, ymin, xmax, ymax from
         * positions 0 to 3. A box shorter than four entries throws before the XML entry is opened.
         */
        private Document createXml(Pic pic,List<TagDto> tags){
            Document doc = DocumentHelper.createDocument() ;
            Element root = doc.addElement("annotation");
            root.addElement( "filename").addText(pic.getFileId()+".jpg");
            Element size = DocumentHelper.createElement("size");
            size.addElement( "width" ).addText( String.valueOf(pic.getWidth()));
            size.addElement( "height" ).addText( String.valueOf(pic.getHeight()));
            size.addElement( "depth" ).addText( "3");
            root.add(size);
            if(tags!=null){
                for(TagDto tag : tags){
                    Element object = DocumentHelper.createElement("object");
                    object.addElement("name").addText(tag.getSignKey());
                    Element bndbox = DocumentHelper.createElement("bndbox");
                    int[] box = tag.getBox();
                    bndbox.addElement("xmin").addText(String.valueOf(box[0]));
                    bndbox.addElement("ymin").addText(String.valueOf(box[1]));
                    bndbox.addElement("xmax").addText(String.valueOf(box[2]));
                    bndbox.addElement("ymax").addText(String.valueOf(box[3]));
                    object.add(bndbox);
                    root.add(object);
                }
            }
            return doc;
        }
    }

    @Override
    public Set<KeyValDto> getTypeList() {
        // Returns the same static set instance on every call.
        return types;
    }

    @Override
    public void feedBack(String id, int result) {
        CheckParamUtil.isNotNull("报警Id", id);
        CheckParamUtil.isIn("反馈类型", result, feedBackCodeSet);

        Page page = picRepository.findByMonitorId(id);
        if (page.getContent().size() > 0) {
            List<Pic> pics = page.getContent();
            for (Pic pic : pics) {
                pic.setType(result);
                pic.setUpdateTime(System.currentTimeMillis());
            }
            picBaseRepository.saveAll(pics);
        } else {
            Monitor monitor = monitorRepository.findOne(id);
            if (monitor == null) {
                throw new VortexException("记录不存在");
            }
            Pic pic = new Pic();
            BeanUtils.copyProperties(monitor, pic);
            // Clears the id copied from the monitor so saving creates a new picture instead of
            // writing one with the monitor's id; the link is kept in monitorId.
            pic.setId(null);
            pic.setMonitorId(monitor.getId());
            pic.setType(result);
            picBaseRepository.save(pic);
        }
    }

    @Override
    public String findLastest(String channelId) {
        QueryCondition queryCondition = new QueryCondition();
        List<Condition> conditions = Lists.newArrayList();
        conditions.add(new Condition("channelId", "EQ", channelId));
        conditions.add(new Condition("type", "EQ", PicTypeEnum.SNAPSHOT.getCode()));
        queryCondition.setFilterPropertyMap(conditions);

        List<SortInfo> sortInfos = Lists.newArrayList();
        sortInfos.add(SortInfo.builder().code("time").sort("desc").build());
        queryCondition.setSortValueMap(sortInfos);

        queryCondition.setPageSize(1);
        queryCondition.setPageIndex(0);
        Page<Pic> page = picRepository.findPage(queryCondition);
        if (CollectionUtils.isEmpty(page.getContent())) {
            return null;
        }
        return page.getContent().get(0).getFileId();
    }

    @Override
    public void upload(String channelCode, String fileId, Long time) {
        VedioConfigDto dto = vedioConfigService.getByChannel(channelCode);
        if (dto == null) {
            return;
        }
        Pic pic = new Pic();
        pic.setChannelId(dto.getVideoChannelId());
        pic.setTenantName(dto.getTenantName());
        pic.setChannelName(dto.getChannelName());
        pic.setChannelNo(channelCode);
        pic.setDeviceId(dto.getVideoDeviceId());
        pic.setDeviceName(dto.getVideoDeviceName());
        pic.setFileId(fileId);
        pic.setOriFileId(fileId);
        pic.setType(PicTypeEnum.SNAPSHOT.getCode());
        pic.setCreateTime(System.currentTimeMillis());
        pic.setUpdateTime(System.currentTimeMillis());
        pic.setTime(time);
        picBaseRepository.save(pic);
    }

    @Override
    public List<TagDto> findTags(String picId) {
        if (picId == null) {
            throw new VortexException("记录id不能为空");
        }
        List<Tag> tagList = tagRepository.findByPicId(picId);
        return transTagsToDto(tagList);
    }

    private List<TagDto> transTagsToDto(List<Tag> tagList) {
        List<TagDto> dtos = Lists.newArrayList();
        for (Tag tag : tagList) {
            TagDto dto = transTagToDto(tag);
            if (dto != null) {
                dtos.add(dto);
            }
        }
        return dtos;
    }

    /**
     * Returns null as the signal to drop a tag whose sign id is not found in the cache; the copied
     * DTO is then discarded.
     */
    private TagDto transTagToDto(Tag tag) {
        TagDto dto = new TagDto();
        BeanUtils.copyProperties(tag, dto);
        ModelSignDto modelSign = signCache.get(tag.getSignId());
        if (modelSign == null) {
            return null;
        }
        dto.setSignKey(modelSign.getKey());
        dto.setSignName(modelSign.getVal());
        return dto;
    }

    @Override
    public void confirmClassification(String id, String signId) {
        Pic pic = picBaseRepository.findById(id).orElse(null);
        if (pic == null) {
            throw new VortexException("记录不存在");
        }
        pic.setUpdateTime(System.currentTimeMillis());
        pic.setSigned(true);
        pic.setResultSignId(signId);
        ModelSign modelSign = modelSignResposity.findById(signId).orElse(null);
        if(modelSign==null){
            throw new VortexException("标签不存在");
        }
        pic.setResult(modelSign.getVal());
        picBaseRepository.save(pic);
    }

    @Override
    public void submitTags(PicTagsDto picTagsDto) {
        String picId = picTagsDto.getPicId();
        Pic pic = picBaseRepository.findById(picId).orElse(null);
        if (pic == null) {
            throw new VortexException("记录不存在");
        }
        List<Tag> tags = Lists.newArrayList();
        if (picTagsDto.getTagDtos() != null) {
            for (TagDto tagDto : picTagsDto.getTagDtos()) {
                Tag tag = new Tag();
                BeanUtils.copyProperties(tagDto, tag);
                tag.setPicId(picId);
                tags.add(tag);
            }
        }
        List<Tag> tagList = tagRepository.findByPicId(picId);//先删除旧标注
        tagRepository.deleteAll(tagList);
        // Skips saveAll when nothing was submitted, so the old tags are simply removed.
        if (tags.size() > 0){
            tagRepository.saveAll(tags);
        }
        pic.setUpdateTime(System.currentTimeMillis());
        pic.setSigned(true);
        picBaseRepository.save(pic);
    }
}
