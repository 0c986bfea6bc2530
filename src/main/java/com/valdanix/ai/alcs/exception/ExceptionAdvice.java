/*
 * Catches exceptions escaping controller handlers, logs each with its stack trace and answers with
 * a failure Result carrying the exception's message.
 */
package com.valdanix.ai.alcs.exception;

import com.valdanix.ai.commons.dto.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 打印异常
 */
@ControllerAdvice
public class ExceptionAdvice{

	private static final Logger log = LoggerFactory.getLogger(ExceptionAdvice.class);
	
	/**
	 * Registered for Exception, so Errors are not routed here even though the parameter is
	 * Throwable.
	 */
	@ExceptionHandler(value = Exception.class)
	@ResponseBody
	public Result handleException(Throwable throwable) {
		log.error("通用异常处理", throwable);
		return Result.newFaild(throwable.getMessage(),"操作失败");
	}
	
}
