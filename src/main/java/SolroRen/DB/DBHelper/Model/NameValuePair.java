/*
 * Holds one named value; both public fields can be reassigned.
 */
package SolroRen.DB.DBHelper.Model;

public class NameValuePair {

	public String id;
	public Object value;

	public NameValuePair(String id, Object value) {
		this.id = id;
		this.value = value;
	}
}
