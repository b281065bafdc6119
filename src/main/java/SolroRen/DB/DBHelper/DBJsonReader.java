/*
 * Turns the results of an already executed JDBC statement into one JSON object. Each non-empty
 * result set becomes an array of row objects appended under "data", reserved paging columns are
 * gathered under "page", and scalar output parameters of a callable statement go under "params".
 * Read walks the results, read converts one result set row by row, and buildJSONValue maps each
 * non-null cell by its column type. PostgreSQL composite values are split by
 * postgresROW2StringList and named by sqlStructToJSON. Field lists for these types come from
 * DBHelper lookups on the statement's connection.
 */
package SolroRen.DB.DBHelper;

import SolroRen.DB.Config;
import SolroRen.DB.DBHelper.Model.ColumnInfo;
import SolroRen.DB.DBHelper.Model.DBTypeInfo;
import SolroRen.DB.DBHelper.Model.SPInfo;
import SolroRen.DB.DBHelper.Model.TableInfo;
import SolroRen.DB.Utility;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBJsonReader extends DBReader {
  
  public DBJsonReader(Statement statement, SPInfo spMetaInfo) {
    super(statement, spMetaInfo);
  }

  /**
   * JSONObject.append wraps values in an array, so "data" holds one entry per non-empty result set
   * in the order read, e.g. two result sets give data = [[rows1],[rows2]]; "page" grows the same
   * way. Returns null when nothing at all was read.
   */
  public JSONObject Read() throws Exception {
    JSONObject root = new JSONObject();

    // Read all results.
    if (DBType == DBTypeInfo.PostgreSQL && statement instanceof CallableStatement) {
      // PostgreSQL stored procedures are read through a CallableStatement.
      ResultSet rs = null;
      // When the procedure declares a return value, rs stays null and its rows can come only from
      // the output parameters read below.
      if (!spMetaInfo.hasReturn) {
        // return ref cursor.
        rs = statement.getResultSet();
      }

      if (rs != null) {
        JSONObject table = read(rs);
        // An empty table means no rows and no paging values, so nothing is appended for it.
        if (table.length() > 0) {
          root.append("data", table.get("data"));

          if (table.has("page")) root.append("page", table.get("page"));
        }
      }
    } else {
      boolean hadResults = true;
      // JDBC yields a sequence of result sets and update counts; the loop ends when there is
      // neither a current result set nor an update count, which getUpdateCount reports as -1.
      while (hadResults) {
        ResultSet rs = statement.getResultSet();
        if (rs != null) {
          JSONObject table = read(rs);
          if (table.length() > 0) {
            root.append("data", table.get("data"));

            if (table.has("page")) root.append("page", table.get("page"));
          }
        } else if (statement.getUpdateCount() == -1)
          break;

        // an update count between the results is passed over
        hadResults = statement.getMoreResults() || statement.getUpdateCount() != -1;
      }
    }

    // Read Output Parameters.
    if (statement instanceof CallableStatement) {
      // A ResultSet among the output values, such as a cursor parameter, is read like any result
      // set and appended to data; every other value goes into params under its name.
      Map<String, Object> outputList = DBHelper.ReadOutputParameterList(spMetaInfo, (CallableStatement) statement, DBType);
      JSONObject outputParameter = new JSONObject();
      for (String key : outputList.keySet()) {
        Object output = outputList.get(key);

        if (output instanceof ResultSet) {
          ResultSet rs = (ResultSet) output;
          JSONObject table = read(rs);
          if (table.length() > 0) {
            root.append("data", table.get("data"));

            if (table.has("page")) root.append("page", table.get("page"));
          }
        } else {
          outputParameter.put(key, output);
        }
      }

      // params is added only when at least one non-ResultSet output exists.
      if (outputParameter.length() > 0) root.put("params", outputParameter);
    }

    return root.length() > 0 ? root : null;
  }

  /**
   * Splits the text form of a PostgreSQL row value into field strings. Unquoted fields run to the
   * next comma or closing paren; quoted fields end at a quote followed by a comma or paren, with
   * doubled quotes and backslash escapes unfolded. An empty slot yields "". Traced: (1,,"a""b")
   * gives ["1", "", "a\"b"], and () gives an empty list.
   */
  public static List<String> postgresROW2StringList(String value) {
    if (!value.startsWith("(") || !value.endsWith(")")) {
      throw new IllegalArgumentException("postgresROW2StringList() ROW must begin with '(' and end with ')': " + value);
    }

    List<String> result = new ArrayList<String>();

    char[] c = value.toCharArray();
    StringBuilder element = new StringBuilder();
    // The comma branch below records an empty field only for the slot after a comma, so an empty
    // first slot has to be added up front, e.g. (,x) gives ["", "x"].
    if (c[1] == ',') {
      // the first field is empty
      result.add("");
    }
    for (int i = 1; c[i] != ')';) {
      if (c[i] == ',') {
        // An empty slot, between two commas or before the closing paren, is recorded here; a comma
        // followed by a value just advances.
        if (c[i + 1] == ',') {
          result.add("");
        } else if (c[i + 1] == ')') {
          result.add("");
        }
        ++i;
      } else if (c[i] == '\"') {
        for (++i; i < c.length; ++i) {
          char nextChar = c[i + 1];
          if (c[i] == '"') {
            if ((nextChar == ',') || (nextChar == ')')) {
              result.add(element.toString());
              element = new StringBuilder();
              // Leaves i on the comma or paren after the closing quote so the outer loop handles
              // it.
              ++i;
              break;
            } else if (nextChar == '"') {
              element.append(c[++i]);
            } else {
              throw new IllegalArgumentException("postgresROW2StringList() char after \" is not valid");
            }
          } else if (c[i] == '\\') {
            if ((nextChar == '\\') || (nextChar == '"')) {
              element.append(c[++i]);
            } else {
              throw new IllegalArgumentException("postgresROW2StringList() char after \\ is not valid");
            }
          } else {
            element.append(c[i]);
          }
        }
      } else {
        // Unquoted text is copied as is up to the next separator.
        for (; (c[i] != ',') && (c[i] != ')'); ++i) {
          element.append(c[i]);
        }
        result.add(element.toString());
        element = new StringBuilder();
      }
    }

    return result;
  }

  /**
   * Builds {"data":[rows], "page":{...}}, leaving either key out when empty. Null cells are
   * skipped, so a row holds only its non-null columns. Page values repeat on each row and the last
   * non-null one wins.
   */
  private JSONObject read(ResultSet rs) throws Exception {
    ResultSetMetaData metaData = rs.getMetaData();
    TableInfo resultMetaInfo = DBHelper.findResultsColumnInfo(metaData);

    JSONArray dataArray = new JSONArray();
    JSONObject pagerObj = new JSONObject();
    while (rs.next()) {
      JSONObject item = new JSONObject();
      // JDBC columns are numbered from 1, while columnList is indexed from 0.
      for (int i = 1; i <= resultMetaInfo.columnList.size(); ++i) {
        Object itemValue = rs.getObject(i);
        if (itemValue != null) {
          ColumnInfo column = resultMetaInfo.columnList.get(i - 1);
          if (column.columnName.equalsIgnoreCase(Config.keyPageLimit)) {
            pagerObj.put("limit", itemValue);
          } else if (column.columnName.equalsIgnoreCase(Config.keyTotalCount)) {
            pagerObj.put("total_count", itemValue);
          } else if (column.columnName.equalsIgnoreCase(Config.keyPageOffset)) {
            pagerObj.put("offset", itemValue);
          } else {
            Object jsonValue = buildJSONValue(itemValue, column, statement.getConnection());
            item.put(column.columnName, jsonValue);
          }
        }
      }

      dataArray.put(item);
    }

    JSONObject output = new JSONObject();
    if (dataArray.length() > 0) {
      output.put("data", dataArray);
    }

    if (pagerObj.length() > 0) {
      output.put("page", pagerObj);
    }

    return output;
  }

  /**
   * JSON columns are parsed as an array or an object by their brackets, SQL arrays become JSON
   * arrays, composite values become objects keyed by the type's field names, uuid becomes text and
   * timestamps are reformatted through Utility. Anything else is returned unchanged.
   */
  private static Object buildJSONValue(Object itemValue, ColumnInfo column, Connection connection) throws Exception {
    if (column.isSqlJsonType()) {
      String jsonString = itemValue.toString().trim();
      if (jsonString.startsWith("[") && jsonString.endsWith("]")) {
        return new JSONArray(jsonString);
      } else {
        return new JSONObject(jsonString);
      }
    } else if (column.sqlType == Types.ARRAY) {
      Array sqlArray = (Array) itemValue;
      String arrayString = itemValue.toString();

      // The first and last characters of the array text are replaced by brackets so org.json can
      // parse it, e.g. {1,2,3} becomes [1,2,3].
      arrayString = "[" + arrayString.substring(1, (arrayString.length() - 1)) + "]";
      JSONArray arrayJson = new JSONArray(arrayString);

      // user defined type may store as ROW(typename) type.
      if (sqlArray.getBaseType() == Types.STRUCT) {
        JSONArray structJson = new JSONArray();
        // A leading underscore is trimmed from the array type name to look up the element type's
        // field list.
        TableInfo typeInfo = DBHelper.findTypeInfo(connection, Utility.TrimStart(column.sqlTypeName, "_"));

        for (int j = 0; j < arrayJson.length(); j++) {
          String structString = arrayJson.getString(j);
          List<String> list = postgresROW2StringList(structString);

          JSONObject struct = new JSONObject();
          // Fields are matched to the type's columns by position and kept as strings, unlike
          // sqlStructToJSON, which parses numbers and arrays.
          for (int x = 0; x < typeInfo.columnList.size(); x++) {
            struct.put(typeInfo.columnList.get(x).columnName, list.get(x));
          }
          structJson.put(struct);
        }
        return structJson;
      } else {
        return arrayJson;
      }
    } else if (column.sqlType == Types.STRUCT) {
      return sqlStructToJSON(itemValue.toString(), DBHelper.findTypeInfo(connection, column.sqlTypeName));
    } else if (column.sqlType == Types.OTHER && column.sqlTypeName.equalsIgnoreCase("uuid")) {
      return itemValue.toString();
    } else if (column.isSqlTimeStampType() && itemValue instanceof Timestamp) {
      return Utility.UTFFormat(Utility.Convert((Timestamp) itemValue));
    }

    return itemValue;
  }

  /**
   * Each field is keyed by the structInfo column at the same position, with quotes removed from
   * both name and value.
   */
  public static JSONObject sqlStructToJSON(String value, TableInfo structInfo) throws Exception {
    JSONObject output = new JSONObject();
    List<String> valueList = postgresROW2StringList(value);
    for (int i = 0; i < valueList.size(); i++) {
      ColumnInfo column = structInfo.columnList.get(i);
      String key = Utility.removeQuote(column.columnName);
      String itemValue = Utility.removeQuote(valueList.get(i));

      // a null number or array is left out, as null columns are
      if (itemValue.isEmpty() && (column.isNumberType() || column.sqlType == Types.ARRAY))
        continue;

      // A Locale.ROOT number format reads '.' as the decimal point and returns a Long when it can,
      // e.g. "3" gives 3 and "2.5" gives a Double.
      if (column.isNumberType())
        output.put(key, NumberFormat.getNumberInstance(Locale.ROOT).parse(itemValue));
      else if (column.sqlType == Types.ARRAY) {
        // The braces around the array text are dropped before splitting on commas, e.g. {1,2}
        // gives the items "1" and "2".
        itemValue = itemValue.substring(1, itemValue.length() - 1);

        JSONArray array = new JSONArray();
        // Splitting an empty string would give one empty item, so an empty array is used instead.
        String[] list = itemValue.isEmpty() ? new String[0] : itemValue.split(",");
        for (String item : list) {
          if (DBHelper.numberTypes.contains(column.getArrayElementType())) {
            array.put(NumberFormat.getNumberInstance(Locale.ROOT).parse(item));
          } else {
            array.put(item);
          }
        }
        
        output.put(key, array);
      } else {
        output.put(key, itemValue);
      }
    }

    return output;
  }
}
