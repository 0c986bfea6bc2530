/*
 * Repository for Violation rows that can list them filtered by their enabled flag.
 */
package com.valdanix.ai.base.dao.sql;

import com.valdanix.ai.base.model.sql.Violation;

import java.util.List;

public interface IViolationRepository extends BaseRepository<Violation, String> {

    List<Violation> findByIsEnabled(boolean isEnabled);
}
