package best.app.forsharing.bluetooth_servers.opp_server;

import android.content.Context;

import best.app.forsharing.bluetooth_servers.ItemListener;

import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The remote device of the send tests: the project's OPP session serving a shadow socket's pipes
 * on a thread. Java's pipes refuse a transfer for a while when the thread last seen at the other
 * end has ended, which happens here each time the app hands the connection to another thread;
 * the far end waits that out instead of failing.
 */
public final class OppFarEnd {
	/** Paths of the received files, in order. */
	public final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

	private static void pause(IOException e, long start) throws IOException {
		if (System.currentTimeMillis() - start > 20000)
			throw e;
		try {
			Thread.sleep(5);
		} catch (InterruptedException ie) {
			throw e;
		}
	}

	public OppFarEnd(Context context, InputStream in, OutputStream out) {
		InputStream patientIn = new FilterInputStream(in) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				for (long start = System.currentTimeMillis();;)
					try {
						return super.read(b, off, len);
					} catch (IOException e) {
						pause(e, start);
					}
			}

			@Override
			public int read() throws IOException {
				for (long start = System.currentTimeMillis();;)
					try {
						return super.read();
					} catch (IOException e) {
						pause(e, start);
					}
			}
		};
		OutputStream patientOut = new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				for (long start = System.currentTimeMillis();;)
					try {
						out.write(b, off, len);
						return;
					} catch (IOException e) {
						pause(e, start);
					}
			}

			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}
		};
		final OppSession session = new OppSession(context, null, patientIn, patientOut, new ItemListener() {
			public void onItemStarted(String path, String name, byte[] hash, byte[] extra, long csize, long osize) {
			}

			public void onItemFinished(String path, String name, byte[] hash, byte[] extra, long csize, long osize) {
				received.add(new File(path, name).getPath());
			}
		});
		Thread server = new Thread() {
			public void run() {
				try {
					for (;;)
						session.serveOnce();
				} catch (Throwable e) {
				}
			}
		};
		server.setDaemon(true);
		server.start();
	}
}
