/*
 * JPA entity for the handler table, with Lombok accessors and fields inherited from BaseModel.
 * Hibernate turns a delete into setting isDeleted to true, and the Where clause hides such rows
 * from entity queries. configJson is stored as a large object.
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

@Data
@Table(name = Handler.TABLE)
@Entity
@Where(clause = "isDeleted=false")
@SQLDelete(sql = "UPDATE " + Handler.TABLE + " SET isDeleted=true WHERE id=?")
public class Handler extends BaseModel {

  public final static String TABLE = "handler";

  @Id
  private String id;
  private String parentId;
  private String treeId;
  private String handlerTypeId;
  private String algorithmId;
  private String pictureClassId;
  private String name;
  @Lob
  private String configJson;

}
