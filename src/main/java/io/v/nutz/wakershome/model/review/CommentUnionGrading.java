/*
 * Grade given to one union within one review, in comment_union_grading: the review id, union id,
 * grade name, a flag and the grading time as text.
 */
package io.v.nutz.wakershome.model.review;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * 工会定级
 */
@Table("comment_union_grading")
public class CommentUnionGrading {
    @Name
    private String id;
    /**
     * Links to CommentZb by id.
     */
    @Column
    private String zbId;
    @Column
    private String unionId;
    @Column
    private String gradingName;
    @Column
    private Boolean isGrading;
    @Column
    private String gradingTime;

    public String getZbId() {
        return zbId;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getGradingName() {
        return gradingName;
    }
}
