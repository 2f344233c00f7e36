/*
 * Backs the organization stage of the audit flow. Its list shows declarations from state 10010
 * upward, the code that doSubmit writes. doAudit records an Audit row, moves the declaration to
 * 10020 on pass or 10015 on fail, and stores the audit's id in organizationAuditId. doRollBack
 * deletes that Audit row and resets the declaration to 10010 with the link cleared. The school
 * stage picks up rows from 10020.
 */
package io.v.nutz.wakershome.controller.declaration;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.wakershome.model.WakesHomeApply;
import io.v.nutz.wakershome.service.IWakesHomeApplyService;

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

@IocBean
@Ok("json:full")
@At("/platform/wakeshome/declaration/organization")
public class WakesHomeDeclarationOrganizationController {

    @Inject
    private IWakesHomeApplyService wakesHomeApplyService;

    @At("")
    @Ok("beetl:/platform/wakeshome/declaration/organizationAudit.html")
    @RequiresPermissions("wakeshome.declaration.organization")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.declaration.organization")
    public Object pageData(final PageForm pageForm,
                           @Param(value = "year", required = false) Integer year,
                           @Param(value = "unionId", required = false) String unionId,
                           @Param(value = "isAudit", required = false) String isAudit
    ) {
        Sql sql = Sqls.create("SELECT\n\twh.*,\n\taudit.stateName\nFROM\n\t`wakes_home_apply` wh\n\tLEFT JOIN audit_state audit ON wh.state = audit.stateId\n\tAND audit.module = 'WakesHome'\n\t$condition\n");
        CndPlus cnd = CndPlus.create();
        // Ordinary users see only their own union; users with a role in "sysadmin,A06" may pass
        // any unionId, or none to see every union.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06")) {
            cnd.and("wh.unionId", "=", Vi.getUnionId());
        } else {
            cnd.andEX("wh.unionId", "=", unionId);
        }
        cnd.andEX("YEAR(wh.applyDate)", "=", year);
        // isAudit picks the state filter: "true" gives state > 10010 (already audited, e.g. 10015
        // or 10020), "false" gives state = 10010 (waiting), and any other value, including null,
        // gives state >= 10010.
        cnd.and("wh.state", "true".equals(isAudit) ? ">" : "false".equals(isAudit) ? "=" : ">=", 10010);
        sql.setCondition(cnd);
        return wakesHomeApplyService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    @At
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresPermissions("wakeshome.declaration.organization")
    public Object doAudit(@Param("audit") Audit audit, String id) {
        // auditPass is unboxed in the ternary below, so the posted Audit must carry a non-null
        // value; the Audit is inserted before the update because audit.getId() is read afterwards
        // to link it.
        Boolean auditPass = audit.getAuditPass();
        // 添加审核信息
        wakesHomeApplyService.dao().insert(audit);
        // 修改审核状态
        wakesHomeApplyService.update(Chain.make("state", auditPass ? 10020 : 10015)
                .add("organizationAuditId", audit.getId()), Cnd.where("id", "=", id));
        return null;
    }

    /**
     * 退回修改
     */
    @At
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresPermissions("wakeshome.declaration.organization")
    public Object doRollBack(String id) {
        // The stored organizationAuditId decides which Audit row is cleared; if no declaration has
        // this id, fetch returns null and the call below throws, so nothing is changed.
        WakesHomeApply wakesHome = wakesHomeApplyService.fetch(id);
        // 清除审核信息
        wakesHomeApplyService.dao().clear(Audit.class, Cnd.where("id", "=", wakesHome.getOrganizationAuditId()));
        // 修改状态，还原审核人，时间，审核状态
        wakesHomeApplyService.update(Chain.make("state", 10010)
                .add("organizationAuditId", null), Cnd.where("id", "=", id));
        return null;
    }
}
