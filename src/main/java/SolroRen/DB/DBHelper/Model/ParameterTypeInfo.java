/*
 * Maps the JDBC procedure column kind codes of DatabaseMetaData onto named constants, so parameter
 * metadata can be handled as an enum.
 */
package SolroRen.DB.DBHelper.Model;

import java.sql.DatabaseMetaData;

public enum ParameterTypeInfo {
	procedureColumnUnknown(DatabaseMetaData.procedureColumnUnknown),
	procedureColumnIn(DatabaseMetaData.procedureColumnIn),
	procedureColumnInOut(DatabaseMetaData.procedureColumnInOut),
	procedureColumnResult(DatabaseMetaData.procedureColumnResult),
	procedureColumnOut(DatabaseMetaData.procedureColumnOut),
	procedureColumnReturn(DatabaseMetaData.procedureColumnReturn);

	private final int value;

	ParameterTypeInfo(int value) {
		this.value = value;
	}

	/**
	 * Scans the constants in order; a code matching none gives procedureColumnUnknown instead of
	 * null or an exception.
	 */
	public static ParameterTypeInfo convert(int value) {
		for (ParameterTypeInfo type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return procedureColumnUnknown;
	}
}
