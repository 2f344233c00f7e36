/*
 * Serves the per-union view of WakesHome records. pageData returns a page of records, each with
 * its state's display name. getInfoById loads one record with its school audit attached, and
 * doRemove deletes one. Both of those first pass the stored record's unionId to Vi.checkUnion
 * before reading or deleting.
 */
package io.v.nutz.wakershome.controller.info;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.wakershome.model.WakesHome;
import io.v.nutz.wakershome.service.WakesHomeInfoService;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/wakeshome/info/mine")
@Ok("json:full")
@IocBean
public class WakesHomeMineController {

    @Inject
    private WakesHomeInfoService wakesHomeInfoService;

    @At("")
    @Ok("beetl:/platform/wakeshome/info/mine.html")
    @RequiresPermissions("wakeshome.info.mine")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.info.mine")
    public Object pageData(PageForm pageForm, @Param(value = "year", required = false) Integer year,
                           @Param(value = "unionId", required = false) String unionId) {
        Sql sql = Sqls.create("SELECT\n" +
                "\twh.*,\n" +
                "\taudit.stateName\n" +
                "FROM\n" +
                "\t`wakes_home` wh\n" +
                "\tLEFT JOIN audit_state audit ON wh.state = audit.stateId\n" +
                "\tAND audit.module = 'WakesHome'\n" +
                "\t$condition\n");
        CndPlus cnd = CndPlus.create();
        cnd.andEX("YEAR(applyTime)", "=", year);
        // Users holding neither sysadmin nor A06 see only their own union, and the unionId
        // parameter is ignored for them. Users with either role may filter by union id or by the
        // special category value.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06")) {
            cnd.and("unionId", "=", Vi.getUnionId());
        } else if ("校工会".equals(unionId)) {
            cnd.and("wh.category", "=", "校工会");
        } else {
            cnd.andEX("unionId", "=", unionId);
        }
        sql.setCondition(cnd);
        return wakesHomeInfoService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    @At
    @ViReturn
    @RequiresPermissions(value = {"wakeshome.info.mine", "wakeshome.info.apply"}, logical = Logical.OR)
    public Object getInfoById(String id) {
        WakesHome wakesHome = wakesHomeInfoService.fetch(id);
        Vi.checkUnion(wakesHome.getUnionId());
        // The record is turned into a map so the audit can be added beside its fields.
        NutMap nutMap = Lang.obj2nutmap(wakesHome);
        // The linked audit is looked up by schoolAuditId; when none is found, the map carries no
        // schoolAudit key.
        Audit audit = wakesHomeInfoService.dao().fetch(Audit.class, Cnd.where("id", "=", wakesHome.getSchoolAuditId()));
        if (Lang.isNotEmpty(audit)) {
            nutMap.setv("schoolAudit", audit);
        }
        return nutMap;
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.info.mine")
    public Object doRemove(String id) {
        // The union check runs on the stored row before it is deleted.
        Vi.checkUnion(wakesHomeInfoService.fetch(id).getUnionId());
        wakesHomeInfoService.delete(id);
        return null;
    }
}
