/*
 * Drives the home handlers over HTTP against wakes_home, in name order over shared rows found by
 * name. Homes that TEACHER makes land in union02. The asserted states are 8100 for a draft and
 * 8120 once submitted for school audit. A failed audit gives 8125 and a passed one 8130, and a
 * rollback returns to 8120. d_ inserts a declaration row directly to satisfy validateApply, and j_
 * sets a state directly.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.lang.util.NutMap;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InfoTest extends WebTestBase {

    private static final String I = "/info";

    /**
     * Runs after startApp; wakes_home_apply is emptied too because d_ first checks that no
     * eligible declaration exists.
     */
    @BeforeClass
    public static void clean() {
        clear("wakes_home", "wakes_home_apply", "audit");
    }

    private static Record home(String name) {
        return dao.fetch("wakes_home", Cnd.where("name", "=", name));
    }

    private static List<String> names(NutMap result) {
        // Sorted so the asserts do not depend on row order.
        return rows(result).stream().map(r -> r.getString("name")).sorted().toList();
    }

    @Test
    public void a_pagesOpen() throws Exception {
        assertTrue(page(TEACHER, I + "/apply").contains("<h1>教工小家申请</h1>"));
        assertTrue(page(TEACHER, I + "/info").contains("<h1>教工小家信息</h1>"));
        assertTrue(page(TEACHER, I + "/mine").contains("<h1>我的教工小家</h1>"));
        assertTrue(page(TEACHER, I + "/schoolaudit").contains("<h1>校工会审核</h1>"));
    }

    @Test
    public void b_addDraftOrSubmitted() throws Exception {
        // isSubmit chooses the state: false gives 8100 and true gives 8120.
        assertEquals(0, post(TEACHER, I + "/apply/doAdd", "name", "草稿家", "category", "二级工会", "applyTime", "2026-03-01", "isSubmit", "false").getInt("code"));
        assertEquals(0, post(TEACHER, I + "/apply/doAdd", "name", "提交家", "category", "二级工会", "applyTime", "2026-03-02", "isSubmit", "true").getInt("code"));
        // The admin's posted unionId union02 is kept, while the teacher's homes get union02
        // without posting one.
        assertEquals(0, post(ADMIN, I + "/apply/doAdd", "name", "校级家", "category", "校工会", "unionId", "union02", "applyTime", "2025-05-01", "isSubmit", "true").getInt("code"));
        assertEquals(8100, home("草稿家").getInt("state"));
        assertEquals(8120, home("提交家").getInt("state"));
        assertEquals("union02", home("提交家").getString("unionId"));
        assertEquals("union02", home("校级家").getString("unionId"));
        // Only name is given, and the add is refused with code -1.
        assertEquals(-1, post(TEACHER, I + "/apply/doAdd", "name", "缺少参数").getInt("code"));
    }

    @Test
    public void c_editAndSubmit() throws Exception {
        String id = home("草稿家").getString("id");
        // The posted state 8130 is ignored: with isSubmit false the home stays a draft at 8100.
        post(TEACHER, I + "/apply/doEdit", "id", id, "name", "新家", "state", "8130", "isSubmit", "false");
        assertEquals(8100, home("新家").getInt("state"));
        // Only id and isSubmit are sent, yet the name 新家 survives, so fields that are not sent
        // keep their values.
        post(TEACHER, I + "/apply/doEdit", "id", id, "isSubmit", "true");
        assertEquals(8120, home("新家").getInt("state"));
    }

    @Test
    public void d_validateApplyNeedsAnApprovedDeclaration() throws Exception {
        assertEquals(-1, post(TEACHER, I + "/apply/validateApply").getInt("code"));
        // A union02 declaration at 10030 makes the teacher's union eligible; the admin's union
        // still has none.
        dao.insert("wakes_home_apply", Chain.make("id", "ap1").add("unionId", "union02").add("state", "10030"));
        assertEquals(0, post(TEACHER, I + "/apply/validateApply").getInt("code"));
        assertEquals(-1, post(ADMIN, I + "/apply/validateApply").getInt("code"));
    }

    @Test
    public void e_mineListsTheUnionsHomesWithStateNames() throws Exception {
        List<NutMap> mine = rows(post(TEACHER, I + "/mine/pageData", "unionId", "union01"));
        // All three homes belong to union02 (新家, 提交家 and 校级家), although the teacher posted
        // union01.
        assertEquals(3, mine.size());
        assertEquals("待校工会审核", mine.stream().filter(r -> r.getString("name").equals("新家")).findFirst().get().getString("stateName"));
        // The value 校工会 matches 校级家, the one home whose category is 校工会.
        assertEquals(List.of("校级家"), names(post(ADMIN, I + "/mine/pageData", "unionId", "校工会")));
        // 校级家 was applied in 2025, so year 2026 leaves 提交家 and 新家.
        assertEquals(List.of("提交家", "新家"), names(post(ADMIN, I + "/mine/pageData", "unionId", "union02", "year", "2026")));
        assertEquals(0, rows(post(ADMIN, I + "/mine/pageData", "unionId", "union01")).size());
    }

    @Test
    public void f_schoolAuditListsPendingOrDone() throws Exception {
        // All three homes are at 8120, awaiting school audit.
        assertEquals(3, rows(post(ADMIN, I + "/schoolaudit/pageData", "isAudit", "false")).size());
        assertEquals(0, rows(post(ADMIN, I + "/schoolaudit/pageData", "isAudit", "true")).size());
    }

    @Test
    public void g_auditPassesOrFails() throws Exception {
        // isPass is 1 or 0 here, not the audit.auditPass field that declarations use.
        post(ADMIN, I + "/schoolaudit/doAudit", "id", home("新家").getString("id"), "isPass", "1",
                "audit.auditTime", "2026-04-01", "audit.auditSign", "签名");
        post(ADMIN, I + "/schoolaudit/doAudit", "id", home("提交家").getString("id"), "isPass", "0");
        assertEquals(8130, home("新家").getInt("state"));
        assertEquals(8125, home("提交家").getInt("state"));
        assertEquals("签名", dao.fetch("audit", Cnd.where("id", "=", home("新家").getString("schoolAuditId"))).getString("auditSign"));
        assertEquals(List.of("提交家", "新家"), names(post(ADMIN, I + "/schoolaudit/pageData", "isAudit", "true")));
        // With no isAudit filter, all three homes are listed, audited or not.
        assertEquals(3, rows(post(ADMIN, I + "/schoolaudit/pageData")).size());
    }

    @Test
    public void h_infoWithSchoolAudit() throws Exception {
        NutMap info = data(post(TEACHER, I + "/mine/getInfoById", "id", home("新家").getString("id")));
        assertEquals("新家", info.getString("name"));
        assertEquals("签名", info.getAs("schoolAudit", NutMap.class).getString("auditSign"));
    }

    @Test
    public void i_rollBackDeletesTheAudit() throws Exception {
        // Read before the rollback, which clears it.
        String auditId = home("提交家").getString("schoolAuditId");
        post(ADMIN, I + "/schoolaudit/doRollBack", "id", home("提交家").getString("id"));
        assertEquals(8120, home("提交家").getInt("state"));
        assertNull(home("提交家").getString("schoolAuditId"));
        assertNull(dao.fetch("audit", Cnd.where("id", "=", auditId)));
    }

    @Test
    public void j_infoListsApprovedHomes() throws Exception {
        // Sets 校级家 to 8130 directly, so two homes are approved.
        dao.update("wakes_home", Chain.make("state", 8130), Cnd.where("name", "=", "校级家"));
        // This handler answers a plain list under data, not a Pagination, so rows() does not
        // apply.
        List<NutMap> all = post(ADMIN, I + "/info/pageData").getList("data", NutMap.class);
        assertEquals(2, all.size());
        assertEquals(List.of("新家"), post(ADMIN, I + "/info/pageData", "year", "2026", "unionId", "union02")
                .getList("data", NutMap.class).stream().map(r -> r.getString("name")).toList());
        assertEquals(1, post(ADMIN, I + "/info/pageData", "unionId", "校工会").getList("data", NutMap.class).size());
    }

    @Test
    public void k_removeDeletesAHome() throws Exception {
        post(TEACHER, I + "/mine/doRemove", "id", home("校级家").getString("id"));
        assertNull(home("校级家"));
    }

    @Test
    public void l_anotherUnionsHomeIsRefused() throws Exception {
        // No unionId is posted, so the home belongs to the admin's union, not the teacher's.
        post(ADMIN, I + "/apply/doAdd", "name", "机关家", "category", "二级工会", "isSubmit", "false");
        String id = home("机关家").getString("id");
        assertEquals(-1, post(TEACHER, I + "/apply/doEdit", "id", id, "name", "改名", "isSubmit", "true").getInt("code"));
        assertEquals(-1, post(TEACHER, I + "/mine/getInfoById", "id", id).getInt("code"));
        assertEquals(-1, post(TEACHER, I + "/mine/doRemove", "id", id).getInt("code"));
        // Still 8100, so the refused edit changed nothing.
        assertEquals(8100, home("机关家").getInt("state"));
    }
}
