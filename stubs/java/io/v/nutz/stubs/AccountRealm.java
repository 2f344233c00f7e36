/*
 * Sign-in stand-in: the platform's login is not part of this module. A Shiro realm fed from
 * accounts.json (password, roles, permissions); each account is kept as a row of `user`
 * in its `sys_union` union, so the handlers find the signed-in user and union.
 */
package io.v.nutz.stubs;

import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.User;

import java.util.List;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.nutz.dao.Chain;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Files;
import org.nutz.lang.util.NutMap;

@IocBean(create = "load")
public class AccountRealm extends AuthorizingRealm {

    @Inject
    private Dao dao;

    private List<NutMap> accounts;

    public void load() {
        accounts = Json.fromJsonAsList(NutMap.class, Files.read("accounts.json"));
        dao.create(User.class, false);
        dao.create(Sys_union.class, false);
        for (NutMap account : accounts) {
            dao.insertOrUpdate(Json.fromJson(User.class, Json.toJson(account)));
            if (dao.fetch(Sys_union.class, account.getString("unionid")) == null) {
                dao.insert("sys_union", Chain.make("id", account.getString("unionid"))
                        .add("unionname", account.getString("unionname"))
                        .add("unioncode", account.getString("unioncode")));
            }
        }
    }

    private NutMap find(String key, Object value) {
        return accounts.stream().filter(a -> value.equals(a.get(key))).findFirst().orElse(null);
    }

    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        NutMap account = find("loginname", ((UsernamePasswordToken) token).getUsername());
        if (account == null) {
            return null;
        }
        return new SimpleAuthenticationInfo(account.getString("id"), account.getString("password"), getName());
    }

    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        NutMap account = find("id", principals.getPrimaryPrincipal());
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo(account.getAs("roles", Set.class));
        info.setStringPermissions(account.getAs("permissions", Set.class));
        return info;
    }
}
