/*
 * Base for readers that work through one JDBC Statement and stored procedure metadata; the
 * constructor finds the database kind from the connection's product name.
 */
package SolroRen.DB.DBHelper;

import SolroRen.DB.DBHelper.Model.DBTypeInfo;
import SolroRen.DB.DBHelper.Model.SPInfo;
import SolroRen.DB.Utility;

import java.sql.SQLException;
import java.sql.Statement;

public abstract class DBReader {
  protected Statement statement;
  protected SPInfo spMetaInfo;
  protected DBTypeInfo DBType;

  public DBReader(Statement statement, SPInfo spMetaInfo) {
    this.statement = statement;
    this.spMetaInfo = spMetaInfo;
    try {
      // DBType is null when the product name matches no DBTypeInfo constant.
      this.DBType = Utility.enumParser(DBTypeInfo.class, statement.getConnection().getMetaData().getDatabaseProductName());
    } catch (SQLException e) {
      // Wrapped as unchecked, so subclass constructors need not declare SQLException.
      throw new IllegalStateException(e);
    }
  }
}
