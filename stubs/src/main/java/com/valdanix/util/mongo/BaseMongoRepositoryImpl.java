package com.valdanix.util.mongo;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.repository.query.MongoEntityInformation;
import org.springframework.data.mongodb.repository.support.SimpleMongoRepository;
import org.springframework.data.support.PageableExecutionUtils;

/**
 * Stand-in implementation of {@link BaseMongoRepository} over Spring Data's MongoOperations.
 */
public class BaseMongoRepositoryImpl<T, ID> extends SimpleMongoRepository<T, ID> implements BaseMongoRepository<T, ID> {

    private final MongoEntityInformation<T, ID> information;

    private final MongoOperations operations;

    public BaseMongoRepositoryImpl(MongoEntityInformation<T, ID> information, MongoOperations operations) {
        super(information, operations);
        this.information = information;
        this.operations = operations;
    }

    @Override
    public Page<T> find(Query query) {
        return new PageImpl<>(operations.find(query, information.getJavaType(), information.getCollectionName()));
    }

    @Override
    public Page<T> find(Query query, Pageable pageable) {
        List<T> content = operations.find(Query.of(query).with(pageable), information.getJavaType(),
                information.getCollectionName());
        return PageableExecutionUtils.getPage(content, pageable, () -> operations.count(
                Query.of(query).limit(-1).skip(-1), information.getJavaType(), information.getCollectionName()));
    }
}
