/*
 * Wraps a deferred call with its arguments; Utility caches its result per key.
 */
package SolroRen.DB.DBHelper.Model;

public abstract class Operation<T> {

	public Object[] params;

	public Operation(Object... params) {
		this.params = params;
	}

	public abstract T call() throws Exception;
}
