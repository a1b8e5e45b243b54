/*
 * Runs the app's FtpSession on a new thread against the caller's streams, with item callbacks that
 * do nothing. The thread serves requests until the session reports it is no longer connected or a
 * request throws.
 */
package best.app.forsharing.bluetooth_servers.ftp_server;

import android.content.Context;

import best.app.forsharing.bluetooth_servers.ItemListener;
import best.app.forsharing.bluetooth_servers.PatientPipes;

import java.io.InputStream;
import java.io.OutputStream;

/** Serves one OBEX FTP client with the app's FtpSession on the given streams, for tests outside this package. */
public final class FtpSessionRunner {
	public static Thread serve(final Context context, final InputStream in, final OutputStream out) {
		final FtpSession session = new FtpSession(context, null, PatientPipes.in(in), PatientPipes.out(out), new ItemListener() {
			@Override public void onItemStarted(String path, String mime, byte[] hash, byte[] extra, long csize, long osize) { }
			@Override public void onItemFinished(String path, String mime, byte[] hash, byte[] extra, long csize, long osize) { }
		});
		final Thread thread = new Thread(() -> {
			try {
				// do-while serves one request before the first isConnected check, so the initial
				// connect request is handled before the session could report itself connected.
				do session.serveOnce(); while (session.isConnected());
			} catch (Exception e) {
			}
		});
		thread.start();
		return thread;
	}
}
