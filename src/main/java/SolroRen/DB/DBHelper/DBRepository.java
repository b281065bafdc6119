/*
 * Typed repository over GenericDBRepository: entities are turned into JSON with Utility.toJson,
 * passed to the table-level JSON calls, and results are mapped back to T with
 * Utility.fromJsonList. The entity and id classes come from the type arguments that a subclass
 * gives when it extends DBRepository.
 */
package SolroRen.DB.DBHelper;

import SolroRen.DB.Utility;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DBRepository<T, TID> extends GenericDBRepository {
  protected Class<? extends T> daoType;
  protected Class<? extends TID> idType;
  
  /**
   * getGenericSuperclass must be DBRepository with concrete type arguments, so only a class that
   * extends it directly with concrete types gets past these casts.
   */
  public DBRepository(String tableName) {
    super(tableName);
    Type t = getClass().getGenericSuperclass();
    ParameterizedType pt = (ParameterizedType) t;

    this.daoType = (Class<? extends T>)pt.getActualTypeArguments()[0];
    this.idType = (Class<? extends TID>)pt.getActualTypeArguments()[1];
  }

  public List<T> find(T obj) throws Exception {
    JSONObject where = new JSONObject(Utility.toJson(obj));
    return find(where);
  }

  public List<T> find(JSONObject where) throws Exception {
    JSONArray results = super.findArray(where);
    if (results != null) {
      return Utility.fromJsonList(results.toString(), daoType);
    }
    return null;
  }

  public T findOne(T obj) throws Exception {
    JSONObject where = new JSONObject(Utility.toJson(obj));
    return findOne(where);
  }

  /**
   * Returns the first match, or null when the lookup found nothing.
   */
  public T findOne(JSONObject where) throws Exception {
    List<? extends T> results = find(where);
    return results != null ? results.get(0) : null;
  }

  public TID insert(T obj) throws Exception {
    return insert(new JSONObject(Utility.toJson(obj)));
  }

  @Override
  public TID insert(JSONObject obj) throws Exception {
    return (TID)super.insert(obj);
  }

  public List<TID> insert(List<T> list) throws Exception {
    return insert(new JSONArray(Utility.toJson(list)));
  }

  public List<TID> insert(JSONArray list) throws Exception {
    List<Object> results = super.insertArray(list);

    List<TID> output = new ArrayList<TID>();
    // Each id is cast unchecked, so an id whose type does not match TID fails only where the
    // element is later used as TID.
    results.stream().forEach(i -> output.add((TID)i));
    return output;
  }

  public int delete(T obj) throws Exception {
    return super.delete(new JSONObject(Utility.toJson(obj)));
  }

  public int update(T obj, T where) throws Exception {
    return super.update(new JSONObject(Utility.toJson(obj)), new JSONObject(Utility.toJson(where)));
  }

}
