package SolroRen.DB.DBHelper.Model;

import SolroRen.DB.DBHelper.DBHelper;
import SolroRen.DB.Utility;

import java.sql.Types;
import java.util.List;

public class ColumnInfo {

	// column names of DatabaseMetaData.getColumns
	@DBColumnAttribute(columnName = "COLUMN_NAME")
	public String columnName;
	@DBColumnAttribute(columnName = "DATA_TYPE")
	public int sqlType;
	@DBColumnAttribute(columnName = "TYPE_NAME")
	public String sqlTypeName;
	@DBColumnAttribute(columnName = "COLUMN_SIZE")
	public int columnSize;
	public String javaClassName;
	@DBColumnAttribute(columnName = "IS_NULLABLE")
	public boolean nullable;
	@DBColumnAttribute(columnName = "IS_AUTOINCREMENT")
	public boolean autoIncrement;
	@DBColumnAttribute(columnName = "ORDINAL_POSITION")
	public int position;
	public boolean isKey;
	// fields of a composite (STRUCT) column
	public List<ColumnInfo> columnList;

	// PostgreSQL names an array type after its element with a leading "_"
	public String getArrayElementTypeName() {
		return Utility.TrimStart(sqlTypeName, "_");
	}

	public int getArrayElementType() throws IllegalAccessException {
		return DBHelper.sqlTypeNameToType(getArrayElementTypeName());
	}

	public ColumnInfo getStructElementColumn(String name) {
		for (ColumnInfo column : columnList) {
			if (column.columnName.equalsIgnoreCase(name)) {
				return column;
			}
		}
		return null;
	}

	public boolean isSqlJsonType() {
		return sqlTypeName.equalsIgnoreCase("json") || sqlTypeName.equalsIgnoreCase("jsonb");
	}

	public boolean isNumberType() {
		return DBHelper.numberTypes.contains(sqlType);
	}

	public boolean isDateType() {
		return sqlType == Types.DATE || sqlType == Types.TIME || isSqlTimeStampType();
	}

	public boolean isSqlTimeStampType() {
		return sqlType == Types.TIMESTAMP || sqlType == Types.TIMESTAMP_WITH_TIMEZONE;
	}

	// PostgreSQL reports serial columns with these type names
	public boolean isSerialType() {
		return sqlTypeName.equalsIgnoreCase("serial") || sqlTypeName.equalsIgnoreCase("bigserial");
	}

	// chkpass keeps passwords encrypted and is compared with the raw text
	public boolean isPasswordType() {
		return sqlTypeName.equalsIgnoreCase("chkpass");
	}
}
