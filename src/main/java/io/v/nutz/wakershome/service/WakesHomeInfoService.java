/*
 * Generic data service for WakesHome; the container passes the dao bean into the constructor
 * through args = "refer:dao".
 */
package io.v.nutz.wakershome.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.wakershome.model.WakesHome;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class WakesHomeInfoService extends BaseServiceImpl<WakesHome> {
    public WakesHomeInfoService(Dao dao) {
        super(dao);
    }
}
