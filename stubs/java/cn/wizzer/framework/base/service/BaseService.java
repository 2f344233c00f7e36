/*
 * Stand-in for the NutzWk framework's base service interface (not served by any registry):
 * the members the services of this module are called with.
 */
package cn.wizzer.framework.base.service;

import cn.wizzer.framework.page.Pagination;

import org.nutz.dao.Chain;
import org.nutz.dao.Condition;
import org.nutz.dao.Dao;
import org.nutz.dao.sql.Sql;

public interface BaseService<T> {

    Dao dao();

    T fetch(String id);

    T fetch(Condition cnd);

    T fastInsert(T obj);

    int update(Object obj);

    int update(Chain chain, Condition cnd);

    int updateIgnoreNull(Object obj);

    int delete(String id);

    Pagination listPageMap(int pageNumber, int pageSize, Sql sql);
}
