/*
 * JPA entity for the algorithm table, holding a code, a name and a description, with timestamps
 * and the delete flag inherited from BaseModel. Deletes are soft: @SQLDelete turns a delete into
 * an update that sets isDeleted, and @Where hides such rows from queries on this entity.
 */
package com.valdanix.ai.base.model.sql;

import com.valdanix.ai.common.model.sql.BaseModel;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.SQLDelete;
import org.hibernate.annotations.Where;

/**
 * 算法
 */
@Data
@Table(name = Algorithm.TABLE)
@Entity
@Where(clause = "isDeleted=false")
@SQLDelete(sql = "UPDATE " + Algorithm.TABLE + " SET isDeleted=true WHERE id=?")
public class Algorithm extends BaseModel {

    public final static String TABLE = "algorithm";

    /**
     * Hibernate's uuid strategy fills in the id on persist, so a new entity is saved with this
     * field left empty.
     */
    @Id
    @GenericGenerator(name = "idGenerator", strategy = "uuid")
    @GeneratedValue(generator = "idGenerator")
    private String id;
    private String code;
    private String name;
    private String description;

}
