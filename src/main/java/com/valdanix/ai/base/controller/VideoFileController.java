/*
 * Single endpoint that takes a progress update for a video file as a JSON body and passes it
 * unchanged to the video file service, replying with a bare success.
 */
package com.valdanix.ai.base.controller;

import com.valdanix.ai.base.service.impl.VideoFileServiceImpl;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.VideoFileProcessUpdateDto;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 视频文件加工进度
 */
@Api(value = "视频文件")
@RestController
@RequestMapping(value = "ai/base/videoFile")
public class VideoFileController {

    @Autowired
    private VideoFileServiceImpl videoFileService;

    @PostMapping(value = "updateProcess")
    @ApiOperation(value = "更新加工进度")
    public Result<?> updateProcess(@RequestBody VideoFileProcessUpdateDto dto) {
        // There is no validation or exception handling here; anything the service throws reaches
        // the framework.
        videoFileService.updateProcess(dto);
        return Result.newSuccess();
    }
}
