/*
 * Runs a small demo against a local PostgreSQL database: it recreates the example_person table,
 * gives a GenericDBHelper to a PersonRepository by reflection, then inserts, finds, updates and
 * deletes Person rows and prints each result. The helper is opened in try-with-resources, so it is
 * closed when main ends.
 */
package SolroRen.DB.Example;

import SolroRen.DB.DBHelper.DBRepository;
import SolroRen.DB.DBHelper.GenericDBHelper;
import SolroRen.DB.DBHelper.GenericDBRepository;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * Example: a typed repository over one table of the local PostgreSQL.
 * Run with: mvn -q compile exec:java
 */
public class RepositoryExample {

  public static class Person {
    public Integer id;
    public String name;
    public Integer age;

    public Person(String name, Integer age) {
      this.name = name;
      this.age = age;
    }

    @Override
    public String toString() {
      return String.format("%s: %s (%s)", id, name, age);
    }
  }

  public static class PersonRepository extends DBRepository<Person, Integer> {
    public PersonRepository() {
      super("example_person");
    }
  }

  public static void main(String[] args) throws Exception {
    try (GenericDBHelper dbHelper = new GenericDBHelper("jdbc:postgresql://localhost:5432/test?user=postgres")) {
      // Dropping first lets the demo rerun from an empty table.
      dbHelper.executeSQL("DROP TABLE IF EXISTS example_person");
      dbHelper.executeSQL("CREATE TABLE example_person (id serial PRIMARY KEY, name varchar(50), age int)");

      // a container fills the @Resource field; here it is done by hand
      PersonRepository repository = new PersonRepository();
      // getDeclaredField only sees fields declared by that exact class, so it is looked up on
      // GenericDBRepository rather than PersonRepository; setAccessible lets set write it even
      // when it is not public.
      Field field = GenericDBRepository.class.getDeclaredField("dbHelper");
      field.setAccessible(true);
      field.set(repository, dbHelper);

      // The id of each new Person is left null; insert returns a list of Integer, the repository's
      // key type.
      List<Integer> ids = repository.insert(Arrays.asList(new Person("Ann", 30), new Person("Bob", 40)));
      System.out.println("inserted ids: " + ids);
      System.out.println("found: " + repository.findOne(new Person("Bob", null)));
      System.out.println("updated rows: " + repository.update(new Person(null, 41), new Person("Bob", null)));
      System.out.println("deleted rows: " + repository.delete(new Person("Ann", null)));
      System.out.println("left: " + repository.find(new Person(null, null)));
    }
  }
}
