/*
 * Serves the records of wakes_home_data_revel: a union tree with per-union record counts, a paged
 * list, add/edit/delete, and ZIP downloads of the attached files. Records belong to a union
 * through belongToUnionId. The tree counts and the paged list filter on the same year, name and
 * type parameters. Both exports download each attachment from FTP into a new random folder under
 * tmp, zip that folder into another random folder under zipTmp, stream the zip, and delete both
 * folders in finally. resolveInside checks every file name before it is used as a path.
 */
package io.v.nutz.wakershome.controller.data;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.result.Result;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.User;
import io.v.nutz.wakershome.model.WakesHomeDataRevel;
import io.v.nutz.wakershome.service.WakesHomeInfoService;
import io.v.nutz.web.commons.utils.FileUtil;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Criteria;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json:full")
@At("/platform/wakeshome/data/revel")
public class WakesHomeDataRevelController {

    @Inject
    private Dao dao;


    @Inject
    private WakesHomeInfoService wakesHomeInfoService;

    @Inject
    private FtpService ftpService;

    @At("")
    @Ok("beetl:/platform/wakeshome/data/revel.html")
    @RequiresPermissions("wakeshome.data.revel")
    public void index() {

    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.data.revel")
    public Object getTreeData(@Param(value = "year", required = false) String year,
                                      @Param(value = "revelName", required = false) String revelName,
                                      @Param(value = "typeId", required = false) String typeId) {
        // The result is a one-element list: a single root node with a fixed label, whose "child"
        // entry holds the union rows, each carrying its revelCount.
        NutMap nutMap = NutMap.NEW();
        nutMap.setv("unionname", "工会委员会");
        // $revelCount is spliced into the correlated subquery, so each union row counts only its
        // own records that match the filters. $condition holds the outer union filter and
        // ordering. revelCount is set only when at least one filter was given.
        Sql sql = Sqls.create("select\n" +
                "  un.*,\n" +
                "  (select count(*) from wakes_home_data_revel whdr where whdr.belongToUnionId = un.id $revelCount) as revelCount\n" +
                "from\n" +
                "  sys_union un\n" +
                "  $condition\n");
        // filters applied inside the revelCount subquery, without a leading WHERE
        Criteria criteria = Cnd.cri();
        criteria.where().setTop(false);
        if(StringUtils.isNotBlank(year)){
            criteria.where().and("year(whdr.time)", "=", year);
        }
        if(StringUtils.isNotBlank(revelName)){
            criteria.where().and(Cnd.likeEX("whdr.revelName", revelName));
        }
        if(StringUtils.isNotBlank(typeId)){
            criteria.where().and("whdr.typeId", "=", typeId);
        }
        // The criteria text is prefixed with "and " because it extends the existing
        // "whdr.belongToUnionId = un.id" test. For example, typeId=t1 makes the subquery end
        // roughly in "= un.id and whdr.typeId='t1'".
        if(!criteria.where().isEmpty()){
            sql.vars().set("revelCount", "and " + criteria.toSql(null));
        }
        Cnd cnd = Cnd.NEW();
        // Users with neither the sysadmin nor the A06 role see only their own union. Users with
        // either role see every union, sorted by unioncode.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06")) {
            cnd.and("un.id", "=", Vi.getUnionId());
        }
        cnd.asc("un.unioncode");
        sql.setCondition(cnd);
        nutMap.setv("child", wakesHomeInfoService.listMap(sql));
        return List.of(nutMap);
    }


    @At
    @RequiresPermissions("wakeshome.data.revel")
    public Object pageData(PageForm pageForm,
                           @Param(value = "year", required = false) String year,
                           @Param(value = "revelName", required = false) String revelName,
                           @Param(value = "typeId", required = false) String typeId,
                           @Param(value = "unionId", required = false) String unionId
    ) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\twhdr.*,\n" +
                    "\twhdt.typeName\n" +
                    "FROM\n" +
                    "\twakes_home_data_revel whdr\n" +
                    "\tLEFT JOIN wakes_home_data_type whdt ON whdr.typeId = whdt.id\n" +
                    "$condition\n");
            Cnd cnd = Cnd.NEW();
            // andEX drops a condition whose value is null or empty, so a missing year, typeId or
            // unionId adds no filter. revelName is checked explicitly and must be non-blank.
            cnd.andEX("year(whdr.time)", "=", year);
            if (StrUtil.isNotBlank(revelName)) {
                cnd.and(Cnd.likeEX("whdr.revelName", revelName));
            }
            cnd.andEX("whdr.typeId", "=", typeId);
            cnd.andEX("whdr.belongToUnionId", "=", unionId);
            cnd.desc("whdr.time");
            sql.setCondition(cnd);
            // Rows are maps that include typeName from the left join, newest first. Any exception
            // is printed and turned into Result.error().
            Pagination pagination = wakesHomeInfoService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
            return Result.success(pagination);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.error();
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.data.revel")
    public Object doAdd(WakesHomeDataRevel wakesHomeDataRevel) {
        // The creator fields come from the logged-in user's row, and time is set to the current
        // time as a formatted string, whatever the client sent for these fields.
        User user = dao.fetch(User.class, Cnd.where("id", "=", ShiroUtil.getUserId()));
        wakesHomeDataRevel.setId(R.UU32());
        wakesHomeDataRevel.setUserId(user.getId());
        wakesHomeDataRevel.setUsername(user.getUsername());
        wakesHomeDataRevel.setLoginName(user.getLoginname());
        wakesHomeDataRevel.setUnitId(user.getUnitid());
        wakesHomeDataRevel.setUnitName(user.getUnitname());
        wakesHomeDataRevel.setUnionId(user.getUnionid());
        wakesHomeDataRevel.setUnionName(user.getUnionname());
        wakesHomeDataRevel.setTime(DateUtil.now());
        // A chosen belongToUnionId has its name looked up from sys_union. Otherwise the record
        // belongs to the creator's own union.
        if(StrUtil.isNotBlank(wakesHomeDataRevel.getBelongToUnionId())) {
            Sys_union union = dao.fetch(Sys_union.class, wakesHomeDataRevel.getBelongToUnionId());
            wakesHomeDataRevel.setBelongToUnionName(union.getUnionname());
        }else {
            wakesHomeDataRevel.setBelongToUnionId(user.getUnionid());
            wakesHomeDataRevel.setBelongToUnionName(user.getUnionname());
        }
        dao.fastInsert(wakesHomeDataRevel);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.data.revel")
    public Object doEdit(WakesHomeDataRevel wakesHomeDataRevel) {
        // No creator, time or union fields are refilled here, unlike in doAdd.
        dao.update(wakesHomeDataRevel);
        return null;
    }

    @At
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresPermissions("wakeshome.data.revel")
    public Object doDelete(String id) {
        // The transaction removes the Sys_file rows and the record together. An unknown id does
        // nothing and still returns null.
        WakesHomeDataRevel revel = dao.fetch(WakesHomeDataRevel.class, id);
        if(revel != null){
            if(revel.getFiles() != null && !revel.getFiles().isEmpty()){
                Set<String> fileIds = revel.getFiles().stream().map(Sys_file::getId).collect(Collectors.toSet());
                dao.clear(Sys_file.class, Cnd.where("id", "in", fileIds));
            }
            dao.clear(WakesHomeDataRevel.class, Cnd.where("id", "=", id));
        }
        return null;
    }

    @At
    @Ok("void")
    @RequiresPermissions("wakeshome.data.revel")
    public void exportAllFileByUnionId(String unionId,String unionName,HttpServletResponse response) {
        // reset clears earlier headers and buffered output before the binary download headers are
        // set. Each call gets its own random tmp and zipTmp folders, so concurrent exports do not
        // share files.
        response.reset();
        response.setContentType("application/x-msdownload;charset=utf-8");
        String tmpPath = "tmp/" + R.UU32();
        String aimsDir = "zipTmp/" + R.UU32();
        List<WakesHomeDataRevel> query = dao.query(WakesHomeDataRevel.class, Cnd.where("belongToUnionId", "=", unionId));
        try {
            File tmpDir = resolveInside(new File(tmpPath), unionName + "附件汇总");
            tmpDir.mkdirs();
            // A union with no records writes no zip, and the response has an empty body.
            if (Lang.isNotEmpty(query)) {
                for (WakesHomeDataRevel revel : query) {
                    String fileName = revel.getRevelName();
                    // Each record gets a folder named after its revelName. Records with the same
                    // name share one folder.
                    File tDir = resolveInside(tmpDir, fileName);
                    tDir.mkdirs();
                    if (Lang.isNotEmpty(revel.getFiles())) {
                        for (Sys_file file : revel.getFiles()) {
                            // Attachments are stored under their filename. Two files with the same
                            // name in one folder overwrite each other, and the later download
                            // wins.
                            try (FileOutputStream outputStream = new FileOutputStream(resolveInside(tDir, file.getFilename()))) {
                                ftpService.download(file.getFilepath(), outputStream);
                            }
                        }
                    }
                }
                String aimsName = unionName + "附件汇总.zip";
                // The zip path is passed through resolveInside before compressToZip writes
                // aimsDir/aimsName, so a unionName that climbs out of aimsDir fails here, before
                // anything is written.
                String aimsPath = resolveInside(new File(aimsDir), aimsName).getPath();
                FileUtil.compressToZip(tmpDir.getPath(), aimsDir, aimsName);
                // The file name is URL-encoded so that the non-ASCII name can go in the header.
                response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(aimsName, "UTF-8"));
                File aimsFile = new File(aimsPath);
                try (FileInputStream inputStream = new FileInputStream(aimsFile)) {
                    IOUtils.copy(inputStream, response.getOutputStream());
                }
                aimsFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a path rejected by resolveInside or an FTP error, sets status
            // 500. The finally block still removes both temporary folders.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            FileUtil.deleteDir(new File(tmpPath));
            FileUtil.deleteDir(new File(aimsDir));
        }
    }
    @At
    @Ok("void")
    @RequiresPermissions("wakeshome.data.revel")
    public void exportAllFileById(String id,HttpServletResponse response) {
        response.reset();
        response.setContentType("application/x-msdownload;charset=utf-8");
        WakesHomeDataRevel dataRevel = dao.fetch(WakesHomeDataRevel.class, Cnd.where("id", "=", id));
        String tmpPath = "tmp/" + R.UU32();
        String aimsDir = "zipTmp/" + R.UU32();
        try {
            File tmpDir = resolveInside(new File(tmpPath), dataRevel.getBelongToUnionName()+dataRevel.getRevelName() + "附件汇总");
            tmpDir.mkdirs();
            if (Lang.isNotEmpty(dataRevel.getFiles())) {
                for (Sys_file file : dataRevel.getFiles()) {
                    try (FileOutputStream outputStream = new FileOutputStream(resolveInside(tmpDir, file.getFilename()))) {
                        ftpService.download(file.getFilepath(), outputStream);
                    }
                }
            }
            String aimsName = dataRevel.getBelongToUnionName()+dataRevel.getRevelName()  + "附件汇总.zip";
            String aimsPath = resolveInside(new File(aimsDir), aimsName).getPath();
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
     * Canonical paths resolve ".." segments, so a name such as "../../x" gives a child outside
     * base and causes an IOException. A name that resolves to base itself is accepted. For
     * example, base tmp/a with name "b" gives tmp/a/b.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File child = new File(base, name);
        String basePath = base.getCanonicalPath();
        String childPath = child.getCanonicalPath();
        if (!childPath.equals(basePath) && !childPath.startsWith(basePath + File.separator)) {
            throw new IOException("invalid file name: " + name);
        }
        return child;
    }
}
