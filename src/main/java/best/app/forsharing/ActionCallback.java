/*
 * Declares a single callback, execute2, with no arguments and no result.
 */
package best.app.forsharing;

public interface ActionCallback {
	public abstract void execute2();
}
