package SolroRen.DB.DBHelper.Model;

public class DBConnectionInfo {

	// JDBC url without its query part, so no user or password
	public String Url;

	public static DBConnectionInfo Parser(String jdbcUrl) {
		DBConnectionInfo info = new DBConnectionInfo();
		// Everything from the first question mark on is dropped; a url without one is kept whole.
		int queryIndex = jdbcUrl.indexOf("?");
		info.Url = queryIndex >= 0 ? jdbcUrl.substring(0, queryIndex) : jdbcUrl;
		return info;
	}
}
