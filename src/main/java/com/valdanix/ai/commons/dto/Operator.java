/*
 * Short string codes for comparison operators used in filters, covering equality, pattern
 * matching, ranges, set membership and null checks; as interface fields they are implicitly public
 * static final.
 */
package com.valdanix.ai.commons.dto;

public interface Operator {

    String EQUAL = "EQ";

    String NOT_EQUAL = "NE";

    String LIKE = "LIKE";

    String NOT_LIKE = "NLIKE";

    String LEFT_LIKE = "LLIKE";

    String RIGHT_LIKE = "RLIKE";

    String GREATER_THAN = "GT";

    String GREATER_THAN_OR_EQUAL = "GTE";

    String LESS_THAN = "LT";

    String LESS_THAN_OR_EQUAL = "LTE";

    String IN = "IN";

    String NOT_IN = "NIN";

    String NULL = "NULL";

    String NOT_NULL = "NNULL";

}
