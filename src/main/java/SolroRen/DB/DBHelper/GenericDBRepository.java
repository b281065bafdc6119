/*
 * Table-bound JSON access: each method wraps its input in the query shape GenericDBHelper takes
 * and forwards it with the table name given at construction. dbHelper is assigned only through
 * @Resource injection here.
 */
package SolroRen.DB.DBHelper;

import java.util.List;

import javax.annotation.Resource;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GenericDBRepository {
  @Resource
  GenericDBHelper dbHelper;
  protected String tableName;

  public GenericDBRepository(String tableName) {
    this.tableName = tableName;
  }

  public JSONArray findArray(JSONObject where) throws Exception {
    JSONObject query = new JSONObject();
    query.put("$where", where);

    JSONObject results = dbHelper.selectToJson(tableName, query);
    if (results != null) {
      // Returns only the rows of the first result set, since data holds one array per result set.
      return results.getJSONArray("data").getJSONArray(0);
    }
    return null;
  }

  public JSONObject findOneObject(JSONObject where) throws Exception {
    JSONArray results = findArray(where);
    return results != null ? results.getJSONObject(0) : null;
  }

  public Object insert(JSONObject obj) throws Exception {
    return dbHelper.insert(tableName, obj);
  }

  public List<Object> insertArray(JSONArray list) throws Exception {
    return dbHelper.insert(tableName, list);
  }

  public int delete(JSONObject obj) throws Exception {
    return dbHelper.delete(tableName, obj);
  }

  public int update(JSONObject obj, JSONObject where) throws Exception {
    // The where clause is put into obj itself, so the caller's object gains a $where key.
    obj.put("$where", where);
    return dbHelper.update(tableName, obj);  
  }
}
