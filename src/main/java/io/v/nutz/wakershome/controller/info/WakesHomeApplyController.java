/*
 * Handles a union's own WakesHome submissions. doAdd and doEdit save a record either as a draft or
 * as submitted, choosing the state from isSubmit. validateApply reports whether the caller's union
 * has a WakesHomeApply row in state "10030".
 */
package io.v.nutz.wakershome.controller.info;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.result.Result;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.wakershome.model.WakesHome;
import io.v.nutz.wakershome.model.WakesHomeApply;
import io.v.nutz.wakershome.service.WakesHomeInfoService;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/wakeshome/info/apply")
@Ok("json:full")
@IocBean
public class WakesHomeApplyController {

    @Inject
    private WakesHomeInfoService wakesHomeInfoService;

    @At("")
    @Ok("beetl:/platform/wakeshome/info/apply.html")
    @RequiresPermissions("wakeshome.info.apply")
    public void index() {

    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.info.apply")
    public Object doAdd(WakesHome wakesHome, Boolean isSubmit) {
        // Saving without submitting stores state 8100, while submitting stores 8120, the state the
        // school-audit listing treats as pending.
        if (isSubmit) {
            wakesHome.setState(8120);   // 待校工会审核
        } else {
            wakesHome.setState(8100);
        }
        // Records in the special category keep whatever unionId was posted; every other record is
        // bound to the current user's union.
        if (!"校工会".equals(wakesHome.getCategory())) {
            wakesHome.setUnionId(Vi.getUnionId());
        }
        wakesHomeInfoService.insert(wakesHome);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.info.apply")
    public Object doEdit(WakesHome wakesHome, Boolean isSubmit) {
        // The union check uses the unionId of the row already stored, not the value posted in the
        // form.
        Vi.checkUnion(wakesHomeInfoService.fetch(wakesHome.getId()).getUnionId());
        if (isSubmit) {
            wakesHome.setState(8120);   // 待校工会审核
        } else {
            // With state null, updateIgnoreNull leaves the stored state column untouched, so a
            // plain save keeps the record's existing state.
            wakesHome.setState(null);   // 状态只随提交改变
        }
        wakesHomeInfoService.updateIgnoreNull(wakesHome);
        return null;
    }

    @At
    @RequiresPermissions("wakeshome.info.apply")
    public Object validateApply() {
        int count = wakesHomeInfoService.dao().count(WakesHomeApply.class,
                Cnd.where("state", "=", "10030").and("unionId", "=", Vi.getUnionId()));
        // One or more matching rows gives success; zero gives error.
        return count > 0 ? Result.success() : Result.error();
    }
}
