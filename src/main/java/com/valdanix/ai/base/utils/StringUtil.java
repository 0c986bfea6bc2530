/*
 * Null and the literal "null" become empty strings; anything else is trimmed.
 */
package com.valdanix.ai.base.utils;

/**   
 * 类型: 类<br/>
 * 类描述:  字符串工具类<br/>
 */

public class StringUtil {
	/** 
	 * 功能: 非空处理 
	 * @param input
	 * @return
	 */
	public static String clean(String input) {
		return (input != null && ! "null".equals(input)) 
				? input.trim() 
				: "";
	}
}
