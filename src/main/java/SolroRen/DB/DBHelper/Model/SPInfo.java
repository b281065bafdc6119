/*
 * Holds one stored procedure's names, call text, ordered parameter list, return flags and command
 * type, and prints it as a header line followed by one line per parameter.
 */
package SolroRen.DB.DBHelper.Model;

import SolroRen.DB.Config;

import java.util.ArrayList;
import java.util.List;

public class SPInfo {

	public String spName;
	public String dbName;
	public String sqlCall;
	public List<SPParameterInfo> parameterList = new ArrayList<>();
	public boolean hasReturn = false;
	public boolean hasReturnRefcursor = false;
	public CommandTypeInfo type = CommandTypeInfo.TSQL;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Header reads dbName.spName:sqlCall (hasReturn:hasReturnRefcursor).
		sb.append(String.format("%s.%s:%s (%s:%s)", dbName, spName, sqlCall, hasReturn, hasReturnRefcursor));
		sb.append(Config.NewLine);
		for (SPParameterInfo param : parameterList) {
			sb.append(param.toString());
			sb.append(Config.NewLine);
		}
		return sb.toString();
	}
}
