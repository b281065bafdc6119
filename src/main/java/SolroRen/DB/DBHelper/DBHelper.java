/*
 * Runs stored procedures and parameterized SQL over one JDBC connection, binds named parameters,
 * and hands results to DBBeanReader or DBJsonReader; it also reads and caches database metadata.
 * Callers add values to inputParameterList by name, then an execute method calls setCommand, which
 * looks up or builds an SPInfo. That SPInfo comes from procedure-column metadata or from $name
 * placeholders in the SQL text. The method then prepares the statement and binds values by
 * matching metadata parameters against the added ones. Procedure, SQL, type and table metadata
 * live in static maps shared by every instance, keyed by connection URL. Added parameters persist
 * across executions until clearParameter is called.
 */
package SolroRen.DB.DBHelper;

import SolroRen.DB.DBHelper.Model.ColumnInfo;
import SolroRen.DB.DBHelper.Model.CommandTypeInfo;
import SolroRen.DB.DBHelper.Model.DBColumnAttribute;
import SolroRen.DB.DBHelper.Model.DBConnectionInfo;
import SolroRen.DB.DBHelper.Model.DBTypeInfo;
import SolroRen.DB.DBHelper.Model.FieldInfo;
import SolroRen.DB.DBHelper.Model.IgnoreDBColumnAttribute;
import SolroRen.DB.DBHelper.Model.Operation;
import SolroRen.DB.DBHelper.Model.ParameterTypeInfo;
import SolroRen.DB.DBHelper.Model.SPInfo;
import SolroRen.DB.DBHelper.Model.SPParameterInfo;
import SolroRen.DB.DBHelper.Model.TableInfo;
import SolroRen.DB.Debugger;
import SolroRen.DB.Utility;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-command state (added parameters, the open statement, the current SPInfo) in plain
 * fields with no instance locking, so one instance should serve one thread at a time.
 * AutoCloseable lets it sit in try-with-resources.
 */
public class DBHelper implements AutoCloseable {

//region static

    public final static List<Integer> comparableTypes = Arrays.asList(
            Types.BIGINT, Types.INTEGER, Types.SMALLINT
            , Types.TINYINT, Types.DECIMAL, Types.FLOAT
            , Types.DOUBLE, Types.NUMERIC, Types.REAL
            , Types.TIME, Types.TIMESTAMP, Types.DATE
    );

    /**
     * Type codes treated as text for pattern matching; only the two variable-length character
     * types are listed, not CHAR or the LONG variants.
     */
    public final static List<Integer> likeableTypes = Arrays.asList(
            Types.VARCHAR, Types.NVARCHAR
    );

    /**
     * The numeric subset of comparableTypes, that is, the same codes without TIME, TIMESTAMP and
     * DATE.
     */
    public final static List<Integer> numberTypes = Arrays.asList(
            Types.BIGINT, Types.INTEGER, Types.SMALLINT
            , Types.TINYINT, Types.DECIMAL, Types.FLOAT
            , Types.DOUBLE, Types.NUMERIC, Types.REAL
    );

    /**
     * toSQLStruct doubles embedded double quotes for values of these types when writing a
     * composite literal; BLOB is included, so its text form is escaped the same way.
     */
    public final static List<Integer> stringTypes = Arrays.asList(
            Types.VARCHAR, Types.LONGVARCHAR, Types.NVARCHAR
            , Types.LONGNVARCHAR, Types.BLOB
    );

    /**
     * A string starting with "java:/" is treated as a JNDI name and resolved to a DataSource
     * through a default InitialContext; any other string goes to DriverManager as a JDBC URL. Null
     * or empty input throws IllegalArgumentException before any lookup.
     */
    public static Connection getConnection(String connectionString) throws SQLException, NamingException, ClassNotFoundException {
        if (Utility.IsNullOrEmpty(connectionString)) {
            throw new IllegalArgumentException("Please specific connection string");
        }
        Debugger.LogFactory.trace("Connect to {} ", connectionString);
        if (connectionString.startsWith("java:/")) {
            InitialContext cxt = new InitialContext();
            DataSource ds = (DataSource) cxt.lookup(connectionString);
            return ds.getConnection();
        } else {
            return DriverManager.getConnection(connectionString);
        }
    }

    /**
     * Returns the wrapped connection; close() still closes it later when this helper opened it
     * itself.
     */
    public Connection getCurrentConnection() {
        return conn;
    }

//endregion

//region field

    private static final Map<String, SPInfo> CachedSPMeta = new ConcurrentHashMap<>();
    /**
     * Shared by all helpers and never cleared. Table entries use "_TABLE_" in the key and
     * composite type entries use "_TYPE_". The static findTableInfo stores entries prefixed
     * "findTableInfo_". The procedure map above likewise holds both procedure and SQL-text
     * entries.
     */
    private static final Map<String, TableInfo> CachedTableMeta = new ConcurrentHashMap<>();

    /**
     * Maps a URL-plus-catalog key to a name-to-TableInfo map; findAllTableInfo and findAllTypeInfo
     * fill it under different key prefixes.
     */
    private static final Map<String, ConcurrentHashMap<String, TableInfo>> CachedAllTableMeta = new ConcurrentHashMap<>();


    public Map<String, SPParameterInfo> inputParameterList = new LinkedHashMap<>();
    /**
     * Normalized URL from DBConnectionInfo.Parser, used as the prefix of every instance-level
     * cache key so metadata from different databases stays apart.
     */
    public String dbUrl;
    /**
     * Metadata for the command most recently set by setCommand; the readers and
     * getOutputParameterList rely on it describing the current statement.
     */
    public SPInfo SPMetaInfo = null;
    /**
     * Left open after execution so result sets and output parameters can still be read; the next
     * setCommand or close() closes it.
     */
    public Statement statement;
    private Connection conn;
    /**
     * True when the helper opened the connection itself; only then does close() close the
     * connection.
     */
    private boolean autoClose = true;
    /**
     * Parsed from the database product name; it selects positional or named binding, the procedure
     * call syntax, and the auto-commit handling around procedure calls.
     */
    public DBTypeInfo DBType = null;
//endregion

//region Init

    public DBHelper(Connection conn) throws SQLException, ClassNotFoundException {
        // The caller owns this connection, so close() must leave it open.
        this.autoClose = false;
        init(conn);
    }

    /**
     * Opens its own connection, leaving autoClose true so close() releases it.
     */
    public DBHelper(String connectionString) throws IOException, SQLException, ClassNotFoundException, NamingException {
        Connection conn = getConnection(connectionString);

        init(conn);
    }

    /**
     * Both values come from connection metadata: the URL becomes the cache-key prefix, and the
     * product name is mapped to DBTypeInfo by Utility.enumParser.
     */
    private void init(Connection conn) throws SQLException {
        this.conn = conn;
        dbUrl = DBConnectionInfo.Parser(this.conn.getMetaData().getURL()).Url;
        DBType = Utility.enumParser(DBTypeInfo.class, this.conn.getMetaData().getDatabaseProductName());
    }

//endregion

//region add parameter

    public void addParameter(String name, Object value) {
        // Adding the same name again, ignoring case and a leading @ or $, replaces the earlier
        // value.
        addParameter(name, value, null);
    }

    /**
     * fillParameter registers outputs from the procedure metadata, not from the type stored on
     * this entry.
     */
    public void addOutParameter(String name) {
        addParameter(name, null, ParameterTypeInfo.procedureColumnOut);
    }

    /**
     * Parameters survive execution, so call this between commands that use different parameter
     * sets.
     */
    public void clearParameter() {
        inputParameterList.clear();
    }

    /**
     * A null type defaults to an input parameter.
     */
    private void addParameter(String name, Object value, ParameterTypeInfo type) {
        if (type == null) {
            type = ParameterTypeInfo.procedureColumnIn;
        }
        SPParameterInfo parameter = new SPParameterInfo();
        parameter.parameterName = name;
        parameter.parameterValue = value;
        parameter.parameterType = type;
        inputParameterList.put(buildParamKey(name), parameter);
    }

//endregion

//region Execute

    public ArrayList<ArrayList<?>> executeSP(String commandText, Class<?>... outputType) throws Exception {
        // Each result set is mapped to the class at the same position in outputType by
        // DBBeanReader. The method returns null when execute() reports that the first result is
        // not a result set, for example an update count.
        setCommand(commandText, CommandTypeInfo.StoredProcedure);
        boolean hadResults = this.Execute(CommandTypeInfo.StoredProcedure);
        if (hadResults) {
            DBBeanReader dal = new DBBeanReader(this.statement, SPMetaInfo);
            return dal.Read(outputType);
        }
        return null;
    }

    /**
     * Single-type variant: returns only the first mapped result set, with an unchecked cast to T.
     * It returns null when there is no result set or the reader returns an empty list.
     */
    public <T> ArrayList<T> executeSP(String commandText, Class<T> outputType) throws Exception {
        setCommand(commandText, CommandTypeInfo.StoredProcedure);
        boolean hadResults = this.Execute(CommandTypeInfo.StoredProcedure);
        if (hadResults) {
            DBBeanReader dal = new DBBeanReader(this.statement, SPMetaInfo);
            ArrayList<ArrayList<?>> results = dal.Read(outputType);
            if (results.size() > 0) {
                return (ArrayList<T>) results.get(0);
            }
        }
        return null;
    }

    /**
     * Unlike the bean methods, this produces JSON even without a result set, provided there is an
     * update count or the procedure declares a return value.
     */
    public JSONObject executeToJson(String commandText, CommandTypeInfo commandType) throws Exception {
        setCommand(commandText, commandType);
        boolean hadResults = this.Execute(commandType);
        // Returns null only when all three are absent: no result set, getUpdateCount() equal to -1
        // (no more results), and no return parameter.
        if (!hadResults && statement.getUpdateCount() == -1 && !SPMetaInfo.hasReturn) {
            return null;
        }
        DBJsonReader dbJsonReader = new DBJsonReader(statement, SPMetaInfo);
        return dbJsonReader.Read();
    }

    /**
     * Same flow as executeSP, but the command is SQL text whose $name placeholders findTSQLInfo
     * rewrites to "?" markers.
     */
    public ArrayList<ArrayList<?>> executeSQL(String sql, Class<?>... outputType) throws Exception {
        setCommand(sql, CommandTypeInfo.TSQL);
        boolean hadResults = this.Execute(CommandTypeInfo.TSQL);
        if (hadResults) {
            DBBeanReader dal = new DBBeanReader(this.statement, SPMetaInfo);
            return dal.Read(outputType);
        }
        return null;
    }

    /**
     * Single-type variant returning the first mapped result set, or null when there is none.
     */
    public <T> ArrayList<T> executeSQL(String sql, Class<T> outputType) throws Exception {
        setCommand(sql, CommandTypeInfo.TSQL);
        boolean hadResults = this.Execute(CommandTypeInfo.TSQL);
        if (hadResults) {
            DBBeanReader dal = new DBBeanReader(this.statement, SPMetaInfo);
            ArrayList<ArrayList<?>> results = dal.Read(outputType);
            if (results.size() > 0) {
                return (ArrayList<T>) results.get(0);
            }
        }
        return null;
    }

    /**
     * Uses executeUpdate and returns the affected row count; generated keys are not requested.
     */
    public int executeSQL(String sql) throws Exception {
        setCommand(sql, CommandTypeInfo.TSQL);
        return this.TSQLExecuteUpdate();
    }

    /**
     * Returns generated keys, or the rows of a statement ending in "RETURNING *", as built by
     * TSQLExecuteInsert; returns null when there are none.
     */
    public List<Object> insert(String commandText) throws Exception {
        setCommand(commandText, CommandTypeInfo.TSQL);
        return this.TSQLExecuteInsert();
    }

    /**
     * Prepares and binds without executing and returns the statement's toString(), whose content
     * depends on the driver. The prepared statement stays in the statement field until the next
     * command or close().
     */
    public String insertTSQL(String commandText, boolean returnKeys) throws Exception {
        setCommand(commandText, CommandTypeInfo.TSQL);
        if (returnKeys) {
            statement = conn.prepareStatement(SPMetaInfo.sqlCall, Statement.RETURN_GENERATED_KEYS);
        } else {
            statement = conn.prepareStatement(SPMetaInfo.sqlCall);
        }
        this.fillParameter(SPMetaInfo, (PreparedStatement) statement);
        return statement.toString();
    }

//endregion

//region Others

    @Override
    public void close() {
        try {
            if (statement != null && !statement.isClosed()) {
                statement.close();
                statement = null;
            }
            // Only an owned connection is closed. For PostgreSQL, auto-commit is switched back on
            // first, undoing SPExecute. Under JDBC rules, turning auto-commit on during an open
            // transaction commits that transaction.
            if (autoClose && conn != null && !conn.isClosed()) {
                if (DBType == DBTypeInfo.PostgreSQL) {
                    conn.setAutoCommit(true);
                }
                conn.close();
            }
        } catch (SQLException e) {
            Debugger.LogFactory.error("Close DB error", e);
        }
    }

    /**
     * The previous statement is closed before SPMetaInfo is replaced, so its results cannot be
     * read after a new command is set. Both lookups return cached SPInfo objects shared with other
     * helpers, so changing one affects every user of the same command.
     */
    private void setCommand(String commandText, CommandTypeInfo commandType)
            throws SQLException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Debugger.LogFactory.trace("setCommand:" + commandText);
        if (statement != null) {
            statement.close();
        }
        if (commandType == CommandTypeInfo.StoredProcedure) {
            SPMetaInfo = this.findSPInfo(commandText);
        } else {
            SPMetaInfo = this.findTSQLInfo(commandText);
        }
    }

//endregion

//region Private

    private boolean Execute(CommandTypeInfo commandType) throws Exception {
        // Any command type other than TSQL takes the procedure path.
        switch (commandType) {
            case TSQL:
                return this.TSQLExecute();
            default:
                return this.SPExecute();
        }
    }

    private boolean SPExecute() throws Exception {
        // sqlCall is the call string buildSPCallString built and cached with the metadata.
        CallableStatement callableStatement = conn.prepareCall(SPMetaInfo.sqlCall);
        this.statement = callableStatement;
        // Auto-commit is switched off before each PostgreSQL procedure call; close() switches it
        // back on.
        if (DBType == DBTypeInfo.PostgreSQL) {
            conn.setAutoCommit(false);
        }
        fillParameter(SPMetaInfo, callableStatement);
        Debugger.LogFactory.trace("SPExecute:{}", statement.toString());
        // execute() returns true only when the first result is a ResultSet, which decides whether
        // the public methods read results.
        return callableStatement.execute();
    }

    private boolean TSQLExecute() throws Exception {
        PreparedStatement preparedStatement;
        // Generated keys are requested whenever "INSERT " appears anywhere in the upper-cased
        // text. For example, "insert into t values(?)" matches, while "INSERT" followed by a
        // newline does not.
        if (SPMetaInfo.sqlCall.toUpperCase().indexOf("INSERT ") >= 0) {
            preparedStatement = conn.prepareStatement(SPMetaInfo.sqlCall, Statement.RETURN_GENERATED_KEYS);
        } else {
            preparedStatement = conn.prepareStatement(SPMetaInfo.sqlCall);
        }
        this.statement = preparedStatement;
        fillParameter(SPMetaInfo, preparedStatement);
        Debugger.LogFactory.trace("TSQLExecute:{}", statement.toString());
        return preparedStatement.execute();
    }

    private int TSQLExecuteUpdate() throws Exception {
        PreparedStatement preparedStatement = conn.prepareStatement(SPMetaInfo.sqlCall);
        this.statement = preparedStatement;
        fillParameter(SPMetaInfo, preparedStatement);
        Debugger.LogFactory.trace("TSQLExecuteUpdate:{}", statement.toString());
        return preparedStatement.executeUpdate();
    }

    private List<Object> TSQLExecuteInsert() throws Exception {
        PreparedStatement preparedStatement;
        // Only text ending exactly in "RETURNING *" runs as a query; a trailing semicolon or space
        // sends it down the generated-keys path instead.
        if (SPMetaInfo.sqlCall.endsWith("RETURNING *")) {
            preparedStatement = conn.prepareStatement(SPMetaInfo.sqlCall);
        } else {
            preparedStatement = conn.prepareStatement(SPMetaInfo.sqlCall, Statement.RETURN_GENERATED_KEYS);
        }
        this.statement = preparedStatement;
        fillParameter(SPMetaInfo, preparedStatement);
        Debugger.LogFactory.trace("TSQLExecuteInsert:{}", statement.toString());
        ResultSet rs;
        if (SPMetaInfo.sqlCall.endsWith("RETURNING *")) {
            rs = preparedStatement.executeQuery();
        } else {
            preparedStatement.executeUpdate();
            rs = this.statement.getGeneratedKeys();
        }
        List<Object> identityList = new ArrayList<>();
        // Only the first column of each row is kept, so with "RETURNING *" that is the table's
        // first column.
        while (rs.next()) {
            identityList.add(rs.getObject(1));
        }
        rs.close();
        // An empty key list becomes null rather than an empty list.
        if (identityList.size() == 0) {
            return null;
        }
        return identityList;
    }

    /**
     * Binds parameters of a SQL-text command in one of two modes, chosen by the metadata
     * findTSQLInfo produced.
     */
    private void fillParameter(SPInfo spMeta, PreparedStatement stmt) throws Exception {
        if (spMeta.parameterList.size() > 0) {
            // Index mode applies when the metadata came from ParameterMetaData, which names every
            // parameter "?", that is, when the SQL used plain "?" markers.
            boolean indexModel = spMeta.parameterList.get(0).parameterName.equalsIgnoreCase("?");
            int length = spMeta.parameterList.size();
            // PreparedStatement 采用 索引模式
            SPParameterInfo passedParam = null;
            SPParameterInfo param = null;
            // In index mode, marker i receives the i-th added value whatever its name. For
            // example, after adding a=1 then b=2, marker 1 gets 1 and marker 2 gets 2. With fewer
            // added values than markers, keys.get(i) throws IndexOutOfBoundsException.
            List<String> keys = new ArrayList<>(inputParameterList.keySet());
            for (int i = 0; i < length; i++) {
                if (indexModel) {
                    String paramKey = keys.get(i);
                    passedParam = inputParameterList.get(buildParamKey(paramKey));
                    // The raw value is bound without a target type, so no BIT, array, struct or
                    // date conversion happens in index mode.
                    stmt.setObject(i + 1, passedParam.parameterValue);
                } else {
                    param = spMeta.parameterList.get(i);
                    // Named mode looks values up by the placeholder name; a placeholder with no
                    // added value throws IllegalArgumentException before execution.
                    passedParam = inputParameterList.get(buildParamKey(param.parameterName));
                    if (passedParam == null) {
                        throw new IllegalArgumentException("Missing value for param:" + param.parameterName);
                    }
                    setObject(stmt, i + 1, passedParam.parameterValue, param);
                }

            }
        }
    }

    /**
     * Values whose text starts with "{", or does not start with "[", are returned unchanged. A
     * JSON array becomes a java.sql.Array of the element type, which is sqlTypeName with a
     * trailing "[]" removed; for example "mytype[]" becomes "mytype". When that type has columns,
     * each element object is turned into a row literal by toSQLStruct; otherwise the elements are
     * used as they are.
     */
    public Object toSQLArray(SPParameterInfo param, Object value) throws Exception {
        String item = value.toString();
        String elementType = Utility.TrimEnd(param.sqlTypeName, "[]");
        // The type lookup runs before the format checks, so even a pass-through value causes a
        // metadata read on first use of the type.
        TableInfo typeInfo = findTypeInfo(elementType);
        if (item.startsWith("{")) {
            return value;
        }
        if (item.startsWith("[")) {
            JSONArray array = new JSONArray(item);
            Object[] list = new Object[array.length()];
            if (typeInfo.columnList.size() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    list[i] = toSQLStruct(elementType, array.getJSONObject(i));
                }
            } else {
                for (int i = 0; i < array.length(); i++) {
                    list[i] = array.get(i);
                }
            }
            return conn.createArrayOf(elementType, list);
        }
        return value;
    }

    /**
     * Turns a JSON object into a composite literal "(v1,v2,...)". Columns are visited in metadata
     * order: a key that is present becomes a double-quoted value, and a missing key becomes an
     * empty slot. Example with columns (id, name) and {"name":"a\"b"}: id is missing and gives an
     * empty slot, and name gives "a""b", so the result is (,"a""b"). Key matching is
     * case-sensitive, and input not starting with "{" is returned unchanged.
     */
    public Object toSQLStruct(String sqlTypeName, Object value) throws Exception {
        TableInfo structInfo = findTypeInfo(sqlTypeName);
        String item = value.toString();
        if (item.startsWith("{")) {
            List<String> valueList = new ArrayList<>();
            JSONObject json = new JSONObject(item);
            Set keyList = json.keySet();
            SPParameterInfo childParam;
            for (ColumnInfo column : structInfo.columnList) {
                if (keyList.contains(column.columnName)) {
                    childParam = new SPParameterInfo();
                    childParam.sqlTypes = column.sqlType;
                    // For an array column the child carries the array's element type name, and
                    // buildPassedValue then routes the value to toSQLArray.
                    childParam.sqlTypeName = column.sqlType == Types.ARRAY ? column.getArrayElementTypeName() : column.sqlTypeName;
                    String output = buildPassedValue(json.get(column.columnName), childParam).toString();
                    // Embedded double quotes are doubled only for types in stringTypes; other
                    // values are quoted as they are.
                    if (stringTypes.contains(childParam.sqlTypes)) {
                        output = output.replace("\"", "\"\"");
                    }
                    valueList.add("\"" + output + "\"");
                } else {
                    valueList.add("");
                }

            }
            return "(" + Utility.Join(valueList, ",") + ")";
        }
        return value;
    }

    /**
     * BIT text true/t and false/f, in any case, become 1 and 0; other BIT text such as "yes"
     * passes through unchanged. ARRAY and STRUCT go to their converters, and a string or number
     * for TIMESTAMP or DATE is parsed by Utility.Parse. The BIT, array, struct and date branches
     * call toString, so the value must be non-null there; setObject checks for null before
     * calling.
     */
    private Object buildPassedValue(Object passValue, SPParameterInfo param) throws Exception {
        if (param.sqlTypes == Types.BIT) {
            String stringPassValue = passValue.toString();
            if (stringPassValue.equalsIgnoreCase("true") || stringPassValue.equalsIgnoreCase("t")) {
                return 1;
            } else if (stringPassValue.equalsIgnoreCase("false") || stringPassValue.equalsIgnoreCase("f")) {
                return 0;
            }
        } else if (param.sqlTypes == Types.ARRAY) {
            return toSQLArray(param, passValue);
        } else if (param.sqlTypes == Types.STRUCT) {
            return toSQLStruct(param.sqlTypeName, passValue);
        } else if ((param.sqlTypes == Types.TIMESTAMP || param.sqlTypes == Types.DATE)
                && (passValue instanceof String || passValue instanceof java.lang.Number)) {
            return Utility.Parse(passValue.toString());
        }
        return passValue;
    }

    /**
     * Null is bound with setNull using the metadata type; otherwise the value is converted where
     * needed and bound.
     */
    private void setObject(PreparedStatement stmt, int index, Object passValue, SPParameterInfo param) throws Exception {
        if (passValue == null) {
            stmt.setNull(index, param.sqlTypes);
        } else {
            // Converted BIT, array and struct values are bound without a target type, leaving the
            // driver to infer it from the Java object.
            if (param.sqlTypes == Types.ARRAY
                    || param.sqlTypes == Types.STRUCT
                    || param.sqlTypes == Types.BIT
            ) {
                stmt.setObject(index, buildPassedValue(passValue, param));
            } else if ((param.sqlTypes == Types.TIMESTAMP || param.sqlTypes == Types.DATE)
                    && (passValue instanceof String || passValue instanceof java.lang.Number)) {
                // MySQL receives the parsed date value without a target type; other databases also
                // get the metadata type code.
                if (DBType == DBTypeInfo.MySql) {
                    stmt.setObject(index, buildPassedValue(passValue, param));
                } else {
                    stmt.setObject(index, buildPassedValue(passValue, param), param.sqlTypes);
                }
            } else {
                // All other values pass the metadata type so the driver converts them; for
                // example, the String "42" is bound to an INTEGER parameter.
                stmt.setObject(index, passValue, param.sqlTypes);
            }
        }
    }

    /**
     * If the name's key is already taken, "_" plus the current milliseconds is appended and the
     * check repeats, for example "id" becoming "id_" followed by the time. A free name is returned
     * as given, with any @ or $ prefix kept.
     */
    protected String getUniqueSqlParameterName(String paramName) {
        String paramKey = buildParamKey(paramName);
        if (inputParameterList.containsKey(paramKey)) {
            return getUniqueSqlParameterName(paramName + "_" + System.currentTimeMillis());
        }
        return paramName;
    }

    /**
     * Binds procedure parameters in metadata order. PostgreSQL binds by position i+1, which counts
     * every metadata entry, including return and output entries. Other databases bind by parameter
     * name and convert through buildPassedValue.
     */
    private void fillParameter(SPInfo spMeta, CallableStatement stmt) throws Exception {
        if (spMeta.parameterList.size() > 0) {
            for (int i = 0; i < spMeta.parameterList.size(); i++) {
                SPParameterInfo param = spMeta.parameterList.get(i);
                String paramKey = buildParamKey(param.parameterName);
                String passParamName = param.parameterName;
                // Only input parameters receive values; an input the caller never added is set to
                // SQL NULL rather than rejected.
                if (inputParameterList.containsKey(paramKey) && param.parameterType == ParameterTypeInfo.procedureColumnIn) {
                    Object passValue = inputParameterList.get(paramKey).parameterValue;
                    if (DBType == DBTypeInfo.PostgreSQL) {
                        setObject(stmt, i + 1, passValue, param);
                    } else {
                        stmt.setObject(passParamName, buildPassedValue(passValue, param));
                    }
                } else if (param.parameterType == ParameterTypeInfo.procedureColumnIn) {
                    if (DBType == DBTypeInfo.PostgreSQL) {
                        stmt.setNull(i + 1, param.sqlTypes);
                    } else {
                        stmt.setNull(passParamName, param.sqlTypes);
                    }
                }
                // Output, in-out and return entries are registered so ReadOutputParameterList can
                // read them after execution, using the same position or name rule.
                if (param.parameterType == ParameterTypeInfo.procedureColumnOut
                        || param.parameterType == ParameterTypeInfo.procedureColumnInOut
                        || param.parameterType == ParameterTypeInfo.procedureColumnReturn
                ) {
                    if (DBType == DBTypeInfo.PostgreSQL) {
                        stmt.registerOutParameter(i + 1, param.sqlTypes);
                    } else {
                        stmt.registerOutParameter(passParamName, param.sqlTypes);
                    }
                }
            }
        }
    }

//endregion

//region SP TSQL

    public SPInfo findSPInfo(String spName) throws SQLException {
        // The whole key is lower-cased, so procedure names differing only in case share one cached
        // entry.
        String key = (dbUrl + "_SP_" + spName).toLowerCase();
        if (!CachedSPMeta.containsKey(key)) {
            SPInfo spMeta = new SPInfo();
            spMeta.dbName = dbUrl;
            spMeta.spName = spName;
            spMeta.type = CommandTypeInfo.StoredProcedure;

            DatabaseMetaData metaData = conn.getMetaData();
            // The name is used as a pattern with no catalog or schema filter. JDBC lists the
            // return value first and then the parameters in call order, which gives the positions
            // fillParameter binds by.
            ResultSet rs = metaData.getProcedureColumns(null, null, spName, null);
            SPParameterInfo parameter;
            while (rs.next()) {
                parameter = new SPParameterInfo();
                // SQL Server reports names with a leading "@", which is stripped so named binding
                // and reading use the bare name.
                parameter.parameterName = removeMSSQLPre(rs.getString("COLUMN_NAME"));
                parameter.parameterType = ParameterTypeInfo.convert(rs.getInt("COLUMN_TYPE"));
                parameter.sqlTypes = rs.getInt("DATA_TYPE");
                parameter.sqlTypeName = rs.getString("TYPE_NAME");
                // A return entry switches the call string to the "{? = call ...}" form and records
                // whether it returns a refcursor.
                if (parameter.parameterType == ParameterTypeInfo.procedureColumnReturn) {
                    spMeta.hasReturn = true;
                    spMeta.hasReturnRefcursor = parameter.isRefcursor();
                }
                spMeta.parameterList.add(parameter);
            }
            rs.close();
            // The call string is built once here and cached along with the metadata.
            spMeta.sqlCall = buildSPCallString(spMeta);

            Debugger.LogFactory.trace("Read SP Info:{}", spMeta);
            CachedSPMeta.put(key, spMeta);
        }
        return CachedSPMeta.get(key);
    }

    /**
     * Consumes the result set, printing each row to standard output as name:value pairs.
     */
    public void printResult(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            System.out.println();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                System.out.print(meta.getColumnName(i) + ":" + rs.getObject(i));
                System.out.print("  ");
            }
        }
    }

    /**
     * Only SQL Server names are trimmed, and only one leading "@" is removed.
     */
    private String removeMSSQLPre(String paramName) {
        if (DBType == DBTypeInfo.MicrosoftSQLServer) {
            if (paramName.startsWith("@")) {
                return paramName.substring(1);
            }
        }
        return paramName;
    }

    private static String buildParamKey(String paramName) {
        if (paramName.startsWith("@") || paramName.startsWith("$")) {
            return paramName.substring(1).toLowerCase();
        }
        return paramName.toLowerCase();
    }

    /**
     * Builds the call text with one "?" per parameter not marked ignored. With two kept parameters
     * and no return value, PostgreSQL gets "SELECT * from name(?,?)" and other databases get
     * "{call name(?,?)}". A return value gives "{? = call name(...)}" on every database, because
     * it is checked first.
     */
    private String buildSPCallString(SPInfo spMeta) throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        if (spMeta.parameterList.size() > 0) {
            for (SPParameterInfo parameter : spMeta.parameterList) {
                if (!parameter.isIgnore()) {
                    sb.append("?,");
                }
            }
            // When no parameter is kept the builder holds only "(", so nothing is deleted and the
            // result is "()".
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        sb.append(")");
        String paramTemplate = sb.toString();
        if (spMeta.hasReturn) {
            return String.format("{? = call %s%s}", spMeta.spName, paramTemplate);
        }
        if (DBType == DBTypeInfo.PostgreSQL) {
            return String.format("SELECT * from %s%s", spMeta.spName, paramTemplate);
        }
        return String.format("{call %s%s}", spMeta.spName, paramTemplate);
    }

    public SPInfo findTSQLInfo(String commandText) throws SQLException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The SQL text keeps its original case in the key, unlike procedure keys, and shares the
        // map with procedure metadata.
        String key = dbUrl.toLowerCase() + "_" + commandText;
        if (!CachedSPMeta.containsKey(key)) {
            Debugger.LogFactory.trace("Read TSQL Info:{}", key);
            SPInfo spMeta = new SPInfo();
            spMeta.dbName = dbUrl;
            spMeta.type = CommandTypeInfo.TSQL;
            spMeta.sqlCall = commandText;
            spMeta.spName = "TSQL";
            Collection<String> list = findTSQLParameters(commandText);
            SPParameterInfo parameter;
            // Each placeholder becomes an input parameter; without a "|" suffix it defaults to
            // VARCHAR. The type part is parsed as an integer, so non-numeric text throws
            // NumberFormatException.
            if (list.size() > 0) {
                for (String param : list) {
                    parameter = new SPParameterInfo();
                    // $name|sqlType or $name|sqlType::typeName
                    String[] paramMeta = param.split("\\|");
                    String paramName = paramMeta[0], replacement = "?";
                    parameter.parameterName = paramName;
                    parameter.parameterType = ParameterTypeInfo.procedureColumnIn;
                    if (paramMeta.length > 1) {
                        String[] parmTypes = paramMeta[1].split("::");
                        if (parmTypes.length > 1) {
                            parameter.sqlTypes = Integer.parseInt(parmTypes[0]);
                            parameter.sqlTypeName = parmTypes[1];
                            // The cast suffix stays in the SQL, so "$p|N::mytype" becomes
                            // "?::mytype".
                            replacement = "?::" + parameter.sqlTypeName;
                        } else {
                            parameter.sqlTypes = Integer.parseInt(paramMeta[1]);
                        }
                    } else {
                        parameter.sqlTypes = Types.VARCHAR;
                    }
                    spMeta.parameterList.add(parameter);
                    // Replaces every occurrence of "$name" that is followed by a quote, comma,
                    // semicolon, equals sign, closing parenthesis, whitespace or the end of the
                    // text; "$id" inside "$idx" is left alone. A name used twice appears twice in
                    // the list. The first pass replaces both occurrences and the second finds
                    // nothing. Both parameter entries then bind to the same value by name.
                    spMeta.sqlCall = spMeta.sqlCall.replaceAll(Pattern.quote("$" + param) + "(?![^\",;=\\)\\s])", Matcher.quoteReplacement(replacement));
                }
            } else {
                // Without placeholders, the statement is prepared only to read ParameterMetaData,
                // and each marker is named "?", which puts fillParameter into index mode.
                PreparedStatement preparedStatement = conn.prepareStatement(spMeta.sqlCall);
                ParameterMetaData metaList = preparedStatement.getParameterMetaData();
                for (int i = 1; i <= metaList.getParameterCount(); i++) {
                    parameter = new SPParameterInfo();
                    parameter.parameterName = "?";
                    parameter.parameterType = ParameterTypeInfo.procedureColumnIn;
                    parameter.sqlTypes = metaList.getParameterType(i);
                    spMeta.parameterList.add(parameter);
                }
                preparedStatement.close();
            }
            CachedSPMeta.put(key, spMeta);
        }
        return CachedSPMeta.get(key);
    }

//endregion

//region Column & Table Find

    public TableInfo findTypeInfo(String typeName) throws Exception {
        // Uses this helper's connection.
        return findTypeInfo(conn, typeName);
    }

    /**
     * Reads a composite type's attributes with getColumns, so a type is found only where the
     * driver lists its attributes as columns. A name such as "schema.type" is split at the first
     * dot. The cache key keeps the full name and the URL, lower-cased. Unlike findTableInfo, no
     * primary keys are marked and nested types are not expanded.
     */
    public static TableInfo findTypeInfo(Connection conn, String typeName) throws Exception {
        String key = (DBConnectionInfo.Parser(conn.getMetaData().getURL()).Url + "_TYPE_" + typeName).toLowerCase();

        if (!CachedTableMeta.containsKey(key)) {
            Debugger.LogFactory.trace("Read Type Info:{}", key);
            DatabaseMetaData meta = conn.getMetaData();

            String schemaName = null;
            int schemaIndex = typeName.indexOf(".");
            if (schemaIndex >= 0) {
                schemaName = typeName.substring(0, schemaIndex);
                typeName = typeName.substring(schemaIndex + 1);
            }

            ResultSet rsColumn = meta.getColumns(null, schemaName, typeName, null);

            TableInfo output = new TableInfo();

            output.name = typeName;

            output.columnList = DBBeanReader.read(rsColumn, ColumnInfo.class);

            rsColumn.close();

            CachedTableMeta.put(key, output);
        }
        return CachedTableMeta.get(key);
    }

    /**
     * Keyed by URL and current catalog. Names of tables and views from every schema are passed to
     * findTableInfo without their schema. The cached map itself is returned, so changes made by a
     * caller are seen by later callers.
     */
    public ConcurrentHashMap<String, TableInfo> findAllTableInfo() throws Exception {
        String key = (dbUrl + "_findAllTableInfo_" + conn.getCatalog()).toLowerCase();
        if (!CachedAllTableMeta.containsKey(key)) {
            Debugger.LogFactory.trace("Read All TABLE Info:{}", key);
            ConcurrentHashMap<String, TableInfo> output = new ConcurrentHashMap<>();
            DatabaseMetaData meta = conn.getMetaData();
            String[] types = {"TABLE", "VIEW"};
            ResultSet rs = meta.getTables(null, null, "%", types);
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                // Same-named tables in different schemas share one output entry; the later one
                // listed replaces the earlier.
                output.put(tableName, findTableInfo(tableName));
            }
            rs.close();
            CachedAllTableMeta.put(key, output);
        }
        return CachedAllTableMeta.get(key);
    }

    /**
     * Lists only entries the driver reports with table type "TYPE", loading each through
     * findTableInfo, so keys and nested types are filled too.
     */
    public ConcurrentHashMap<String, TableInfo> findAllTypeInfo() throws Exception {
        String key = (dbUrl + "_findAllTypeInfo_" + conn.getCatalog()).toLowerCase();
        if (!CachedAllTableMeta.containsKey(key)) {
            Debugger.LogFactory.trace("Read All Type Info:{}", key);
            ConcurrentHashMap<String, TableInfo> output = new ConcurrentHashMap<>();
            DatabaseMetaData meta = conn.getMetaData();
            String[] types = {"TYPE"};
            ResultSet rs = meta.getTables(null, null, "%", types);
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                output.put(tableName, findTableInfo(tableName));
            }
            rs.close();
            CachedAllTableMeta.put(key, output);
        }
        return CachedAllTableMeta.get(key);
    }

    /**
     * Splits an optional "schema." prefix at the first dot, reads the columns, marks primary-key
     * columns, then expands struct and struct-array columns before caching.
     */
    public TableInfo findTableInfo(String tableName) throws Exception {
        String key = (dbUrl + "_TABLE_" + tableName).toLowerCase();
        if (!CachedTableMeta.containsKey(key)) {
            Debugger.LogFactory.trace("Read TABLE Info:{}", key);
            DatabaseMetaData meta = conn.getMetaData();

            String schemaName = null;
            int schemaIndex = tableName.indexOf(".");
            if (schemaIndex >= 0) {
                schemaName = tableName.substring(0, schemaIndex);
                tableName = tableName.substring(schemaIndex + 1);
            }

            ResultSet rsColumn = meta.getColumns(null, schemaName, tableName, null);

            TableInfo output = new TableInfo();

            output.name = tableName;

            output.columnList = DBBeanReader.read(rsColumn, ColumnInfo.class);

            rsColumn.close();

            ResultSet rsKeys = meta.getPrimaryKeys(null, schemaName, tableName);
            while (rsKeys.next()) {
                for (ColumnInfo column : output.columnList) {
                    // Column 4 of getPrimaryKeys is COLUMN_NAME in JDBC; it is compared with each
                    // column name ignoring case.
                    if (column.columnName.equalsIgnoreCase(rsKeys.getString(4))) {
                        column.isKey = true;
                        break;
                    }
                }
            }
            rsKeys.close();

            // Nested types are expanded after the keys are marked, so cached entries already
            // contain their child column lists.
            findColumnInfo_ex(output.columnList);

            CachedTableMeta.put(key, output);
        }
        return CachedTableMeta.get(key);
    }

    /**
     * Keyed by exact column name. It throws when the table has no columns, which is how an unknown
     * table name shows up here.
     */
    public HashMap<String, ColumnInfo> getTableColumnList(String tableName) throws Exception {
        TableInfo table = findTableInfo(tableName);
        if (table == null || table.columnList == null || table.columnList.size() == 0) {
            throw new IllegalArgumentException("Specific table don't have any column:" + tableName);
        }
        HashMap<String, ColumnInfo> columnList = new HashMap<>();
        for (ColumnInfo column : table.columnList) {
            columnList.put(column.columnName, column);
        }
        return columnList;
    }

    /**
     * Attaches the type's column list to each STRUCT column and recurses into it, so nested
     * composites are described at every depth.
     */
    private void findColumnInfo_ex(List<ColumnInfo> columnList) throws Exception {
        for (ColumnInfo column : columnList) {
            if (column.sqlType == Types.STRUCT) {
                column.columnList = findTypeInfo(column.sqlTypeName).columnList;
                findColumnInfo_ex(column.columnList);
            }
            if (column.sqlType == Types.ARRAY
                    && column.getArrayElementType() == Types.STRUCT) {
                // The leading "_" is trimmed from the element type name, which is the PostgreSQL
                // naming for array types, before looking up the element's columns.
                column.columnList = findTypeInfo(Utility.TrimStart(column.getArrayElementTypeName(), "_")).columnList;
                findColumnInfo_ex(column.columnList);
            }
        }
    }

    /**
     * Cached per connection string; a temporary helper, closed by try-with-resources, is opened
     * only on a miss. SQL text keeps its case in the key, while procedure names are lower-cased.
     * The method lock makes concurrent callers wait, so a miss opens one connection rather than
     * one per caller. Command types other than TSQL and StoredProcedure cache nothing and return
     * null.
     */
    public static synchronized SPInfo findSPMetaInfo(String connectionString, String spName, CommandTypeInfo commandType) throws SQLException, ClassNotFoundException, IOException, NamingException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String key = ("findSPMetaInfo_" + connectionString + "_").toLowerCase() + (commandType == CommandTypeInfo.TSQL ? spName : spName.toLowerCase());
        if (!CachedSPMeta.containsKey(key)) {
            try (DBHelper helper = new DBHelper(connectionString)) {
                switch (commandType) {
                    case TSQL:
                        CachedSPMeta.put(key, helper.findTSQLInfo(spName));
                        break;
                    case StoredProcedure:
                        CachedSPMeta.put(key, helper.findSPInfo(spName));
                        break;
                }
            }
        }
        return CachedSPMeta.get(key);
    }

    /**
     * Same pattern for tables: a temporary connection on a miss, cached under the connection
     * string and table name lower-cased.
     */
    public static synchronized TableInfo findTableInfo(String connectionString, String tableName) throws Exception {
        String key = ("findTableInfo_" + connectionString + "_" + tableName).toLowerCase();
        if (!CachedTableMeta.containsKey(key)) {
            try (DBHelper helper = new DBHelper(connectionString)) {
                CachedTableMeta.put(key, helper.findTableInfo(tableName));
            }
        }
        return CachedTableMeta.get(key);
    }

    /**
     * Captures "$" and the characters after it up to a double quote, comma, semicolon, equals
     * sign, closing parenthesis or space, then drops the "$". For example, "where id = $id|4 and
     * name like $n" yields ["id|4", "n"]. Duplicates are kept in order.
     */
    public static ArrayList<String> findTSQLParameters(String content) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Pattern pattern = Pattern.compile("(\\$[^\",;=\\) ]*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(content);
        ArrayList<String> list = new ArrayList<>();
        while (matcher.find()) {
            String param = matcher.group();
            list.add(param.substring(1).trim());
        }
        return list;
    }

    /**
     * Builds column metadata from a result set, preferring the label so aliases appear. Positions
     * are zero-based, so column 1 gets position 0.
     */
    public static TableInfo findResultsColumnInfo(ResultSetMetaData rsMeta) throws SQLException {
        int numberOfColumns = rsMeta.getColumnCount();
        TableInfo tableMeta = new TableInfo();
        for (int i = 1; i <= numberOfColumns; i++) {
            ColumnInfo columnMeta = new ColumnInfo();
            String label = rsMeta.getColumnLabel(i);
            columnMeta.columnName = Utility.IsNullOrEmpty(label) ? rsMeta.getColumnName(i) : label;
            columnMeta.columnSize = rsMeta.getColumnDisplaySize(i);
            columnMeta.javaClassName = rsMeta.getColumnClassName(i);
            columnMeta.sqlTypeName = rsMeta.getColumnTypeName(i);
            columnMeta.sqlType = rsMeta.getColumnType(i);
            // Anything other than columnNoNulls, including columnNullableUnknown, counts as
            // nullable.
            columnMeta.nullable = rsMeta.isNullable(i) != ResultSetMetaData.columnNoNulls;
            columnMeta.autoIncrement = rsMeta.isAutoIncrement(i);
            columnMeta.position = i - 1;
            tableMeta.columnList.add(columnMeta);
        }
        return tableMeta;
    }

    /**
     * Maps lower-cased column names to the class's own declared fields; inherited fields are not
     * included. Fields marked IgnoreDBColumnAttribute are skipped. A non-empty DBColumnAttribute
     * columnName replaces the field name, and two fields with the same lower-cased name keep the
     * later one. The map is passed to Utility.addNeverExpiredMemoryCache under a key built from
     * the class name.
     */
    public static synchronized HashMap<String, FieldInfo> findClassFieldInfo(Class<?> type) throws Exception {
        String classKey = "$DBHelper$FindClassFieldInfo".concat(type.getName());
        return Utility.addNeverExpiredMemoryCache(classKey, new Operation<HashMap<String, FieldInfo>>(type) {
            @Override
            public HashMap<String, FieldInfo> call() throws Exception {
                HashMap<String, FieldInfo> fieldList = new HashMap<>();

                Class<?> type = (Class<?>) params[0];

                Debugger.LogFactory.trace(type.getName());
                for (Field field : type.getDeclaredFields()) {
                    IgnoreDBColumnAttribute ignoreAttribute = field.getAnnotation(IgnoreDBColumnAttribute.class);
                    if (ignoreAttribute == null) {
                        DBColumnAttribute columnAttribute = field.getAnnotation(DBColumnAttribute.class);
                        FieldInfo fieldMeta = new FieldInfo();
                        fieldMeta.field = field;
                        if (columnAttribute != null) {
                            String columnName = columnAttribute.columnName().length() == 0 ? field.getName() : columnAttribute.columnName();
                            // Entity fields also trigger the same lookup for the field's type; the
                            // returned map is not used here.
                            if (columnAttribute.isEntity()) {
                                findClassFieldInfo(field.getType());
                            }
                            fieldMeta.columnAttribute = columnAttribute;
                            fieldList.put(columnName.toLowerCase(), fieldMeta);
                        } else {
                            fieldList.put(field.getName().toLowerCase(), fieldMeta);
                        }
                    }
                }
                return fieldList;
            }
        });
    }

    /**
     * Reads output, in-out and return values after execution, keyed by buildParamKey. PostgreSQL
     * reads by position i+1, matching the registration order in fillParameter, and other databases
     * read by name. It returns an empty map when there are no parameters.
     */
    public static Map<String, Object> ReadOutputParameterList(SPInfo spMetaInfo, CallableStatement callableStatement, DBTypeInfo dbType) throws SQLException {
        Map<String, Object> outputParameterList = new HashMap<>();
        SPParameterInfo param;
        if (spMetaInfo.parameterList != null && spMetaInfo.parameterList.size() > 0) {
            for (int i = 0; i < spMetaInfo.parameterList.size(); i++) {
                param = spMetaInfo.parameterList.get(i);
                if (param.parameterType == ParameterTypeInfo.procedureColumnOut
                        || param.parameterType == ParameterTypeInfo.procedureColumnInOut
                        || param.parameterType == ParameterTypeInfo.procedureColumnReturn) {
                    if (dbType == DBTypeInfo.PostgreSQL) {
                        outputParameterList.put(buildParamKey(param.parameterName), callableStatement.getObject(i + 1));
                    } else {
                        outputParameterList.put(buildParamKey(param.parameterName), callableStatement.getObject(param.parameterName));
                    }
                }
            }
        }
        return outputParameterList;
    }

    /**
     * Casts the current statement to CallableStatement, so it expects the statement left by the
     * latest procedure call.
     */
    public Map<String, Object> getOutputParameterList() throws SQLException {
        return ReadOutputParameterList(SPMetaInfo, (CallableStatement) statement, DBType);
    }

    /**
     * Matches java.sql.Types constant names first, ignoring case, so "integer" gives
     * Types.INTEGER, and "date" or "char" resolve there before the map below is consulted. Then
     * the PostgreSQL map is checked with case-sensitive keys, so "int4" gives Types.INTEGER.
     * Anything unmatched falls back to VARCHAR.
     */
    public static int sqlTypeNameToType(String sqlTypeName) throws IllegalAccessException {
        for (Field field : java.sql.Types.class.getFields()) {
            if (field.getName().equalsIgnoreCase(sqlTypeName)) {
                return field.getInt(null);
            }
        }
        if (postgreSQLTypeNameToSQLType.containsKey(sqlTypeName)) {
            return postgreSQLTypeNameToSQLType.get(sqlTypeName);
        }
        return Types.VARCHAR;
    }

    /**
     * Keys are PostgreSQL internal type names; the quoted "\"char\"" key is separate from plain
     * "char".
     */
    public final static Map<String, String> postgreSQLTypeNameToJava = new HashMap<String, String>() {{
        put("bool", "boolean");
        put("\"char\"", "byte");
        put("int2", "short");
        put("int4", "int");
        put("int8", "long");
        put("float4", "float");
        put("float8", "double");
        put("char", "java.lang.String");
        put("varchar", "java.lang.String");
        put("text", "java.lang.String");
        put("name", "java.lang.String");
        put("bytea", "byte[]");
        put("date", "java.sql.Date");
        put("time", "java.sql.Time");
        put("timetz", "java.sql.Time");
        put("timestamp", "java.sql.Timestamp");
        put("timestamptz", "java.sql.Timestamp");
    }};
    /**
     * Consulted by sqlTypeNameToType only after no java.sql.Types name matched; lookups are
     * case-sensitive.
     */
    public final static Map<String, Integer> postgreSQLTypeNameToSQLType = new HashMap<String, Integer>() {{
        put("bool", Types.BOOLEAN);
        put("\"char\"", Types.CHAR);
        put("int2", Types.SMALLINT);
        put("int4", Types.INTEGER);
        put("int8", Types.BIGINT);
        put("float4", Types.REAL);
        put("float8", Types.FLOAT);
        put("char", Types.VARCHAR);
        put("varchar", Types.VARCHAR);
        put("text", Types.LONGVARCHAR);
        put("name", Types.VARCHAR);
        put("bytea", Types.BINARY);
        put("date", Types.DATE);
        put("time", Types.TIME);
        put("timetz", Types.TIME_WITH_TIMEZONE);
        put("timestamp", Types.TIMESTAMP);
        put("timestamptz", Types.TIMESTAMP_WITH_TIMEZONE);
    }};

    /**
     * Type codes map to Java type names as text, with boxed names for simple types and unqualified
     * names for Clob, Blob, Array and Struct; codes not listed give null from get.
     */
    public final static Map<Integer, String> sqlTypeToJava = new HashMap<Integer, String>() {{
        put(java.sql.Types.CHAR, "String");
        put(java.sql.Types.VARCHAR, "String");
        put(java.sql.Types.LONGVARCHAR, "String");
        put(java.sql.Types.NUMERIC, "java.math.BigDecimal");
        put(java.sql.Types.DECIMAL, "java.math.BigDecimal");
        put(java.sql.Types.BIT, "Boolean");
        put(java.sql.Types.TINYINT, "Byte");
        put(java.sql.Types.SMALLINT, "Short");
        put(java.sql.Types.INTEGER, "Integer");
        put(java.sql.Types.BIGINT, "Long");
        put(java.sql.Types.REAL, "Float");
        put(java.sql.Types.DOUBLE, "Double");
        put(java.sql.Types.FLOAT, "Double");
        put(java.sql.Types.BINARY, "Byte[]");
        put(java.sql.Types.VARBINARY, "Byte[]");
        put(java.sql.Types.LONGVARBINARY, "Byte[]");
        put(java.sql.Types.DATE, "java.util.Date");
        put(java.sql.Types.TIME, "java.util.Date");
        put(java.sql.Types.TIMESTAMP, "java.util.Date");
        put(java.sql.Types.CLOB, "Clob");
        put(java.sql.Types.BLOB, "Blob");
        put(java.sql.Types.ARRAY, "Array");
        put(java.sql.Types.STRUCT, "Struct");
    }};
//endregion
}
