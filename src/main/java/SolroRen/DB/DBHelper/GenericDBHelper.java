package SolroRen.DB.DBHelper;

import SolroRen.DB.Config;
import SolroRen.DB.DBHelper.Model.ColumnInfo;
import SolroRen.DB.DBHelper.Model.CommandTypeInfo;
import SolroRen.DB.DBHelper.Model.DBTypeInfo;
import SolroRen.DB.DBHelper.Model.NameValuePair;
import SolroRen.DB.Utility;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.naming.NamingException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 强类型基础操作函数库 / Strong typed general operation helper
 */
public class GenericDBHelper extends DBHelper {

    /*
        Operation type
     */
    public static final String $WHERE = "$where";
    public static final String $OR = "$or";
    public static final String $SORT = "$sort";
    public static final String $LIMIT = "$limit";
    public static final String $OFFSET = "$offset";
    public static final String $UPSERT = "$upsert";

    public static final String $LIKE = "$like";
    public static final String $SIMILAR = "$similar";
    public static final String $CONTAIN = "$contain";
    public static final String $ANY = "$any";
    public static final String $BETWEEN = "$between";
    public static final String $IN = "$in";  // one named parameter per value
    public static final String $GT = "$gt";
    public static final String $GTE = "$gte";
    public static final String $LT = "$lt";
    public static final String $LTE = "$lte";
    public static final String $NE = "$ne";

    /**
     * Membership is tested against the operator key after lowercasing it.
     */
    public static final List<String> $WHERE_FUNCTIONS = Arrays.asList(
            $LIKE, $SIMILAR, $CONTAIN, $ANY, $BETWEEN, $IN, $GT, $GTE, $LT, $LTE, $NE
    );


    /*
        Aggregate Operation
     */

    public static final String $SUM = "$sum";
    public static final String $COUNT = "$count";
    public static final String $MIN = "$min";
    public static final String $MAX = "$max";
    public static final String $AVG = "$avg";
    public static final String $GROUP = "$group";


    public static final List<String> $AGGREGATE_FUNCTIONS = Arrays.asList(
            $SUM, $COUNT, $MIN, $MAX, $AVG
    );

    /*
        Arithmetic Operation
     */

    public static final String $MULTIPLY = "$multiply";
    public static final String $DIVIDE = "$divide";
    public static final String $PLUS = "$plus";
    public static final String $MINUS = "$minus";
    public static final String $MODULE = "$module";


    public static final List<String> $ARITHMETIC_FUNCTIONS = Arrays.asList(
            $MULTIPLY, $DIVIDE, $PLUS, $MINUS, $MODULE
    );


    /**
     * 构造函数 Constructors
     *
     * @param connectionString - JDBC连接字符串 JDBC Connection string
     * @throws IOException
     * @throws SQLException
     * @throws ClassNotFoundException
     * @throws NamingException
     */
    public GenericDBHelper(String connectionString) throws IOException, SQLException, ClassNotFoundException, NamingException {
        super(connectionString);
    }

    /**
     * 构造函数 Constructors
     *
     * @param conn - JDBC连接 JDBC Connection object
     * @throws IOException
     * @throws SQLException
     * @throws ClassNotFoundException
     * @throws NamingException
     */
    public GenericDBHelper(Connection conn) throws IOException, SQLException, ClassNotFoundException, NamingException {
        super(conn);
    }

    /*
        Update, Delete, Select shared function
     */

    /**
     * 列名加类型 / Build named sql parameter string for table column
     *
     * @param column     - 字段定义对象 Table column definition
     * @param columnName - 列名 Column name
     * @return 替代值定义 Named sql parameter string
     */
    private String buildColumnValue(ColumnInfo column, String columnName) {
        // A null columnName falls back to the table column name. Insert and update pass the name
        // from getUniqueSqlParameterName instead.
        if(columnName == null){
            columnName = column.columnName;
        }
        // The placeholder format is "$name|jdbcType" with an optional "::sqlTypeName" cast, e.g.
        // an INTEGER column gives "$age|4". STRUCT, BIT and VARCHAR columns whose reported type
        // name is not "VARCHAR" are cast to their database type name. sqlTypeName must be non-null
        // for VARCHAR columns.
        if (column.sqlType == Types.STRUCT || column.sqlType == Types.BIT
                || (column.sqlType == Types.VARCHAR && !column.sqlTypeName.equalsIgnoreCase("VARCHAR"))) {
            return String.format("$%s|%s::%s", columnName, column.sqlType, column.sqlTypeName);
        }
        // Arrays are cast to their element type with [], e.g. "$tags|2003::text[]" for an array of
        // text.
        if (column.sqlType == Types.ARRAY){
            return String.format("$%s|%s::%s[]", columnName, column.sqlType, column.getArrayElementTypeName());
        }

        return String.format("$%s|%s", columnName, column.sqlType);
    }

    // create equality parameter for where sql such as where name = $name

    /**
     * 构造Where查询条件 / Where clause builder
     *
     * @param queryInfo - 查询信息 Call tree base on condition
     * @return Sql或条件 SQL Base on call tree
     * @throws IllegalAccessException 非法访问异常 Access exception
     */
    private String buildWhereValue(GenericWhereQueryInfo queryInfo) throws IllegalAccessException {
        // Branch order matters here. ARRAY puts the parameter on the left with an "::element[]"
        // cast. Password and serial columns compare without any cast. BIT, json and whole-column
        // comparisons cast to sqlTypeName. The final return is reached only when a sub field is
        // given on a non-BIT, non-json column.
        if (queryInfo.getValueColumn().sqlType == Types.ARRAY) {
            return String.format("$%s|%s::%s[] = %s", queryInfo.getUniqueName(), queryInfo.getValueColumn().sqlType, queryInfo.getValueColumn().getArrayElementTypeName(), queryInfo.getColumnName());
        }
        if (queryInfo.getValueColumn().isPasswordType() ||
                queryInfo.getValueColumn().isSerialType()
        ) {
            //Password column only the same with raw data
            return String.format("%s = $%s|%s", queryInfo.getColumnName(), queryInfo.getUniqueName(), queryInfo.getValueColumn().sqlType);
        }
        if (queryInfo.getValueColumn().sqlType == Types.BIT ||
                queryInfo.getValueColumn().isSqlJsonType() ||
                Utility.IsNullOrEmpty(queryInfo.getSubQuery())
        ) {
            /*
              cast parameter to the column type name
             */
            return String.format("%s = $%s|%s::%s", queryInfo.getColumnName(), queryInfo.getUniqueName(), queryInfo.getValueColumn().sqlType, queryInfo.getValueColumn().sqlTypeName);
        }
        return String.format("%s = $%s|%s", queryInfo.getColumnName(), queryInfo.getUniqueName(), queryInfo.getValueColumn().sqlType);
    }

    /*
    {
        field : ,,,,
        field: {
            $upsert: new value
        }
    }
    */
    private Object getUpsertValue(Object updatedValue) {
        // Returns the value under $upsert only for a JSON object holding that key. Any other value
        // gives null, which the caller treats as a plain assignment.
        if (updatedValue instanceof JSONObject) {
            if (((JSONObject) updatedValue).has($UPSERT)) {
                return ((JSONObject) updatedValue).get($UPSERT);
            }
        }
        return null;
    }

    /**
     * 构造更新语句的参数部分 Update clause builder
     *
     * @param column     - 字段定义 Table column definition
     * @param subQuery   - 子字段名 Field inside the column, empty for the whole column
     * @param columnName - 更新的字段名 SQL named parameter
     * @return SQL named parameter
     */
    private String buildUpdateValue(ColumnInfo column, String subQuery, String columnName, boolean jsonUpsertModel) {
        // BIT is cast even for whole-column updates. In merge mode, both the stored json and the
        // new value are cast to JSONB and passed to jsonb_merge, and the result is cast back to
        // the column type. This form depends on that function existing in the database.
        if (column.sqlType == Types.BIT) {
            return String.format("%s = $%s|%s::%s", column.columnName, columnName, column.sqlType, column.sqlTypeName);
        } else if (column.isSqlJsonType() && jsonUpsertModel) {
            /*
             Merge old json data and new json data
             better with jsonb
             */
            return String.format("%s = jsonb_merge(%s::JSONB, $%s|%s::JSONB)::%s", column.columnName, column.columnName, columnName, column.sqlType, column.sqlTypeName);
        } else {
            if (Utility.IsNullOrEmpty(subQuery)) {
                return String.format("%s=%s", column.columnName, buildColumnValue(column, columnName));
            }
            // For a STRUCT, "col.field" binds with the field's own type from
            // getStructElementColumn; any other sub field is bound as VARCHAR.
            if (column.sqlType == Types.STRUCT) {
                /*
                 Update single field in UDT (User defined type)
                 */
                return String.format("%s.%s = $%s|%s", column.columnName, subQuery, columnName, column.getStructElementColumn(subQuery).sqlType);
            }
            /*
              Update column within json/jsonb
             */
            return String.format("%s.%s= $%s|%s", column.columnName, subQuery, columnName, Types.VARCHAR);
        }
    }

    /*
         INSERT
     */

    /**
     * 插入一行数据
     *
     * @param tableName - 表名
     * @param obj       - 待插入Json对象
     * @return 插入的Id（如果有）
     * @throws Exception
     */
    public Object insert(String tableName, JSONObject obj) throws Exception {
        // Wraps the row in a one-element array and returns the first key that came back, or null
        // when none did.
        JSONArray array = new JSONArray();
        array.put(obj);
        List<Object> list = insert(tableName, array);
        if (list == null || list.size() == 0) return null;
        return list.get(0);
    }

    /**
     * 插入多行数据
     *
     * @param tableName - 表名
     * @param obj       - 待插入Json数组
     * @return 插入的Id列表（如果有）
     * @throws Exception
     */
    public List<Object> insert(String tableName, JSONArray obj) throws Exception {
        return super.insert(buildInsertTSQL(tableName, obj));
    }

    /**
     * Generate insert query string which contains named parameter name and type
     * Such as:
     * INSERT INTO table (k1,k2,k3) VALUES($k1|2,$k2|20,$k3|0),(...)
     *
     * @param tableName - name of table
     * @param obj       - json object with data
     * @return Generated query string with placeholder (phase 2 parameters replacement)
     * @throws Exception
     */
    public String getInsertTSQL(String tableName, JSONArray obj, boolean returnKeys) throws Exception {
        return super.insertTSQL(buildInsertTSQL(tableName, obj), returnKeys);
    }

    /**
     * Generate insert query string which contains named parameter name and type
     * Such as:
     * INSERT INTO table (k1,k2,k3) VALUES($k1|2,$k2|20,$k3|0);
     *
     * @param tableName - name of table
     * @param obj       - json object with data
     * @return Generated query string with placeholder (phase 2 parameters replacement)
     * @throws Exception
     */
    public String getInsertTSQL(String tableName, JSONObject obj, boolean returnKeys) throws Exception {
        JSONArray array = new JSONArray();
        array.put(obj);
        return getInsertTSQL(tableName, array, returnKeys);
    }

    /**
     * UPSERT
     *
     * @param tableName   - Table name
     * @param obj         - data json to be upserted, should keep in same structure as insert and update statement
     * @param conflictKey - conflict key for unique key, such as table_pkey
     * @return Id of upsert where possible
     * @throws Exception
     */
    public Object upsert(String tableName, JSONObject obj, String conflictKey) throws Exception {
        JSONArray array = new JSONArray();
        array.put(obj);
        List<Object> list = upsert(tableName, array, conflictKey);
        if (list == null || list.size() == 0) return null;
        return list.get(0);
    }

    /**
     * 批量Upsert
     *
     * @param tableName   - 表名 Table name
     * @param obj         - 数据 data json to be upserted, should keep in same structure as insert and update statement
     * @param conflictKey - 唯一冲突字段 conflict key for unique key, such as table_pkey
     * @return List of ID (if there)
     * @throws Exception
     */
    public List<Object> upsert(String tableName, JSONArray obj, String conflictKey) throws Exception {
        return super.insert(buildUpsertTSQL(tableName, obj, conflictKey));
    }

    /**
     * Generate upsert tsql statement for text query
     *
     * @param tableName   - name of target table
     * @param obj         - data json array to be upsert
     * @param conflictKey - conflict key for unique key, such as table_pkey
     * @return Generated query string
     * @throws Exception
     */
    public String getUpsertTSQL(String tableName, JSONArray obj, String conflictKey, boolean returnKeys) throws Exception {
        return super.insertTSQL(buildUpsertTSQL(tableName, obj, conflictKey), returnKeys);
    }

    /**
     * Generate upsert tsql statement for text query
     *
     * @param tableName   - name of target table
     * @param obj         - data json to be upsert
     * @param conflictKey - conflict key for unique key, such as table_pkey
     * @return Generated query string
     * @throws Exception
     */
    public String getUpsertTSQL(String tableName, JSONObject obj, String conflictKey, boolean returnKeys) throws Exception {
        JSONArray array = new JSONArray();
        array.put(obj);
        return getUpsertTSQL(tableName, array, conflictKey, returnKeys);
    }

    /*
        DELETE
     */

    /**
     * 按键值对条件删除
     *
     * @param tableName  - 表名
     * @param conditions - 删除条件，键值对
     * @return 受影响行数
     * @throws Exception
     */
    public int delete(String tableName, NameValuePair... conditions) throws Exception {
        // The pairs form the where object directly. Pairs matching no column are dropped, and if
        // none remain the delete is rejected.
        JSONObject jsonQuery = getQueryJSON(conditions);
        return delete(tableName, jsonQuery);
    }

    /**
     * 删除查询
     *
     * @param tableName - 表名
     * @param jsonQuery - 查询Json参数，整个对象作为where条件
     * @return 受影响行数
     * @throws Exception
     */
    public int delete(String tableName, JSONObject jsonQuery) throws Exception {
        return super.executeSQL(buildDeleteTSQL(tableName, jsonQuery));
    }

    /*
        UPDATE
     */

    /**
     * 按键值对更新
     *
     * @param tableName - 表名
     * @param updates   - 更新列表
     * @return 受影响行数
     * @throws Exception
     */
    public int update(String tableName, NameValuePair... updates) throws Exception {
        // The pairs become top-level keys. One pair must have the id "$where" and hold the
        // condition object, otherwise buildUpdateTSQL rejects the call.
        JSONObject jsonQuery = getQueryJSON(updates);
        return update(tableName, jsonQuery);
    }

    /**
     * 更新，需要$where条件
     *
     * @param tableName - 表名
     * @param jsonQuery - 更新字段及$where条件，$where条件同Select的查询条件
     * @return 受影响行数
     * @throws Exception
     */
    public int update(String tableName, JSONObject jsonQuery) throws Exception {
        return super.executeSQL(buildUpdateTSQL(tableName, jsonQuery));
    }

    /*
        SELECT
     */

    /**
     * 简单查询，仅支持=
     *
     * @param tableName  - 表名
     * @param conditions - 简单查询条件，键值对
     * @return 查询结果，Json对象
     * @throws Exception
     */
    public JSONObject selectToJson(String tableName, NameValuePair... conditions) throws Exception {
        // The pairs go under $where. No $limit is set, so the default page of 10 rows applies.
        JSONObject jsonQuery = new JSONObject().put($WHERE, getQueryJSON(conditions));
        return selectToJson(tableName, jsonQuery);
    }

    /**
     * 通过一个Json实现复杂的查询，返回Json对象
     *
     * @param tableName - 表名
     * @param jsonQuery - 查询参数，关键字见这个类的头，可以扩展到函数，带数学运算等
     * @return 查询结果
     * @throws Exception
     */
    public JSONObject selectToJson(String tableName, JSONObject jsonQuery) throws Exception {
        return super.executeToJson(buildSelectTSQL(tableName, jsonQuery), CommandTypeInfo.TSQL);
    }

    /**
     * Delete text sql statement
     *
     * @param tableName : table name
     * @param jsonQuery : key/value pair
     * @return Text sql query string
     * @throws Exception
     */
    public String buildDeleteTSQL(String tableName, JSONObject jsonQuery) throws Exception {
        HashMap<String, ColumnInfo> columnList = super.getTableColumnList(tableName);

        String where = buildWhereTSQL(columnList, jsonQuery);
        // Refusing an empty condition means a DELETE is never issued without WHERE.
        if (Utility.IsNullOrEmpty(where))
            throw new IllegalArgumentException("Please specific where condition or none of condition is valid for table " + tableName);

        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        sb.append(tableName);
        sb.append(" WHERE ");
        sb.append(where);
        return sb.toString();
    }

    /**
     * Convert json node to where statement
     * Support:
     * key1=value1 OR (complicated condition)
     * like, similar, between, contain, any, gt, gte, lt, lte, ne, or
     *
     * @param columnList - table column list
     * @param jsonWhere  - json data for where statement
     * @return where clause string
     */
    public String buildWhereTSQL(HashMap<String, ColumnInfo> columnList, JSONObject jsonWhere) {
        Iterable<String> iterable = jsonWhere::keys;

        StringBuilder sb = new StringBuilder();

        // Keys whose part before the first dot is not a table column are dropped without error.
        // This is also what keeps $or out of the AND list; it is handled after the stream.
        // addParameter runs as a side effect inside map, and the stream is sequential, so each
        // placeholder is registered in the same pass that writes it.
        String andString = StreamSupport.stream(iterable.spliterator(), false)
                .filter(item -> {
                    List<String> inputColumnName = getInputColumnName(item);
                    return columnList.containsKey(inputColumnName.get(0));
                })
                .map(item -> {
                    Object jsonValue = jsonWhere.get(item);
                    // A JSON null becomes IS NULL and binds no parameter. The raw key is used, so
                    // "col.field": null yields "col.field is null".
                    if (jsonValue == JSONObject.NULL) {
                        return String.format("%s is null", item);
                    }

                    List<String> columnNameList = getInputColumnName(item);
                    ColumnInfo column = columnList.get(columnNameList.get(0));
                    GenericWhereQueryInfo queryInfo = new GenericWhereQueryInfo(column, columnNameList.get(1), getUniqueSqlParameterName(column.columnName));

                    //Advanced query function like $like $between
                    if (jsonValue instanceof JSONObject) {
                        // Only the first key of the operator object is inspected, and it is
                        // lowercased first. An object whose first key is not an operator falls
                        // through and is bound whole as an equality value.
                        if ($WHERE_FUNCTIONS.contains(((JSONObject) jsonValue).keys().next().toLowerCase())) {
                            JSONObject compare = (JSONObject) jsonValue;
                            String operationString = compare.keySet().iterator().next().toLowerCase();
                            Object operationValue = compare.get(operationString);
                            switch (operationString) {
                                case $LIKE:
                                    if (!likeableTypes.contains(queryInfo.getValueColumn().sqlType))
                                        throw new IllegalArgumentException("Specific type does not support $like operation");
                                    super.addParameter(queryInfo.getUniqueName(), operationValue);
                                    return String.format("%s LIKE $%s|%s", queryInfo.getColumnName(), queryInfo.getUniqueName(), queryInfo.getValueColumn().sqlType);
                                case $SIMILAR:
                                    if (!likeableTypes.contains(queryInfo.getValueColumn().sqlType))
                                        throw new IllegalArgumentException("Specific type does not support $similar operation");
                                    // SIMILAR TO is accepted only for PostgreSQL; any other DBType
                                    // is rejected before a parameter is added.
                                    if (DBType != DBTypeInfo.PostgreSQL)
                                        throw new IllegalArgumentException("$similar operation only support PostgreSQL database");
                                    super.addParameter(queryInfo.getUniqueName(), operationValue);
                                    return String.format("%s SIMILAR TO $%s|%s", queryInfo.getColumnName(), queryInfo.getUniqueName(), queryInfo.getValueColumn().sqlType);
                                case $IN:
                                    // Each element gets its own parameter, named from the unique
                                    // name plus a 1-based suffix. For example,
                                    // {"status":{"$in":["a","b"]}} on a VARCHAR column gives
                                    // "status in ($<n1>|12,$<n2>|12)", with two parameters
                                    // registered in array order.
                                    JSONArray inList = (JSONArray) operationValue;
                                    List<String> inString = new ArrayList<>();
                                    for (int i = 0; i < inList.length(); i++) {
                                        String name = getUniqueSqlParameterName(queryInfo.getUniqueName() + "_" + (i + 1));
                                        super.addParameter(name, inList.get(i));
                                        inString.add(String.format("$%s|%s", name, queryInfo.getValueColumn().sqlType));
                                    }
                                    return String.format("%s in (%s)", queryInfo.getColumnName(), Utility.Join(inString, ","));
                                case $BETWEEN:
                                    // Only elements 0 and 1 are read; extra elements are ignored,
                                    // and a shorter array fails in JSONArray.get. Number bounds
                                    // are bound by JDBC type alone, while date bounds also get a
                                    // "::typeName" cast.
                                    JSONArray betweenList = (JSONArray) operationValue;

                                    if (queryInfo.getValueColumn().isNumberType()) {
                                        String from = getUniqueSqlParameterName(queryInfo.getUniqueName() + "_1");
                                        String to = getUniqueSqlParameterName(queryInfo.getUniqueName() + "_2");
                                        super.addParameter(from, betweenList.get(0));
                                        super.addParameter(to, betweenList.get(1));
                                        return String.format("%s between $%s|%s and $%s|%s", queryInfo.getColumnName(),
                                                from, queryInfo.getValueColumn().sqlType,
                                                to, queryInfo.getValueColumn().sqlType
                                        );
                                    } else if (queryInfo.getValueColumn().isDateType()) {
                                        String from = getUniqueSqlParameterName(queryInfo.getUniqueName() + "_1");
                                        String to = getUniqueSqlParameterName(queryInfo.getUniqueName() + "_2");
                                        super.addParameter(from, betweenList.get(0));
                                        super.addParameter(to, betweenList.get(1));
                                        /*
                                          cast both bounds to the column type
                                         */
                                        return String.format("%s between $%s|%s::%s and $%s|%s::%s", queryInfo.getColumnName(),
                                                from, queryInfo.getValueColumn().sqlType, queryInfo.getValueColumn().sqlTypeName,
                                                to, queryInfo.getValueColumn().sqlType, queryInfo.getValueColumn().sqlTypeName
                                        );
                                    } else {
                                        throw new IllegalArgumentException("Only number and date type support between operation");
                                    }
                                case $CONTAIN:
                                    // @> is containment: the array holds all given elements, or
                                    // the json contains the given json. The value is cast to the
                                    // element type with [] for arrays, or to the json type name.
                                    if (queryInfo.getValueColumn().sqlType == Types.ARRAY) {
                                        super.addParameter(queryInfo.getUniqueName(), operationValue);
                                        return String.format("%s @> $%s|%s::%s[]", queryInfo.getColumnName(), queryInfo.getUniqueName(), queryInfo.getValueColumn().sqlType, queryInfo.getValueColumn().getArrayElementTypeName());
                                    } else if (queryInfo.getValueColumn().isSqlJsonType()) {
                                        super.addParameter(queryInfo.getUniqueName(), operationValue);
                                        return String.format("%s @> $%s|%s::%s", queryInfo.getColumnName(), queryInfo.getUniqueName(), queryInfo.getValueColumn().sqlType, queryInfo.getValueColumn().sqlTypeName);
                                    } else {
                                        throw new IllegalArgumentException("Only array type support any operation");
                                    }
                                case $ANY:
                                    // A single value is compared against each element, so the
                                    // placeholder carries the element type, not the ARRAY type.
                                    // getArrayElementType declares IllegalAccessException, which a
                                    // lambda cannot throw, so it is rethrown unchecked.
                                    if (queryInfo.getValueColumn().sqlType == Types.ARRAY) {
                                        super.addParameter(queryInfo.getUniqueName(), operationValue);
                                        try {
                                            return String.format("$%s|%s::%s= ANY(%s)", queryInfo.getUniqueName(), queryInfo.getValueColumn().getArrayElementType(), queryInfo.getValueColumn().getArrayElementTypeName(), queryInfo.getColumnName());
                                        } catch (IllegalAccessException e) {
                                            throw new IllegalArgumentException(e.getMessage());
                                        }

                                    } else {
                                        throw new IllegalArgumentException("Only array type support any operation");
                                    }
                                case $GT:
                                    // The comparison operators, including $ne, are limited to
                                    // comparableTypes, while $like and $similar use likeableTypes.
                                    if (!comparableTypes.contains(queryInfo.getValueColumn().sqlType))
                                        throw new IllegalArgumentException("Specific type does not support $gt operation");
                                    super.addParameter(queryInfo.getUniqueName(), operationValue);
                                    return String.format("%s > $%s|%s", queryInfo.getColumnName(), queryInfo.getUniqueName(), queryInfo.getValueColumn().sqlType);
                                case $GTE:
                                    if (!comparableTypes.contains(queryInfo.getValueColumn().sqlType))
                                        throw new IllegalArgumentException("Specific type does not support $gte operation");
                                    super.addParameter(queryInfo.getUniqueName(), operationValue);
                                    return String.format("%s >= $%s|%s", queryInfo.getColumnName(), queryInfo.getUniqueName(), queryInfo.getValueColumn().sqlType);
                                case $LT:
                                    if (!comparableTypes.contains(queryInfo.getValueColumn().sqlType))
                                        throw new IllegalArgumentException("Specific type does not support $lt operation");
                                    super.addParameter(queryInfo.getUniqueName(), operationValue);
                                    return String.format("%s < $%s|%s", queryInfo.getColumnName(), queryInfo.getUniqueName(), queryInfo.getValueColumn().sqlType);
                                case $LTE:
                                    if (!comparableTypes.contains(queryInfo.getValueColumn().sqlType))
                                        throw new IllegalArgumentException("Specific type does not support $lte operation");
                                    super.addParameter(queryInfo.getUniqueName(), operationValue);
                                    return String.format("%s <= $%s|%s", queryInfo.getColumnName(), queryInfo.getUniqueName(), queryInfo.getValueColumn().sqlType);
                                case $NE:
                                    if (!comparableTypes.contains(queryInfo.getValueColumn().sqlType))
                                        throw new IllegalArgumentException("Specific type does not support $ne operation");
                                    super.addParameter(queryInfo.getUniqueName(), operationValue);
                                    return String.format("%s != $%s|%s", queryInfo.getColumnName(), queryInfo.getUniqueName(), queryInfo.getValueColumn().sqlType);
                                default:
                                    throw new IllegalArgumentException(String.format("Specific operation %s not support yet", operationString));
                            }
                        }
                    }

                    /*
                    Element-equal query
                     */
                    try {
                        // The parameter is registered before the fragment is formatted, and
                        // buildWhereValue must use the same unique name so the two stay paired.
                        super.addParameter(queryInfo.getUniqueName(), jsonValue);
                        return buildWhereValue(queryInfo);
                    } catch (IllegalAccessException e) {
                        throw new IllegalArgumentException(e.getMessage());
                    }
                })
                .collect(Collectors.joining(" AND "));

        sb.append(andString);

        // Each $or entry is built recursively, so it may nest its own $or, and is wrapped in
        // parentheses after the AND list. AND binds tighter than OR, so
        // {"a":1,"$or":[{"b":2},{"c":3}]} reads as "a=... OR (b=...) OR (c=...)", not a AND (b OR
        // c).
        if (jsonWhere.has($OR)) {
            JSONArray orArray = jsonWhere.getJSONArray($OR);
            for (int i = 0; i < orArray.length(); i++) {
                // There is no leading OR when the AND part is empty and this is the first entry.
                if (i != 0 || andString.length() > 0) {
                    sb.append(" OR ");
                }
                sb.append("(");
                sb.append(buildWhereTSQL(columnList, orArray.getJSONObject(i)));
                sb.append(")");
            }
        }

        return sb.toString();
    }

    /**
     * Build order by TSQL statement
     *
     * @param columnList - table column list
     * @param jsonSort   - json data for table sort
     * @return Order by TSQL statement string
     */
    public String buildSortTSQL(HashMap<String, ColumnInfo> columnList, JSONObject jsonSort) {
        // Keys that are not columns are dropped, and any value other than "DESC" (in any case)
        // sorts ascending. Returns null rather than an empty string when nothing is left, so the
        // caller omits ORDER BY.
        Iterable<String> iterable = () -> jsonSort.keys();
        String sortQuery = StreamSupport.stream(iterable.spliterator(), false)
                .filter(item -> columnList.containsKey(item))
                .map(item -> {
                    String jsonValue = jsonSort.getString(item);
                    if (jsonValue.equalsIgnoreCase("DESC")) {
                        return String.format("%s DESC", item);
                    } else {
                        return String.format("%s ASC", item);
                    }
                })
                .collect(Collectors.joining(","));
        return Utility.IsNullOrEmpty(sortQuery) ? null : (" ORDER BY ".concat(sortQuery));
    }

    /**
     * Generate TSQL for upsert statement
     *
     * @param tableName   - name of target table
     * @param obj         - JSONArray for insert value
     * @param conflictKey - Conflict key for table
     * @return TSQL for insert / update function
     * @throws Exception
     */
    public String buildUpsertTSQL(String tableName, JSONArray obj, String conflictKey) throws Exception {
        HashMap<String, ColumnInfo> columnList = getAllColumn(tableName, obj);
        Supplier<Stream<ColumnInfo>> columnStream = () -> columnList.values().stream();

        StringBuilder sb = new StringBuilder();
        // buildInsertTSQL registers every row parameter; the conflict clause below adds none.
        sb.append(buildInsertTSQL(tableName, obj));
        sb.append(" ");
        sb.append("ON CONFLICT ON CONSTRAINT ");
        sb.append(conflictKey);
        sb.append(" ");
        sb.append("DO UPDATE SET ");
        // ON CONFLICT ON CONSTRAINT is PostgreSQL syntax, and conflictKey is a constraint name,
        // not a column. The SET list takes only the columns present in the first row, each copied
        // from EXCLUDED, the row proposed for insert. Columns found only in later rows are
        // inserted but not updated on conflict. An empty array fails at getJSONObject(0).
        JSONObject item = obj.getJSONObject(0);
        sb.append(columnStream.get()
                .filter(c -> item.has(c.columnName))
                .map(c -> c.columnName + "=EXCLUDED." + c.columnName)
                .collect(Collectors.joining(",")));

        return sb.toString();
    }

    /**
     * Get all column json needed for a complete insert and update statement
     *
     * @param tableName - target table name, table columns should same in DB
     * @param obj       - JSONArray for insert data, if obj will be used for multiple row, each row should contains
     *                  same table column otherwise it is hard to mapping correctly. Bulk insert driven by JDBC
     *                  normally requires all same column structure
     * @return Table columns present in any row, keyed by column name
     * @throws Exception
     */
    private HashMap<String, ColumnInfo> getAllColumn(String tableName, JSONArray obj) throws Exception {
        // Returns the union of table columns present in any row; keys that match no column are
        // ignored. The result is a HashMap, so column order follows the map's iteration, not the
        // JSON key order.
        HashMap<String, ColumnInfo> columnList = super.getTableColumnList(tableName);
        Supplier<Stream<ColumnInfo>> columnStream = () -> columnList.values().stream();
        HashMap<String, ColumnInfo> output = new HashMap<>();
        for (int i = 0; i < obj.length(); i++) {
            JSONObject item = obj.getJSONObject(i);
            columnStream.get().filter(c -> item.has(c.columnName)).forEach(c -> {
                if (!output.containsKey(c.columnName)) {
                    output.put(c.columnName, c);
                }
            });
        }
        return output;
    }

    /**
     * Generate SQL for insert statement
     *
     * @param tableName - target table name, table columns should same in DB
     * @param obj       - JSONArray for insert data, if obj will be used for multiple row, each row should contains
     *                  same table column otherwise it is hard to mapping correctly. Bulk insert driven by JDBC
     *                  normally requires all same column structure
     * @return SQL SQL for insert function
     * @throws Exception
     */
    public String buildInsertTSQL(String tableName, JSONArray obj) throws Exception {
        // The column header and every VALUES tuple iterate the same unmodified map, so positions
        // line up. A row lacking a column gets DEFAULT. For example, rows [{"a":1,"b":2},{"a":3}]
        // with INTEGER columns give "INSERT INTO t(a,b)
        // VALUES($<a1>|4,$<b1>|4),($<a2>|4,DEFAULT)", with a and b in map order and three
        // parameters registered.
        HashMap<String, ColumnInfo> columnList = getAllColumn(tableName, obj);
        Supplier<Stream<ColumnInfo>> columnStream = () -> columnList.values().stream();

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append(tableName);
        for (int i = 0; i < obj.length(); i++) {
            JSONObject item = obj.getJSONObject(i);
            if (i == 0) {
                sb.append("(");
                sb.append(columnStream.get().map(c -> c.columnName).collect(Collectors.joining(",")));
                sb.append(") VALUES");
            }
            sb.append("(");
            sb.append(columnStream.get().map(column -> {
                if (item.has(column.columnName)) {
                    String uniqueName = getUniqueSqlParameterName(column.columnName);
                    // JSON null is passed on as Java null, so NULL is bound rather than the
                    // JSONObject.NULL marker.
                    super.addParameter(uniqueName, getPassedValue(item, column.columnName));
                    return buildColumnValue(column, uniqueName);
                } else {
                    return "DEFAULT";
                }
            }).collect(Collectors.joining(",")));
            sb.append(")");
            if (i != obj.length() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * 获取插入参数 / Get inserted value
     *
     * @param item - 待插入Json节点 item
     * @param key  - 参数名
     * @return 插入值
     */
    public Object getPassedValue(JSONObject item, String key) {
        // item.get throws for a missing key, so callers check has() first.
        Object insertValue = item.get(key);
        if (insertValue == JSONObject.NULL) {
            return null;
        }
        return insertValue;
    }

    /**
     * generate update statement
     *
     * @param tableName - name of target table
     * @param jsonQuery - data json for update
     * @return TSQL for update function
     * @throws Exception
     */
    public String buildUpdateTSQL(String tableName, JSONObject jsonQuery) throws Exception {
        HashMap<String, ColumnInfo> columnList = super.getTableColumnList(tableName);

        // A $where object is required and must yield a non-empty condition, so an UPDATE is never
        // issued without WHERE. The where clause is built first, so its parameters are registered
        // before the SET parameters.
        if (!jsonQuery.has($WHERE))
            throw new IllegalArgumentException("Please specific where condition or none of condition is valid for table " + tableName);

        String where = buildWhereTSQL(columnList, jsonQuery.getJSONObject($WHERE));
        if (Utility.IsNullOrEmpty(where))
            throw new IllegalArgumentException("Please specific where condition or none of condition is valid for table " + tableName);

        Iterable<String> iterable = () -> jsonQuery.keys();

        // All top-level keys are scanned, and $where and other non-column keys drop out at the
        // filter. For a json column, a value {"$upsert": v} binds v and switches to merge mode.
        // For other columns such an object is bound as it is.
        String setString = StreamSupport.stream(iterable.spliterator(), false)
                .filter(item -> {
                    List<String> inputColumnName = getInputColumnName(item);
                    return columnList.containsKey(inputColumnName.get(0));
                })
                .map(item -> {
                    List<String> columnNameList = getInputColumnName(item);
                    ColumnInfo column = columnList.get(columnNameList.get(0));
                    String uniqueName = getUniqueSqlParameterName(column.columnName);
                    Object paramValue = getPassedValue(jsonQuery, item);
                    boolean jsonUpsertModel = false;
                    if (column.isSqlJsonType()) {
                        Object upsertValue = getUpsertValue(paramValue);
                        if (upsertValue != null) {
                            jsonUpsertModel = true;
                            paramValue = upsertValue;
                        }
                    }
                    super.addParameter(uniqueName, paramValue);
                    return buildUpdateValue(column, columnNameList.get(1), uniqueName, jsonUpsertModel);
                })
                .collect(Collectors.joining(","));
        if (Utility.IsNullOrEmpty(setString))
            throw new IllegalArgumentException("Please set value for update or none of parameters is valid for table " + tableName);

        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(tableName);
        sb.append(" SET ");
        sb.append(setString);
        sb.append(" WHERE ");
        sb.append(where);

        return sb.toString();
    }

    //Select sql

    /**
     * Get valid column string which contains string array elements
     *
     * @param columnList - table column info
     * @param array      - target array which contains column names
     * @param delimiter  - delimiter character
     * @return filtered column string
     */
    private String getValidColumn(HashMap<String, ColumnInfo> columnList, JSONArray array, CharSequence delimiter) {
        // Non-string elements never match a column key and are dropped before the cast. The stream
        // is parallel, but joining keeps array order.
        return StreamSupport.stream(array.spliterator(), true)
                .filter(c -> columnList.containsKey(c))
                .map(c -> (String)c)
                .collect(Collectors.joining(delimiter));
    }

    /**
     * Build inline arithmetic operation
     *
     * @param columnList - table column info
     * @param array      - columns or column with nested aggregate functions
     * @param delimiter  - delimiter character
     * @return operation string
     */
    private String buildArithmeticOperation(HashMap<String, ColumnInfo> columnList, JSONArray array, String delimiter) {
        // Parallel evaluation does not disturb the output here, because building operations only
        // formats text and registers no parameters, and joining keeps array order. The result is
        // wrapped in parentheses so nested operations keep their grouping.
        String operationString = StreamSupport.stream(array.spliterator(), true)
                .map(c -> buildOperation(columnList, c))
                .collect(Collectors.joining(delimiter));
        return String.format(" ( %s ) ", operationString);
    }

    /**
     * Build aggregate function such as SUM
     *
     * @param columnList      - table column info
     * @param aggregateObject - arithmetic object for aggregate calculation
     * @param operation       - aggregate operation
     * @return aggregate function
     */
    private String buildAggregateOperation(HashMap<String, ColumnInfo> columnList, Object aggregateObject, String operation) {
        return String.format("%s(%s)", operation, buildOperation(columnList, aggregateObject));
    }

    /**
     * Function replace target string
     *
     * @param columnList - table column info
     * @param jsonObject - arithmetic object for operation calculation
     * @return If json then convert json to target function, if string then return column, if number return number itself
     */
    private String buildOperation(HashMap<String, ColumnInfo> columnList, Object jsonObject) {
        // Strings must name a table column, and numbers are written literally. Anything else,
        // including booleans and JSON null, is rejected.
        if (jsonObject instanceof JSONObject) {
            return buildFunction(columnList, (JSONObject) jsonObject);
        } else if (jsonObject instanceof String) {
            if (columnList.containsKey(jsonObject)) {
                return (String) jsonObject;
            } else {
                throw new IllegalArgumentException("Invalid column " + jsonObject);
            }
        } else if (jsonObject instanceof Number) {
            return jsonObject.toString();
        }
        throw new IllegalArgumentException("Invalid " + jsonObject + " inside multiply function");
    }

    /**
     * Build select field part TSQL
     *
     * @param columnList - table column info
     * @param jsonQuery  - contains field query
     * @return String for select field search
     */
    private String buildFieldTSQL(HashMap<String, ColumnInfo> columnList, JSONObject jsonQuery) {
        // "*": true overrides every other field flag. Only boolean true values select a column;
        // objects are left to the aggregate and arithmetic builders.
        if (jsonQuery.has("*") && (jsonQuery.get("*") instanceof Boolean) && (jsonQuery.getBoolean("*"))) {
            return "*";
        }
        return columnList.values().stream()
                .filter(c -> jsonQuery.has(c.columnName) && (jsonQuery.get(c.columnName) instanceof Boolean) && (jsonQuery.getBoolean(c.columnName)))
                .map(c -> c.columnName)
                .collect(Collectors.joining(","));
    }

    /**
     * Build aggregate field string for select
     *
     * @param columnList - table column info
     * @param jsonQuery  - contains aggregate field query
     * @return String for select field search
     */
    private String buildAggregateTSQL(HashMap<String, ColumnInfo> columnList, JSONObject jsonQuery) {
        Iterable<String> iterable = () -> jsonQuery.keys();

        // A key qualifies if its object contains any aggregate key, but buildFunction uses the
        // object's first key. The key itself becomes a quoted alias.
        return StreamSupport.stream(iterable.spliterator(), false)
                .filter(key -> jsonQuery.get(key) instanceof JSONObject && $AGGREGATE_FUNCTIONS.stream().anyMatch(d -> jsonQuery.getJSONObject(key).has(d)))
                .map(fieldName -> {
                    JSONObject aggregateJsonObject = jsonQuery.getJSONObject(fieldName);
                    return String.format(" %s as %s", buildFunction(columnList, aggregateJsonObject), quoteAlias(fieldName));
                })
                .collect(Collectors.joining(","));
    }

    /**
     * Build arithmetic field string for select
     *
     * @param columnList - table column info
     * @param jsonQuery  - contains arithmetic field query
     * @return String for select arithmetic column
     */
    private String buildArithmeticTSQL(HashMap<String, ColumnInfo> columnList, JSONObject jsonQuery) {
        Iterable<String> iterable = () -> jsonQuery.keys();

        return StreamSupport.stream(iterable.spliterator(), false)
                .filter(key -> jsonQuery.get(key) instanceof JSONObject && $ARITHMETIC_FUNCTIONS.stream().anyMatch(d -> jsonQuery.getJSONObject(key).has(d)))
                .map(fieldName -> {
                    JSONObject arithmeticJsonObject = jsonQuery.getJSONObject(fieldName);
                    return String.format(" %s AS %s", buildFunction(columnList, arithmeticJsonObject), quoteAlias(fieldName));
                })
                .collect(Collectors.joining(","));
    }

    /**
     * Quote a field name given in the query for use as a column alias
     *
     * @param alias - field name
     * @return quoted identifier, its quote character doubled inside
     */
    private String quoteAlias(String alias) {
        // MySQL uses backticks and other databases double quotes. The quote character inside the
        // name is doubled, so a"b becomes "a""b".
        String quote = DBType == DBTypeInfo.MySql ? "`" : "\"";
        return quote + alias.replace(quote, quote + quote) + quote;
    }

    /**
     * Function replace target TSQL method
     *
     * @param columnList         - table column info
     * @param functionJsonObject - function Json for operation
     * @return SQL expression for the arithmetic or aggregate function
     */
    private String buildFunction(HashMap<String, ColumnInfo> columnList, JSONObject functionJsonObject) {
        // Only the first key is read. Functions nest through buildOperation, e.g.
        // {"$sum":{"$multiply":["price","qty"]}} gives "SUM( ( price * qty ) )".
        String functionName = functionJsonObject.keys().next();

        switch (functionName) {
            case $MULTIPLY:
                return buildArithmeticOperation(columnList, functionJsonObject.getJSONArray(functionName), " * ");
            case $DIVIDE:
                return buildArithmeticOperation(columnList, functionJsonObject.getJSONArray(functionName), " / ");
            case $PLUS:
                return buildArithmeticOperation(columnList, functionJsonObject.getJSONArray(functionName), " + ");
            case $MINUS:
                return buildArithmeticOperation(columnList, functionJsonObject.getJSONArray(functionName), " - ");
            case $MODULE:
                return buildArithmeticOperation(columnList, functionJsonObject.getJSONArray(functionName), " % ");
            case $SUM:
                return buildAggregateOperation(columnList, functionJsonObject.get(functionName), "SUM");
            case $COUNT:
                return buildAggregateOperation(columnList, functionJsonObject.get(functionName), "COUNT");
            case $MIN:
                return buildAggregateOperation(columnList, functionJsonObject.get(functionName), "MIN");
            case $MAX:
                return buildAggregateOperation(columnList, functionJsonObject.get(functionName), "MAX");
            case $AVG:
                return buildAggregateOperation(columnList, functionJsonObject.get(functionName), "AVG");
            default:
                throw new IllegalArgumentException(String.format("specific aggregate function %s does not support yet", functionName));
        }
    }

    /**
     * Build select TSQL statement
     *
     * @param tableName - target table name, table columns should same in DB
     * @param jsonQuery - query json for select function, for example:
     *                  {
     *                  column_result: true,
     *                  value_a: {
     *                  "$multiply": ['value_x',..]
     *                  },
     *                  : ....
     *                  $where:{
     *                  clause literal: value
     *                  $or:[
     *                  {},
     *                  ...
     *                  ]
     *                  }
     *                  $group: [column, ...]
     *                  $sort: {
     *                  column: DESC | ASC
     *                  }
     *                  $limit: int
     *                  $offset: int
     *                  }
     * @return SQL SQL for select function
     * @throws Exception
     */
    public String buildSelectTSQL(String tableName, JSONObject jsonQuery) throws Exception {

        HashMap<String, ColumnInfo> columnList = super.getTableColumnList(tableName);

        // The limit defaults to 10, and a limit of 0 or below turns off both the paging columns
        // and LIMIT. The offset defaults to 0.
        int limit = jsonQuery.has($LIMIT) ? jsonQuery.getInt($LIMIT) : 10;
        int offset = jsonQuery.has($OFFSET) ? jsonQuery.getInt($OFFSET) : 0;

        // Group columns not in the table are dropped; if none are left, no GROUP BY is written.
        String groups = jsonQuery.has($GROUP) ? getValidColumn(columnList, jsonQuery.getJSONArray($GROUP), ",") : null;

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(Config.NewLine);

        String fieldQuery = buildFieldTSQL(columnList, jsonQuery);
        String aggregateQuery = buildAggregateTSQL(columnList, jsonQuery);
        String arithmeticQuery = buildArithmeticTSQL(columnList, jsonQuery);
        // When no plain, aggregate or arithmetic field is requested, all columns are returned. The
        // paging columns are still appended after "*".
        if (Utility.IsNullOrEmpty(fieldQuery) && Utility.IsNullOrEmpty(aggregateQuery) && Utility.IsNullOrEmpty(arithmeticQuery)) {
            sb.append("*");
        } else {
            sb.append(Stream.of(fieldQuery, aggregateQuery, arithmeticQuery)
                    .filter(c -> !Utility.IsNullOrEmpty(c))
                    .collect(Collectors.joining(","))
            );
        }

        // Paging metadata columns, named by the Config keys, are added only for PostgreSQL and
        // MySQL. count(1) OVER() is the row count before LIMIT is applied. Other database types
        // get neither these columns nor a LIMIT clause.
        if (limit > 0) {
            if (DBType == DBTypeInfo.PostgreSQL) {
                sb.append(" ,count(1) OVER() AS ").append(Config.keyTotalCount);
                sb.append(" ,").append(limit).append(" AS ").append(Config.keyPageLimit);
                sb.append(" ,").append(offset).append(" AS ").append(Config.keyPageOffset);
            }
            if (DBType == DBTypeInfo.MySql) {
                sb.append(" ,FOUND_ROWS() AS ").append(Config.keyTotalCount);
                sb.append(" ,").append(limit).append(" AS ").append(Config.keyPageLimit);
                sb.append(" ,").append(offset).append(" AS ").append(Config.keyPageOffset);
            }
        }

        sb.append(Config.NewLine);

        sb.append(" FROM ");
        sb.append(tableName);

        // Clauses are appended in the order SQL requires: WHERE, GROUP BY, ORDER BY, then LIMIT.
        if (jsonQuery.has($WHERE)) {

            String where = buildWhereTSQL(columnList, jsonQuery.getJSONObject($WHERE));
            if (!Utility.IsNullOrEmpty(where)) {
                sb.append(Config.NewLine);
                sb.append(" WHERE ");
                sb.append(where);
            }
        }

        if (!Utility.IsNullOrEmpty(groups)) {
            sb.append(Config.NewLine);
            sb.append(String.format(" GROUP BY %s", groups));
        }

        if (jsonQuery.has($SORT)) {
            String sort = buildSortTSQL(columnList, jsonQuery.getJSONObject($SORT));
            if (sort != null) {
                sb.append(Config.NewLine);
                sb.append(sort);
            }
        }

        if (limit > 0) {
            sb.append(Config.NewLine);

            if (DBType == DBTypeInfo.PostgreSQL) {
                sb.append(" LIMIT ").append(limit);
                sb.append(" OFFSET ").append(offset);
            }

            // MySQL takes "LIMIT offset,count". With limit 20 and offset 40 this gives "LIMIT
            // 40,20", while PostgreSQL gets "LIMIT 20 OFFSET 40".
            if (DBType == DBTypeInfo.MySql) {
                sb.append(" LIMIT ");
                sb.append(offset).append(",");
                sb.append(limit);
            }
        }

        return sb.toString();
    }

    // Split "column.field" into column name and sub field; sub field is empty when absent
    private List<String> getInputColumnName(String name) {
        // Splits at the first dot only, so "a.b.c" gives ["a","b.c"]. A leading dot sits at index
        // 0, so that name is not split and is kept whole.
        int subQueryIndex = name.indexOf(".");
        if (subQueryIndex > 0) {
            return Arrays.asList(name.substring(0, subQueryIndex), name.substring(subQueryIndex + 1));
        } else {
            return Arrays.asList(name, "");
        }
    }

    /**
     * Get Json representation for query operation
     *
     * @param conditions - key value set for query operation
     * @return Json for update / select / delete statement
     */
    private JSONObject getQueryJSON(NameValuePair... conditions) {
        JSONObject jsonQuery = new JSONObject();
        // A later pair with the same id replaces an earlier one. org.json's put with a null value
        // removes the key instead of storing null.
        for (NameValuePair item : conditions) {
            jsonQuery.put(item.id, item.value);
        }
        return jsonQuery;
    }

}
