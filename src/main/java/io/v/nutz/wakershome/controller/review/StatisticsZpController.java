/*
 * Backs the review-statistics admin page. Its JSON endpoints page through per-union counts of
 * review records and through per-person records, count review results by value, and record a
 * union's grading. Its download endpoints stream single Word documents, zips of Word documents, or
 * zips of attachments pulled from FTP. Request parameters become Nutz Cnd conditions or raw Sqls
 * with @-named parameters, which run through the injected services' DAO. Attachment exports stage
 * files in a random tmp directory, compress them into a random zipTmp directory, stream the zip
 * and remove both directories in finally.
 */
package io.v.nutz.wakershome.controller.review;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.result.Result;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.wakershome.model.review.CommentPeo;
import io.v.nutz.wakershome.model.review.CommentUnionGrading;
import io.v.nutz.wakershome.model.review.CommentZb;
import io.v.nutz.wakershome.service.review.CommentPeoService;
import io.v.nutz.wakershome.service.review.CommentStatisticsService;
import io.v.nutz.wakershome.service.review.CommentZbService;
import io.v.nutz.web.commons.utils.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/wakeshome/review/statistics")
@Ok("json:full")
@IocBean
public class StatisticsZpController {

    /**
     * Downloads each attachment's stored file path into a local file stream, in the two attachment
     * export endpoints.
     */
    @Inject
    private FtpService ftpService;

    @Inject
    private CommentZbService commentZbService;

    @Inject
    private CommentPeoService commentPeoService;

    @Inject
    private CommentStatisticsService commentStatisticsService;

    /**
     * Only renders the Beetl page; the page loads its data through the endpoints below.
     */
    @At("")
    @Ok("beetl:/platform/wakeshome/review/statistics.html")
    @RequiresPermissions("wakeshome.review.statistics")
    public void index() {
    }

    /**
     * Returns one row per union: its grading name (a fixed label when no grading row exists), the
     * isGrading flag and how many review records it has under zbId.
     */
    @At
    @ViReturn
    @RequiresPermissions("wakeshome.review.statistics")
    public Object pageData(PageForm page,
                           @Param(value = "zbId", required = false) String zbId,
                           @Param(value = "unionId", required = false) String unionId) {
        // The assessment row is read only for its unionIds list. An unknown or missing zbId gives
        // null, and the role-based filter below takes over.
        CommentZb zb = commentPeoService.dao().fetch(CommentZb.class, Cnd.where("id", "=", zbId));
        // zbId sits in the LEFT JOIN ON clauses, not in WHERE, so unions with no records still
        // appear. count(peo.id) skips the null ids of unmatched joins, so such a union shows 0
        // rather than 1. $condition is replaced by the Cnd set below.
        Sql sql = Sqls.create("SELECT\n" +
                "\tun.id,\n" +
                "\tun.unionname unionName,\n" +
                "\tIFNULL(grading.gradingName,'未定级') AS gradingName,\n" +
                " \tgrading.isGrading,\n" +
                "\tcount( peo.id ) num\n" +
                "FROM\n" +
                "\tsys_union un\n" +
                "\tLEFT JOIN `user` u ON u.unionId = un.id\n" +
                "\tLEFT JOIN comment_peo peo ON peo.userId = u.id AND peo.zbId = @zbId\n" +
                "\tLEFT JOIN comment_union_grading grading on un.id = grading.unionId AND grading.zbId = @zbId\n" +
                "$condition\n")
                .setParam("zbId", zbId);

        Cnd cnd = Cnd.NEW();
        // Precedence: a union list stored on the assessment wins. Otherwise admin roles may filter
        // by the given unionId, and everyone else is pinned to their own union.
        if (zb != null && Lang.isNotEmpty(zb.getUnionIds())) {
            cnd.and("un.id", "in", zb.getUnionIds());
        } else {
            if (ShiroUtil.hasAnyRoles("sysadmin,A06")) { // 管理员角色 => 可按联盟筛选
                // andEX drops the condition when unionId is blank, so an admin who passes no union
                // sees every union.
                cnd.andEX("un.id", "=", unionId);
            } else { // 其他用户只查询本联盟
                cnd.and("un.id", "=", Vi.getUnionId());
            }
        }
        // The grouping is needed because each row aggregates peo records. The descending order
        // puts unions with the most records first.
        cnd.groupBy("un.id");
        cnd.desc("count( peo.id )");
        sql.setCondition(cnd);

        // Paging uses the page number and size from the form on the grouped query.
        return commentZbService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.review.statistics")
    public Object getUserPeoByZbIdOrUnionId(PageForm page,
                                            @Param(value = "zbId", required = false) String zbId,
                                            @Param(value = "unionId", required = false) String unionId,
                                            @Param(value = "reviewResult", required = false) String reviewResult) {
        // Lists review records joined to their user for the login name. A record whose user row is
        // gone still appears, with null user columns.
        Sql sql = Sqls.create("SELECT\n" +
                "\tpeo.*,\n" +
                "\tu.loginname loginName,\n" +
                "\tunitname unitName\n" +
                "FROM\n" +
                "\tcomment_peo peo\n" +
                "\tLEFT JOIN `user` u ON u.id = peo.userId\n" +
                "$condition\n");
        Cnd cnd = Cnd.NEW();
        // zbId is added with plain and, so it is always part of the condition. The union and
        // result filters use andEX and disappear when blank.
        cnd.and("peo.zbId", "=", zbId);
        cnd.andEX("u.unionId", "=", unionId);
        cnd.andEX("peo.reviewResult", "=", reviewResult);
        // The keyword is matched against either the login name or the user name. Wrapping both
        // likes in one expression group keeps the OR inside parentheses, so it is ANDed with the
        // other filters.
        if (StrUtil.isNotBlank(page.getSearchKeyword())) {
            SqlExpressionGroup sqlExpressionGroup = new SqlExpressionGroup();
            sqlExpressionGroup.orLike("u.loginname", page.getSearchKeyword()).orLike("u.username", page.getSearchKeyword());
            cnd.and(sqlExpressionGroup);
        }
        sql.setCondition(cnd);
        return commentZbService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 获取点评内容
     */
    @At
    @ViReturn
    @RequiresPermissions("wakeshome.review.statistics")
    public Object getBzById(String peoId) {
        // The record's review content comes straight from the peo service.
        return commentPeoService.getBzById(peoId);
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.review.statistics")
    public Object getReviewResultNum(@Param(value = "zbId", required = false) String zbId,
                                     @Param(value = "unionId", required = false) String unionId) {
        // Returns one row with four sums, each counting records whose reviewResult equals one of
        // four literal values; records with other values count nowhere. Because u.unionId is
        // tested in WHERE, the LEFT JOIN behaves like an inner join, and a null unionId matches no
        // rows.
        return commentPeoService.fetch(Sqls.create("SELECT\n" +
                "\tSUM( CASE WHEN cp.reviewResult = '非常满意' THEN 1 ELSE 0 END ) AS fcmy,\n" +
                "\tSUM( CASE WHEN cp.reviewResult = '满意' THEN 1 ELSE 0 END ) AS my,\n" +
                "\tSUM( CASE WHEN cp.reviewResult = '良好' THEN 1 ELSE 0 END ) AS lh,\n" +
                "\tSUM( CASE WHEN cp.reviewResult = '一般' THEN 1 ELSE 0 END ) AS yb\n" +
                "FROM\n" +
                "\tcomment_peo cp\n" +
                "\tLEFT JOIN `user` u ON u.id = cp.userId\n" +
                "WHERE\n" +
                "\tcp.zbId = @zbId\n" +
                "\tAND u.unionId = @unionId\n")
                .setParam("zbId", zbId)
                .setParam("unionId", unionId));
    }

    /**
     * 通过联盟单个下载
     */
    @At
    @Ok("void")
    @RequiresPermissions("wakeshome.review.statistics")
    public void doDownLoadSingleByUnionId(String zbId,
                                          String unionId,
                                          HttpServletResponse response) {
        // Only the first record matching the union and zbId is exported, so this yields one
        // document even when the union has several records.
        CommentPeo peo = commentZbService.dao().fetch(CommentPeo.class, Cnd.where("unionId", "=", unionId).and("zbId", "=", zbId));
        String fileName = peo.getUnionName() + "(" + peo.getUserName() + ")“模范教工小家”评议结果";

        try {
            response.addHeader("Content-Type", "application/octet-stream");
            // The UTF-8 bytes of the name are re-read as ISO-8859-1 so the header string carries
            // the raw UTF-8 bytes unchanged. The name is quoted and given the .docx extension.
            response.addHeader("Content-Disposition", "attachment; filename=" + "\"" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + ".docx\"");
            // The Word document is written directly to the response stream.
            commentStatisticsService.exportWord(peo, response.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 按照联盟打包下载评议结果
     */
    @At
    @Ok("void")
    @RequiresPermissions("wakeshome.review.statistics")
    public void doDownLoadZipByUnionId(String zbId,
                                       String unionId,
                                       HttpServletResponse response) {
        try {
            List<CommentPeo> peoList = commentPeoService.dao().query(CommentPeo.class,
                    Cnd.where("unionId", "=", unionId).and("zbId", "=", zbId)
            );
            // The first record supplies the union name for the zip name. An empty result falls
            // back to a blank record, so findFirst cannot throw and an empty zip is still sent.
            CommentPeo commentPeo = peoList.stream().findFirst().orElse(new CommentPeo());
            String zipName = commentPeo.getUnionName() + "评议结果.zip";


            response.setContentType("application/octet-stream");
            // Here the zip name is URL-encoded, unlike the byte re-encoding used for the single
            // docx downloads.
            response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(zipName, "UTF-8"));

            // Each record becomes one zip entry. putNextEntry must come before exportWord writes
            // into the stream, and closeEntry must come before the next entry starts.
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()));
            for (CommentPeo peo : peoList) {
                String fileName = peo.getUnionName() + "(" + peo.getUserName() + ")“模范教工小家”评议结果.docx";
                zipOutputStream.putNextEntry(new ZipEntry(fileName));
                commentStatisticsService.exportWord(peo, zipOutputStream);
                //关闭当前条目
                zipOutputStream.closeEntry();
                //清空缓冲区
                response.flushBuffer();
            }
            // close writes the zip's central directory; an archive cut off before it cannot be
            // opened.
            zipOutputStream.flush();
            zipOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 校验个人是否有上传工作文件信息
     */
    @At
    @RequiresPermissions("wakeshome.review.statistics")
    public Object validateHasFiles(@Param(value = "peoId", required = false) String peoId,
                                   @Param(value = "zbId", required = false) String zbId,
                                   @Param(value = "unionId", required = false) String unionId) {
        // Every filter uses andEX, so blank parameters are dropped; with all three blank, every
        // record is checked.
        Cnd cnd = Cnd.NEW();
        cnd.andEX("id", "=", peoId);
        cnd.andEX("zbId", "=", zbId);
        cnd.andEX("unionId", "=", unionId);
        List<CommentPeo> peoList = commentPeoService.dao().query(CommentPeo.class, cnd);
        List<Sys_file> files;
        try {
            // A record whose files list is null makes getFiles().stream() throw, and that is
            // reported as the same error as having no files.
            files = peoList.stream().flatMap(v -> v.getFiles().stream()).collect(Collectors.toList());
        } catch (NullPointerException e) {
            return Result.error();
        }
        // Success means at least one attachment exists across the matching records.
        if (Lang.isEmpty(files)) {
            return Result.error();
        }
        return Result.success();
    }

    @At
    @Ok("void")
    @RequiresPermissions("wakeshome.review.statistics")
    public void exportFilesByUnionId(String zbId,
                                     String unionId,
                                     HttpServletResponse response) {
        // Uses the same union and zbId query as the Word zip, and the first record again names the
        // archive.
        List<CommentPeo> peoList = commentPeoService.dao().query(CommentPeo.class,
                Cnd.where("unionId", "=", unionId).and("zbId", "=", zbId)
        );
        CommentPeo commentPeo = peoList.stream().findFirst().orElse(new CommentPeo());


        // reset clears any headers and buffered body before the download headers are set.
        response.reset();
        response.setContentType("application/x-msdownload;charset=utf-8");
        // R.UU32 gives each request its own staging folder, so concurrent exports do not mix
        // files. The layout is tmp/<id>/<folder>/<union(user)>/<filename>.
        String tmpPath = "tmp/" + R.UU32();
        File tmpDir = new File(tmpPath + "/" + "附件信息");
        //noinspection ResultOfMethodCallIgnored
        tmpDir.mkdirs();
        String aimsDir = "zipTmp/" + R.UU32();

        try {
            for (CommentPeo peo : peoList) {
                String fileName = peo.getUnionName() + "(" + peo.getUserName() + ")";
                List<Sys_file> files = peo.getFiles();

                // A folder is created per person before checking for files, so people without
                // attachments still get a folder in the staging tree.
                File tDir = new File(tmpDir + "/" + fileName);
                //noinspection ResultOfMethodCallIgnored
                tDir.mkdirs();
                if (Lang.isNotEmpty(files)) {
                    for (Sys_file file : files) {
                        // Null entries in the files list are skipped.
                        if (Lang.isNotEmpty(file)) {
                            // try-with-resources closes each local file after its FTP download,
                            // before the tree is compressed.
                            try (FileOutputStream outputStream = new FileOutputStream(tDir.getPath() + "/" + file.getFilename())) {
                                ftpService.download(file.getFilepath(), outputStream);
                            }
                        }
                    }
                }
            }
            String aimsName = commentPeo.getUnionName() + "评议信息.zip";
            String aimsPath = aimsDir + "/" + aimsName;

            // Compresses the whole staging folder into aimsDir/aimsName, which is then read back
            // and streamed.
            FileUtil.compressToZip(tmpDir.getPath(), aimsDir, aimsName);

            response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(aimsName, "UTF-8"));
            File aimsFile = new File(aimsPath);
            try (FileInputStream inputStream = new FileInputStream(aimsFile)) {
                IOUtils.copy(inputStream, response.getOutputStream());
            }
            // The zip is deleted here, and finally then removes both random directories whether
            // the export succeeded or failed.
            aimsFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            FileUtil.deleteDir(new File(tmpPath));
            FileUtil.deleteDir(new File(aimsDir));
        }

    }

    /**
     * 通过个人评议id下载评议附件信息
     */
    @At
    @Ok("void")
    @RequiresPermissions("wakeshome.review.statistics")
    public void exportFilesByPeoId(String peoId, HttpServletResponse response) {
        // Fetches by primary key; all of the person's attachments go into one flat staging folder.
        CommentPeo peo = commentPeoService.dao().fetch(CommentPeo.class, peoId);
        List<Sys_file> files = peo.getFiles();

        response.reset();
        response.setContentType("application/x-msdownload;charset=utf-8");

        String tmpPath = "tmp/" + R.UU32();
        File tmpDir = new File(tmpPath + "/" + "个人附件信息");
        //noinspection ResultOfMethodCallIgnored
        tmpDir.mkdirs();
        String aimsDir = "zipTmp/" + R.UU32();

        try {
            for (Sys_file file : files) {
                if (Lang.isNotEmpty(file)) {
                    try (FileOutputStream out = new FileOutputStream(tmpDir.getPath() + "/" + file.getFilename())) {
                        ftpService.download(file.getFilepath(), out);
                    }
                }
            }
            // The zip name combines union and user name, as in the per-person Word download.
            String aimsName = peo.getUnionName() + "(" + peo.getUserName() + ")" + "个人附件信息.zip";
            String aimsPath = aimsDir + "/" + aimsName;

            FileUtil.compressToZip(tmpDir.getPath(), aimsDir, aimsName);

            response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(aimsName, "UTF-8"));
            File aimsFile = new File(aimsPath);
            try (FileInputStream inputStream = new FileInputStream(aimsFile)) {
                IOUtils.copy(inputStream, response.getOutputStream());
            }
            aimsFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            FileUtil.deleteDir(new File(tmpPath));
            FileUtil.deleteDir(new File(aimsDir));
        }

    }

    /**
     * 按照个人单个下载
     */
    @At
    @Ok("void")
    @RequiresPermissions("wakeshome.review.statistics")
    public void exportByPeoId(String peoId,
                              HttpServletResponse response) {
        // Same output as the by-union single download, but the record is chosen by its id instead
        // of by union and zbId.
        CommentPeo peo = commentPeoService.dao().fetch(CommentPeo.class, peoId);
        String fileName = peo.getUnionName() + "(" + peo.getUserName() + ")“模范教工小家”评议结果";

        try {
            response.addHeader("Content-Type", "application/octet-stream");
            response.addHeader("Content-Disposition", "attachment; filename=" + "\"" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + ".docx\"");
            commentStatisticsService.exportWord(peo, response.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 下载所有联盟
     */
    @At
    @Ok("void")
    @RequiresPermissions("wakeshome.review.statistics")
    public void exportAllUnions(String zbId, HttpServletResponse response) {
        try {
            // Records are ordered by unionId so each union's entries are written together.
            List<CommentPeo> peoList = commentPeoService.dao().query(CommentPeo.class,
                    Cnd.where("zbId", "=", zbId).asc("unionId"));
            String zipName = "全部联盟评议结果.zip";

            response.setContentType("application/octet-stream");
            response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(zipName, "UTF-8"));

            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()));
            for (CommentPeo peo : peoList) {
                // The union-name prefix followed by "/" turns each entry name into a path, so the
                // archive opens with one folder per union.
                String fileName = peo.getUnionName() + "/" + peo.getUnionName() + "(" + peo.getUserName() + ")“模范教工小家”评议结果.docx";
                zipOutputStream.putNextEntry(new ZipEntry(fileName));
                commentStatisticsService.exportWord(peo, zipOutputStream);
                zipOutputStream.closeEntry();
            }
            zipOutputStream.flush();
            zipOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 联盟定级
     */
    @At
    @RequiresPermissions("wakeshome.review.statistics")
    public Object doGrading(CommentUnionGrading grading) {
        // hasBlank is true when any of the three values is null or blank. Example: a missing
        // gradingName returns the error without touching the database.
        if (StrUtil.hasBlank(grading.getZbId(), grading.getUnionId(), grading.getGradingName())) {
            return Result.error("必要参数为空");
        }
        // Updates the existing grading rows for this zbId and union, setting the flag, the name
        // and DateUtil.now() as a formatted time string. If no row matches, nothing changes, yet
        // success is still returned.
        commentPeoService.dao().update(CommentUnionGrading.class, Chain.make("isGrading", true)
                        .add("gradingName", grading.getGradingName())
                        .add("gradingTime", DateUtil.now())
                , Cnd.where("zbId", "=", grading.getZbId()).and("unionId", "=", grading.getUnionId()));
        return Result.success();
    }

}
