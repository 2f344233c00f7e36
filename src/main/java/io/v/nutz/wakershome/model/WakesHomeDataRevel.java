/*
 * One uploaded union material in wakes_home_data_revel: a name, a type id, a time, the uploader
 * with unit and union, the union that owns it, and its files as a JSON list.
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
 * 工会资料，belongToUnionId 为资料所属工会
 */
@Table("wakes_home_data_revel")
public class WakesHomeDataRevel {
    @Name
    private String id;
    @Column
    private String revelName;
    /**
     * Id of a WakesHomeDataType row, whose typeName the list pages show.
     */
    @Column
    private String typeId;
    /**
     * Text timestamp that starts with the year, e.g. "2020-01-01 00:00:00"; DataRevelTest filters
     * materials by year.
     */
    @Column
    private String time;
    @Column
    private String userId;
    @Column
    private String username;
    @Column
    private String loginName;
    @Column
    private String unitId;
    @Column
    private String unitName;
    /**
     * Union of the uploader, not of the owner: in DataRevelTest an admin of union01 files a
     * material for union02, and unionId stays union01.
     */
    @Column
    private String unionId;
    @Column
    private String unionName;
    /**
     * Owning union; the per-union counts in DataRevelTest follow this field, not unionId.
     */
    @Column
    private String belongToUnionId;
    @Column
    private String belongToUnionName;
    /**
     * Attachment list stored as JSON text through Sys_file.ListAdaptor.
     */
    @Column
    @ColDefine(type = ColType.TEXT, adaptor = Sys_file.ListAdaptor.class)
    private List<Sys_file> files;

    public String getRevelName() {
        return revelName;
    }

    public String getBelongToUnionId() {
        return belongToUnionId;
    }

    public String getBelongToUnionName() {
        return belongToUnionName;
    }

    public List<Sys_file> getFiles() {
        return files;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public void setUnionName(String unionName) {
        this.unionName = unionName;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setBelongToUnionId(String belongToUnionId) {
        this.belongToUnionId = belongToUnionId;
    }

    public void setBelongToUnionName(String belongToUnionName) {
        this.belongToUnionName = belongToUnionName;
    }
}
