/*
 * Integration tests for GenericDBHelper's JSON-driven insert, upsert, select, update and delete.
 * They run over gdb_item, whose columns are text, numeric, boolean, timestamp, jsonb, int array,
 * composite and uuid, plus one MySQL test. The class also holds the URL and sql helper used by the
 * other test classes. Results are JSON with a data array of row arrays and, when paged, a page
 * array; rows and names read them. Before each test the tables are recreated and the
 * jsonb_merge.sql resource is run.
 */
package SolroRen.DB.DBHelper;

import SolroRen.DB.DBHelper.Model.NameValuePair;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class GenericDBHelperTest {
    /**
     * The user goes in the URL's query part, and a local server is expected.
     */
    static final String URL = "jdbc:postgresql://localhost:5432/test?user=postgres";

    /**
     * Runs raw SQL on its own connection, closed by try-with-resources; several
     * semicolon-separated statements go in one execute call.
     */
    static void sql(String url, String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection(url); Statement statement = conn.createStatement()) {
            statement.execute(sql);
        }
    }

    static JSONArray rows(JSONObject result) {
        // The first data list holds the rows of the first result.
        return result.getJSONArray("data").getJSONArray(0);
    }

    // names of the rows, in order
    static String names(JSONObject result) {
        // A null result counts as no rows, giving "".
        if (result == null) return "";
        StringBuilder sb = new StringBuilder();
        rows(result).forEach(row -> sb.append(((JSONObject) row).getString("name")));
        return sb.toString();
    }

    static String select(String query) throws Exception {
        // Each query opens a fresh helper, so it sees what earlier helpers committed.
        try (GenericDBHelper helper = new GenericDBHelper(URL)) {
            return names(helper.selectToJson("gdb_item", new JSONObject(query)));
        }
    }

    @BeforeEach
    void createTables() throws Exception {
        // Row c is mostly null to test null handling, and the primary key constraint is named so
        // upsert can target it.
        sql(URL, "DROP TABLE IF EXISTS gdb_item; DROP TABLE IF EXISTS gdb_addr;"
                + "CREATE TABLE gdb_addr (city varchar(20), zip int4);"
                + "CREATE TABLE gdb_item (id serial CONSTRAINT gdb_item_pkey PRIMARY KEY, name varchar(50), note text, qty int, price numeric(10,2),"
                + " flag bool, created timestamp, data jsonb, tags int4[], addr gdb_addr, uid uuid DEFAULT gen_random_uuid());"
                + "INSERT INTO gdb_item (name, qty, price, flag, created, data, tags, addr) VALUES"
                + " ('a', 5, 9.5, true, '2024-01-02 03:04:05', '{\"k\":\"v\",\"n\":1}', '{1,2,3}', ROW('Paris', 75001)),"
                + " ('b', 20, 1.25, false, '2024-02-01 00:00:00', '{\"k\":\"w\"}', '{4}', ROW('Lyon', 69001)),"
                + " ('c', 7, 3, null, null, null, null, null)");
        // Runs after the tables exist.
        sql(URL, new String(getClass().getResourceAsStream("/jsonb_merge.sql").readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void insertsRowsOfEveryTypeAndSelectsThemBack() throws Exception {
        try (GenericDBHelper helper = new GenericDBHelper(URL)) {
            // Ids come back in order, 4 and 5; the apostrophe in note checks quoting, and the null
            // data checks null insertion.
            List<Object> ids = helper.insert("gdb_item", new JSONArray("[{\"name\":\"d\",\"note\":\"it's\",\"qty\":1,\"price\":2.5,\"flag\":true,"
                    + "\"created\":\"2024-03-04 05:06:07\",\"data\":{\"x\":[1,2]},\"tags\":[7,8],\"addr\":{\"city\":\"Nice\",\"zip\":6000}},"
                    + "{\"name\":\"e\",\"qty\":2,\"flag\":false,\"data\":null}]"));
            assertEquals(List.of(4, 5), ids);
            assertEquals(6, helper.insert("gdb_item", new JSONObject("{\"name\":\"f\"}")));

            JSONArray rows = rows(helper.selectToJson("gdb_item", new JSONObject("{\"$where\":{\"id\":{\"$gte\":4}},\"$sort\":{\"id\":\"asc\"}}")));
            assertEquals(3, rows.length());
            JSONObject d = rows.getJSONObject(0);
            assertEquals("it's", d.getString("note"));
            assertEquals(2.5, d.getDouble("price"));
            assertTrue(d.getBoolean("flag"));
            // Timestamps come back as UTC ISO text with milliseconds.
            assertEquals("2024-03-04T05:06:07.000Z", d.getString("created"));
            assertTrue(d.getJSONObject("data").similar(new JSONObject("{\"x\":[1,2]}")));
            assertTrue(d.getJSONArray("tags").similar(new JSONArray("[7,8]")));
            assertTrue(d.getJSONObject("addr").similar(new JSONObject("{\"city\":\"Nice\",\"zip\":6000}")));
            // uid is filled by the column default and read back as 36-character text.
            assertEquals(36, d.getString("uid").length());
            assertFalse(rows.getJSONObject(1).getBoolean("flag"));
            // The NULL jsonb value leaves the data key out of the row.
            assertFalse(rows.getJSONObject(1).has("data"));
        }
    }

    @Test
    void upsertsOnConstraintAndGivesTheSqlText() throws Exception {
        try (GenericDBHelper helper = new GenericDBHelper(URL)) {
            // The id 1 conflict turns the insert into an update of row a, returning count 1.
            assertEquals(1, helper.upsert("gdb_item", new JSONObject("{\"id\":1,\"name\":\"a2\",\"qty\":50}"), "gdb_item_pkey"));
            assertEquals("a2", select("{\"$where\":{\"qty\":50}}"));

            String insert = helper.getInsertTSQL("gdb_item", new JSONObject("{\"name\":\"g\"}"), true);
            // true appends RETURNING * on a new line.
            assertEquals("INSERT INTO gdb_item(name) VALUES(('g'))\nRETURNING *", insert);
            assertEquals("INSERT INTO gdb_item(name) VALUES(('g'))", helper.getInsertTSQL("gdb_item", new JSONObject("{\"name\":\"g\"}"), false));
            String upsert = helper.getUpsertTSQL("gdb_item", new JSONObject("{\"id\":2,\"qty\":3}"), "gdb_item_pkey", false);
            // Either order is accepted because JSONObject key order is not fixed.
            assertTrue(upsert.endsWith("ON CONFLICT ON CONSTRAINT gdb_item_pkey DO UPDATE SET id=EXCLUDED.id,qty=EXCLUDED.qty")
                    || upsert.endsWith("DO UPDATE SET qty=EXCLUDED.qty,id=EXCLUDED.id"), upsert);
        }
    }

    @Test
    void selectsFieldsSortedAndPaged() throws Exception {
        try (GenericDBHelper helper = new GenericDBHelper(URL)) {
            // Keys set to true select columns. qty descending is b 20, c 7, a 5, and offset 1 with
            // limit 2 gives c, a. total_count counts all matching rows, 3.
            JSONObject result = helper.selectToJson("gdb_item", new JSONObject("{\"name\":true,\"qty\":true,\"$sort\":{\"qty\":\"desc\"},\"$limit\":2,\"$offset\":1}"));
            assertEquals("ca", names(result));
            assertEquals(2, rows(result).getJSONObject(0).length());
            assertTrue(result.getJSONArray("page").getJSONObject(0).similar(new JSONObject("{\"limit\":2,\"offset\":1,\"total_count\":3}")));
            // all columns but the null note
            assertEquals(10, rows(helper.selectToJson("gdb_item", new JSONObject("{\"*\":true,\"$where\":{\"name\":\"a\"}}"))).getJSONObject(0).length());
            // A NameValuePair acts as an equality condition.
            assertEquals("b", names(helper.selectToJson("gdb_item", new NameValuePair("name", "b"))));
        }
    }

    @Test
    void selectsWithComparisonOperators() throws Exception {
        // All keys in $where must hold together.
        assertEquals("a", select("{\"$where\":{\"name\":\"a\",\"flag\":true}}"));
        // % matches every name, and $ne 7 excludes c.
        assertEquals("ab", select("{\"$where\":{\"name\":{\"$like\":\"%\"},\"qty\":{\"$ne\":7}},\"$sort\":{\"name\":\"asc\"}}"));
        assertEquals("b", select("{\"$where\":{\"name\":{\"$similar\":\"(b|x)\"}}}"));
        assertEquals("b", select("{\"$where\":{\"qty\":{\"$gt\":7}}}"));
        assertEquals("bc", select("{\"$where\":{\"qty\":{\"$gte\":7}},\"$sort\":{\"name\":\"asc\"}}"));
        assertEquals("a", select("{\"$where\":{\"qty\":{\"$lt\":7}}}"));
        assertEquals("ac", select("{\"$where\":{\"qty\":{\"$lte\":7}},\"$sort\":{\"name\":\"asc\"}}"));
        // A null value matches rows whose column is NULL, here only c.
        assertEquals("c", select("{\"$where\":{\"created\":null}}"));
        // A date-only lower bound and a timestamp upper bound both apply; only a, created on
        // January 2, falls between.
        assertEquals("a", select("{\"$where\":{\"created\":{\"$between\":[\"2024-01-01\",\"2024-01-31 00:00:00\"]}}}"));
        // the UTC text that selects give, and epoch milliseconds
        assertEquals("b", select("{\"$where\":{\"created\":{\"$between\":[\"2024-02-01T00:00:00.000Z\",1706745600000]}}}"));
        assertEquals("ab", select("{\"$where\":{\"name\":{\"$in\":[\"a\",\"b\"]}},\"$sort\":{\"name\":\"asc\"}}"));
        assertEquals("bc", select("{\"$where\":{\"qty\":{\"$in\":[7,20]}},\"$sort\":{\"name\":\"asc\"}}"));
        // A quote inside an $in value does not break the query.
        assertEquals("a", select("{\"$where\":{\"name\":{\"$in\":[\"a\",\"o'b\"]}}}"));
        // $or takes a list of conditions: qty 5 and 20 match.
        assertEquals("ab", select("{\"$where\":{\"$or\":[{\"qty\":{\"$between\":[1,6]}},{\"qty\":{\"$between\":[19,21]}}]},\"$sort\":{\"name\":\"asc\"}}"));

        // $like on a number column and $between on a text column are rejected with these messages.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> select("{\"$where\":{\"qty\":{\"$like\":\"1%\"}}}"));
        assertEquals("Specific type does not support $like operation", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> select("{\"$where\":{\"name\":{\"$between\":[\"a\",\"b\"]}}}"));
        assertEquals("Only number and date type support between operation", e.getMessage());
    }

    @Test
    void selectsInsideArraysJsonAndComposites() throws Exception {
        // $contain on an array needs all the given elements, so only {1,2,3} matches; $any matches
        // one element.
        assertEquals("a", select("{\"$where\":{\"tags\":{\"$contain\":[2,3]}}}"));
        assertEquals("b", select("{\"$where\":{\"tags\":{\"$any\":4}}}"));
        assertEquals("b", select("{\"$where\":{\"data\":{\"$contain\":{\"k\":\"w\"}}}}"));
        // "data.k" becomes data->>'k' through GenericWhereQueryInfo and is compared as text.
        assertEquals("a", select("{\"$where\":{\"data.k\":\"v\"}}"));
        // "addr.city" becomes (addr).city, typed by the composite's element column.
        assertEquals("b", select("{\"$where\":{\"addr.city\":\"Lyon\"}}"));
        assertEquals("a", select("{\"$where\":{\"addr.zip\":75001}}"));
        try (GenericDBHelper helper = new GenericDBHelper(URL)) {
            JSONObject a = rows(helper.selectToJson("gdb_item", new JSONObject("{\"$where\":{\"name\":\"a\"}}"))).getJSONObject(0);
            assertTrue(a.getJSONObject("addr").similar(new JSONObject("{\"city\":\"Paris\",\"zip\":75001}")));
            assertEquals("2024-01-02T03:04:05.000Z", a.getString("created"));
        }
    }

    @Test
    void groupsAggregatesAndComputes() throws Exception {
        try (GenericDBHelper helper = new GenericDBHelper(URL)) {
            // $limit 0 still returns the single aggregate row, with the average 32/3 as a decimal.
            JSONObject total = rows(helper.selectToJson("gdb_item", new JSONObject("{\"n\":{\"$count\":\"id\"},\"s\":{\"$sum\":\"qty\"},"
                    + "\"lo\":{\"$min\":\"qty\"},\"hi\":{\"$max\":\"qty\"},\"av\":{\"$avg\":\"qty\"},\"$limit\":0}"))).getJSONObject(0);
            assertTrue(total.similar(new JSONObject("{\"n\":3,\"s\":32,\"lo\":5,\"hi\":20,\"av\":10.6666666666666667}")), total.toString());

            // Grouping by flag gives false, true and null groups; the null group has no flag key,
            // and PostgreSQL's ascending order puts it last.
            JSONArray groups = rows(helper.selectToJson("gdb_item", new JSONObject("{\"flag\":true,\"s\":{\"$sum\":\"qty\"},\"$group\":[\"flag\"],\"$sort\":{\"flag\":\"asc\"}}")));
            assertTrue(groups.similar(new JSONArray("[{\"s\":20,\"flag\":false},{\"s\":5,\"flag\":true},{\"s\":7}]")), groups.toString());

            // Operators nest; for b with qty 20: m 40, d 4, p 20 + 19 = 39, r 20 mod 3 = 2.
            JSONObject math = rows(helper.selectToJson("gdb_item", new JSONObject("{\"m\":{\"$multiply\":[\"qty\",2]},\"d\":{\"$divide\":[\"qty\",5]},"
                    + "\"p\":{\"$plus\":[\"qty\",{\"$minus\":[\"qty\",1]}]},\"r\":{\"$module\":[\"qty\",3]},\"$where\":{\"name\":\"b\"}}"))).getJSONObject(0);
            assertTrue(math.similar(new JSONObject("{\"m\":40,\"d\":4,\"p\":39,\"r\":2}")), math.toString());

            // field names that are not plain SQL names
            JSONObject named = rows(helper.selectToJson("gdb_item", new JSONObject("{\"Total Qty\":{\"$sum\":\"qty\"},\"Qty \\\"x2\\\"\":{\"$multiply\":[{\"$sum\":\"qty\"},2]},\"$limit\":0}"))).getJSONObject(0);
            // Keys with spaces and double quotes come back unchanged, with 32 and 64.
            assertTrue(named.similar(new JSONObject("{\"Total Qty\":32,\"Qty \\\"x2\\\"\":64}")), named.toString());
        }
    }

    @Test
    void updatesWithWhereAndMergesJson() throws Exception {
        try (GenericDBHelper helper = new GenericDBHelper(URL)) {
            // Rows a and c have qty below 10.
            assertEquals(2, helper.update("gdb_item", new JSONObject("{\"note\":\"low\",\"$where\":{\"qty\":{\"$lt\":10}}}")));
            // $upsert merges keys into the jsonb: n becomes 2, z is added and k is kept.
            assertEquals(1, helper.update("gdb_item", new JSONObject("{\"data\":{\"$upsert\":{\"n\":2,\"z\":true}},\"$where\":{\"name\":\"a\"}}")));
            assertEquals(1, helper.update("gdb_item", new NameValuePair("qty", 8), new NameValuePair("$where", new JSONObject("{\"name\":\"c\"}"))));

            // An update with no $where, or with an empty one, is refused.
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> helper.update("gdb_item", new JSONObject("{\"note\":\"all\"}")));
            assertEquals("Please specific where condition or none of condition is valid for table gdb_item", e.getMessage());
            assertThrows(IllegalArgumentException.class, () -> helper.update("gdb_item", new JSONObject("{\"note\":\"all\",\"$where\":{}}")));

            // Sorted by name, the rows are a, b, c; b's note stays NULL, so its key is absent.
            JSONArray rows = rows(helper.selectToJson("gdb_item", new JSONObject("{\"$sort\":{\"name\":\"asc\"}}")));
            assertTrue(rows.getJSONObject(0).getJSONObject("data").similar(new JSONObject("{\"k\":\"v\",\"n\":2,\"z\":true}")));
            assertEquals("low", rows.getJSONObject(0).getString("note"));
            assertFalse(rows.getJSONObject(1).has("note"));
            assertEquals(8, rows.getJSONObject(2).getInt("qty"));
        }
    }

    @Test
    void deletesWithWhere() throws Exception {
        try (GenericDBHelper helper = new GenericDBHelper(URL)) {
            // delete takes the condition object directly, not under $where; rows a and c match.
            assertEquals(2, helper.delete("gdb_item", new JSONObject("{\"qty\":{\"$lt\":10}}")));
            assertEquals(1, helper.delete("gdb_item", new NameValuePair("name", "b")));
            // An empty condition is refused.
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> helper.delete("gdb_item", new JSONObject()));
            assertEquals("Please specific where condition or none of condition is valid for table gdb_item", e.getMessage());
        }
        // The deletes leave the table empty.
        assertEquals("", select("{}"));
    }

    @Test
    void insertsAndPagesOnMySql() throws Exception {
        // Each MySQL statement is sent in its own sql call.
        String url = "jdbc:mysql://localhost:3306/test?user=root";
        sql(url, "DROP TABLE IF EXISTS gdb_mysql_item");
        sql(url, "CREATE TABLE gdb_mysql_item (id int AUTO_INCREMENT PRIMARY KEY, name varchar(50), qty int)");
        try (GenericDBHelper helper = new GenericDBHelper(url)) {
            // One id per inserted row.
            assertEquals(3, helper.insert("gdb_mysql_item", new JSONArray("[{\"name\":\"a\",\"qty\":1},{\"name\":\"b\",\"qty\":2},{\"name\":\"c\",\"qty\":3}]")).size());
            JSONObject result = helper.selectToJson("gdb_mysql_item", new JSONObject("{\"name\":true,\"$sort\":{\"qty\":\"desc\"},\"$limit\":2,\"$offset\":1}"));
            // qty descending is c, b, a; offset 1 with limit 2 gives b, a.
            assertEquals("ba", names(result));
            assertEquals(1, result.getJSONArray("page").getJSONObject(0).getInt("offset"));
        }
    }
}
