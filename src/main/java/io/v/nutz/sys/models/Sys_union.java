/*
 * Union record in sys_union with its id, name and code; only the name has a getter.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_union")
public class Sys_union {
    @Name
    private String id;
    @Column
    private String unionname;
    @Column
    private String unioncode;

    public String getUnionname() {
        return unionname;
    }
}
