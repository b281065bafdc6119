/*
 * Tells plain SQL text apart from stored procedure calls.
 */
package SolroRen.DB.DBHelper.Model;

public enum CommandTypeInfo {
	TSQL,
	StoredProcedure
}
