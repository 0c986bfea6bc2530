/*
 * JPA entity for handler_type rows, with an assigned id, a code and a name. It is soft-deleted
 * through @SQLDelete, and @Where filters deleted rows out of reads.
 */
package com.valdanix.ai.base.model.sql;

import com.valdanix.ai.common.model.sql.BaseModel;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.SQLDelete;
import org.hibernate.annotations.Where;

/**
 * 处理器类型; 可用算法以 JSON 数组存放
 */
@Data
@Table(name = HandlerType.TABLE)
@Entity
@Where(clause = "isDeleted=false")
@SQLDelete(sql = "UPDATE " + HandlerType.TABLE + " SET isDeleted=true WHERE id=?")
public class HandlerType extends BaseModel {

    public final static String TABLE = "handler_type";

    @Id
    private String id;
    private String code;
    private String name;
    @Lob
    private String algorithmListJson;

}
