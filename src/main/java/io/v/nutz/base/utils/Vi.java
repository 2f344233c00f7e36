/*
 * Helpers for the current Shiro user's union: look it up, refuse other unions' data unless the
 * user holds an admin role, and turn a stored signature into an image for Word templates.
 */
package io.v.nutz.base.utils;

import cn.hutool.core.util.StrUtil;

import com.deepoove.poi.data.PictureRenderData;
import com.deepoove.poi.data.PictureType;
import com.deepoove.poi.data.Pictures;

import io.v.nutz.sys.models.User;
import io.v.nutz.web.commons.utils.ShiroUtil;

import org.apache.shiro.authz.UnauthorizedException;
import org.nutz.dao.Dao;
import org.nutz.mvc.Mvcs;

public class Vi {

    /**
     * 当前登录用户所在工会
     */
    public static String getUnionId() {
        // Needs a request with a logged-in user whose User row exists, because the fetch result is
        // used directly.
        return Mvcs.getIoc().get(Dao.class).fetch(User.class, ShiroUtil.getUserId()).getUnionid();
    }

    /**
     * 管理员（sysadmin、A06）以外只能查看、修改本工会的数据
     */
    public static void checkUnion(String unionId) {
        // Example: a user in union02 without sysadmin or A06 who passes union01 gets
        // UnauthorizedException; a null unionId also fails the equals check.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06") && !getUnionId().equals(unionId)) {
            throw new UnauthorizedException("无权操作其他工会的数据");
        }
    }

    /**
     * 审核签名（base64 图片，可带 data:image/...;base64, 前缀）转为 Word 图片
     */
    public static PictureRenderData getImg(String auditSign) {
        if (StrUtil.isBlank(auditSign)) {
            return null;
        }
        // Keeps the text after the first comma, then renders it as a PNG of 120 by 60.
        return Pictures.ofBase64(StrUtil.subAfter(auditSign, ",", false), PictureType.PNG).size(120, 60).create();
    }
}
