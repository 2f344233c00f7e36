/*
 * Checks the review statistics handlers against review rows inserted directly before the tests.
 * The data covers reviews zb1 and zb2 and three reviewer rows under zb1: rv1 and rv2 for union02
 * and admin for union01. There is also an ungraded grading row for union02. Tests run in name
 * order, and i_ grades union02 last because b_ expects it still ungraded. Word exports are read
 * back as text, and zips are unpacked with the base class helper.
 */
package io.v.nutz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReviewTest extends WebTestBase {

    private static final String S = "/review/statistics";

    /** The reviews are entered by another part of the platform: they are put in directly. */
    @BeforeClass
    public static void reviews() {
        clear("comment_zb", "comment_peo", "comment_union_grading");
        // Removes only the rv reviewer users, so reruns can insert them again.
        dao.clear("user", Cnd.where("id", "like", "rv%"));
        dao.insert("comment_zb", Chain.make("id", "zb1"));
        // zb2 is limited to union01 by its unionIds JSON array; zb1 has none.
        dao.insert("comment_zb", Chain.make("id", "zb2").add("unionIds", "[\"union01\"]"));
        // p1 is the only reviewer with an attachment: a file placed in the FTP folder and listed
        // as a one-element JSON array.
        peo("p1", "rv1", "union02", "评委一", "满意", "[" + ftpFile("pf1", "总结.txt", "summary-bytes") + "]");
        peo("p2", "rv2", "union02", "评委二", "非常满意", null);
        peo("p3", "admin", "union01", "管理员", "一般", null);
        dao.insert("comment_union_grading", Chain.make("id", "g1").add("zbId", "zb1").add("unionId", "union02"));
    }

    private static void peo(String id, String userId, String unionId, String name, String result, String files) {
        // Only rv users are added; admin must already exist, since it signs in.
        if (userId.startsWith("rv")) {
            dao.insert("user", Chain.make("id", userId).add("loginname", userId).add("username", name)
                    .add("unionid", unionId).add("unitname", "文学院"));
        }
        // union01 gives unionName 機关工会 and anything else gives 文学院工会; bz becomes the name plus
        // 的点评, e.g. 评委一的点评.
        dao.insert("comment_peo", Chain.make("id", id).add("zbId", "zb1").add("userId", userId).add("unionId", unionId)
                .add("unionName", unionId.equals("union01") ? "机关工会" : "文学院工会").add("userName", name)
                .add("reviewResult", result).add("bz", name + "的点评").add("files", files));
    }

    private static String word(byte[] docx) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docx))) {
            return new XWPFWordExtractor(doc).getText();
        }
    }

    @Test
    public void a_pageOpens() throws Exception {
        assertTrue(page(TEACHER, S).contains("<h1>评议统计</h1>"));
    }

    @Test
    public void b_unionsWithReviewerCounts() throws Exception {
        List<NutMap> unions = rows(post(ADMIN, S + "/pageData", "zbId", "zb1"));
        assertEquals("union02", unions.get(0).getString("id"));
        // num counts union02's reviewers, p1 and p2.
        assertEquals(2, unions.get(0).getInt("num"));
        // g1 has no grade yet.
        assertEquals("未定级", unions.get(0).getString("gradingName"));
        assertEquals(List.of("union01"), rows(post(ADMIN, S + "/pageData", "zbId", "zb2")).stream().map(u -> u.getString("id")).toList());
        // The teacher sees only one of the two unions under zb1.
        assertEquals(1, rows(post(TEACHER, S + "/pageData", "zbId", "zb1")).size());
    }

    @Test
    public void c_reviewersOfAUnion() throws Exception {
        List<NutMap> all = rows(post(ADMIN, S + "/getUserPeoByZbIdOrUnionId", "zbId", "zb1", "unionId", "union02"));
        assertEquals(2, all.size());
        // unitName comes from the rv user row, not from comment_peo.
        assertEquals("文学院", all.get(0).getString("unitName"));
        // Without a unionId, the keyword rv2 still finds p2.
        NutMap found = rows(post(ADMIN, S + "/getUserPeoByZbIdOrUnionId", "zbId", "zb1", "searchKeyword", "rv2")).get(0);
        assertEquals("评委二", found.getString("userName"));
        // Only p1 is 满意; p2's 非常满意 is not counted by this filter.
        assertEquals(1, rows(post(ADMIN, S + "/getUserPeoByZbIdOrUnionId", "zbId", "zb1", "unionId", "union02", "reviewResult", "满意")).size());
    }

    @Test
    public void d_contentAndResultCounts() throws Exception {
        assertEquals("评委一的点评", post(ADMIN, S + "/getBzById", "peoId", "p1").getString("data"));
        NutMap num = data(post(ADMIN, S + "/getReviewResultNum", "zbId", "zb1", "unionId", "union02"));
        // union02 has one 非常满意 and one 满意 review, and the 一般 review p3 belongs to union01, giving
        // 1, 1, 0, 0.
        assertEquals(List.of(1, 1, 0, 0), List.of(num.getInt("fcmy"), num.getInt("my"), num.getInt("lh"), num.getInt("yb")));
    }

    @Test
    public void e_singleResultsInWord() throws Exception {
        String union = word(send(ADMIN, S + "/doDownLoadSingleByUnionId", "zbId", "zb1", "unionId", "union01").body());
        assertTrue(union.contains("机关工会") && union.contains("管理员") && union.contains("一般"));
        String one = word(send(ADMIN, S + "/exportByPeoId", "peoId", "p2").body());
        assertTrue(one.contains("文学院工会") && one.contains("评委二") && one.contains("非常满意"));
    }

    @Test
    public void f_zipsOfResults() throws Exception {
        // One docx per reviewer of union02, so two entries.
        Map<String, byte[]> union = unzip(send(ADMIN, S + "/doDownLoadZipByUnionId", "zbId", "zb1", "unionId", "union02").body());
        assertEquals(2, union.size());
        for (byte[] docx : union.values()) {
            assertTrue(word(docx).contains("文学院工会"));
        }
        Map<String, byte[]> all = unzip(send(ADMIN, S + "/exportAllUnions", "zbId", "zb1").body());
        // All three reviewers appear, each in a folder named by union, with a file named
        // union(reviewer)“模范教工小家”评议结果.docx.
        assertEquals(3, all.size());
        assertTrue(word(all.get("机关工会/机关工会(管理员)“模范教工小家”评议结果.docx")).contains("一般"));
    }

    @Test
    public void g_validateHasFiles() throws Exception {
        // union01's only review, p3, has no files, so the answer is -1.
        assertEquals(-1, post(ADMIN, S + "/validateHasFiles", "zbId", "zb1", "unionId", "union01").getInt("code"));
        assertEquals(0, post(ADMIN, S + "/validateHasFiles", "zbId", "zb1", "unionId", "union02").getInt("code"));
    }

    @Test
    public void h_attachmentZips() throws Exception {
        Map<String, byte[]> union = unzip(send(ADMIN, S + "/exportFilesByUnionId", "zbId", "zb1", "unionId", "union02").body());
        // Entries are named union(reviewer)/filename and hold the bytes that ftpFile wrote.
        assertArrayEquals("summary-bytes".getBytes(), union.get("文学院工会(评委一)/总结.txt"));
        Map<String, byte[]> one = unzip(send(ADMIN, S + "/exportFilesByPeoId", "peoId", "p1").body());
        // A single reviewer's zip holds the bare filename.
        assertArrayEquals("summary-bytes".getBytes(), one.get("总结.txt"));
    }

    @Test
    public void i_gradingNeedsEveryField() throws Exception {
        // gradingName is missing.
        assertEquals("必要参数为空", post(ADMIN, S + "/doGrading", "zbId", "zb1", "unionId", "union02").getString("msg"));
        assertEquals(0, post(ADMIN, S + "/doGrading", "zbId", "zb1", "unionId", "union02", "gradingName", "模范").getInt("code"));
        NutMap graded = rows(post(ADMIN, S + "/pageData", "zbId", "zb1")).get(0);
        assertEquals("模范", graded.getString("gradingName"));
        assertTrue(graded.getBoolean("isGrading"));
        // gradingTime is filled in on grading; only its start is checked.
        assertTrue(dao.fetch("comment_union_grading", Cnd.where("id", "=", "g1")).getString("gradingTime").startsWith("20"));
    }
}
