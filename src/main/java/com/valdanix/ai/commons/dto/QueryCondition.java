/*
 * Bundles a filter list, a sort list and paging numbers into one query description, with
 * getters and setters.
 */
package com.valdanix.ai.commons.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 查询条件类
 * @description 筛选条件
 */
public class QueryCondition {
    /**
     * 字段名只能是标识符，排序方式只能是asc或desc，二者都拼进sql
     */
    private static final Pattern FIELD_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Checked with matches(), so the whole value must be asc or desc in any letter case: "DESC"
     * passes, "desc nulls" throws.
     */
    private static final Pattern SORT_PATTERN = Pattern.compile("(?i)asc|desc");

    /**
     * 过滤条件
     * 筛选属性
     */
    private List<Condition> filterPropertyMap = new ArrayList<>();
    /**
     * 排序条件，排序字段和排序方式
     */
    private List<SortInfo> sortValueMap = new ArrayList<>();

    /**
     * 分页索引
     * 分页页号
     */
    private Integer pageIndex;

    /**
     * 每页记录数
     * 分页大小
     */
    private Integer pageSize;

    public List<Condition> getFilterPropertyMap() {
        return filterPropertyMap;
    }

    /**
     * A null list is treated by setCondition as empty, because CollectionUtils.isEmpty accepts
     * null.
     */
    public void setFilterPropertyMap(List<Condition> filterPropertyMap) {
        this.filterPropertyMap = filterPropertyMap;
    }

    public List<SortInfo> getSortValueMap() {
        return sortValueMap;
    }

    /**
     * getOrderByString reads the list's size directly, so a null list passed there throws
     * NullPointerException.
     */
    public void setSortValueMap(List<SortInfo> sortValueMap) {
        this.sortValueMap = sortValueMap;
    }

    public Integer getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(Integer pageIndex) {
        this.pageIndex = pageIndex;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Both lists start empty rather than null, so callers can add conditions at once, while page
     * index and size stay null until set.
     */
    public QueryCondition() {
    }

    /**
     * Stores the given lists as passed, without copying them, so a null argument replaces the
     * empty default with null.
     */
    public QueryCondition(List<Condition> filterPropertyMap, List<SortInfo> sortValueMap, Integer pageIndex, Integer pageSize) {
        this.filterPropertyMap = filterPropertyMap;
        this.sortValueMap = sortValueMap;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    @Override
    public String toString() {
        // The lists print through their elements' own toString, so a SortInfo appears as its code
        // and sort.
        return "QueryCondition{" +
                "filterPropertyMap=" + filterPropertyMap +
                ", sortValueMap=" + sortValueMap +
                ", pageIndex=" + pageIndex +
                ", pageSize=" + pageSize +
                '}';
    }

    /**
     * 将前端的查询参数处理为sql语句和参数列表
     *
     * @param condition
     * @param sql
     * @param paramList
     */
    public static void setCondition(List<Condition> condition, StringBuilder sql, List<Object> paramList) {
        // Same as the four-argument form with no alias, so column names are emitted bare.
        setCondition(null, condition, sql, paramList);
    }

    /**
     * Appends one " AND column operator placeholder" fragment per condition and adds its bound
     * values to paramList in the same pass, so placeholder order and parameter order stay aligned.
     * For example, alias "t" and a LIKE condition on "name" with value "ab" appends " AND t.name
     * <operator text>  ? " and adds "%ab%". Because every fragment starts with AND, sql must
     * already end where an AND can follow.
     */
    public static void setCondition(String alias, List<Condition> condition, StringBuilder sql, List<Object> paramList) {
        // A null or empty list leaves sql and paramList untouched.
        if (CollectionUtils.isEmpty(condition)) {
            return;
        }

        Object sqlParamVal = null;
        for (Condition c : condition) {
            sql.append(" AND ");
            // A blank or null alias skips the prefix.
            if (StringUtils.isNotBlank(alias)) {
                sql.append(alias + ".");
            }

            // An invalid code throws IllegalArgumentException after " AND " and the alias are
            // already in sql, so the builder is left partly written.
            sql.append(check(FIELD_PATTERN, c.getCode()) + " "); // 字段名称
            sql.append(getConditionOperate(c.getOperate()) + " "); // 字段条件
            // A List value gets one placeholder per element inside parentheses; any other value
            // gets a single placeholder.
            addQuestionMark(sql, c.getValue());

            sqlParamVal = getSqlParamVal(c.getOperate(), c.getValue());
            // List values are flattened element by element to match the placeholders written for
            // them.
            if (!(sqlParamVal instanceof List)) {
                paramList.add(sqlParamVal); // 记录变量值，用于查询数据
            } else {
                paramList.addAll((List<Object>)sqlParamVal);
            }
        }
    }

    /**
     * 驼峰转下划线
     *
     * @param str 待转换字符串
     * @return 转换后的字符串
     */
    private static String humpToUnderline(String str) {
        StringBuilder sb = new StringBuilder(str);
        int inserted = 0;
        if (!str.contains("_")) {
            for (int i = 0; i < str.length(); i++) {
                if (Character.isUpperCase(str.charAt(i))) {
                    sb.insert(i + inserted, "_");
                    inserted += 1;
                }
            }
        }
        return sb.toString().toLowerCase();
    }

    /**
     * 获取Order by sql
     *
     * @param alias
     * @param sortList
     * @return
     */
    public static String getOrderByString(String alias, List<SortInfo> sortList) {
        // Example: alias "t" with (createTime, desc) and (id, ASC) gives "t.createTime desc, t.id
        // ASC", and an empty list gives "". Codes are written exactly as given.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sortList.size(); i++) {
            if (StringUtils.isNotBlank(alias)) {
                sb.append(alias + ".");
            }

            // Both parts are validated before anything for this entry is appended; a bad code or
            // sort throws IllegalArgumentException.
            sb.append(check(FIELD_PATTERN, sortList.get(i).getCode()) + " " +
                    check(SORT_PATTERN, sortList.get(i).getSort()));
            // The separator goes only between entries, so there is no trailing comma.
            if (i < sortList.size() - 1) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    /**
     * Returns the value unchanged only when the whole string matches; null or a partial match
     * throws IllegalArgumentException naming the value.
     */
    private static String check(Pattern pattern, String value) {
        if (value == null || !pattern.matcher(value).matches()) {
            throw new IllegalArgumentException("query condition error: " + value);
        }
        return value;
    }

    private static String getConditionOperate(String operate) {
        // Enum.valueOf throws NullPointerException for a null operate and IllegalArgumentException
        // for an unknown name.
        Condition.Operate oper = Condition.Operate.valueOf(operate);
        return oper.value;
    }

    private static void addQuestionMark(StringBuilder sql, Object value) {
        if (!(value instanceof List)) {
            sql.append(" ? ");
        } else {
            // A three-element list appends " ( ?, ?, ? ) ", and an empty list gives " (  ) " with
            // no placeholder.
            sql.append(" ( ");
            @SuppressWarnings("rawtypes") int size = ((List) value).size();
            for (int i = 0; i < size; i++) {
                sql.append("?");
                if (i < size - 1) {
                    sql.append(", ");
                }
            }
            sql.append(" ) ");
        }
    }

    /**
     * Adds % wildcards for the LIKE family: "ab" becomes "%ab%" for LIKE, "ab%" for LLIKE and
     * "%ab" for RLIKE. The other listed operators pass the value through unchanged.
     */
    private static Object getSqlParamVal(String operate, Object value) {
        Object resultVal = null;
        Condition.Operate oper = Condition.Operate.valueOf(operate);
        switch (oper) {
            case IS:
            case ISNOT:
            case EQ:
            case NEQ:
            case GT:
            case LT:
            case GTE:
            case LTE:
            case IN:
            case NIN:
                resultVal = value;
                break;
            case LIKE:
                resultVal = "%" + value + "%";
                break;
            case LLIKE:
                resultVal = value + "%";
                break;
            case RLIKE:
                resultVal = "%" + value;
                break;
            // Any operator without a case returns null.
            default:
                break;
        }

        return resultVal;
    }

}
