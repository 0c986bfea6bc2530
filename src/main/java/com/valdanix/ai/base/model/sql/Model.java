/*
 * JPA entity for the model table, holding a model's identity, endpoint and dimensions plus
 * matching field groups for the model file and its label file (URL, MD5, version, file name, save
 * mode).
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

@Table(name = "model")
@Entity
@Where(clause = "isDeleted=false")
@SQLDelete(sql = "update model set isDeleted=true where id = ?")
@Data
public class Model extends BaseModel {

    @Id
    @GenericGenerator(name = "idGenerator", strategy = "uuid")
    @GeneratedValue(generator = "idGenerator")
    private String id;
    private String modelName;
    private short modelType;
    private String modelCode;
    private String scene;
    private String apiAddress;
    private String description;
    private short height;
    private short width;
    private String modelUrl;
    private String modelMd5;
    private String modelFileName;
    private int modelSaveMode;
    private int modelVersion;
    private String labelUrl;
    private String labelMd5;
    private int labelVersion;
    private String labelFileName;
    private int labelSaveMode;

}
