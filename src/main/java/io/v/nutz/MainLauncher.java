/*
 * Boots the application through NbApp and, once the IOC container has injected dao and conf,
 * prepares the database. It creates missing entity tables, copies the school name into Globals and
 * upserts the audit state names. PrefixAdaptor changes form binding for the actions under this
 * launcher so that object parameters read prefixed form keys.
 */
package io.v.nutz;

import io.v.nutz.modules.models.AuditState;
import io.v.nutz.web.commons.base.Globals;

import java.lang.reflect.Type;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Mirror;
import org.nutz.mvc.adaptor.PairAdaptor;
import org.nutz.mvc.adaptor.ParamInjector;
import org.nutz.mvc.adaptor.injector.ObjectPairInjector;
import org.nutz.mvc.annotation.AdaptBy;

@IocBean(create = "init")
@AdaptBy(type = MainLauncher.PrefixAdaptor.class)
public class MainLauncher {

    @Inject
    private Dao dao;

    @Inject
    private PropertiesProxy conf;

    public void init() {
        // Runs first because the audit_state rows below need their table; false keeps tables that
        // already exist instead of recreating them.
        Daos.createTablesInPackage(dao, "io.v.nutz", false);
        Globals.schoolName = conf.get("wakeshome.schoolName");
        // 审核状态
        String[] states = {"8100=草稿", "8120=待校工会审核", "8125=校工会审核不通过", "8130=校工会审核通过",
                "10000=草稿", "10010=待组织审核", "10015=组织审核不通过", "10020=待学校审核",
                "10025=学校审核不通过", "10030=学校审核通过"};
        for (String state : states) {
            String[] kv = state.split("=");
            AuditState auditState = new AuditState();
            auditState.setModule("WakesHome");
            auditState.setStateId(Integer.parseInt(kv[0]));
            auditState.setStateName(kv[1]);
            // Upserts on module plus stateId, so restarting adds no duplicate rows; e.g.
            // "8120=待校工会审核" splits into id 8120 and the name after the equals sign.
            dao.insertOrUpdate(auditState);
        }
    }

    /**
     * 对象参数 @Param("audit") 按 audit.* 表单项绑定
     */
    public static class PrefixAdaptor extends PairAdaptor {
        protected ParamInjector getNameInjector(String pm, String datefmt, Type type, Type[] paramTypes, String defaultValue) {
            // The POJO check goes through Mirror; e.g. an Audit parameter named audit fills
            // auditPass from audit.auditPass, while strings and numbers keep the default name
            // lookup.
            if (Mirror.me(type).isPojo()) {
                return new ObjectPairInjector(pm + ".", type);
            }
            return super.getNameInjector(pm, datefmt, type, paramTypes, defaultValue);
        }
    }

    public static void main(String[] args) {
        new NbApp().setArgs(args).run();
    }
}
