/*
 * Drives the material endpoints under /data/revel end to end as a teacher and as an admin,
 * checking what each request stored or returned. The tests share one database and run in name
 * order, so each builds on rows left by earlier ones: materials added in b are counted in c, paged
 * in d, renamed in e, zipped in f and g and deleted in h. The stored rows show the teacher in
 * union02 and the admin in union01.
 */
package io.v.nutz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.lang.util.NutMap;

/**
 * Name-ascending order turns the lettered prefixes into a sequence; running one test alone can
 * fail because earlier rows are missing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataRevelTest extends WebTestBase {

    private static final String R = "/data/revel";

    /**
     * Empties the three tables, then seeds type tp1 and sys_file row rf1, which later materials
     * reference.
     */
    @BeforeClass
    public static void clean() {
        clear("wakes_home_data_revel", "wakes_home_data_type", "sys_file");
        dao.insert("wakes_home_data_type", Chain.make("id", "tp1").add("typeName", "制度").add("code", "Z").add("serialNum", 1));
        dao.insert("sys_file", Chain.make("id", "rf1").add("filename", "章程.txt").add("filepath", "/t/rf1"));
    }

    private static Record revel(String name) {
        return dao.fetch("wakes_home_data_revel", Cnd.where("revelName", "=", name));
    }

    private static List<NutMap> tree(String user, String... filters) throws Exception {
        // Takes the first node's child list from the response data; each child is a union with an
        // id and a revelCount.
        return post(user, R + "/getTreeData", filters).getList("data", NutMap.class).get(0).getList("child", NutMap.class);
    }

    private static int count(List<NutMap> tree, String unionId) {
        return tree.stream().filter(u -> unionId.equals(u.getString("id"))).findFirst().get().getInt("revelCount");
    }

    @Test
    public void a_pageOpens() throws Exception {
        assertTrue(page(TEACHER, R).contains("<h1>工会资料</h1>"));
    }

    @Test
    public void b_addForOwnOrAnotherUnion() throws Exception {
        // Two attachments; their content strings are the bytes the zip tests later expect to read
        // back.
        String files = "[" + ftpFile("rf1", "章程.txt", "charter-bytes") + "," + ftpFile("rf2", "照片.bin", "photo-bytes") + "]";
        assertEquals(0, post(TEACHER, R + "/doAdd", "revelName", "章程汇编", "typeId", "tp1", "files", files).getInt("code"));
        // A material with no type and no files.
        assertEquals(0, post(TEACHER, R + "/doAdd", "revelName", "活动照片").getInt("code"));
        // The admin files a material for union02, so its uploader union and its owning union
        // differ.
        assertEquals(0, post(ADMIN, R + "/doAdd", "revelName", "代交材料", "belongToUnionId", "union02").getInt("code"));
        Record own = revel("章程汇编");
        assertEquals("teacher", own.getString("userId"));
        assertEquals("教工甲", own.getString("username"));
        assertEquals("文学院", own.getString("unitName"));
        assertEquals("union02", own.getString("belongToUnionId"));
        assertTrue(own.getString("time").startsWith(String.valueOf(java.time.Year.now())));
        Record other = revel("代交材料");
        assertEquals("union01", other.getString("unionId"));
        assertEquals("文学院工会", other.getString("belongToUnionName"));
    }

    @Test
    public void c_treeCountsMaterialsOfEachUnion() throws Exception {
        // Three materials belong to union02, two from the teacher and one the admin filed for it;
        // union01 owns none, though the admin sits there.
        assertEquals(3, count(tree(ADMIN), "union02"));
        assertEquals(0, count(tree(ADMIN), "union01"));
        // Only 章程汇编 matches both the name fragment and type tp1.
        assertEquals(1, count(tree(ADMIN, "revelName", "章程", "typeId", "tp1"), "union02"));
        // Every material was created this year, so year 2000 matches none.
        assertEquals(0, count(tree(ADMIN, "year", "2000"), "union02"));
        List<NutMap> mine = tree(TEACHER);
        assertEquals(1, mine.size());
        assertEquals("union02", mine.get(0).getString("id"));
    }

    @Test
    public void d_listOfAUnionWithTypeNames() throws Exception {
        // Backdates one material so the rows span two distinct years.
        dao.update("wakes_home_data_revel", Chain.make("time", "2020-01-01 00:00:00"), Cnd.where("revelName", "=", "活动照片"));
        NutMap result = post(ADMIN, R + "/pageData", "unionId", "union02", "pageSize", "2");
        assertEquals(3, data(result).getInt("totalCount"));
        assertEquals(2, rows(result).size());
        List<NutMap> all = rows(post(ADMIN, R + "/pageData", "unionId", "union02"));
        // The backdated material comes third of the three.
        assertEquals("活动照片", all.get(2).getString("revelName"));
        assertEquals(1, rows(post(ADMIN, R + "/pageData", "unionId", "union02", "typeId", "tp1")).size());
        // Only 章程汇编 has a type, and its row carries that type's name.
        NutMap typed = rows(post(ADMIN, R + "/pageData", "revelName", "章程", "year", "" + java.time.Year.now())).get(0);
        assertEquals("制度", typed.getString("typeName"));
        assertEquals(0, data(post(ADMIN, R + "/pageData", "unionId", "union01")).getInt("totalCount"));
    }

    @Test
    public void e_editChangesName() throws Exception {
        Record photos = revel("活动照片");
        // The teacher passes union02 explicitly; the check is that the renamed row keeps that
        // owner.
        assertEquals(0, post(TEACHER, R + "/doEdit", "id", photos.getString("id"), "revelName", "活动影像",
                "belongToUnionId", "union02").getInt("code"));
        assertEquals("union02", revel("活动影像").getString("belongToUnionId"));
    }

    @Test
    public void f_unionZipHoldsEveryMaterialsFiles() throws Exception {
        // The union export gives each material a folder named after it, holding its files by file
        // name.
        byte[] zip = send(ADMIN, R + "/exportAllFileByUnionId", "unionId", "union02", "unionName", "文学院工会").body();
        Map<String, byte[]> entries = unzip(zip);
        assertArrayEquals("charter-bytes".getBytes(), entries.get("章程汇编/章程.txt"));
        assertArrayEquals("photo-bytes".getBytes(), entries.get("章程汇编/照片.bin"));
    }

    @Test
    public void g_materialZipHoldsItsFilesAndRefusesClimbingNames() throws Exception {
        String id = revel("章程汇编").getString("id");
        // Exporting one material puts its files at the zip root, with no folder.
        Map<String, byte[]> entries = unzip(send(ADMIN, R + "/exportAllFileById", "id", id).body());
        assertEquals(2, entries.size());
        assertArrayEquals("photo-bytes".getBytes(), entries.get("照片.bin"));
        // A file name with parent-directory segments; the assertions check that exporting it
        // leaves no climbed.txt in tmp or in the working directory.
        String climbing = "[" + ftpFile("rf3", "../../climbed.txt", "x") + "]";
        post(TEACHER, R + "/doAdd", "revelName", "越界", "files", climbing);
        send(ADMIN, R + "/exportAllFileById", "id", revel("越界").getString("id"));
        assertFalse(new File("tmp/climbed.txt").exists());
        assertFalse(new File("climbed.txt").exists());
    }

    @Test
    public void h_deleteRemovesMaterialAndItsFiles() throws Exception {
        String id = revel("章程汇编").getString("id");
        // Deleting the material also removes its sys_file row rf1.
        assertEquals(0, post(TEACHER, R + "/doDelete", "id", id).getInt("code"));
        assertNull(dao.fetch("wakes_home_data_revel", Cnd.where("id", "=", id)));
        assertNull(dao.fetch("sys_file", Cnd.where("id", "=", "rf1")));
    }
}
