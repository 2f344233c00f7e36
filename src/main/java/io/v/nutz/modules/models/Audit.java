/*
 * One audit decision stored in table audit: whether it passed, when, and the signer's image as
 * text.
 */
package io.v.nutz.modules.models;

import java.util.Date;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("audit")
public class Audit {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private Boolean auditPass;
    @Column
    private Date auditTime;
    /**
     * TEXT column because the signature is a base64 image string, possibly with a data-URI prefix.
     */
    @Column
    @ColDefine(type = ColType.TEXT)
    private String auditSign;

    public String getId() {
        return id;
    }

    public Boolean getAuditPass() {
        return auditPass;
    }
}
