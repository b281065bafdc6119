/*
 * Integration tests for DBHelper against PostgreSQL, using the URL and sql helper from
 * GenericDBHelperTest. Before each test, tables, a composite type and three functions are
 * recreated. The tests cover reading rows into beans (aliases, entity fields, ignored fields,
 * several result sets), named placeholders, update counts, stored function calls with set, cursor
 * and scalar results, and JSON output with composites and arrays. They also cover insert text
 * generation and metadata lookups.
 */
package SolroRen.DB.DBHelper;

import SolroRen.DB.DBHelper.Model.ColumnInfo;
import SolroRen.DB.DBHelper.Model.CommandTypeInfo;
import SolroRen.DB.DBHelper.Model.DBColumnAttribute;
import SolroRen.DB.DBHelper.Model.IgnoreDBColumnAttribute;
import SolroRen.DB.DBHelper.Model.SPInfo;
import SolroRen.DB.DBHelper.Model.TableInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static SolroRen.DB.DBHelper.GenericDBHelperTest.URL;
import static SolroRen.DB.DBHelper.GenericDBHelperTest.sql;
import static org.junit.jupiter.api.Assertions.*;

public class DBHelperTest {

    public static class Item {
        public int id;
        public String name;
        public Integer qty;
    }

    /**
     * title reads the name column through the annotation, item is filled from the same row, and
     * qty is excluded, so its -1 must survive even though the row has a qty column.
     */
    public static class ItemView {
        @DBColumnAttribute(columnName = "name")
        public String title;
        @DBColumnAttribute(isEntity = true)
        public Item item;
        @IgnoreDBColumnAttribute
        public Integer qty = -1;
    }

    @BeforeEach
    void createTables() throws Exception {
        // Dropping and recreating gives every test the same two rows, id 1 'a' qty 5 and id 2 'b'
        // qty 20, with the serial restarting. dbh_over returns a set of rows, dbh_add a scalar and
        // dbh_cursor a refcursor, so each way of returning results is exercised.
        sql(URL, "DROP TABLE IF EXISTS dbh_item CASCADE; DROP TABLE IF EXISTS dbh_addr; DROP TYPE IF EXISTS dbh_pair;"
                + "CREATE TABLE dbh_item (id serial PRIMARY KEY, name varchar(50), qty int);"
                + "INSERT INTO dbh_item (name, qty) VALUES ('a', 5), ('b', 20);"
                + "CREATE TABLE dbh_addr (city varchar(20), zip int4); CREATE TYPE dbh_pair AS (x int, y int);"
                + "CREATE OR REPLACE FUNCTION dbh_over(min_qty int) RETURNS SETOF dbh_item LANGUAGE sql AS 'SELECT * FROM dbh_item WHERE qty > min_qty ORDER BY id';"
                + "CREATE OR REPLACE FUNCTION dbh_add(a int, b int) RETURNS int LANGUAGE sql AS 'SELECT a + b';"
                + "CREATE OR REPLACE FUNCTION dbh_cursor(min_qty int) RETURNS refcursor LANGUAGE plpgsql AS"
                + " 'DECLARE c refcursor; BEGIN OPEN c FOR SELECT * FROM dbh_item WHERE qty > min_qty; RETURN c; END'");
    }

    static String names(List<?> items) {
        // Joins the name or title of every element, so order and count are checked with one string
        // such as "ab".
        return items.stream().map(i -> i instanceof Item ? ((Item) i).name : ((ItemView) i).title).collect(Collectors.joining());
    }

    @Test
    void readsRowsIntoBeans() throws Exception {
        try (DBHelper helper = new DBHelper(URL)) {
            helper.addParameter("min", 6);
            // Only qty 20 exceeds the bound value 6, so the single row is id 2.
            ArrayList<Item> items = helper.executeSQL("SELECT id, name, qty FROM dbh_item WHERE qty > $min|4", Item.class);
            assertEquals("b", names(items));
            assertEquals(2, items.get(0).id);
            assertEquals(20, items.get(0).qty);

            helper.clearParameter();
            helper.addParameter("name", "a");
            // A plain ? placeholder is bound from the one added parameter.
            ItemView view = helper.executeSQL("SELECT * FROM dbh_item WHERE name = ?", ItemView.class).get(0);
            assertEquals("a", view.title);
            assertEquals("a", view.item.name);
            assertEquals(5, view.item.qty);
            assertEquals(-1, view.qty);

            helper.clearParameter();
            // Two statements give two lists: the first is read as Item and the second as ItemView,
            // the class at the same position.
            ArrayList<ArrayList<?>> lists = helper.executeSQL("SELECT * FROM dbh_item ORDER BY id; SELECT * FROM dbh_item WHERE id = 2", Item.class, ItemView.class);
            assertEquals("ab", names(lists.get(0)));
            assertEquals("b", names(lists.get(1)));
            // The UPDATE's count between the selects is skipped, so the second select still lands
            // in list 1.
            lists = helper.executeSQL("SELECT * FROM dbh_item WHERE id = 1; UPDATE dbh_item SET qty = qty; SELECT * FROM dbh_item WHERE id = 2", Item.class, Item.class);
            assertEquals("b", names(lists.get(1)));

            // commands that differ in case, and names that begin another name
            assertEquals("a", names(helper.executeSQL("SELECT * FROM dbh_item WHERE name = 'a'", Item.class)));
            // PostgreSQL compares text literals case-sensitively, so 'A' finds nothing and the
            // list is empty.
            assertEquals("", names(helper.executeSQL("SELECT * FROM dbh_item WHERE name = 'A'", Item.class)));
            helper.addParameter("n", "a");
            helper.addParameter("nn", "b");
            // $n must not be matched inside $nn; if it were, the second condition would get the
            // wrong value and "ab" would fail.
            assertEquals("ab", names(helper.executeSQL("SELECT * FROM dbh_item WHERE name = $n OR name = $nn ORDER BY id", Item.class)));

            helper.clearParameter();
            // After clearParameter, an unbound placeholder throws with the parameter's name in the
            // message.
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> helper.executeSQL("SELECT * FROM dbh_item WHERE qty > $min|4", Item.class));
            assertEquals("Missing value for param:min", e.getMessage());
        }
    }

    @Test
    void countsChangedRows() throws Exception {
        try (DBHelper helper = new DBHelper(URL)) {
            // The returned update count covers both seed rows.
            assertEquals(2, helper.executeSQL("UPDATE dbh_item SET qty = qty + 1"));
        }
    }

    @Test
    void callsStoredFunctions() throws Exception {
        try (DBHelper helper = new DBHelper(URL)) {
            helper.addParameter("min_qty", 6);
            // min_qty matches the function's argument name, and the set-returning function is read
            // like a query result.
            assertEquals("b", names(helper.executeSP("dbh_over", Item.class)));
            assertEquals("b", helper.executeToJson("dbh_over", CommandTypeInfo.StoredProcedure).getJSONArray("data").getJSONArray(0).getJSONObject(0).getString("name"));
            // The refcursor comes back as an output parameter and its rows appear as the first
            // data list.
            JSONObject rows = helper.executeToJson("dbh_cursor", CommandTypeInfo.StoredProcedure);
            assertEquals(20, rows.getJSONArray("data").getJSONArray(0).getJSONObject(0).getInt("qty"));
            assertEquals("a", helper.executeToJson("SELECT name FROM dbh_item WHERE qty < 10", CommandTypeInfo.TSQL).getJSONArray("data").getJSONArray(0).getJSONObject(0).getString("name"));
            // The leading update count is skipped in JSON output too, so data[0] is the select's
            // rows.
            assertEquals("b", helper.executeToJson("UPDATE dbh_item SET qty = qty; SELECT name FROM dbh_item WHERE qty > 10", CommandTypeInfo.TSQL).getJSONArray("data").getJSONArray(0).getJSONObject(0).getString("name"));

            helper.addParameter("a", 2);
            helper.addParameter("b", 4);
            helper.addOutParameter("returnValue");
            // The key comes back lower-cased as returnvalue, and with no rows the JSON holds only
            // params.
            assertEquals("{\"params\":{\"returnvalue\":6}}", helper.executeToJson("dbh_add", CommandTypeInfo.StoredProcedure).toString());
            assertEquals(Map.of("returnvalue", 6), helper.getOutputParameterList());
        }
    }

    @Test
    void readsCompositesToJson() throws Exception {
        // The table creates the dbh_point row type with numeric, int4 and int4 array fields.
        sql(URL, "DROP TABLE IF EXISTS dbh_point; CREATE TABLE dbh_point (label varchar(20), x numeric, y int4, tags int4[])");
        Locale locale = Locale.getDefault();
        // The German locale writes 1.5 as "1,5", so this checks that numbers in composite text are
        // parsed independently of the default locale; finally restores it.
        Locale.setDefault(Locale.GERMANY);
        try (DBHelper helper = new DBHelper(URL)) {
            // Covers null fields, an empty array, an array of composites and a label containing a
            // comma, all of which the composite text parsing must handle.
            JSONObject row = helper.executeToJson("SELECT ROW(NULL, 1.5, NULL, '{}')::dbh_point AS a,"
                    + " ARRAY[ROW('x,y', 2, 3, NULL)::dbh_point, ROW('z', NULL, NULL, NULL)::dbh_point] AS b", CommandTypeInfo.TSQL)
                    .getJSONArray("data").getJSONArray(0).getJSONObject(0);
            assertEquals(1.5, row.getJSONObject("a").getDouble("x"), row.toString());
            // A null composite field is left out of the JSON object rather than written as null.
            assertFalse(row.getJSONObject("a").has("y"));
            assertEquals(0, row.getJSONObject("a").getJSONArray("tags").length());
            assertEquals("x,y", row.getJSONArray("b").getJSONObject(0).getString("label"));
            assertEquals("z", row.getJSONArray("b").getJSONObject(1).getString("label"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void insertsAndGivesTheInsertText() throws Exception {
        try (GenericDBHelper helper = new GenericDBHelper(URL)) {
            helper.addParameter("name", "c");
            helper.addParameter("qty", 3);
            String insert = "INSERT INTO dbh_item (name, qty) VALUES ($name|12, $qty|4)";
            // Values are written inline as literals, text quoted and the qty value cast to int4,
            // and false gives no RETURNING clause.
            assertEquals("INSERT INTO dbh_item (name, qty) VALUES (('c'), ('3'::int4))", helper.insertTSQL(insert, false));
            // insert returns the generated ids; 3 follows the two seed rows.
            assertEquals(List.of(3), helper.insert(insert));

            String returning = helper.getInsertTSQL("dbh_item", new JSONObject("{\"name\":\"d\"}"), true);
            assertTrue(returning.endsWith("RETURNING *"), returning);
            assertEquals(List.of(4), helper.insert(returning));
        }
    }

    @Test
    void readsMetadata() throws Exception {
        try (DBHelper helper = new DBHelper(URL)) {
            TableInfo table = helper.findTableInfo("dbh_item");
            assertEquals("id name qty", table.columnList.stream().map(c -> c.columnName).collect(Collectors.joining(" ")));
            // Columns come back in table order, with only id marked as key.
            assertTrue(table.columnList.get(0).isKey);
            assertFalse(table.columnList.get(1).isKey);
            ColumnInfo qty = helper.getTableColumnList("dbh_item").get("qty");
            assertEquals("int4", qty.sqlTypeName);
            assertTrue(qty.isNumberType());
            assertTrue(helper.findAllTableInfo().containsKey("dbh_item"));
            assertTrue(helper.findAllTypeInfo().containsKey("dbh_pair"));
            assertEquals("zip", helper.findTypeInfo("dbh_addr").columnList.get(1).columnName);
            // An unknown table throws instead of returning an empty column map.
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> helper.getTableColumnList("dbh_nothing"));
            assertEquals("Specific table don't have any column:dbh_nothing", e.getMessage());
        }
        // The static overloads open their own connection from the URL.
        assertEquals(3, DBHelper.findTableInfo(URL, "dbh_item").columnList.size());
        SPInfo add = DBHelper.findSPMetaInfo(URL, "dbh_add", CommandTypeInfo.StoredProcedure);
        // A function with a return value gets the "? =" call escape and one ? per argument.
        assertEquals("{? = call dbh_add(?,?)}", add.sqlCall);
        assertTrue(add.hasReturn);
        // For plain SQL text, each named placeholder becomes a positional ?.
        assertEquals("SELECT * FROM dbh_item WHERE id = ?", DBHelper.findSPMetaInfo(URL, "SELECT * FROM dbh_item WHERE id = $id|4", CommandTypeInfo.TSQL).sqlCall);
    }
}
