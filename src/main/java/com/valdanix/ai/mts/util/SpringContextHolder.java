/*
 * Gives code outside Spring's wiring access to beans. Spring detects the component and calls
 * setApplicationContext at startup, the context is kept in a static field, and the static getBean
 * reads it, so getBean works only after that call.
 */
package com.valdanix.ai.mts.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring 上下文持有者: 供非 Spring 管理的类(采集器、处理器的静态字段)取 bean
 */
@Component
public class SpringContextHolder implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        SpringContextHolder.applicationContext = context;
    }

    public static <T> T getBean(Class<T> clazz) {
        // Spring throws when no bean, or more than one bean, of the type exists.
        return applicationContext.getBean(clazz);
    }
}
