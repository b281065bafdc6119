/*
 * Integration tests that drive the database REST servlet over HTTP and check its JSON envelope of
 * code, message and response. Before each test the table and two SQL functions are rebuilt through
 * JDBC. Requests then go through call, which checks that the HTTP status matches the envelope's
 * code before returning the parsed body. Most tests read their effects back with GET, so they rely
 * on select working and on the fixture's three rows having ids 1 to 3.
 */
package SolroRen.DB.Servlet;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// Sends HTTP requests to the web app that the Jetty plugin starts on port 8080 before the integration tests
public class GenericDBServletIT {
    static final String BASE = "http://localhost:8080";

    /**
     * A null body is sent as an empty body. Every response, errors included, must be a JSON object
     * with an integer code, or the JSONObject constructor or getInt throws.
     */
    static JSONObject call(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(BASE + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        JSONObject json = new JSONObject(response.body());
        assertEquals(response.statusCode(), json.getInt("code"));
        return json;
    }

    static String query(String json) {
        // The filter JSON travels as one q parameter; URL-encoding keeps its braces, quotes and
        // non-ASCII letters such as ü intact as UTF-8 escapes.
        return "?q=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
    }

    /**
     * Recreating the table each time restarts the serial sequence, so later inserts get ids 4 and
     * 5, and CASCADE also drops the function that returns srv_item rows before it is created
     * again.
     */
    @BeforeEach
    void createTable() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/test?user=postgres");
             Statement statement = conn.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS srv_item CASCADE;"
                    + "CREATE TABLE srv_item (id serial PRIMARY KEY, name varchar(50), qty int);"
                    + "INSERT INTO srv_item (name, qty) VALUES ('a', 5), ('b', 20), ('ü', 7);"
                    + "CREATE OR REPLACE FUNCTION srv_items_over(min_qty int) RETURNS SETOF srv_item LANGUAGE sql AS 'SELECT * FROM srv_item WHERE qty > min_qty ORDER BY id';"
                    + "CREATE OR REPLACE FUNCTION srv_add(a int, b int) RETURNS int LANGUAGE sql AS 'SELECT a + b'");
        }
    }

    @Test
    void selectsRowsWithPage() throws Exception {
        // qty > 6 keeps b (20) and ü (7), ascending sort puts ü first and limit 1 returns only it,
        // while total_count still counts both matches; name true selects only that column.
        JSONObject json = call("GET", "/api/db/srv_item" + query("{\"name\":true,\"$where\":{\"qty\":{\"$gt\":6}},\"$sort\":{\"qty\":\"asc\"},\"$limit\":1}"), null);
        assertEquals("success", json.getString("message"));
        assertTrue(json.getJSONObject("response").similar(new JSONObject(
                "{\"data\":[{\"name\":\"ü\"}],\"page\":{\"limit\":1,\"offset\":0,\"total_count\":2}}")), json.toString());
        assertEquals(3, call("GET", "/api/db/srv_item", null).getJSONObject("response").getJSONArray("data").length());
    }

    @Test
    void callsStoredFunctions() throws Exception {
        // min_qty 6 matches b and ü, ordered by id, so b (id 2) comes first.
        JSONArray rows = call("GET", "/api/db/public/srv_items_over?min_qty=6", null).getJSONObject("response").getJSONArray("data");
        assertEquals("b", rows.getJSONObject(0).getString("name"));
        assertEquals(2, rows.length());
        JSONObject json = call("GET", "/api/db/public/srv_add?a=2&b=4", null);
        // A scalar function's result comes back under params.returnvalue: 2 + 4 = 6.
        assertTrue(json.getJSONObject("response").similar(new JSONObject("{\"params\":{\"returnvalue\":6}}")), json.toString());
    }

    @Test
    void insertsRows() throws Exception {
        // The second row leaves qty out; the response lists the new ids, 4 and 5 after the three
        // fixture rows.
        JSONObject json = call("PUT", "/api/db/srv_item", "[{\"name\":\"é\",\"qty\":1},{\"name\":\"f\"}]");
        assertEquals("[4,5]", json.getJSONArray("response").toString());
        assertEquals("é", call("GET", "/api/db/srv_item" + query("{\"$where\":{\"id\":4}}"), null)
                .getJSONObject("response").getJSONArray("data").getJSONObject(0).getString("name"));
    }

    @Test
    void updatesRows() throws Exception {
        // qty < 10 matches a (5) and ü (7), so two rows change and both then read back with qty 0.
        assertEquals(2, call("POST", "/api/db/srv_item", "{\"qty\":0,\"$where\":{\"qty\":{\"$lt\":10}}}").getInt("response"));
        assertEquals(2, call("GET", "/api/db/srv_item" + query("{\"$where\":{\"qty\":0}}"), null)
                .getJSONObject("response").getJSONArray("data").length());
    }

    @Test
    void deletesRows() throws Exception {
        // A plain column filter without $where also selects rows here, deleting only a.
        assertEquals(1, call("DELETE", "/api/db/srv_item" + query("{\"name\":\"a\"}"), null).getInt("response"));
        assertEquals(2, call("GET", "/api/db/srv_item", null).getJSONObject("response").getJSONArray("data").length());
    }

    @Test
    void answersErrorsAndDisabledMethods() throws Exception {
        // /readonly has no enable flags: only select is on
        JSONObject json = call("DELETE", "/readonly/srv_item" + query("{\"name\":\"a\"}"), null);
        assertTrue(json.similar(new JSONObject("{\"code\":500,\"message\":\"Invalid method\",\"response\":null}")), json.toString());
        assertEquals("Invalid method", call("PUT", "/readonly/srv_item", "[{\"name\":\"x\"}]").getString("message"));
        assertEquals("Invalid method", call("POST", "/readonly/srv_item", "{\"qty\":0,\"$where\":{\"name\":\"a\"}}").getString("message"));
        assertEquals(200, call("GET", "/readonly/srv_item", null).getInt("code"));

        // A delete with no condition is refused rather than clearing the table; the final count of
        // 3 proves no row was removed.
        json = call("DELETE", "/api/db/srv_item", null);
        assertEquals("Please specific where condition or none of condition is valid for table srv_item", json.getString("message"));
        json = call("GET", "/api/db/srv_nothing", null);
        assertEquals("Specific table don't have any column:srv_nothing", json.getString("message"));
        assertEquals(3, call("GET", "/api/db/srv_item", null).getJSONObject("response").getJSONArray("data").length());
    }
}
