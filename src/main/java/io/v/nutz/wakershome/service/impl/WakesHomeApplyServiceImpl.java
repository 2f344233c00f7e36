/*
 * Implements the apply service over the shared dao and is registered as wakesHomeApplyService.
 * setParams only fills blank fields, so values from the form win. findById flattens the apply into
 * a map and nests its audits as maps.
 */
package io.v.nutz.wakershome.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.modules.models.Audit;
import io.v.nutz.sys.models.User;
import io.v.nutz.wakershome.model.WakesHomeApply;
import io.v.nutz.wakershome.service.IWakesHomeApplyService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

@IocBean(name = "wakesHomeApplyService", args = "refer:dao")
public class WakesHomeApplyServiceImpl extends BaseServiceImpl<WakesHomeApply> implements IWakesHomeApplyService {

    public WakesHomeApplyServiceImpl(Dao dao) {
        super(dao);
    }

    public void setParams(WakesHomeApply wakesHomeApply) {
        if (StrUtil.isBlank(wakesHomeApply.getId())) {
            wakesHomeApply.setId(R.UU32());
        }
        // The user is the apply's own userId when set, otherwise the logged-in one; so an apply
        // saved with userId u1 and a blank union takes u1's union, not the saver's.
        User user = dao().fetch(User.class, StrUtil.blankToDefault(wakesHomeApply.getUserId(), ShiroUtil.getUserId()));
        if (StrUtil.isBlank(wakesHomeApply.getUserId())) {
            wakesHomeApply.setUserId(user.getId());
            wakesHomeApply.setUsername(user.getUsername());
        }
        if (StrUtil.isBlank(wakesHomeApply.getUnionId())) {
            wakesHomeApply.setUnionId(user.getUnionid());
            wakesHomeApply.setUnionName(user.getUnionname());
        }
        if (StrUtil.isBlank(wakesHomeApply.getApplyDate())) {
            wakesHomeApply.setApplyDate(DateUtil.today());
        }
    }

    public NutMap findById(String id) {
        WakesHomeApply apply = fetch(id);
        // Converted before the audits are added, so the audit maps sit beside the apply's own
        // fields.
        NutMap nutMap = Lang.obj2nutmap(apply);
        // nullToEmpty keeps a null id out of the fetch; an id with no row yields null, and the key
        // is then left out of the map.
        Audit organizationAudit = dao().fetch(Audit.class, StrUtil.nullToEmpty(apply.getOrganizationAuditId()));
        if (organizationAudit != null) {
            nutMap.setv("organizationAudit", Lang.obj2nutmap(organizationAudit));
        }
        Audit schoolAudit = dao().fetch(Audit.class, StrUtil.nullToEmpty(apply.getSchoolAuditId()));
        if (schoolAudit != null) {
            nutMap.setv("schoolAudit", Lang.obj2nutmap(schoolAudit));
        }
        return nutMap;
    }
}
