/*
 * Manages data types kept in a serialNum order that is meant to run 1..n without gaps. doAdd
 * appends at count+1, doDelete moves every later type up by one, and serialNumChange swaps a type
 * with its neighbour inside a transaction. doAdd and doEdit each reject a code that another row
 * already uses. Both the paged list and the full list sort by serialNum.
 */
package io.v.nutz.wakershome.controller.data;

import cn.hutool.core.util.StrUtil;
import io.v.nutz.base.result.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.wakershome.model.WakesHomeDataType;
import io.v.nutz.wakershome.service.WakesHomeInfoService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json:full")
@At("/platform/wakeshome/data/type")
public class WakesHomeDataTypeController {
    @Inject
    private WakesHomeInfoService wakesHomeInfoService;

    @At("")
    @Ok("beetl:/platform/wakeshome/data/type.html")
    @RequiresPermissions("wakeshome.data.type")
    public void index(){

    }

    /**
     * The typeName filter is a LIKE match and is applied only when non-blank. Rows are maps
     * ordered by serialNum.
     */
    @At
    @ViReturn
    @RequiresPermissions("wakeshome.data.type")
    public Object pageData(PageForm pageForm,
                                   @Param(value = "typeName", required = false) String typeName){
        Sql sql = Sqls.create("select * from wakes_home_data_type $condition");
        Cnd cnd = Cnd.NEW();
        if(StrUtil.isNotBlank(typeName)){
            cnd.and(Cnd.likeEX("typeName", typeName));
        }
        cnd.asc("serialNum");
        sql.setCondition(cnd);
        return wakesHomeInfoService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    @At
    @RequiresPermissions("wakeshome.data.type")
    public Object doAdd(WakesHomeDataType wakesHomeDataType){
        try{
            // A code that already exists is refused before any insert.
            int count = wakesHomeInfoService.dao().count("wakes_home_data_type",Cnd.where("code", "=", wakesHomeDataType.getCode()));
            if(count > 0){
                return Result.error("编码重复");
            }
            wakesHomeDataType.setId(R.UU32());
            // The new type goes last. With 3 existing types it gets serialNum 4, which holds only
            // while the existing numbers are 1..n with no gaps.
            int totalCount = wakesHomeInfoService.count("wakes_home_data_type");
            wakesHomeDataType.setSerialNum(totalCount + 1);
            wakesHomeInfoService.insert("wakes_home_data_type", Chain.from(wakesHomeDataType));
            return Result.success();
        }catch (Exception e){
            e.printStackTrace();
        }
        return Result.error();
    }

    @At
    @RequiresPermissions("wakeshome.data.type")
    public Object doEdit(WakesHomeDataType wakesHomeDataType){
        try{
            int count = wakesHomeInfoService.count("wakes_home_data_type",
                    Cnd.where("code", "=", wakesHomeDataType.getCode()).and("id", "!=", wakesHomeDataType.getId()));
            if(count > 0){
                return Result.error("编码重复");
            }
            wakesHomeInfoService.update("wakes_home_data_type", Chain.from(wakesHomeDataType),
                    Cnd.where("id", "=", wakesHomeDataType.getId()));
            return Result.success();
        }catch (Exception e){
            e.printStackTrace();
        }
        return Result.error();
    }

    @At
    @RequiresPermissions("wakeshome.data.type")
    public Object doDelete(String id){
        try{
            // The row is read before the delete so that its serialNum is still known for the
            // shift.
            WakesHomeDataType type = wakesHomeInfoService.dao().fetch(WakesHomeDataType.class, id);
            wakesHomeInfoService.clear("wakes_home_data_type", Cnd.where("id", "=", id));
            if (type != null) { // 后面的类型依次前移，序号保持连续
                // The special chain renders serialNum = serialNum-1. Deleting 2 from 1..4 turns 3
                // into 2 and 4 into 3.
                wakesHomeInfoService.update("wakes_home_data_type", Chain.makeSpecial("serialNum", "-1"),
                        Cnd.where("serialNum", ">", type.getSerialNum()));
            }
            return Result.success();
        }catch (Exception e){
            e.printStackTrace();
        }
        return Result.error();
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object getAllWakesHomeDataType(){
        // Any logged-in user may read the full list. No specific permission is needed.
        return wakesHomeInfoService.dao().query(WakesHomeDataType.class, Cnd.NEW().asc("serialNum"));
    }
    // swaps the position of the given type with its neighbour below or above
    @At
    @Aop("txREAD_COMMITTED")
    @RequiresPermissions({"sys.jdh2.gzzl.lx"})
    public Object serialNumChange(String id, Integer serialNum, boolean toDown) {
        if (toDown) {
            WakesHomeDataType next = wakesHomeInfoService.dao().fetch(WakesHomeDataType.class, Cnd.where("serialNum", "=", serialNum+1));
            if (next == null) {
                return Result.error();
            }
            next.setSerialNum(serialNum);
            wakesHomeInfoService.dao().update(next);
            wakesHomeInfoService.dao().update(WakesHomeDataType.class, Chain.make("serialNum", serialNum+1), Cnd.where("id", "=", id));
        } else {
            // Moving up mirrors moving down: the type at serialNum-1 takes serialNum, and id takes
            // serialNum-1. At position 1 there is no previous type, so the call returns an error.
            WakesHomeDataType pre = wakesHomeInfoService.dao().fetch(WakesHomeDataType.class, Cnd.where("serialNum", "=", serialNum-1));
            if (pre == null) {
                return Result.error();
            }
            pre.setSerialNum(serialNum);
            wakesHomeInfoService.dao().update(pre);
            wakesHomeInfoService.dao().update(WakesHomeDataType.class, Chain.make("serialNum", serialNum-1), Cnd.where("id", "=", id));
        }
        return Result.success();
    }

}
