/*
 * Reads the current Shiro subject: whether it holds any of several roles, and its principal as a
 * user id.
 */
package io.v.nutz.web.commons.utils;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class ShiroUtil {

    /**
     * 是否拥有其中任一角色，多个角色用逗号分隔
     */
    public static boolean hasAnyRoles(String roles) {
        Subject subject = SecurityUtils.getSubject();
        // Example: "sysadmin,A06" checks sysadmin, then A06, and stops at the first role held;
        // spaces around the names are trimmed.
        for (String role : roles.split(",")) {
            if (subject.hasRole(role.trim())) {
                return true;
            }
        }
        return false;
    }

    public static String getUserId() {
        return (String) SecurityUtils.getSubject().getPrincipal();
    }
}
