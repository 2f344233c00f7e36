/*
 * A review round in comment_zb with a name and the ids of the unions taking part, stored in one
 * TEXT column.
 */
package io.v.nutz.wakershome.model.review;

import java.util.List;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * 评议，unionIds 为参评工会（为空则不限）
 */
@Table("comment_zb")
public class CommentZb {
    @Name
    private String id;
    @Column
    private String name;
    @Column
    @ColDefine(type = ColType.TEXT)
    private List<String> unionIds;

    public List<String> getUnionIds() {
        return unionIds;
    }
}
