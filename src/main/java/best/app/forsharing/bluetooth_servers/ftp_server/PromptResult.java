/*
 * Hand-off between a thread waiting for the user's FTP access choice and the prompt activity that
 * sets it. setResult notifies one waiter under this object's monitor.
 */
package best.app.forsharing.bluetooth_servers.ftp_server;

final class PromptResult {
	
	public final FtpSession manager;
	
	private boolean allowed;
	private boolean readOnly;
	private boolean remember;
	
	public PromptResult(FtpSession manager) {
		this.manager = manager;
	}
	
	/**
	 * A timeout of zero or less waits until notified. If the time runs out, the flags keep their
	 * false defaults.
	 */
	public final synchronized void waitFor(long timeout) {
		try {
			if (timeout > 0) {
				wait(timeout);
			} else {
				wait();
			}
		} catch (final Throwable t) {
		}
	}
	
	public final synchronized void setResult(final boolean allowed, final boolean ro, final boolean remember) {
		this.allowed = allowed;
		this.readOnly = ro;
		this.remember = remember;
		notify();
	}
	
	public final synchronized boolean isAllowed() {
		return allowed;
	}
	
	public final synchronized boolean isReadOnly() {
		return readOnly;
	}
	
	public final synchronized boolean isRemember() {
		return remember;
	}
}
