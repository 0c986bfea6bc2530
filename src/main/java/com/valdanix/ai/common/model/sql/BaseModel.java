/*
 * Mapped superclass giving each entity its create, update and delete times and the isDeleted flag
 * that the entities' soft-delete SQL sets.
 */
package com.valdanix.ai.common.model.sql;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import lombok.Data;

/**
 * 实体基类: 创建、修改、删除时间(毫秒)与逻辑删除标志, 列名同属性名
 */
@Data
@MappedSuperclass
public class BaseModel {

    private Long createTime;

    private Long updateTime;

    private Long deleteTime;

    @Column(name = "isDeleted")
    private boolean isDeleted;
}
