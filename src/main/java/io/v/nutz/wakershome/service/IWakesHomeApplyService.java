/*
 * Contract for apply records: the generic BaseService operations plus filling defaults and a
 * detail map that joins the two audits.
 */
package io.v.nutz.wakershome.service;

import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.wakershome.model.WakesHomeApply;

import org.nutz.lang.util.NutMap;

public interface IWakesHomeApplyService extends BaseService<WakesHomeApply> {

    /**
     * 补齐申报的编号、当前用户、工会与申报日期
     */
    void setParams(WakesHomeApply wakesHomeApply);

    /**
     * 申报信息，含 organizationAudit 与 schoolAudit
     */
    NutMap findById(String id);
}
