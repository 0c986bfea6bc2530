/*
 * Static parameter guards: each returns normally when the value passes, or throws VortexException
 * whose message is the given name followed by a fixed suffix.
 */
package com.valdanix.ai.base.utils;

import com.valdanix.ai.commons.exception.VortexException;

import java.util.Set;

/**   
 * 类型: 类<br/>
 * 类描述: 检查参数工具类<br/>
 */

public class CheckParamUtil {
	
	/**
	 * param必须在min和max之间
	 * @param name
	 * @param val
	 * @param min
	 * @param max
	 */
	public static void isBetween(String name,int val,int min,int max){
		// Both bounds are inclusive, so with min 1 and max 5 the value 5 passes and 6 throws.
		if(val<min||val>max){
			throw new VortexException(name+"非法");
		}
	}
	public static void isBetween(String name,double val,int min,int max){
		// The int bounds are widened to double; NaN fails both comparisons and so passes.
		if(val<min||val>max){
			throw new VortexException(name+"非法");
		}
	}
	/**
	 * param不能小于min
	 * @param name
	 * @param val
	 * @param min
	 */
	public static void isGreaterThan(String name,int val,int min){
		if(val<min){
			throw new VortexException(name+"非法");
		}
	}
	/**
	 * 必须是num个数值，用逗号隔开
	 * @param name
	 * @param coordStr
	 * @param num
	 * @throws VortexException
	 */
	public static void isCoords(String name,String coordStr,int num){
		// split drops trailing empty pieces, so "1,2," gives 2 parts, while "1,,2" gives 3 parts
		// whose empty middle fails parsing.
		String[] vals=coordStr.split(",");
		if(vals.length!=num){
			throw new VortexException(name+"非法");
		}
		try{
			for(String val:vals){
				// The parsed value is discarded; only whether each part parses as a number
				// matters.
				Double.parseDouble(val);
			}
		}catch(Exception e ){
			throw new VortexException(name+"非法");
		}
	}
	public static void isNotNull(String name,Object object){
		if(object==null){
			throw new VortexException(name+"不能为空");
		}
	}
	public static<T>void isIn(String name,T val,Set<T> set){
		if(!set.contains(val)){
			throw new VortexException(name+"非法");
		}
	}
	public static void isNotBlank(String name,CharSequence cs){
		// Null, empty and all-whitespace input all throw the same message; the first
		// non-whitespace character returns early.
		if(cs!=null){
			int strLen = cs.length();
	        if (strLen != 0) {
	            for(int i = 0; i < strLen; ++i){
	                if(!Character.isWhitespace(cs.charAt(i))){
	                    return;
	                }    
	            }
	            throw new VortexException(name+"不能为空");
	        }
		}
		throw new VortexException(name+"不能为空");
	}
}
