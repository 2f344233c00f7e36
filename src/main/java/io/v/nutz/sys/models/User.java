/*
 * User row in table user carrying the unit and union a user belongs to; Vi.getUnionId and
 * WakesHomeApplyServiceImpl.setParams read unionid and unionname from it, keyed by the Shiro
 * principal id.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("user")
public class User {
    @Name
    private String id;
    @Column
    private String loginname;
    @Column
    private String username;
    @Column
    private String unitid;
    @Column
    private String unitname;
    /**
     * Vi.checkUnion compares this value with the union id of the data being accessed.
     */
    @Column
    private String unionid;
    @Column
    private String unionname;

    public String getId() {
        return id;
    }

    public String getLoginname() {
        return loginname;
    }

    public String getUsername() {
        return username;
    }

    public String getUnitid() {
        return unitid;
    }

    public String getUnitname() {
        return unitname;
    }

    public String getUnionid() {
        return unionid;
    }

    public String getUnionname() {
        return unionname;
    }
}
