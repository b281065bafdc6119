/*
 * Holds one shared SLF4J logger named "SolroRen.DB" for static use.
 */
package SolroRen.DB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Debugger {

  public static final Logger LogFactory = LoggerFactory.getLogger("SolroRen.DB");
}
