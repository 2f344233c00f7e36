/*
 * Drives the school-level audit of submitted WakesHome records. pageData lists records at or past
 * state 8120 for review. doAudit stores an Audit, moves the record to 8130 or 8125 and links the
 * audit to it. doRollBack deletes that audit and returns the record to 8120 with the link cleared.
 * Both write methods run in a READ_COMMITTED transaction, so the audit row and the state change
 * are written together.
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

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/wakeshome/info/schoolaudit")
@Ok("json:full")
@IocBean
public class WakesHomeSchoolAuditController {

    @Inject
    private WakesHomeInfoService wakesHomeInfoService;

    @At("")
    @Ok("beetl:/platform/wakeshome/info/schoolAudit.html")
    @RequiresPermissions("wakeshome.info.schoolaudit")
    public void index() {

    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.info.schoolaudit")
    public Object pageData(PageForm pageForm, @Param(value = "year", required = false) Integer year,
                           @Param(value = "unionId", required = false) String unionId,
                           @Param(value = "isAudit", required = false) String isAudit) {
        Sql sql = Sqls.create("SELECT\n" +
                "\twh.*,\n" +
                "\taudit.stateName\n" +
                "FROM\n" +
                "\t`wakes_home` wh\n" +
                "\tLEFT JOIN audit_state audit ON wh.state = audit.stateId\n" +
                "\tAND audit.module = 'WakesHome'\n" +
                "\t$condition\n");
        CndPlus cnd = CndPlus.create();
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06")) {
            cnd.and("unionId", "=", Vi.getUnionId());
        } else if ("校工会".equals(unionId)) {
            cnd.and("wh.category", "=", "校工会");
        } else {
            cnd.andEX("unionId", "=", unionId);
        }
        cnd.andEX("YEAR(applyTime)", "=", year);
        // isAudit picks the comparison against 8120. "true" gives state > 8120, which matches
        // records doAudit has moved to 8125 or 8130. "false" gives state = 8120. Any other value,
        // or null, gives >= 8120 and so covers both.
        cnd.and("wh.state", "true".equals(isAudit) ? ">" : "false".equals(isAudit) ? "=" : ">=", 8120);       // 待校工会审核
        sql.setCondition(cnd);
        return wakesHomeInfoService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.info.schoolaudit")
    @Aop("txREAD_COMMITTED")
    public Object doAudit(@Param("audit") Audit audit, String id, String isPass) {
        // The audit is inserted first so that its id can be written into schoolAuditId by the
        // update below.
        wakesHomeInfoService.dao().insert(audit);
        // isPass "1" sets 8130; any other value, including null, sets 8125.
        wakesHomeInfoService.update(Chain.make("state", "1".equals(isPass) ? 8130 : 8125).add("schoolAuditId", audit.getId()),
                Cnd.where("id", "=", id));
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.info.schoolaudit")
    @Aop("txREAD_COMMITTED")
    public Object doRollBack(String id) {
        WakesHome wakesHome = wakesHomeInfoService.fetch(id);
        // The audit row is removed before the record is reset, and the transaction rolls both back
        // together if the update throws.
        wakesHomeInfoService.dao().clear(Audit.class, Cnd.where("id", "=", wakesHome.getSchoolAuditId()));
        wakesHomeInfoService.update(Chain.make("state", 8120).add("schoolAuditId", null),
                Cnd.where("id", "=", id));
        return null;
    }
}
