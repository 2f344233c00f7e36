/*
 * Shared static settings, filled once by MainLauncher.init at startup.
 */
package io.v.nutz.web.commons.base;

public class Globals {
    /**
     * 学校名称，取自配置 wakeshome.schoolName
     */
    public static String schoolName;
}
