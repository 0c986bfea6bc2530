package com.valdanix.ai.base.service;

import com.valdanix.ai.commons.dto.KeyValDto;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 公共业务层接口
 */
public interface ICommonService {

	/**
	 * 获取区域列表
	 *@throws UnsupportedEncodingException
	 */
	List<KeyValDto> getTenantList() throws UnsupportedEncodingException;

}
