/*
 * Callback that receives each ConflictPrompt so a handler can answer it.
 */
package it.medieval.a.transfer;

public interface ConflictListener {
    void onConflict(ConflictPrompt conflictPrompt);
}
