/*
 * Holds a table name and its columns, starting with an empty list.
 */
package SolroRen.DB.DBHelper.Model;

import java.util.ArrayList;
import java.util.List;

public class TableInfo {

	public String name;
	public List<ColumnInfo> columnList = new ArrayList<>();
}
