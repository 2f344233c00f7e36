/*
 * Handles the applicant side of a declaration: saving a draft, submitting it, and reading one
 * record or the current union's record. Saving and submitting follow one path: set the state code,
 * then update when the posted entity carries an id, otherwise run setParams and insert. doSave
 * writes state "10000" and doSubmit writes "10010", the state the organization audit list starts
 * from. Before an update, the stored row is fetched by id and its unionId is passed to
 * Vi.checkUnion, as the read path does with the fetched map.
 */
package io.v.nutz.wakershome.controller.declaration;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.wakershome.model.WakesHomeApply;
import io.v.nutz.wakershome.service.IWakesHomeApplyService;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/wakeshome/declaration/apply")
public class WakesHomeDeclarationApplyController {

    @Inject
    private IWakesHomeApplyService wakesHomeApplyService;

    @At("")
    @Ok("beetl:/platform/wakeshome/declaration/apply.html")
    @RequiresPermissions("wakeshome.declaration.apply")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.declaration.apply")
    public Object doSave(WakesHomeApply wakesHomeApply) {
        wakesHomeApply.setState("10000");
        if (wakesHomeApply != null) {
            // A blank id (null, empty or whitespace) means a new record; otherwise the stored row
            // is fetched first, so an id with no row fails on getUnionId() before any update.
            if (StrUtil.isNotBlank(wakesHomeApply.getId())) {
                Vi.checkUnion(wakesHomeApplyService.fetch(wakesHomeApply.getId()).getUnionId());
                wakesHomeApplyService.update(wakesHomeApply);
            } else {
                wakesHomeApplyService.setParams(wakesHomeApply);
                wakesHomeApplyService.fastInsert(wakesHomeApply);
            }
        }
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.declaration.apply")
    public Object doSubmit(WakesHomeApply wakesHomeApply) {
        wakesHomeApply.setState("10010");   // 待组织审核
        if (wakesHomeApply != null) {
            if (StrUtil.isNotBlank(wakesHomeApply.getId())) {
                Vi.checkUnion(wakesHomeApplyService.fetch(wakesHomeApply.getId()).getUnionId());
                wakesHomeApplyService.update(wakesHomeApply);
            } else {
                // Unlike doSave, the id is set here from R.UU32() before setParams and fastInsert
                // run.
                wakesHomeApply.setId(R.UU32());
                wakesHomeApplyService.setParams(wakesHomeApply);
                wakesHomeApplyService.fastInsert(wakesHomeApply);
            }
        }
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions(value = {"wakeshome.declaration.apply", "wakeshome.declaration.mine",
        "wakeshome.declaration.organization", "wakeshome.declaration.school", "wakeshome.declaration.statistics"}, logical = Logical.OR)
    public Object getInfoById(String id) {
        // findById returns a map rather than the entity; its unionId key is the value checked
        // before the map is returned.
        NutMap nutMap = wakesHomeApplyService.findById(id);
        Vi.checkUnion(nutMap.getString("unionId"));
        return nutMap;
    }

    /**
     * 获取单位建设信息
     */
    @At
    @ViReturn
    @RequiresPermissions("wakeshome.declaration.apply")
    public Object getWakesHomeUnitInfo() {
        // Looks up a single apply row whose unionId equals Vi.getUnionId(); the result is null
        // when that union has none.
        return wakesHomeApplyService.fetch(Cnd.where("unionId", "=", Vi.getUnionId()));
    }
}
