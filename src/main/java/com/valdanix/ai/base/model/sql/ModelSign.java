/*
 * JPA entity for model_sign rows, each a key and value pair attached to a model id. It has a
 * generated UUID id and is soft-deleted like the other entities.
 */
package com.valdanix.ai.base.model.sql;

import com.valdanix.ai.common.model.sql.BaseModel;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.SQLDelete;
import org.hibernate.annotations.Where;

/**
 * 模型标签; key 是保留字, 列名加引号
 */
@Data
@Table(name = ModelSign.TABLE)
@Entity
@Where(clause = "isDeleted=false")
@SQLDelete(sql = "UPDATE " + ModelSign.TABLE + " SET isDeleted=true WHERE id=?")
public class ModelSign extends BaseModel {

    public final static String TABLE = "model_sign";

    @Id
    @GenericGenerator(name = "idGenerator", strategy = "uuid")
    @GeneratedValue(generator = "idGenerator")
    private String id;
    private String modelId;
    /**
     * Hibernate reads backticks as a quoted identifier, so the reserved word can serve as the
     * column name while the Java property keeps the plain name.
     */
    @Column(name = "`key`")
    private String key;
    private String val;

}
