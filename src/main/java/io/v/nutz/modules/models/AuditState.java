/*
 * Display name of one audit state within a module, stored in audit_state.
 */
package io.v.nutz.modules.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.PK;
import org.nutz.dao.entity.annotation.Table;

/**
 * The composite key of module plus stateId lets MainLauncher.init upsert the same states on every
 * start.
 */
@Table("audit_state")
@PK({"module", "stateId"})
public class AuditState {
    @Column
    private String module;
    @Column
    private Integer stateId;
    @Column
    private String stateName;

    public void setModule(String module) {
        this.module = module;
    }

    public void setStateId(Integer stateId) {
        this.stateId = stateId;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }
}
