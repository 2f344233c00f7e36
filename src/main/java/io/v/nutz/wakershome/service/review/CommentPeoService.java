/*
 * Generic data service for CommentPeo, with one extra lookup that returns a record's remark text.
 */
package io.v.nutz.wakershome.service.review;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.wakershome.model.review.CommentPeo;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class CommentPeoService extends BaseServiceImpl<CommentPeo> {
    public CommentPeoService(Dao dao) {
        super(dao);
    }

    /**
     * 点评内容
     */
    public String getBzById(String peoId) {
        // Expects an existing id; the fetched record is used without a null check.
        return fetch(peoId).getBz();
    }
}
