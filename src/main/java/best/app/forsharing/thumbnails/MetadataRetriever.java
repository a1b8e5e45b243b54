/*
 * Wraps android.media.MediaMetadataRetriever through reflection, so callers work against fixed
 * method names whichever variant the platform offers. The shared Method and Field handles are
 * looked up once, on the first construction. Each instance owns one retriever object, and the
 * expected order of calls is: construct, optionally setMode, setDataSource, then captureFrame or
 * extractAlbumArt, then release. Every call passes on reflection exceptions to the caller.
 */
package best.app.forsharing.thumbnails;

import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class MetadataRetriever {
	private static Class<?> retrieverClass;
	private static Method setDataSourceMethod;
	private static Method extractAlbumArtMethod;
	private static Method captureFrameMethod;
	private static Method setModeMethod;
	private static Method releaseMethod;
	private static Field captureOnlyField;
	private static Field metadataOnlyField;
	private static boolean initialized;
	
	private static final synchronized boolean isInitialized() {
		return initialized;
	}
	
	private static final synchronized void initialize() {
		try {
			retrieverClass = Class.forName("android.media.MediaMetadataRetriever");
			
			try {
				captureOnlyField = retrieverClass.getField("MODE_CAPTURE_FRAME_ONLY");
				metadataOnlyField = retrieverClass.getField("MODE_GET_METADATA_ONLY");
				// The mode constants and setMode are optional; when any of them is missing, all
				// three are cleared and modes are not used.
				setModeMethod = retrieverClass.getMethod("setMode", Integer.TYPE);
			}
			catch (Exception e) {
				captureOnlyField = null;
				metadataOnlyField = null;
				setModeMethod = null;
			}
			
			try {
				captureFrameMethod = retrieverClass.getMethod("captureFrame");
			}
			catch (NoSuchMethodException e1) {
				// Falls back to getFrameAtTime when captureFrame is absent; if neither exists,
				// initialization stops and initialized stays false.
				captureFrameMethod = retrieverClass.getMethod("getFrameAtTime");
			}
			
			try {
				extractAlbumArtMethod = retrieverClass.getMethod("extractAlbumArt");
			}
			catch (NoSuchMethodException e2) {
				// Falls back to getEmbeddedPicture when extractAlbumArt is absent.
				extractAlbumArtMethod = retrieverClass.getMethod("getEmbeddedPicture");
			}
			
			releaseMethod = retrieverClass.getMethod("release");
			setDataSourceMethod = retrieverClass.getMethod("setDataSource", String.class);
			
			// Set only after every required lookup succeeded, so a failed attempt is retried on
			// the next construction.
			initialized = true;
		}
		catch (Throwable e) {
		}
	}
	
	public final int metadataOnlyMode;
	public final int captureFrameOnlyMode;
	private final Object retriever;
	
	public MetadataRetriever() throws IllegalAccessException, InstantiationException {
		if (!isInitialized()) {
			initialize();
		}
		
		this.retriever = retrieverClass.newInstance();
		// -1 marks a mode the platform does not define; setMode is a no-op in that case anyway.
		this.metadataOnlyMode = (metadataOnlyField != null) ? metadataOnlyField.getInt(this.retriever) : -1;
		this.captureFrameOnlyMode = (captureOnlyField != null) ? captureOnlyField.getInt(this.retriever) : -1;
	}
	
	public final void release() throws IllegalAccessException, InvocationTargetException {
		releaseMethod.invoke(this.retriever);
	}
	
	public final void setMode(int mode) throws IllegalAccessException, InvocationTargetException {
		if (setModeMethod != null) {
			setModeMethod.invoke(this.retriever, Integer.valueOf(mode));
		}
	}
	
	public final void setDataSource(String path) throws IllegalAccessException, InvocationTargetException {
		setDataSourceMethod.invoke(this.retriever, path);
	}
	
	public final Bitmap captureFrame() throws IllegalAccessException, InvocationTargetException {
		return (Bitmap) captureFrameMethod.invoke(this.retriever);
	}
	
	public final byte[] extractAlbumArt() throws IllegalAccessException, InvocationTargetException {
		return (byte[]) extractAlbumArtMethod.invoke(this.retriever);
	}
}
