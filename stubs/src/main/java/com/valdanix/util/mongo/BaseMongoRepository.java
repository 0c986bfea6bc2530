package com.valdanix.util.mongo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Stand-in for the maker's Mongo repository base (its library is not served): a MongoRepository
 * that also runs a prepared {@link Query}, whole or by page.
 */
@NoRepositoryBean
public interface BaseMongoRepository<T, ID> extends MongoRepository<T, ID> {

    Page<T> find(Query query);

    Page<T> find(Query query, Pageable pageable);
}
