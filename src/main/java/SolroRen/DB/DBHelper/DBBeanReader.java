/*
 * Turns the results of an already executed JDBC statement into lists of Java objects, one list per
 * result. Read walks the statement's results in order, then any ref cursors returned as output
 * parameters, and hands each ResultSet to add. add picks the target class by position and calls
 * read. read collects the lower-cased column labels once, then builds one object per row through
 * readRow. readRow fills fields whose key is among those labels, recursing for entity fields, and
 * convert adapts each value to its field's type.
 */
package SolroRen.DB.DBHelper;

import SolroRen.DB.DBHelper.Model.DBTypeInfo;
import SolroRen.DB.DBHelper.Model.FieldInfo;
import SolroRen.DB.DBHelper.Model.SPInfo;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBBeanReader extends DBReader {

  public DBBeanReader(Statement statement, SPInfo spMetaInfo) {
    super(statement, spMetaInfo);
  }

  // one list per result set, its rows made into the type at the same position (the last type for the rest)
  public ArrayList<ArrayList<?>> Read(Class<?>... types) throws Exception {
    ArrayList<ArrayList<?>> output = new ArrayList<>();

    // With a PostgreSQL CallableStatement there is no getMoreResults loop: the current result set
    // is read once, and only when the procedure metadata reports no return value.
    if (DBType == DBTypeInfo.PostgreSQL && statement instanceof CallableStatement) {
      // PostgreSQL stored procedures are read through a CallableStatement.
      if (!spMetaInfo.hasReturn && statement.getResultSet() != null) {
        add(output, statement.getResultSet(), types);
      }
    } else {
      // A statement can begin with an update count instead of a result set, so both are tested; no
      // result set together with an update count of -1 is the JDBC signal that no results remain.
      boolean hadResults = statement.getResultSet() != null || statement.getUpdateCount() != -1;
      while (hadResults) {
        if (statement.getResultSet() != null) {
          add(output, statement.getResultSet(), types);
        }
        // an update count between the results is passed over
        hadResults = statement.getMoreResults() || statement.getUpdateCount() != -1;
      }
    }

    // ref cursors returned as output parameters
    if (statement instanceof CallableStatement) {
      // Output parameters are read only after every ordinary result, so a cursor's list, and
      // therefore its class, comes after the lists already added.
      for (Object value : DBHelper.ReadOutputParameterList(spMetaInfo, (CallableStatement) statement, DBType).values()) {
        if (value instanceof ResultSet) {
          add(output, (ResultSet) value, types);
        }
      }
    }
    return output;
  }

  private static void add(ArrayList<ArrayList<?>> output, ResultSet rs, Class<?>[] types) throws Exception {
    // The class index is the number of lists already added, capped at the last class: with types
    // {A, B} and three results, they map to A, B, B. An empty types array gives index -1 and
    // throws.
    output.add(new ArrayList<>(read(rs, types[Math.min(output.size(), types.length - 1)])));
  }

  public static <T> List<T> read(ResultSet rs, Class<T> type) throws Exception {
    ResultSetMetaData metaData = rs.getMetaData();
    Set<String> columns = new HashSet<>();
    for (int i = 1; i <= metaData.getColumnCount(); i++) {
      // Labels are used rather than column names, so an AS alias is what must match a field key.
      columns.add(metaData.getColumnLabel(i).toLowerCase());
    }

    List<T> list = new ArrayList<>();
    // Every remaining row is consumed; the ResultSet is not closed here.
    while (rs.next()) {
      list.add(readRow(rs, columns, type));
    }
    return list;
  }

  // columns meet fields by lower-case name, see DBHelper.findClassFieldInfo
  private static <T> T readRow(ResultSet rs, Set<String> columns, Class<T> type) throws Exception {
    // Needs a no-argument constructor; fields that match no column keep their initial values.
    T item = type.getDeclaredConstructor().newInstance();
    for (Map.Entry<String, FieldInfo> entry : DBHelper.findClassFieldInfo(type).entrySet()) {
      Field field = entry.getValue().field;
      field.setAccessible(true);
      if (entry.getValue().columnAttribute != null && entry.getValue().columnAttribute.isEntity()) {
        // The nested object is built from the same row and the same label set, so it can read
        // columns also used by the outer object.
        field.set(item, readRow(rs, columns, field.getType()));
      } else if (columns.contains(entry.getKey())) {
        // The column is fetched by the field's lower-case key. A null value is skipped, so a
        // primitive field stays at its default and an initialised field keeps its value.
        Object value = convert(rs.getObject(entry.getKey()), field.getType());
        if (value != null) {
          field.set(item, value);
        }
      }
    }
    return item;
  }

  private static Object convert(Object value, Class<?> fieldType) {
    // wrap() maps a primitive to its box, e.g. int.class to Integer.class, so isInstance and the
    // comparisons below work for primitive fields.
    Class<?> type = MethodType.methodType(fieldType).wrap().returnType();
    if (value == null || type.isInstance(value)) {
      return value;
    }
    if (type == String.class) {
      return value.toString();
    }
    // Any other text converts to false, e.g. an Integer 1 gives false because its toString is "1".
    if (type == Boolean.class) {
      // metadata answers YES or NO
      return value.toString().equalsIgnoreCase("YES") || value.toString().equalsIgnoreCase("true");
    }
    // Conversions go through Number accessors and may truncate: a BigDecimal 2.9 read into an int
    // field gives 2.
    if (value instanceof Number) {
      Number number = (Number) value;
      if (type == Integer.class) return number.intValue();
      if (type == Long.class) return number.longValue();
      if (type == Short.class) return number.shortValue();
      if (type == Double.class) return number.doubleValue();
      if (type == Float.class) return number.floatValue();
      if (type == BigDecimal.class) return new BigDecimal(number.toString());
    }
    // Any other pairing is returned unchanged, and Field.set throws IllegalArgumentException if
    // the value does not fit the field.
    return value;
  }
}
