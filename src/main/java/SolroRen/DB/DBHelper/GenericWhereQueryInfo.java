package SolroRen.DB.DBHelper;

import SolroRen.DB.DBHelper.Model.ColumnInfo;
import SolroRen.DB.Utility;

import java.sql.Types;

/**
 * One "column" or "column.subQuery" key of a $where: subQuery is a field of a composite (STRUCT) column
 * or a key inside a json/jsonb column
 */
public class GenericWhereQueryInfo {
    private ColumnInfo column;
    private String subQuery;
    private String uniqueName;

    public GenericWhereQueryInfo(ColumnInfo column, String subQuery, String uniqueName) {
        this.column = column;
        this.subQuery = subQuery;
        this.uniqueName = uniqueName;
    }

    /**
     * @return column that the compared value has the type of
     */
    public ColumnInfo getValueColumn() {
        if (Utility.IsNullOrEmpty(subQuery)) {
            return column;
        }
        if (column.sqlType == Types.STRUCT) {
            return column.getStructElementColumn(subQuery);
        }
        // a key inside json is read as text
        ColumnInfo jsonKey = new ColumnInfo();
        jsonKey.columnName = subQuery;
        jsonKey.sqlType = Types.VARCHAR;
        jsonKey.sqlTypeName = "varchar";
        return jsonKey;
    }

    /**
     * @return SQL expression of the compared value
     */
    public String getColumnName() {
        if (Utility.IsNullOrEmpty(subQuery)) {
            return column.columnName;
        }
        if (column.sqlType == Types.STRUCT) {
            return String.format("(%s).%s", column.columnName, subQuery);
        }
        return String.format("%s->>'%s'", column.columnName, subQuery.replace("'", "''"));
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getSubQuery() {
        return subQuery;
    }
}
