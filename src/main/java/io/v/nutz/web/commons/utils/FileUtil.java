/*
 * Zips a directory into a target file and deletes directories, both through Hutool.
 */
package io.v.nutz.web.commons.utils;

import cn.hutool.core.util.ZipUtil;

import java.io.File;

public class FileUtil {

    /**
     * 把 srcDir 目录下的内容压缩为 aimsDir/aimsName
     */
    public static void compressToZip(String srcDir, String aimsDir, String aimsName) {
        // Creates the target directory first; with false, entries are named relative to srcDir
        // without srcDir's own name.
        new File(aimsDir).mkdirs();
        ZipUtil.zip(new File(aimsDir, aimsName), false, new File(srcDir));
    }

    public static void deleteDir(File dir) {
        cn.hutool.core.io.FileUtil.del(dir);
    }
}
