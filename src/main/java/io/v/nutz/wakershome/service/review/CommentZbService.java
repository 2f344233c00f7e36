/*
 * Generic data service for CommentZb reviews, built on the dao bean passed as the constructor
 * argument.
 */
package io.v.nutz.wakershome.service.review;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.wakershome.model.review.CommentZb;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class CommentZbService extends BaseServiceImpl<CommentZb> {
    public CommentZbService(Dao dao) {
        super(dao);
    }
}
