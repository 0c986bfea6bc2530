/*
 * Static helpers that copy bean properties using Spring's BeanUtils. They can copy into a new
 * instance of a class, copy over a whole list, or copy onto an existing object while skipping
 * properties that are null in the source.
 */
package com.valdanix.ai.base.utils;

import com.google.common.collect.Lists;

import java.beans.PropertyDescriptor;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * 类型: 类<br/>
 * 类描述: 对象属性复制工具类, null 复制为 null<br/>
 */
public class BeanUtil {

	public static <T> T copy(Object src, Class<T> clazz) throws Exception {
		if (src == null) {
			return null;
		}
		// The target class needs an accessible no-argument constructor; otherwise the reflective
		// exception reaches the caller.
		T target = clazz.getDeclaredConstructor().newInstance();
		BeanUtils.copyProperties(src, target);
		return target;
	}

	public static <T> List<T> copy(List<?> srcList, Class<T> clazz) throws Exception {
		if (srcList == null) {
			return null;
		}
		List<T> list = Lists.newArrayList();
		for (Object src : srcList) {
			// A null element becomes a null entry, so the result keeps the size and order of the
			// source list.
			list.add(copy(src, clazz));
		}
		return list;
	}

	/**
	 * 只复制 src 中不为 null 的属性
	 */
	public static void copyPropertiesIgnoreNull(Object src, Object target) {
		BeanWrapper wrapper = new BeanWrapperImpl(src);
		List<String> nullNames = Lists.newArrayList();
		for (PropertyDescriptor pd : wrapper.getPropertyDescriptors()) {
			// Only readable properties are checked, and their names become the ignore list, so the
			// target keeps its own value wherever the source value is null.
			if (wrapper.isReadableProperty(pd.getName()) && wrapper.getPropertyValue(pd.getName()) == null) {
				nullNames.add(pd.getName());
			}
		}
		BeanUtils.copyProperties(src, target, nullNames.toArray(new String[0]));
	}
}
