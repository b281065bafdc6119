/*
 * Describes one procedure parameter: its direction kind, value and SQL type, and whether it is
 * skipped or is a cursor.
 */
package SolroRen.DB.DBHelper.Model;

import java.sql.Types;

public class SPParameterInfo {
	
	public String parameterName;
	public ParameterTypeInfo parameterType;
	public Object parameterValue;
	public String sqlTypeName;
	public int sqlTypes;
	
	@Override
	public String toString() {
		return String.format("%s(%s)", parameterName, parameterType);
	}
	
	public boolean isIgnore() {
		return parameterType == ParameterTypeInfo.procedureColumnReturn || parameterType == ParameterTypeInfo.procedureColumnResult;
	}
	
	public boolean isRefcursor() {
		// A parameter is a cursor only when its JDBC type is OTHER and its type name equals
		// refcursor in any case.
		return sqlTypes == Types.OTHER && sqlTypeName.equalsIgnoreCase("refcursor");
	}
}
