/*
 * Integration tests for DBRepository over a repo_person table, using Person as both the row class
 * and the query-by-example. Results show that null fields in an example add no condition, that
 * JSON conditions with operators are accepted, and that a query with no match gives null rather
 * than an empty list. Each test recreates the table and assigns its own GenericDBHelper.
 */
package SolroRen.DB.DBHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static SolroRen.DB.DBHelper.GenericDBHelperTest.URL;
import static SolroRen.DB.DBHelper.GenericDBHelperTest.sql;
import static org.junit.jupiter.api.Assertions.*;

public class DBRepositoryTest {

    /**
     * Fields are boxed, so null can mean "not given" in an example object.
     */
    public static class Person {
        public Integer id;
        public String name;
        public Integer age;

        Person(String name, Integer age) {
            this.name = name;
            this.age = age;
        }
    }

    /**
     * Binds the repository to the repo_person table with Integer keys.
     */
    static class PersonRepository extends DBRepository<Person, Integer> {
        PersonRepository() {
            super("repo_person");
        }
    }

    PersonRepository repository = new PersonRepository();

    @BeforeEach
    void createTable() throws Exception {
        // Ids restart at 1 for three rows, two of which share age 40, which the counts below rely
        // on.
        sql(URL, "DROP TABLE IF EXISTS repo_person; CREATE TABLE repo_person (id serial PRIMARY KEY, name varchar(50), age int);"
                + "INSERT INTO repo_person (name, age) VALUES ('Ann', 30), ('Bob', 40), ('Cid', 40)");
        // the container's part
        repository.dbHelper = new GenericDBHelper(URL);
    }

    @AfterEach
    void close() {
        // Closes the helper opened for this test.
        repository.dbHelper.close();
    }

    @Test
    void findsByExample() throws Exception {
        // The null name adds no condition, so only age 40 filters; the first match is id 2.
        List<Person> people = repository.find(new Person(null, 40));
        assertEquals(2, people.size());
        assertEquals("Bob", people.get(0).name);
        assertEquals(2, people.get(0).id);
        assertEquals(1, repository.find(new JSONObject("{\"age\":{\"$lt\":35}}")).size());
        // No match gives null, not an empty list.
        assertNull(repository.find(new Person("Zed", null)));
        assertEquals(2, repository.findArray(new JSONObject("{\"age\":40}")).length());
    }

    @Test
    void findsOne() throws Exception {
        assertEquals(30, repository.findOne(new Person("Ann", null)).age);
        assertEquals("Cid", repository.findOne(new JSONObject("{\"id\":3}")).name);
        assertEquals("Bob", repository.findOneObject(new JSONObject("{\"id\":2}")).getString("name"));
        assertNull(repository.findOne(new Person("Zed", null)));
    }

    @Test
    void insertsWithIds() throws Exception {
        // A single object returns its id, 4, and a list returns ids in insert order; the null age
        // is stored as NULL, as the last assertion checks.
        assertEquals(4, repository.insert(new Person("Dan", 20)));
        assertEquals(List.of(5, 6), repository.insert(List.of(new Person("Eve", 21), new Person("Fay", null))));
        assertEquals(7, repository.insert(new JSONObject("{\"name\":\"Gus\"}")));
        assertEquals(List.of(8), repository.insert(new JSONArray("[{\"name\":\"Hal\"}]")));
        assertEquals(21, repository.findOne(new Person("Eve", null)).age);
        assertNull(repository.findOne(new Person("Fay", null)).age);
    }

    @Test
    void updatesByExample() throws Exception {
        // The first argument holds the new values and the second the example that selects rows:
        // both age-40 rows become 41.
        assertEquals(2, repository.update(new Person(null, 41), new Person(null, 40)));
        assertEquals(2, repository.find(new Person(null, 41)).size());
        assertEquals(1, repository.update(new JSONObject("{\"name\":\"Al\"}"), new JSONObject("{\"id\":1}")));
        assertEquals(30, repository.findOne(new Person("Al", null)).age);
    }

    @Test
    void deletesByExample() throws Exception {
        assertEquals(2, repository.delete(new Person(null, 40)));
        assertEquals(1, repository.delete(new JSONObject("{\"name\":\"Ann\"}")));
        // Both deletes together empty the table, so even id > 0 matches nothing and null comes
        // back.
        assertNull(repository.find(new JSONObject("{\"id\":{\"$gt\":0}}")));
    }
}
