package com.valdanix.ai.commons.constants;

/**
 * 特殊符号的常量
 *
 */
public interface Symbol {

    /**
     * 左斜杠 : /
     */
    String LEFT_SLASH = "/";

    /**
     * 英文横线 : -
     */
    String EN_DASH = "-";

}
