/*
 * Callback contract that reports an operation's progress and its result, keyed by an int id.
 */
package best.app.forsharing;

public interface StatusListener
{

    void onProgress(int oid, Action data);

    void onResult(int oid, String label, boolean prefixById);

}
