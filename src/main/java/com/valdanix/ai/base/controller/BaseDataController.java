/*
 * Endpoints under ai/base that read base data, tree handlers, channel configs, models and channel
 * debug settings, plus one endpoint that saves a channel debug setting. Each method makes one
 * call, to a service or a cache, and wraps the return in a success Result, so errors reach the
 * framework uncaught. Tenants and channel debug settings come from caches, while the rest query
 * their services on every request.
 */
package com.valdanix.ai.base.controller;

import com.valdanix.ai.base.api.service.IHandlerApiService;
import com.valdanix.ai.base.api.service.IModelApiService;
import com.valdanix.ai.base.cache.TenantCache;
import com.valdanix.ai.base.cache.VideoChannelDebugCache;
import com.valdanix.ai.base.service.IVideoConfigService;
import com.valdanix.ai.base.service.impl.AlgorithmServiceImpl;
import com.valdanix.ai.base.service.impl.HandlerServiceImpl;
import com.valdanix.ai.base.service.impl.HandlerTreeServiceImpl;
import com.valdanix.ai.base.service.impl.HandlerTypeServiceImpl;
import com.valdanix.ai.base.service.impl.PictureClassServiceImpl;
import com.valdanix.ai.base.service.impl.ViolationServiceImpl;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.VideoChannelDebugDto;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 基础数据: 分析服务同步的各类列表, 处理树的处理器, 模型详情
 */
@Api(value = "基础数据")
@RestController
@RequestMapping(value = "ai/base")
public class BaseDataController {

    @Autowired
    private IHandlerApiService handlerApiService;

    @Autowired
    private IModelApiService modelApiService;

    @Autowired
    private HandlerServiceImpl handlerService;

    @Autowired
    private HandlerTreeServiceImpl handlerTreeService;

    @Autowired
    private HandlerTypeServiceImpl handlerTypeService;

    @Autowired
    private AlgorithmServiceImpl algorithmService;

    @Autowired
    private PictureClassServiceImpl pictureClassService;

    @Autowired
    private ViolationServiceImpl violationService;

    @Autowired
    private IVideoConfigService videoConfigService;

    @Autowired
    private TenantCache tenantCache;

    @Autowired
    private VideoChannelDebugCache videoChannelDebugCache;

    /**
     * The tree id is a required query parameter; the lookup goes through the handler API service
     * rather than the handler service used by findAll.
     */
    @GetMapping(value = "handler/findByTreeId")
    @ApiOperation(value = "获取处理树的处理器")
    public Result<?> findHandlerByTreeId(@ApiParam(value = "处理树id", required = true) @RequestParam String treeId) throws Exception {
        return Result.newSuccess(handlerApiService.findByTreeId(treeId));
    }

    @GetMapping(value = "handler/findAll")
    @ApiOperation(value = "获取全部处理器")
    public Result<?> findAllHandler() throws Exception {
        return Result.newSuccess(handlerService.findAll());
    }

    /**
     * Asks the tree service on each request, the same call the sync task uses to refill its
     * tree-instance cache.
     */
    @GetMapping(value = "handlerTree/findAll")
    @ApiOperation(value = "获取全部处理树实例")
    public Result<?> findAllHandlerTree() throws Exception {
        return Result.newSuccess(handlerTreeService.findAllInstance());
    }

    /**
     * Passes a QueryCondition with nothing added, as the sync task does for the handler type
     * cache, and returns only the items, not the paging result.
     */
    @GetMapping(value = "handlerType/findAll")
    @ApiOperation(value = "获取全部处理器类型")
    public Result<?> findAllHandlerType() {
        return Result.newSuccess(handlerTypeService.find(new QueryCondition()).getItems());
    }

    /**
     * Same source the sync task copies into the algorithm cache, but read live here.
     */
    @GetMapping(value = "algorithm/findAll")
    @ApiOperation(value = "获取全部算法")
    public Result<?> findAllAlgorithm() throws Exception {
        return Result.newSuccess(algorithmService.findAll());
    }

    @GetMapping(value = "pictureClass/findAll")
    @ApiOperation(value = "获取全部图像类型")
    public Result<?> findAllPictureClass() throws Exception {
        return Result.newSuccess(pictureClassService.findAll());
    }

    @GetMapping(value = "tenant/findAll")
    @ApiOperation(value = "获取全部租户")
    public Result<?> findAllTenant() {
        // Read from TenantCache rather than a service, so it reflects whatever the cache currently
        // holds.
        return Result.newSuccess(tenantCache.getAll());
    }

    @GetMapping(value = "violation/findEnabled")
    @ApiOperation(value = "获取启用的违规事件")
    public Result<?> findEnabledViolation() throws Exception {
        // Only enabled violation events, as the violation service selects them.
        return Result.newSuccess(violationService.findEnabled());
    }

    /**
     * 待处理的通道配置, 各带其处理树
     */
    @GetMapping(value = "channel/findAll")
    @ApiOperation(value = "获取待处理的通道配置")
    public Result<?> findAllChannel() {
        // The config service decides which configs count as not yet processed; no filter is added
        // here.
        return Result.newSuccess(videoConfigService.getAllNotProcessed());
    }

    @GetMapping(value = "model/findById")
    @ApiOperation(value = "获取模型详情")
    public Result<?> findModelById(@ApiParam(value = "模型id", required = true) @RequestParam String id) {
        // The model id is a required query parameter; whatever the service returns is wrapped as
        // is.
        return Result.newSuccess(modelApiService.findById(id));
    }

    @GetMapping(value = "channelDebug/findAll")
    @ApiOperation(value = "获取全部视频通道调试配置")
    public Result<?> findAllChannelDebug() {
        return Result.newSuccess(videoChannelDebugCache.getAll());
    }

    @PostMapping(value = "channelDebug/save")
    @ApiOperation(value = "保存视频通道调试配置")
    public Result<?> saveChannelDebug(@RequestBody VideoChannelDebugDto dto) {
        // Writes only to the debug cache, the same cache that channelDebug/findAll reads.
        videoChannelDebugCache.save(dto);
        return Result.newSuccess();
    }
}
