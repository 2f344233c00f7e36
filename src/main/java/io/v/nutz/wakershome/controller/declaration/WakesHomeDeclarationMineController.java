/*
 * Lists, deletes and exports declarations for the "mine" page. pageData builds raw SQL that joins
 * each apply row to audit_state (module 'WakesHome') for a readable stateName, then pages it
 * through the service. doDelete removes the row together with any organization and school Audit
 * rows it links to, inside one transaction. openExport fills a Word template from the service's
 * findById map, adding the two audit maps when present, and streams the result as a .docx
 * attachment.
 */
package io.v.nutz.wakershome.controller.declaration;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.wakershome.model.WakesHomeApply;
import io.v.nutz.wakershome.service.IWakesHomeApplyService;
import io.v.nutz.web.commons.base.Globals;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.ddr.poi.html.HtmlRenderPolicy;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json:full")
@At("/platform/wakeshome/declaration/mine")
public class WakesHomeDeclarationMineController {

    @Inject
    private IWakesHomeApplyService wakesHomeApplyService;

    @At("")
    @Ok("beetl:/platform/wakeshome/declaration/mine.html")
    @RequiresPermissions("wakeshome.declaration.mine")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.declaration.mine")
    public Object pageData(final PageForm pageForm,
                           @Param(value = "year", required = false) Integer year,
                           @Param(value = "unionId", required = false) String unionId) {
        // $condition is replaced by the Cnd built below; because the audit_state join is a LEFT
        // JOIN, rows whose state has no matching stateId still appear, with a null stateName.
        Sql sql = Sqls.create("SELECT\n\twh.*,\n\taudit.stateName\nFROM\n\t`wakes_home_apply` wh\n\tLEFT JOIN audit_state audit ON wh.state = audit.stateId\n\tAND audit.module = 'WakesHome'\n$condition\n");
        Cnd cnd = Cnd.NEW();
        // andEX adds the clause only when the value is non-empty, so a null year lists every year;
        // with a year given it becomes YEAR(wh.applyDate) = year.
        cnd.andEX("YEAR(wh.applyDate)", "=", year);
        // Users holding neither role in "sysadmin,A06" are pinned to their own union and the
        // unionId parameter is ignored; the others may narrow the list to one union or, with no
        // unionId, see all unions.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06")) {
            cnd.and("unionId", "=", Vi.getUnionId());
        } else {
            cnd.andEX("unionId", "=", unionId);
        }
        sql.setCondition(cnd);
        return wakesHomeApplyService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    /**
     * 删除单条建设申报
     */
    @At
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresPermissions(value = {"wakeshome.declaration.apply", "wakeshome.declaration.mine"}, logical = Logical.OR)
    public Object doDelete(String id) {
        // A missing id makes fetch return null, so getUnionId() throws and nothing is deleted.
        WakesHomeApply apply = wakesHomeApplyService.fetch(id);
        Vi.checkUnion(apply.getUnionId());
        // 清除审核信息
        if (StrUtil.isNotBlank(apply.getOrganizationAuditId())) {
            // The Audit rows are deleted using ids read from the fetched apply, before the main
            // row goes; under the txREAD_COMMITTED interceptor an exception rolls back all three
            // deletes together.
            wakesHomeApplyService.dao().delete(Audit.class, apply.getOrganizationAuditId());
        }
        if (StrUtil.isNotBlank(apply.getSchoolAuditId())) {
            wakesHomeApplyService.dao().delete(Audit.class, apply.getSchoolAuditId());
        }
        // 删除主表
        wakesHomeApplyService.delete(id);
        return null;
    }

    @At
    @Ok("void")
    @RequiresPermissions(value = {"wakeshome.declaration.apply", "wakeshome.declaration.mine",
        "wakeshome.declaration.organization", "wakeshome.declaration.school", "wakeshome.declaration.statistics"}, logical = Logical.OR)
    public void openExport(String id, HttpServletResponse response) {
        try {

            NutMap nutMap = wakesHomeApplyService.findById(id);
            Vi.checkUnion(nutMap.getString("unionId"));
            HackLoopTableRenderPolicy loopTableRenderPolicy = new HackLoopTableRenderPolicy();
            HtmlRenderPolicy htmlRenderPolicy = new HtmlRenderPolicy();
            // Turns on default table borders inside table cells for HTML tables in the two
            // rich-text fields.
            htmlRenderPolicy.getConfig().setShowDefaultTableBorderInTableCell(true);
            // Only basicInformation and constructionPlan are rendered as HTML; the other keys in
            // the map use the template's default tag handling.
            Configure config = Configure.newBuilder()
                    .bind("basicInformation", htmlRenderPolicy)
                    .bind("constructionPlan", htmlRenderPolicy)
                    .build();
            Map<String, Object> map = new HashMap<>();
            // The same fileName is put into the template data and used for the download name.
            String fileName = Globals.schoolName + "“教工小家”建设计划书";
            map.put("fileName", fileName);
            map.put("schoolName", Globals.schoolName);
            map.put("unionName", nutMap.getString("unionName"));
            map.put("applyDate", nutMap.getString("applyDate"));
            map.put("username", nutMap.getString("username"));
            map.put("mobile", nutMap.getString("mobile"));
            map.put("basicInformation", nutMap.getString("basicInformation"));
            map.put("constructionPlan", nutMap.getString("constructionPlan"));
            // Each audit map is added only when findById supplied a non-empty one, so a
            // declaration not yet audited leaves those template tags without data.
            NutMap schoolAudit = nutMap.getAs("schoolAudit", NutMap.class);
            if (Lang.isNotEmpty(schoolAudit)) {
                // auditTime is reduced to a date-only string and auditSign is replaced by the
                // result of Vi.getImg; both changes are made in place on the audit map.
                schoolAudit.setv("auditTime", DateUtil.formatDate(schoolAudit.getTime("auditTime")));
                schoolAudit.setv("auditSign", Vi.getImg(schoolAudit.getString("auditSign")));
                map.put("schoolAudit", schoolAudit);
            }
            NutMap organizationAudit = nutMap.getAs("organizationAudit", NutMap.class);
            if (Lang.isNotEmpty(organizationAudit)) {
                organizationAudit.setv("auditTime", DateUtil.formatDate(organizationAudit.getTime("auditTime")));
                organizationAudit.setv("auditSign", Vi.getImg(organizationAudit.getString("auditSign")));
                map.put("organizationAudit", organizationAudit);
            }
            response.addHeader("Content-Type", "application/octet-stream");
            // Header values are written as ISO-8859-1, so re-reading the UTF-8 bytes in that
            // charset carries the raw UTF-8 byte sequence through unchanged; the name then gets a
            // .docx suffix.
            response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + ".docx\"");
            // The template is read from the classpath at docTemplate/wakeshome/wakeshome.docx, and
            // try-with-resources closes both the stream and the compiled template after rendering.
            try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/wakeshome/wakeshome.docx");
                 XWPFTemplate template = XWPFTemplate.compile(inputStream, config)) {
                template.render(map, response.getOutputStream());
            }
        } catch (Exception e) {
            // Any exception here, including one from the union check or a missing template, is
            // printed and answered with status 500.
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
