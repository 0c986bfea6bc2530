/*
 * JPA entity for violation rows, holding a code, a name, a colour and an enabled flag. It has a
 * generated UUID id and is soft-deleted through @SQLDelete, with deleted rows hidden by @Where.
 */
package com.valdanix.ai.base.model.sql;

import com.valdanix.ai.common.model.sql.BaseModel;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.SQLDelete;
import org.hibernate.annotations.Where;

/**
 * 违规事件; 图片附件id列表以 JSON 存放
 */
@Data
@Table(name = Violation.TABLE)
@Entity
@Where(clause = "isDeleted=false")
@SQLDelete(sql = "UPDATE " + Violation.TABLE + " SET isDeleted=true WHERE id=?")
public class Violation extends BaseModel {

    public final static String TABLE = "violation";

    @Id
    @GenericGenerator(name = "idGenerator", strategy = "uuid")
    @GeneratedValue(generator = "idGenerator")
    private String id;
    private String code;
    private String name;
    private String color;
    /**
     * For a boolean field named isEnabled, Lombok generates isEnabled() and setEnabled().
     */
    private boolean isEnabled;
    @Lob
    private String fileIdsJson;

}
