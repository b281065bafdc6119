package SolroRen.DB.DBHelper.Model;

// Names match DatabaseMetaData.getDatabaseProductName() without spaces, see Utility.enumParser
public enum DBTypeInfo {
	PostgreSQL,
	MySql,
	MicrosoftSQLServer
}
