/*
 * Basic entry for one staff home in wakes_home: owning union, category, name, a numeric state,
 * application time and the id of its school audit.
 */
package io.v.nutz.wakershome.model;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 教工小家信息
 */
@Table("wakes_home")
public class WakesHome {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String unionId;
    @Column
    private String category;
    @Column
    private String name;
    /**
     * Integer here, while WakesHomeApply.state is a String.
     */
    @Column
    private Integer state;
    @Column
    private String applyTime;
    @Column
    private String schoolAuditId;

    public String getId() {
        return id;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getCategory() {
        return category;
    }

    public String getSchoolAuditId() {
        return schoolAuditId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
