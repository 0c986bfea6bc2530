/*
 * Maps one MongoDB document in the tag collection, holding ids and an int array box, with picId
 * indexed for lookups.
 */
package com.valdanix.ai.base.model.mongo;

import javax.persistence.Id;

import lombok.Data;

import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "tag")
public class Tag {

	@Id
	private String id;
	@Indexed
	private String picId;
	private String signId;
	private int[] box;
}
