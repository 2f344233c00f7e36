/*
 * Exercises the type endpoints under /data/type in name order over one shared table: access rules,
 * adding with serial numbers, duplicate codes, editing, searching, listing, reordering and
 * deleting. Later tests rely on the types A and B created in c.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataTypeTest extends WebTestBase {

    private static final String T = "/data/type";

    /**
     * Starts from an empty table so the serial numbers asserted below begin at 1.
     */
    @BeforeClass
    public static void clean() {
        clear("wakes_home_data_type");
    }

    private static int serialNum(String code) {
        return dao.fetch("wakes_home_data_type", Cnd.where("code", "=", code)).getInt("serialNum");
    }

    private static String idOf(String code) {
        return dao.fetch("wakes_home_data_type", Cnd.where("code", "=", code)).getString("id");
    }

    @Test
    public void a_signInAndPermissionsAreEnforced() throws Exception {
        // Without a user the request gets 401; the teacher can read pages but gets 302 instead of
        // a result when reordering.
        assertEquals(401, send(null, T + "/pageData").statusCode());
        assertEquals(302, send(TEACHER, T + "/serialNumChange", "id", "x", "serialNum", "1", "toDown", "true").statusCode());
        assertEquals(0, post(TEACHER, T + "/pageData").getInt("code"));
    }

    @Test
    public void b_pageOpens() throws Exception {
        assertTrue(page(TEACHER, T).contains("<h1>资料类型</h1>"));
    }

    @Test
    public void c_addNumbersInOrderAndRefusesRepeatedCode() throws Exception {
        assertEquals(0, post(ADMIN, T + "/doAdd", "typeName", "规章制度", "code", "A").getInt("code"));
        assertEquals(0, post(ADMIN, T + "/doAdd", "typeName", "活动记录", "code", "B").getInt("code"));
        // A repeated code is refused with 编码重复 and adds no row, so the count stays at 2.
        NutMap repeated = post(ADMIN, T + "/doAdd", "typeName", "重复", "code", "A");
        assertEquals("编码重复", repeated.getString("msg"));
        assertEquals(2, dao.count("wakes_home_data_type"));
        // Serial numbers follow insertion order: A, added first, gets 1 and B gets 2.
        assertEquals(1, serialNum("A"));
        assertEquals(2, serialNum("B"));
    }

    @Test
    public void d_editRefusesAnotherTypesCode() throws Exception {
        String b = idOf("B");
        // Taking another type's code is refused, while resubmitting B with its own code succeeds.
        assertEquals("编码重复", post(ADMIN, T + "/doEdit", "id", b, "typeName", "活动", "code", "A", "serialNum", "2").getString("msg"));
        assertEquals(0, post(ADMIN, T + "/doEdit", "id", b, "typeName", "活动记录册", "code", "B", "serialNum", "2").getInt("code"));
        assertEquals("活动记录册", dao.fetch("wakes_home_data_type", Cnd.where("id", "=", b)).getString("typeName"));
    }

    @Test
    public void e_pageDataSearchesByName() throws Exception {
        // 制度 matches only 规章制度, and the echoed pageSize is the requested 5.
        NutMap result = post(TEACHER, T + "/pageData", "typeName", "制度", "pageSize", "5");
        assertEquals(0, result.getInt("code"));
        assertEquals(1, data(result).getInt("totalCount"));
        assertEquals(5, data(result).getInt("pageSize"));
        assertEquals("A", rows(result).get(0).getString("code"));
    }

    @Test
    public void f_allTypesInSerialOrder() throws Exception {
        List<NutMap> all = post(TEACHER, T + "/getAllWakesHomeDataType").getList("data", NutMap.class);
        assertEquals("A", all.get(0).getString("code"));
        assertEquals("B", all.get(1).getString("code"));
    }

    @Test
    public void g_serialNumChangeSwapsDownAndBack() throws Exception {
        String a = idOf("A");
        // Moving A down from 1 swaps it with B, so B lists first; moving A up from 2 then restores
        // the order.
        assertEquals(0, post(ADMIN, T + "/serialNumChange", "id", a, "serialNum", "1", "toDown", "true").getInt("code"));
        List<NutMap> all = post(ADMIN, T + "/getAllWakesHomeDataType").getList("data", NutMap.class);
        assertEquals("B", all.get(0).getString("code"));
        assertEquals(0, post(ADMIN, T + "/serialNumChange", "id", a, "serialNum", "2", "toDown", "false").getInt("code"));
        all = post(ADMIN, T + "/getAllWakesHomeDataType").getList("data", NutMap.class);
        assertEquals("A", all.get(0).getString("code"));
    }

    @Test
    public void h_deleteRemovesType() throws Exception {
        assertEquals(0, post(ADMIN, T + "/doDelete", "id", idOf("A")).getInt("code"));
        assertNull(dao.fetch("wakes_home_data_type", Cnd.where("code", "=", "A")));
        post(ADMIN, T + "/doAdd", "typeName", "照片", "code", "C");
        // After A is deleted, B keeps 2 and one row remains; a number taken as the row count plus
        // one would give C 2 as well, and this assertion rules that out.
        assertNotEquals(serialNum("B"), serialNum("C"));
    }
}
