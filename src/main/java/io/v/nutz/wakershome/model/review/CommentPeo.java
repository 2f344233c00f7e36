/*
 * One person's review result in comment_peo, tied to a review by zbId and carrying the person's
 * union, result, remark text and attachments. CommentStatisticsService renders it into a Word
 * template and CommentPeoService reads its remark.
 */
package io.v.nutz.wakershome.model.review;

import io.v.nutz.sys.models.Sys_file;

import java.util.List;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * 个人评议
 */
@Table("comment_peo")
public class CommentPeo {
    @Name
    private String id;
    /**
     * Id of the CommentZb review this result belongs to.
     */
    @Column
    private String zbId;
    @Column
    private String userId;
    @Column
    private String unionId;
    @Column
    private String unionName;
    @Column
    private String userName;
    @Column
    private String reviewResult;
    @Column
    @ColDefine(type = ColType.TEXT)
    private String bz;
    /**
     * JSON attachment list through Sys_file.ListAdaptor; after loading from the database it is
     * never null.
     */
    @Column
    @ColDefine(type = ColType.TEXT, adaptor = Sys_file.ListAdaptor.class)
    private List<Sys_file> files;

    public String getUnionName() {
        return unionName;
    }

    public String getUserName() {
        return userName;
    }

    public String getBz() {
        return bz;
    }

    public List<Sys_file> getFiles() {
        return files;
    }
}
