/*
 * Holds shared constants: timestamp patterns and the UTC zone, the platform line and file
 * separators, the default text encoding, and the reserved result column names that DBJsonReader
 * moves out of row data into a paging object.
 */
package SolroRen.DB;

import java.util.TimeZone;

public class Config {
  
  public static final String DefaultTimeFormat = "yyyy-MM-dd HH:mm:ss.SSSZZZ";
  public static final String ISO8601TimeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
  public static final TimeZone UTCTimeZone = TimeZone.getTimeZone("UTC");
  public static final String NewLine = System.getProperty("line.separator");
  public static final String DefaultEncoding = "UTF-8";
  public static final String Empty = "";
  public static final String Version = "2.2.1";
  public static final String ClassPath = "classpath:";
  /**
   * These three names are matched case-insensitively against result columns, and a matching column
   * never appears in row data.
   */
  public static final String keyTotalCount = "__pg_total_count";
  public static final String keyPageLimit = "__pg_limit";
  public static final String keyPageOffset = "__pg_offset";
  public static final String FileSeparator = System.getProperty("file.separator");
  public static final int MaxParallelThread = 10;  
}
