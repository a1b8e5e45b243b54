package best.app.forsharing.bluetooth_servers.ftp_server;

import android.content.Context;

import best.app.forsharing.bluetooth_servers.ItemListener;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Serves one OBEX FTP client with the app's FtpSession on the given streams, for tests outside this package. */
public final class FtpSessionRunner {
	public static Thread serve(final Context context, final InputStream in, final OutputStream out) {
		final FtpSession session = new FtpSession(context, null, patient(in), patient(out), new ItemListener() {
			@Override public void onItemStarted(String path, String mime, byte[] hash, byte[] extra, long csize, long osize) { }
			@Override public void onItemFinished(String path, String mime, byte[] hash, byte[] extra, long csize, long osize) { }
		});
		final Thread thread = new Thread(() -> {
			try {
				do session.serveOnce(); while (session.isConnected());
			} catch (Exception e) {
			}
		});
		thread.start();
		return thread;
	}

	/**
	 * Robolectric's shadow socket is a pipe that fails a waiting reader once the thread that wrote
	 * last has ended (the app connects on one thread and lists on another); a real socket waits.
	 */
	private static InputStream patient(final InputStream in) {
		return new FilterInputStream(in) {
			@Override
			public int read() throws IOException {
				final byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
			}

			@Override
			public int read(final byte[] b, final int off, final int len) throws IOException {
				for (int tries = 0; ; tries++) {
					try {
						return super.read(b, off, len);
					} catch (final IOException e) {
						if (tries == 200 || !("Pipe broken".equals(e.getMessage()) || "Write end dead".equals(e.getMessage()))) throw e;
						try { Thread.sleep(50); } catch (final InterruptedException stop) { throw e; }
					}
				}
			}
		};
	}

	/**
	 * Writing fails likewise ("Read end dead") while the app's next reader thread has not read yet.
	 * Written a byte at a time, so a failed write leaves nothing half sent.
	 */
	private static OutputStream patient(final OutputStream out) {
		return new FilterOutputStream(out) {
			@Override
			public void write(final int b) throws IOException {
				for (int tries = 0; ; tries++) {
					try {
						out.write(b);
						return;
					} catch (final IOException e) {
						if (tries == 200 || !"Read end dead".equals(e.getMessage())) throw e;
						try { Thread.sleep(50); } catch (final InterruptedException stop) { throw e; }
					}
				}
			}
		};
	}
}
