/*
 * Writes one person's review into a Word document by filling the classpath template with that
 * record's fields.
 */
package io.v.nutz.wakershome.service.review;

import com.deepoove.poi.XWPFTemplate;

import io.v.nutz.wakershome.model.review.CommentPeo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.output.CloseShieldOutputStream;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;

@IocBean
public class CommentStatisticsService {

    /**
     * 个人评议结果写为 Word，不关闭 out（打包下载时多个文档写入同一个流）
     */
    public void exportWord(CommentPeo peo, OutputStream out) throws IOException {
        // The template is opened again on each call and closed when the call ends.
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("docTemplate/wakeshome/review.docx")) {
            // Field names become template keys through obj2nutmap; the shield lets the writer
            // close its stream while out stays open for the next document.
            XWPFTemplate.compile(inputStream).render(Lang.obj2nutmap(peo)).write(CloseShieldOutputStream.wrap(out));
        }
    }
}
