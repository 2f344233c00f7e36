/*
 * Lists only the declarations that reached state 10030, the code the school audit writes on pass,
 * for the statistics page. It uses the same audit_state join and union scoping as the other
 * declaration lists: users without a role in "sysadmin,A06" see only their own union, while those
 * roles may filter by any unionId or none.
 */
package io.v.nutz.wakershome.controller.declaration;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.wakershome.service.IWakesHomeApplyService;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json:full")
@At("/platform/wakeshome/declaration/statistics")
public class WakesHomeDeclarationStatisticsController {

    @Inject
    private IWakesHomeApplyService wakesHomeApplyService;

    @At("")
    @Ok("beetl:/platform/wakeshome/declaration/statistics.html")
    @RequiresPermissions("wakeshome.declaration.statistics")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.declaration.statistics")
    public Object pageData(final PageForm pageForm,
                           @Param(value = "year", required = false) Integer year,
                           @Param(value = "unionId", required = false) String unionId
    ) {
        Sql sql = Sqls.create("SELECT\n\twh.*,\n\taudit.stateName\nFROM\n\t`wakes_home_apply` wh\n\tLEFT JOIN audit_state audit ON wh.state = audit.stateId\n\tAND audit.module = 'WakesHome'\n\t$condition\n");
        CndPlus cnd = CndPlus.create();
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06")) {
            cnd.and("wh.unionId", "=", Vi.getUnionId());
        } else {
            cnd.andEX("wh.unionId", "=", unionId);
        }
        // andEX drops the year clause when year is null, so every year is listed.
        cnd.andEX("YEAR(wh.applyDate)", "=", year);
        // Fixed at 10030, so rejected rows (10015, 10025) and pending rows never appear here.
        cnd.and("wh.state", "=", 10030);
        sql.setCondition(cnd);
        return wakesHomeApplyService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }
}
