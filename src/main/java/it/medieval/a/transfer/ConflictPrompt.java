/*
 * Passes a conflict between a copied entry and the one already at its target from a worker thread,
 * which blocks in awaitAnswer, to whoever calls answer.
 */
package it.medieval.a.transfer;

import it.medieval.fs.core.FsEntry;

public final class ConflictPrompt {
    private ConflictAction action;
    // existing is the entry already at the target, copied the one being copied there.
    public final FsEntry existing;
    public final FsEntry copied;
    private boolean applyToAll;

    public enum ConflictAction {
        SKIP,
        RENAME,
        OVERWRITE
    }

    ConflictPrompt(FsEntry copied, FsEntry existing) {
        this.copied = copied;
        this.existing = existing;
        this.action = null;
        this.applyToAll = false;
    }

    /**
     * Returns at once if already answered; an interrupt also ends the wait, leaving getAction
     * possibly null.
     */
    final synchronized void awaitAnswer() {
        if (this.action == null) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * A null action is ignored, so a waiting thread stays blocked.
     */
    public final synchronized void answer(ConflictAction action, boolean applyToAll) {
        if (action != null) {
            this.action = action;
            this.applyToAll = applyToAll;
            notify();
        }
    }

    final synchronized ConflictAction getAction() {
        return this.action;
    }

    final synchronized boolean isApplyToAll() {
        return this.applyToAll;
    }
}
