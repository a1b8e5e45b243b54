/*
 * Receives Task snapshots: onProgress up to every 250 ms, onSummary up to every second.
 */
package it.medieval.a.transfer;

public interface TaskListener {
    void onProgress(TransferSpec transferSpec);

    void onSummary(TransferSpec transferSpec);
}
