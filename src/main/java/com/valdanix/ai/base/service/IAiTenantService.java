package com.valdanix.ai.base.service;

/**
 * 区域同步接口
 */
public interface IAiTenantService {
	/**
	 * 同步区域列表
	 */
	void syncTenant();

}
