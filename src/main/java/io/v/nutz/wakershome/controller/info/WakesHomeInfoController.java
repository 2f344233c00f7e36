/*
 * Lists WakesHome records in state 8130, the state a passing school audit sets, optionally
 * narrowed by application year and union. It returns all matching rows as maps, ordered by union
 * code rather than paged.
 */
package io.v.nutz.wakershome.controller.info;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.wakershome.service.WakesHomeInfoService;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/wakeshome/info/info")
@Ok("json:full")
@IocBean
public class WakesHomeInfoController {

    @Inject
    private WakesHomeInfoService wakesHomeInfoService;

    @At("")
    @Ok("beetl:/platform/wakeshome/info/info.html")
    @RequiresPermissions("wakeshome.info.info")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.info.info")
    public Object pageData(PageForm pageForm, @Param(value = "year", required = false) Integer year,
                           @Param(value = "unionId", required = false) String unionId) {
        Sql sql = Sqls.create("SELECT\n" +
                "\twh.*\n" +
                "FROM\n" +
                "\t`wakes_home` wh\n" +
                "\tLEFT JOIN sys_union su ON su.id = wh.unionId\n" +
                "\t$condition\n");
        CndPlus cnd = CndPlus.create();
        // year and unionId are optional request parameters, so they go through andEX, while the
        // fixed state filter uses plain and.
        cnd.andEX("YEAR(applyTime)", "=", year);
        // Passing the special category value as unionId selects records by category instead of by
        // a union id.
        if ("校工会".equals(unionId)) {
            cnd.and("wh.category", "=", "校工会");
        } else {
            cnd.andEX("wh.unionId", "=", unionId);
        }
        cnd.and("wh.state", "=", 8130);
        cnd.asc("su.unioncode");
        sql.setCondition(cnd);
        return wakesHomeInfoService.listMap(sql);
    }

}
