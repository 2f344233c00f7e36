/*
 * Application row for building a staff home, stored in wakes_home_apply.
 * WakesHomeApplyServiceImpl.setParams fills a blank id, applicant, union and date before it is
 * stored, and findById returns the row together with the two Audit rows its ids point to.
 */
package io.v.nutz.wakershome.model;

import io.v.nutz.sys.models.Sys_file;

import java.util.List;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * “教工小家”建设申报
 */
@Table("wakes_home_apply")
public class WakesHomeApply {
    @Name
    private String id;
    /**
     * Stored as text, unlike the Integer state of WakesHome.
     */
    @Column
    private String state;
    @Column
    private String unionId;
    @Column
    private String unionName;
    @Column
    private String userId;
    @Column
    private String username;
    @Column
    private String mobile;
    /**
     * Text date; setParams fills it from DateUtil.today() when blank.
     */
    @Column
    private String applyDate;
    @Column
    @ColDefine(type = ColType.TEXT)
    private String basicInformation;
    @Column
    @ColDefine(type = ColType.TEXT)
    private String constructionPlan;
    /**
     * Id of an Audit row; a blank or unmatched id just leaves that audit out of findById's map.
     */
    @Column
    private String organizationAuditId;
    @Column
    private String schoolAuditId;
    /**
     * The whole attachment list sits in one TEXT column through Sys_file.ListAdaptor; NULL reads
     * back as an empty list.
     */
    @Column
    @ColDefine(type = ColType.TEXT, adaptor = Sys_file.ListAdaptor.class)
    private List<Sys_file> files;

    public String getId() {
        return id;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getApplyDate() {
        return applyDate;
    }

    public String getOrganizationAuditId() {
        return organizationAuditId;
    }

    public String getSchoolAuditId() {
        return schoolAuditId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public void setUnionName(String unionName) {
        this.unionName = unionName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setApplyDate(String applyDate) {
        this.applyDate = applyDate;
    }

    public void setFiles(List<Sys_file> files) {
        this.files = files;
    }
}
