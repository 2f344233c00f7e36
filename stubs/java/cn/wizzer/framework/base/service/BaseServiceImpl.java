/*
 * Stand-in for the NutzWk framework's base service (not served by any registry):
 * Nutz's NameEntityService plus the table-name and SQL-to-map forms the module calls.
 */
package cn.wizzer.framework.base.service;

import cn.wizzer.framework.page.Pagination;

import java.util.List;

import org.nutz.dao.Chain;
import org.nutz.dao.Condition;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;
import org.nutz.service.NameEntityService;

public class BaseServiceImpl<T> extends NameEntityService<T> implements BaseService<T> {

    public BaseServiceImpl(Dao dao) {
        super(dao);
    }

    public T insert(T obj) {
        return dao().insert(obj);
    }

    public T fastInsert(T obj) {
        return dao().fastInsert(obj);
    }

    public int update(Object obj) {
        return dao().update(obj);
    }

    public int updateIgnoreNull(Object obj) {
        return dao().updateIgnoreNull(obj);
    }

    public int count(String tableName) {
        return dao().count(tableName);
    }

    public int count(String tableName, Condition cnd) {
        return dao().count(tableName, cnd);
    }

    public void insert(String tableName, Chain chain) {
        dao().insert(tableName, chain);
    }

    public int update(String tableName, Chain chain, Condition cnd) {
        return dao().update(tableName, chain, cnd);
    }

    public int clear(String tableName, Condition cnd) {
        return dao().clear(tableName, cnd);
    }

    public List<NutMap> listMap(Sql sql) {
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    public NutMap fetch(Sql sql) {
        sql.setCallback(Sqls.callback.map());
        dao().execute(sql);
        return sql.getObject(NutMap.class);
    }

    public Pagination listPageMap(int pageNumber, int pageSize, Sql sql) {
        Sql countSql = Sqls.fetchLong("select count(*) from (" + sql.getSourceSql() + ") t");
        for (String key : sql.vars().keys()) {
            countSql.vars().set(key, sql.vars().get(key));
        }
        for (String key : sql.params().keys()) {
            countSql.params().set(key, sql.params().get(key));
        }
        dao().execute(countSql);
        sql.setPager(dao().createPager(pageNumber, pageSize));
        return new Pagination(pageNumber, pageSize, countSql.getLong(), listMap(sql));
    }
}
