/*
 * JPA entity for handler_tree rows, soft-deleted like the other entities: a delete sets isDeleted
 * and @Where hides the row. The id has no generator, so it has to be assigned before the entity is
 * persisted.
 */
package com.valdanix.ai.base.model.sql;

import com.valdanix.ai.common.model.sql.BaseModel;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.SQLDelete;
import org.hibernate.annotations.Where;

/**
 * 处理树; 模板无通道, 实例的 channelId 为其通道(或视频文件)id
 */
@Data
@Table(name = HandlerTree.TABLE)
@Entity
@Where(clause = "isDeleted=false")
@SQLDelete(sql = "UPDATE " + HandlerTree.TABLE + " SET isDeleted=true WHERE id=?")
public class HandlerTree extends BaseModel {

    public final static String TABLE = "handler_tree";

    @Id
    private String id;
    private String code;
    private String name;
    private String channelId;

}
