/*
 * Drives the declaration handlers over HTTP and checks the rows they leave in wakes_home_apply and
 * audit. The tests share one dataset and run in name order. b_ saves declaration 111 as TEACHER
 * and d_ submits 222 as ADMIN; later tests audit, roll back, export and delete those two rows,
 * each found by mobile through apply and id. The asserted states are 10000 after a save and 10010
 * while awaiting organization audit. That audit gives 10015 on a fail and 10020 on a pass; the
 * school audit gives 10025 or 10030. A rollback returns to the state before the audit.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.List;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.lang.util.NutMap;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeclarationTest extends WebTestBase {

    private static final String D = "/declaration";
    /**
     * Audit signature given as a PNG base64 data URL; j_ expects it back unchanged, and k_ expects
     * it as an embedded picture in the export.
     */
    private static final String SIGN = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    @BeforeClass
    public static void clean() {
        // Runs after WebTestBase.startApp, so dao is already set; emptying both tables makes
        // counts such as one declaration in b_ and one audit in l_ hold.
        clear("wakes_home_apply", "audit");
    }

    private static Record apply(String mobile) {
        // Mobile serves as the key of the test rows; this is null once no row has it, which l_
        // relies on.
        return dao.fetch("wakes_home_apply", Cnd.where("mobile", "=", mobile));
    }

    private static String id(String mobile) {
        return apply(mobile).getString("id");
    }

    private static int count(String user, String list, String... filters) throws Exception {
        // filters are name/value pairs as in post; the list handlers answer a Pagination, and its
        // totalCount is read here.
        return data(post(user, D + list, filters)).getInt("totalCount");
    }

    @Test
    public void a_pagesOpen() throws Exception {
        for (String[] p : new String[][]{{"apply", "建设申报"}, {"mine", "我的申报"}, {"organization", "组织审核"},
                {"school", "学校审核"}, {"statistics", "申报统计"}}) {
            assertTrue(page(TEACHER, D + "/" + p[0]).contains("<h1>" + p[1] + "</h1>"));
        }
    }

    @Test
    public void b_saveNewThenExisting() throws Exception {
        // No id is posted, so a new row is created; state, unionId and username are filled in by
        // the server, since none were posted.
        post(TEACHER, D + "/apply/doSave", "mobile", "111", "basicInformation", "<p>基本<b>情况</b></p>",
                "constructionPlan", "<ul><li>建设书屋</li></ul>");
        Record saved = apply("111");
        assertNotNull(saved.getString("id"));
        assertEquals("10000", saved.getString("state"));
        assertEquals("union02", saved.getString("unionId"));
        assertEquals("教工甲", saved.getString("username"));
        // Posting the saved id updates that row instead of adding one, as the count of 1 below
        // confirms.
        post(TEACHER, D + "/apply/doSave", "id", saved.getString("id"), "mobile", "111", "unionId", "union02",
                "unionName", "文学院工会", "username", "教工甲", "applyDate", "2026-06-01",
                "basicInformation", "<p>基本<b>情况</b></p>", "constructionPlan", "<ul><li>建设书屋</li></ul>");
        assertEquals("2026-06-01", apply("111").getString("applyDate"));
        assertEquals(1, dao.count("wakes_home_apply"));
    }

    @Test
    public void c_unitInfoIsTheUnionsDeclaration() throws Exception {
        assertEquals("111", data(post(TEACHER, D + "/apply/getWakesHomeUnitInfo")).getString("mobile"));
    }

    @Test
    public void d_submitStoresForOrganizationAudit() throws Exception {
        // doSubmit without an id creates the row straight at 10010, under union01 rather than the
        // teacher's union02.
        post(ADMIN, D + "/apply/doSubmit", "mobile", "222");
        assertEquals("10010", apply("222").getString("state"));
        assertEquals("union01", apply("222").getString("unionId"));
        // The teacher's save over a submitted declaration of another union is refused with code
        // -1, and the state stays 10010.
        assertEquals(-1, post(TEACHER, D + "/apply/doSave", "id", id("222"), "mobile", "333").getInt("code"));
        assertEquals("10010", apply("222").getString("state"));
    }

    @Test
    public void e_mineListsWithStateNames() throws Exception {
        // The only draft so far is 111 of union02, so the union01 filter sent by the teacher does
        // not narrow its list.
        List<NutMap> mine = rows(post(TEACHER, D + "/mine/pageData", "unionId", "union01"));
        assertEquals(1, mine.size());
        assertEquals("草稿", mine.get(0).getString("stateName"));
        assertEquals(1, count(ADMIN, "/mine/pageData", "unionId", "union01"));
        // 111's applyDate of 2026-06-01 matches year 2026; no row is of year 2000, so that count
        // is 0 even without a union filter.
        assertEquals(1, count(ADMIN, "/mine/pageData", "unionId", "union02", "year", "2026"));
        assertEquals(0, count(ADMIN, "/mine/pageData", "year", "2000"));
    }

    @Test
    public void f_organizationAuditAndRollBack() throws Exception {
        // Puts 111 straight into 10010, so both declarations await organization audit.
        dao.update("wakes_home_apply", Chain.make("state", "10010"), Cnd.where("mobile", "=", "111"));
        assertEquals(2, count(ADMIN, "/organization/pageData"));
        assertEquals(2, count(ADMIN, "/organization/pageData", "isAudit", "false"));
        post(ADMIN, D + "/organization/doAudit", "id", id("222"), "audit.auditPass", "true");
        // A failing audit moves 111 to 10015 and records an audit row; its id is kept to check the
        // rollback.
        post(ADMIN, D + "/organization/doAudit", "id", id("111"), "audit.auditPass", "false", "audit.auditTime", "2026-06-02");
        assertEquals("10015", apply("111").getString("state"));
        String failed = apply("111").getString("organizationAuditId");
        // The rollback returns 111 to 10010 and deletes the failed audit row.
        post(ADMIN, D + "/organization/doRollBack", "id", id("111"));
        assertEquals("10010", apply("111").getString("state"));
        assertNull(dao.fetch("audit", Cnd.where("id", "=", failed)));
        post(ADMIN, D + "/organization/doAudit", "id", id("111"), "audit.auditPass", "true",
                "audit.auditTime", "2026-06-03", "audit.auditSign", SIGN);
        assertEquals("10020", apply("111").getString("state"));
        // Both 222 and 111 now stand at 10020, so both count as audited.
        assertEquals(2, count(ADMIN, "/organization/pageData", "isAudit", "true"));
    }

    @Test
    public void g_schoolAuditAndRollBack() throws Exception {
        assertEquals(2, count(ADMIN, "/school/pageData", "isAudit", "false"));
        post(ADMIN, D + "/school/doAudit", "id", id("222"), "audit.auditPass", "false");
        assertEquals("10025", apply("222").getString("state"));
        // Rolling back the school audit returns 222 to 10020 and clears schoolAuditId.
        post(ADMIN, D + "/school/doRollBack", "id", id("222"));
        assertEquals("10020", apply("222").getString("state"));
        assertNull(apply("222").getString("schoolAuditId"));
        post(ADMIN, D + "/school/doAudit", "id", id("111"), "audit.auditPass", "true",
                "audit.auditTime", "2026-06-04", "audit.auditSign", SIGN);
        assertEquals("10030", apply("111").getString("state"));
        // Only 111 passed; 222's rolled-back audit no longer counts, so the audited total is 1.
        assertEquals(1, count(ADMIN, "/school/pageData", "isAudit", "true"));
    }

    @Test
    public void h_filesAreAttachedAlone() throws Exception {
        // files is a JSON array of file records; attaching it leaves the state at 10030.
        post(ADMIN, D + "/school/doFiles", "id", id("111"), "files", "[{\"id\":\"df1\",\"filename\":\"方案.pdf\",\"filepath\":\"/t/df1\"}]");
        assertTrue(apply("111").getString("files").contains("方案.pdf"));
        assertEquals("10030", apply("111").getString("state"));
    }

    @Test
    public void i_statisticsListsApproved() throws Exception {
        // Only 111 is at 10030, so it is the one row listed.
        List<NutMap> approved = rows(post(ADMIN, D + "/statistics/pageData"));
        assertEquals(1, approved.size());
        assertEquals("111", approved.get(0).getString("mobile"));
    }

    @Test
    public void j_infoWithBothAudits() throws Exception {
        assertEquals(-1, post(TEACHER, D + "/apply/getInfoById", "id", id("222")).getInt("code"));
        NutMap info = data(post(TEACHER, D + "/apply/getInfoById", "id", id("111")));
        assertEquals(true, info.getAs("organizationAudit", NutMap.class).getBoolean("auditPass"));
        assertEquals(SIGN, info.getAs("schoolAudit", NutMap.class).getString("auditSign"));
        // Audits come back as nested objects and files as a parsed list, not as a JSON string.
        assertEquals("方案.pdf", info.getList("files", NutMap.class).get(0).getString("filename"));
    }

    @Test
    public void k_exportIsAWordPlan() throws Exception {
        // Exporting 222, which belongs to union01, fails with HTTP 500.
        assertEquals(500, send(TEACHER, D + "/mine/openExport", "id", id("222")).statusCode());
        HttpResponse<byte[]> response = send(TEACHER, D + "/mine/openExport", "id", id("111"));
        // The filename arrives as raw UTF-8 bytes read one char per byte, so the chars are turned
        // back into bytes with ISO-8859-1 and decoded as UTF-8.
        assertTrue(new String(response.headers().firstValue("Content-Disposition").get().getBytes("ISO-8859-1"), "UTF-8")
                .contains("示范大学“教工小家”建设计划书.docx"));
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(response.body()))) {
            String text = new XWPFWordExtractor(doc).getText();
            // The HTML fields appear as plain text, so <p>基本<b>情况</b></p> becomes 基本情况; the two
            // audit dates 2026-06-03 and 2026-06-04 also appear.
            for (String part : new String[]{"文学院工会", "教工甲", "2026-06-01", "基本情况", "建设书屋", "2026-06-03", "2026-06-04"}) {
                assertTrue(part, text.contains(part));
            }
            // Two pictures: the SIGN signatures of 111's organization audit and school audit.
            assertEquals(2, doc.getParagraphs().stream().flatMap(p -> p.getRuns().stream())
                    .mapToInt(r -> r.getEmbeddedPictures().size()).sum());
        }
    }

    @Test
    public void l_deleteRemovesDeclarationAndAudits() throws Exception {
        assertEquals(-1, post(TEACHER, D + "/mine/doDelete", "id", id("222")).getInt("code"));
        post(TEACHER, D + "/mine/doDelete", "id", id("111"));
        assertNull(apply("111"));
        assertNotNull(apply("222"));
        // 111's two audits are deleted with it; the one left is 222's organization pass.
        assertEquals(1, dao.count("audit"));
    }
}
