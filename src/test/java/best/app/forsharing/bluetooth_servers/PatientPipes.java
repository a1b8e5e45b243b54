package best.app.forsharing.bluetooth_servers;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The test far ends' side of a shadow socket. Robolectric's shadow socket is a pair of Java pipes,
 * which fail a transfer while the thread last seen at the other end has ended (the app connects on
 * one thread and goes on on another); a real socket waits, and so do these wrappers, up to 20 s.
 */
public final class PatientPipes {
	private static final int TRIES = 400, PAUSE_MS = 50;

	private static void pause(final IOException e, final int tries, final String... waitable) throws IOException {
		boolean known = false;
		for (final String message : waitable)
			known |= message.equals(e.getMessage());
		if (!known || tries == TRIES)
			throw e;
		try {
			Thread.sleep(PAUSE_MS);
		} catch (final InterruptedException stop) {
			throw e;
		}
	}

	public static InputStream in(final InputStream in) {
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
						pause(e, tries, "Pipe broken", "Write end dead");
					}
				}
			}
		};
	}

	/** Written a byte at a time, so a failed write leaves nothing half sent to be sent again. */
	public static OutputStream out(final OutputStream out) {
		return new FilterOutputStream(out) {
			@Override
			public void write(final int b) throws IOException {
				for (int tries = 0; ; tries++) {
					try {
						out.write(b);
						return;
					} catch (final IOException e) {
						pause(e, tries, "Read end dead");
					}
				}
			}
		};
	}
}
