/*
 * Generates file thumbnails on a low-priority background thread from a queue of entries taken from
 * a ThumbnailManager. run takes entries one at a time through nextTask. It serves each entry from
 * the in-memory cache or an existing cache file when it can. Otherwise it builds a drawable from
 * an APK icon, embedded album art, a captured video frame or a sampled image decode. Each drawable
 * it builds is stored in the default cache, passed to the listener and, when the cache directories
 * are ready, written to a file whose name sits in the static writingFiles set during the write;
 * one lock guards the currentStream reference and the cancelled flag, so cancelLoading can close
 * whatever stream a decode is reading. startLoading begins the work, and cancelLoading may be
 * called from another thread at any time.
 */
package best.app.forsharing.thumbnails;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import best.app.forsharing.FileIcons;
import best.app.forsharing.FileIcons.FileCategory;
import best.app.forsharing.WakeLockManager;

import it.medieval.fs.core.FsEntry;
import it.medieval.obex.filesystem.LocalFileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Extends Thread so the queue is processed off the caller's thread, at the minimum priority set in
 * the constructor.
 */
final class ThumbnailLoader extends Thread {

   // costanti
   private static final double invLog2 = (1.0 / java.lang.Math.log(2.0));

   // reflection su asset manager
   private static final Constructor<?> assetManagerCtor;
   /**
    * Both reflective handles stay null when the lookup fails, and createAssetManager then returns
    * null instead of throwing.
    */
   private static final Method addAssetPathMethod;
   static {
      Method m = null;
      Constructor<?> c = null;
      try {
         // addAssetPath lets an AssetManager read resources straight from an APK file path;
         // setAccessible is applied to both members before use.
         final Class<?> cls = Class.forName("android.content.res.AssetManager");
         c = cls.getConstructor();
         c.setAccessible(true);
         m = cls.getMethod("addAssetPath", new Class<?>[] { String.class });
         m.setAccessible(true);
      } catch (Throwable ex) {
      } finally {
         // Assigned in finally so the static finals are set exactly once whether or not the lookup
         // threw; a failure after the constructor lookup leaves c set but m null.
         assetManagerCtor = c;
         addAssetPathMethod = m;
      }
   }

   // memoria
   private final boolean lowMemory;

   // insiemi
   private static final HashSet<String> writingFiles = new HashSet<String>();

   // contesto
   private final Context context;
   /**
    * May be null; every use below checks it first.
    */
   private final ThumbnailCallback listener;
   /**
    * Taken entries are replaced with null in place rather than removed, so slot positions stay
    * stable for setQueuePosition; every access synchronizes on this list.
    */
   private final ArrayList<FsEntry> queue;
   /**
    * Set by startLoading and cleared when run returns; cancelLoading does nothing unless it is
    * set.
    */
   private final AtomicBoolean started;
   /**
    * Set to true only while holding the currentStream lock, so a decoder opening a stream either
    * sees the flag or has its new stream closed by cancelLoading.
    */
   private final AtomicBoolean cancelled;
   /**
    * Replaced rather than mutated when sampling changes, so cancelLoading calls
    * requestCancelDecode on whichever options the running decode uses.
    */
   private final AtomicReference<BitmapFactory.Options> decodeOptions;
   /**
    * At most one open stream at a time; it is swapped to null when closed.
    */
   private final AtomicReference<InputStream> currentStream;
   /**
    * The same reference object as the manager's currentItem, so the manager can see which entry is
    * being processed.
    */
   private final AtomicReference<FsEntry> currentTask;
   /**
    * Index of the last slot taken; -1 makes the next search start at slot 0.
    */
   private int queueCursor;
   /**
    * Entries still to take; nextTask returns null once this reaches zero, even if non-null slots
    * remain.
    */
   private int pendingCount;

   // costruttore
   public ThumbnailLoader(final Context context, final ThumbnailManager manager, final boolean lowMemory) {
      super();
      // Initialised here because run later calls acquireHold and releaseHold.
      WakeLockManager.init(context);
      // imposta priorità
      setPriority(MIN_PRIORITY);
      // inizializza
      this.lowMemory = lowMemory;
      this.context = context;
      started = new AtomicBoolean();
      cancelled = new AtomicBoolean();
      decodeOptions = new AtomicReference<BitmapFactory.Options>();
      currentStream = new AtomicReference<InputStream>();
      listener = ThumbnailManager.getListener(manager);
      queue = manager.getItems();
      queueCursor = -1;
      // Seeded with the manager's valid count, which nextTask's search relies on not exceeding the
      // non-null slots.
      pendingCount = manager.getValidCount();
      currentTask = manager.currentItem;
      // opzioni iniziali
      resetSampleSize();
   }

   // misura
   private static final double computeLogSize(final int width, final int height) {
      // Returns the base-2 log of the larger ratio between image size and DisplayConfig scale;
      // invLog2 turns natural logs into base 2. For a width 8 times horizontalScale and a height 3
      // times verticalScale the result is max(3.0, 1.58) = 3.0.
      final double scaleX = width / DisplayConfig.horizontalScale;
      final double scaleY = height / DisplayConfig.verticalScale;
      return java.lang.Math.max(java.lang.Math.log(scaleX) * invLog2,
         java.lang.Math.log(scaleY) * invLog2);
   }

   // ricava larghezza del raw (2 byte per pixel)
   private static final int computeRawWidth(final int fileSize, final int height, final int mode) {
      // Division binds before the unsigned shift, so this is bytes per row halved: a 19200-byte
      // file with height 40 gives 480 bytes per row and a width of 240. The mode argument does not
      // change the result.
      return fileSize / height >>> 1;
   }

   // asset manager
   private static final AssetManager createAssetManager(final String path) {
      // Needs both reflective handles; any failure while building the manager or adding the path
      // yields null.
      if ((assetManagerCtor != null) && (addAssetPathMethod != null)) {
         try {
            final AssetManager am = (AssetManager) assetManagerCtor.newInstance();
            addAssetPathMethod.invoke(am, path);
            return am;
         } catch (Throwable ex) {
         }
      }
      return null;
   }

   // avvia
   public final synchronized void startLoading() {
      // compareAndSet lets only the first of concurrent callers start the thread; cancelled is
      // cleared so an earlier cancel does not stop the new run.
      if (started.compareAndSet(false, true)) {
         cancelled.set(false);
         start();
      }
   }

   // estrae intero dopo il marcatore
   private static final int parseIntAfter(final String input, final String marker) {
      // Reads the text between marker and the next '-' or, when there is none, the next '.'. For
      // the name img-gH=40-mode=10.raw, marker -gH= yields 40 and marker -mode= yields 10. A
      // missing marker, empty text or non-numeric text gives -1.
      try {
         final int start = input.indexOf(marker);
         if (start >= 0) {
            final int index = start + marker.length();
            if (index < input.length()) {
               int end = input.indexOf('-', index);
               if (end < 0) {
                  end = input.indexOf('.', index);
               }
               if (end > index) {
                  return Integer.parseInt(input.substring(index, end));
               }
            }
         }
      } catch (Throwable ex) {
      }
      return -1;
   }

   // ridimensiona se eccede
   private static final Bitmap scaleBitmap(final Bitmap source, final int srcWidth, final int srcHeight,
      final int width, final int height) {
      // Scales only when the size exceeds the DisplayConfig dpi limits; after the scaled copy is
      // made the source is recycled, so callers use only the returned bitmap.
      if ((width > DisplayConfig.horizontalDpi) || (height > DisplayConfig.verticalDpi)) {
         final Matrix matrix = new Matrix();
         final Point size = computeScale(matrix, srcWidth, srcHeight, width, height, DisplayConfig.horizontalScale,
            DisplayConfig.verticalScale);
         final Bitmap scaled = Bitmap.createBitmap(source, 0, 0, size.x, size.y, matrix, true);
         source.recycle();
         return scaled;
      }
      return source;
   }

   // annulla
   public final synchronized void cancelLoading() {
      // Does nothing before startLoading. Clearing the queue first makes nextTask return null, so
      // the loop ends after the current entry.
      if (started.get()) {
         clearQueue();
         // Asks a decode that uses the current options to stop early.
         decodeOptions.get().requestCancelDecode();
         // Flag and close share the lock held by the stream openers, so an opener either sees
         // cancelled and stores null or has its freshly opened stream closed here.
         synchronized (currentStream) {
            cancelled.set(true);
            closeStream();
         }
         // Clears the current entry and reports it as no longer in progress; the compare-and-set
         // in notifyTaskState keeps this from being reported twice.
         notifyTaskState(currentTask.get(), false);
      }
      return;
   }

   // legge bitmap raw
   private final Bitmap readRawBitmap(final Margins info) {
      // Reads the file into a buffer of the byte size recorded by readRawInfo, then closes the
      // stream whether or not the read succeeded.
      byte[] data = null;
      try {
         data = new byte[info.right];
         currentStream.get().read(data);
      } catch (Throwable ex) {
      } finally {
         closeStream();
      }
      Bitmap bitmap = null;
      if (data != null) {
         try {
            // Copies the bytes as raw pixels into a bitmap with the parsed dimensions and the
            // config from configForType; a size mismatch throws and yields null.
            bitmap = Bitmap.createBitmap(info.left, info.top, configForType(info.bottom));
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
         } catch (Throwable ex) {
            bitmap = null;
         }
      }
      return bitmap;
   }

   // restituisce se avviato
   public final boolean isStarted() {
      return started.get();
   }

   // decodifica dal sorgente dell'elemento
   private final Bitmap decodeFromTask(final FsEntry item) {
      // Opens the entry through its own source, so entries that are not local files work too; the
      // current decodeOptions decide whether only bounds or a sampled bitmap are decoded.
      Bitmap bmp = null;
      try {
         synchronized (currentStream) {
            currentStream.set(
               cancelled.get() ? null
                  : item.getSource().openInput(item.copyPath(), item.getFileName(), item.getSize()));
         }
         bmp = decodeCurrentStream();
      } catch (Throwable ex) {
      }
      return bmp;
   }

   // decodifica file raw o immagine
   private final Bitmap decodeFile(final File file) {
      // Tries the raw layout first, which applies only to .raw names carrying both markers, then
      // falls back to a normal decode.
      Bitmap bmp = decodeRawFile(file);
      if (bmp == null) {
         bmp = decodeFileStream(file);
      }
      return bmp;
   }

   // decodifica byte
   private final Bitmap decodeBytes(final byte[] bytes) {
      // Uses the current decodeOptions, so with bounds-only options it returns null and fills
      // outWidth and outHeight instead.
      try {
         return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions.get());
      } catch (Throwable ex) {
      }
      return null;
   }

   // chiude stream corrente
   private final void closeStream() {
      // getAndSet makes the close happen once even when the decoder and cancelLoading both reach
      // it.
      final InputStream is = currentStream.getAndSet(null);
      if (is != null) {
         try {
            is.close();
         } catch (Throwable ex) {
         }
      }
   }

   // calcola scala
   private static final Point computeScale(final Matrix matrix, final int srcWidth, final int srcHeight,
      final int dstWidth, final int dstHeight, final double horizontal, final double vertical) {
      // computa scala
      final double ratio = (double) srcHeight / srcWidth;
      // Height that keeps the source aspect ratio at the destination width, rounded; it is capped
      // at dstHeight, and a non-positive value falls back to dstHeight.
      int height = (int) (dstWidth * ratio + 0.5);
      // verifica altezza
      if ((height <= 0) || (height >= dstHeight)) {
         height = dstHeight;
      }
      // setta scale
      final float sx, sy;
      // Fits the image into a horizontal by vertical box. With a 400 by 300 source, a 400 by 300
      // destination and a 100 by 100 box, scaledH is 75, so sx and sy are both 0.25 and the result
      // is 100 by 75. A 300 by 400 source gives scaledH 133, over the box, so the vertical limit
      // applies: sx = 100/1.333/300 = 0.25 and sy = 100/400 = 0.25, a 75 by 100 result.
      final double scaledH = horizontal * ratio;
      if (scaledH > vertical) {
         sx = (float) (vertical / ratio / dstWidth);
         sy = (float) (vertical / height);
      } else {
         sx = (float) (horizontal / dstWidth);
         sy = (float) (scaledH / height);
      }
      // setta matrice
      matrix.setScale(sx, sy);
      // ritorna size
      return new Point(dstWidth, height);
   }

   // pubblica bitmap
   private final Drawable publishBitmap(final FsEntry item, String key, final Bitmap bmp) {
      // A null bitmap passes through as null, so nothing is cached or notified.
      return publishDrawable(item, key, bmp != null ? new BitmapDrawable(bmp) : null);
   }

   // salva in cache e notifica
   private final Drawable publishDrawable(final FsEntry item, String key, final Drawable drw) {
      // Stores under the entry key before notifying, so a later cache lookup in run finds it
      // without regenerating.
      if (drw != null) {
         ThumbnailManager.defaultCache.store(key, drw);
         notifyDrawable(item, drw);
      }
      return drw;
   }

   // adatta campionamento
   private final void adjustSampling(final int width, final int height) {
      // Truncates the base-2 log, so a ratio of 6 (log 2.58) becomes 2 and inSampleSize 4; ratios
      // under 2 give 0 and a full-resolution decode.
      setSampleSize((int) computeLogSize(width, height));
   }

   // aggiorna elemento in elaborazione e notifica
   private final void notifyTaskState(final FsEntry item, final boolean process) {
      // Process true moves currentTask from null to item, and false moves it from item back to
      // null; the listener hears only of a real change, so the repeated false calls in run report
      // the end once.
      if ((item != null) && (currentTask.compareAndSet(process ? null : item, process ? item : null))) {
         if (listener != null) {
            listener.onResult(item, process);
         }
      }
   }

   // salva bitmap su file
   private static final boolean saveBitmap(final Bitmap source, final File file) {
      FileOutputStream stream = null;
      boolean success = false;
      try {
         // determina formato
         final boolean alpha = source.hasAlpha();
         final Bitmap.Config config = source.getConfig();
         // Bitmaps with alpha are saved as PNG to keep transparency, and the rest as JPEG, both at
         // quality 100.
         final Bitmap.CompressFormat format = alpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
         // segna file in scrittura
         synchronized (writingFiles) {
            // The name stays listed for the whole write and is removed in finally, so isWriting
            // reports true while the file is incomplete.
            writingFiles.add(file.getName());
         }
         // salva bitmap
         stream = new FileOutputStream(file);
         if (config != null) {
            success = source.compress(format, 100, stream);
         } else {
            // A bitmap whose config is unknown is first copied into ARGB_8888 or RGB_565; that
            // copy is compressed and then recycled.
            final Bitmap.Config cfg = alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            final Bitmap tmp = source.copy(cfg, false);
            success = tmp.compress(format, 100, stream);
            tmp.recycle();
         }
      } catch (Throwable ex) {
         // Any failure, including opening the file, returns false, and run then deletes the file.
         success = false;
      } finally {
         if (stream != null) {
            try {
               stream.flush();
            } catch (Throwable ex) {
            }
            try {
               stream.close();
            } catch (Throwable ex) {
            }
         }
         synchronized (writingFiles) {
            writingFiles.remove(file.getName());
         }
      }
      return success;
   }

   // imposta sample size
   private final void setSampleSize(final int logSize) {
      // A positive log becomes a power-of-two inSampleSize, so 3 gives 8; zero or a negative value
      // leaves default options, which decode at full size. Fresh options also drop any bounds-only
      // flag left from decodeBounds.
      final BitmapFactory.Options opts = new BitmapFactory.Options();
      if (logSize > 0) {
         opts.inSampleSize = 1 << logSize;
      }
      decodeOptions.set(opts);
   }

   // verifica se bitmap diversa
   private static final boolean hasOtherBitmap(final Drawable drw, final Bitmap bmp) {
      // Returns false for drawables that are not BitmapDrawable, so run treats such icons like the
      // default icon and discards them.
      return (drw instanceof BitmapDrawable) && (((BitmapDrawable) drw).getBitmap() != bmp);
   }

   // salva drawable su file
   private static final boolean saveDrawable(final Drawable drw, final File file) {
      // Only BitmapDrawable can be written; any other drawable reports failure.
      return (drw instanceof BitmapDrawable) ? saveBitmap(((BitmapDrawable) drw).getBitmap(), file) : false;
   }

   // verifica se file in scrittura
   public static final boolean isWriting(final String key) {
      // Keys are file names, the same value saveBitmap records from file.getName().
      synchronized (writingFiles) {
         return writingFiles.contains(key);
      }
   }

   // config per modalità raw
   private static final Bitmap.Config configForType(final int flags) {
      // Mode 10 selects RGB_565; every other mode decodes as ARGB_4444.
      switch (flags) {
         case 10:
            return Bitmap.Config.RGB_565;
         default:
            return Bitmap.Config.ARGB_4444;
      }
   }

   // ricava info del raw dal nome
   private static final Margins readRawInfo(final File file) {
      // Recognised only for names ending in .raw that carry both -gH= and -mode= values; the
      // height comes from the name and the width from the file length, and a missing value, empty
      // file or zero width gives null.
      try {
         if (file != null) {
            final String name = file.getName();
            if (name.endsWith(".raw")) {
               final int gH = parseIntAfter(name, "-gH=");
               final int mode = parseIntAfter(name, "-mode=");
               if ((gH != -1) && (mode != -1)) {
                  final int fileSize = (int) file.length();
                  if (fileSize > 0) {
                     final int width = computeRawWidth(fileSize, gH, mode);
                     if (width > 0) {
                        return new Margins(width, gH, fileSize, mode);
                     }
                  }
               }
            }
         }
      } catch (Throwable ex) {
      }
      return null;
   }

   // decodifica file raw
   private final Bitmap decodeRawFile(final File file) {
      // A null info means the file is not in the raw layout, so decodeFile moves on to a normal
      // decode.
      final Margins info = readRawInfo(file);
      Bitmap bmp = null;
      if (info != null) {
         try {
            synchronized (currentStream) {
               currentStream.set(cancelled.get() ? null : new FileInputStream(file));
            }
            bmp = readRawBitmap(info);
         } catch (Throwable ex) {
         }
      }
      return bmp;
   }

   // decodifica file come stream
   private final Bitmap decodeFileStream(final File file) {
      // Used for existing cache files and indexed thumbnails; the cancelled check under the lock
      // keeps a cancelled loader from opening new files.
      Bitmap bmp = null;
      try {
         synchronized (currentStream) {
            currentStream.set(cancelled.get() ? null : new FileInputStream(file));
         }
         bmp = decodeCurrentStream();
      } catch (Throwable ex) {
      }
      return bmp;
   }

   // restituisce se ci sono elementi in attesa
   public final boolean hasPending() {
      // Both the count and the list are checked, because clearQueue empties the list and zeroes
      // the count together.
      synchronized (queue) {
         return (pendingCount > 0) && (!queue.isEmpty());
      }
   }

   // cancella file
   private static final void deleteFile(final File file) {
      // When immediate deletion fails, the file is scheduled for removal at VM exit instead.
      try {
         if (!file.delete()) {
            file.deleteOnExit();
         }
      } catch (Throwable ex) {
      }
   }

   // pulisce lista
   private final void clearQueue() {
      // Cursor and count are reset with the list under one lock, so nextTask never searches an
      // emptied list with a positive count.
      synchronized (queue) {
         queue.clear();
         queueCursor = -1;
         pendingCount = 0;
      }
      return;
   }

   // setta posizione
   public final void setQueuePosition(final int pos) {
      // Set one before pos because nextTask increments before reading, so slot pos is checked
      // first; an out-of-range pos is ignored.
      synchronized (queue) {
         if ((pos >= 0) && (pos < queue.size())) {
            queueCursor = pos - 1;
         }
      }
      return;
   }

   // restituisce prossimo elemento
   private final FsEntry nextTask() {
      // Searches forward from the slot after the cursor, wrapping to 0 at the end, for a non-null
      // entry, then nulls that slot and decrements the count. With slots [a, null, c], cursor 0
      // and count 1, it skips slot 1 and returns c from slot 2. The loop relies on pendingCount
      // never exceeding the number of non-null slots.
      synchronized (queue) {
         // cerca prossimo disponibile
         if (pendingCount > 0) {
            FsEntry item = null;
            final int size = queue.size();
            do {
               queueCursor++;
               if (queueCursor >= size) {
                  queueCursor = 0;
               }
               item = queue.get(queueCursor);
            } while (item == null);
            pendingCount--;
            queue.set(queueCursor, null);
            return item;
         }
         // fine
         return null;
      }
   }

   // opzioni solo dimensioni
   private final BitmapFactory.Options decodeBounds() {
      // A decode with these options returns no bitmap but fills outWidth and outHeight, which run
      // uses to choose a sample size. They become current, so cancelLoading can cancel this decode
      // too.
      final BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inJustDecodeBounds = true;
      decodeOptions.set(opts);
      return opts;
   }

   // azzera sample size
   private final void resetSampleSize() {
      setSampleSize(0);
   }

   // decodifica stream corrente
   private final Bitmap decodeCurrentStream() {
      // The stream is closed in finally, so each opened stream gets one decode attempt.
      try {
         return BitmapFactory.decodeStream(currentStream.get(), null, decodeOptions.get());
      } catch (Throwable ex) {
      } finally {
         closeStream();
      }
      return null;
   }

   // notifica drawable
   final void notifyDrawable(final FsEntry item, final Drawable drw) {
      // Suppressed after cancellation, so the listener gets no drawables once loading has been
      // cancelled.
      if ((listener != null) && (!cancelled.get())) {
         listener.onDrawable(item, drw);
      }
      return;
   }

   // esegue
   @Override
   public final void run() {
      // prepara cartelle di cache
      final boolean oky = ThumbnailManager.setupDirectories();
      // recupera icona predefinita per il confronto
      Bitmap logo = null;
      // The platform default activity icon bitmap is kept to recognise APKs whose icon lookup fell
      // back to it. When run ends, started is cleared whether or not there was work.
      final Resources res = context.getResources();
      final PackageManager pm = context.getPackageManager();
      final Drawable logot = pm.getDefaultActivityIcon();
      if (logot instanceof BitmapDrawable) {
         logo = ((BitmapDrawable) logot).getBitmap();
      } else {
         logo = null;
      }
      // indicizza miniature media
      if (lowMemory) {
         try {
            MediaThumbnailIndexer.indexThumbnails(context);
         } catch (Throwable ex) {
         }
      }
      // verifica se qualcosa da fare
      if (hasPending()) {
         // esegue
         try {
            // hold
            WakeLockManager.acquireHold();
            // esegue
            while (!cancelled.get()) {
               // restituisce task, verifica se valido
               final FsEntry item = nextTask();
               // A null entry means the count reached zero, either because the queue was drained
               // or because cancelLoading cleared it.
               if (item == null) {
                  break;
               }
               // setta a null
               currentTask.set(null);
               // Each break ends work on this entry, and the loop moves to the next one; the catch
               // below keeps one failing entry from stopping the thread.
               keyTask: {
                  try {
                     // risolve elemento
                     final FsEntry self = item.getSelf();
                     // The cache key, the key file and the beginLoad call all use this one name.
                     final String name = ThumbnailManager.keyOf(self);
                     // verifica se in cache
                     Drawable drw = ThumbnailManager.defaultCache.load(name, false);
                     if (drw != null) {
                        // notifica listener e continua ...
                        notifyDrawable(item, drw);
                        break keyTask;
                     }
                     // file di cache e stato del caricamento
                     final File keyFile = new File(ThumbnailManager.cacheDir, name);
                     // When this call chooses generation, the finally below always calls deliver
                     // for the same name, even if nothing was produced.
                     final int result = ThumbnailManager.beginLoad(name, keyFile, oky, this, item);
                     // 2: miniatura già su file, 0: da generare, altrimenti salta
                     if (result == 2) {
                        // notifica cambiamento stato
                        notifyTaskState(item, true);
                        try {
                           // Drops sampling left over from a previous entry, so the stored
                           // thumbnail decodes at full size.
                           resetSampleSize();
                           // decodifica
                           publishBitmap(item, name, decodeFileStream(keyFile));
                        } finally {
                           // fine
                           notifyTaskState(item, false);
                        }
                        // fine
                        break keyTask;
                     } else if (result != 0) {
                        // salta
                        break keyTask;
                     }
                     // notifica cambiamento stato
                     notifyTaskState(item, true);
                     // prende riferimento tipo di file
                     boolean success = false;
                     try {
                        final FileCategory type = FileIcons.getFileCategory(self);
                        // Only local APK, audio and video entries use file-path APIs; images from
                        // any source go through decodeFromTask.
                        final boolean local = self.getSource() == LocalFileProvider.getInstance();
                        if (local && (type == FileCategory.APP_ANDROID)) {
                           final String path = self.copyPath().toString() + self.getName();
                           final PackageInfo pak = pm.getPackageArchiveInfo(path, 8192);
                           if ((pak != null) && (pak.applicationInfo != null)) {
                              // Pointing both source dirs at the archive lets loadIcon and
                              // getApplicationIcon read resources from an APK that is not
                              // installed.
                              pak.applicationInfo.sourceDir = path;
                              pak.applicationInfo.publicSourceDir = path;
                              drw = pak.applicationInfo.loadIcon(pm);
                              // Fallbacks run only while the icon is still the default bitmap or
                              // not a bitmap: first getApplicationIcon, then, when the package
                              // declares an icon id, a Resources built over the archive's own
                              // AssetManager.
                              if (!hasOtherBitmap(drw, logo)) {
                                 drw = pm.getApplicationIcon(pak.applicationInfo);
                                 if ((!hasOtherBitmap(drw, logo)) && (pak.applicationInfo.icon != 0)) {
                                    final AssetManager am = createAssetManager(path);
                                    if (am != null) {
                                       try {
                                          final Resources apkr = new Resources(am, res.getDisplayMetrics(),
                                             res.getConfiguration());
                                          drw = apkr.getDrawable(pak.applicationInfo.icon);
                                       } finally {
                                          // The AssetManager is closed as soon as the drawable has
                                          // been loaded.
                                          am.close();
                                       }
                                    }
                                 }
                              }
                              // pubblica se icona diversa da quella predefinita
                              if (hasOtherBitmap(drw, logo)) {
                                 // Published and marked done before saving, so the listener gets
                                 // the icon without waiting for the file write; onPath is reported
                                 // only after a successful save.
                                 publishDrawable(item, name, drw);
                                 notifyTaskState(item, false);
                                 if (oky) {
                                    success = saveDrawable(drw, keyFile);
                                    if ((success) && (listener != null)) {
                                       listener.onPath(item, name);
                                    }
                                 }
                              } else {
                                 // Dropping the default icon means deliver receives null for this
                                 // key.
                                 drw = null;
                              }
                           }
                        } else {
                           if ((local) && ((type == FileCategory.AUDIO) || (type == FileCategory.VIDEO))) {
                              Bitmap frame = null;
                              byte[] image = null;
                              // cerca miniatura indicizzata
                              if (lowMemory) {
                                 // thumbnails corrispondente
                                 final File smallFile = MediaThumbnailIndexer.getThumbnail(name);
                                 // The indexed thumbnail is tried first and decoded at full size;
                                 // the retriever runs only when that yields nothing.
                                 if (ThumbnailManager.fileExists(smallFile)) {
                                    resetSampleSize();
                                    frame = decodeFile(smallFile);
                                 }
                              }
                              // estrae copertina o fotogramma
                              if ((frame == null) && (!cancelled.get())) {
                                 final String path = self.copyPath().toString() + self.getName();
                                 // Audio yields embedded album art as bytes in metadata mode,
                                 // video yields one captured frame, and the retriever is released
                                 // in every case.
                                 final MetadataRetriever mdr = new MetadataRetriever();
                                 try {
                                    if (type == FileCategory.AUDIO) {
                                       mdr.setMode(mdr.metadataOnlyMode);
                                       mdr.setDataSource(path);
                                       image = mdr.extractAlbumArt();
                                    } else {
                                       mdr.setMode(mdr.captureFrameOnlyMode);
                                       mdr.setDataSource(path);
                                       frame = mdr.captureFrame();
                                    }
                                 } catch (Throwable ex) {
                                 } finally {
                                    try {
                                       mdr.release();
                                    } catch (Throwable ex) {
                                    }
                                 }
                              }
                              // decodifica copertina
                              if ((frame == null) && (image != null)) {
                                 // The first decode only reads bounds and returns null, so the
                                 // real decode happens after sampling is set from those bounds.
                                 final BitmapFactory.Options opts = decodeBounds();
                                 frame = decodeBytes(image);
                                 if (frame == null) {
                                    if ((opts.outWidth > 0) && (opts.outHeight > 0)) {
                                       adjustSampling(opts.outWidth, opts.outHeight);
                                       frame = decodeBytes(image);
                                    }
                                 }
                              }
                              // decodifica bitmap e genera su cache interna
                              if (frame != null) {
                                 final int width = frame.getWidth();
                                 final int height = frame.getHeight();
                                 if ((width > 0) && (height > 0)) {
                                    // Passes the frame's own size as both source and destination,
                                    // so the aspect is kept and scaling happens only above the
                                    // display limits.
                                    final Bitmap scaled = scaleBitmap(frame, width, height, width, height);
                                    drw = publishBitmap(item, name, scaled);
                                    notifyTaskState(item, false);
                                    if (oky) {
                                       success = saveBitmap(scaled, keyFile);
                                       if ((success) && (listener != null)) {
                                          listener.onPath(item, name);
                                       }
                                    }
                                 }
                              }
                           } else if (type == FileCategory.IMAGE) {
                              Bitmap bitmap = null;
                              // The first decodeFromTask call opens the entry only to read the
                              // image size.
                              final BitmapFactory.Options opts = decodeBounds();
                              bitmap = decodeFromTask(item);
                              if ((opts.outWidth > 0) && (opts.outHeight > 0)) {
                                 if ((lowMemory) && (bitmap == null)) {
                                    // In low-memory mode, an image at or above this pixel count
                                    // uses an indexed thumbnail when one exists.
                                    if ((opts.outWidth * opts.outHeight) >= 307200) {
                                       final File smallFile = MediaThumbnailIndexer.getThumbnail(name);
                                       if (ThumbnailManager.fileExists(smallFile)) {
                                          resetSampleSize();
                                          bitmap = decodeFile(smallFile);
                                       }
                                    }
                                 }
                                 if ((bitmap == null) && (!cancelled.get())) {
                                    // Otherwise the entry is opened a second time and decoded with
                                    // a sample size derived from its full dimensions.
                                    adjustSampling(opts.outWidth, opts.outHeight);
                                    bitmap = decodeFromTask(item);
                                 }
                                 if (bitmap != null) {
                                    final int width = bitmap.getWidth();
                                    final int height = bitmap.getHeight();
                                    if ((width > 0) && (height > 0)) {
                                       // The original dimensions give the aspect ratio, while the
                                       // sampled bitmap's size sets the destination.
                                       final Bitmap scaled = scaleBitmap(bitmap, opts.outWidth, opts.outHeight,
                                          width, height);
                                       drw = publishBitmap(item, name, scaled);
                                       notifyTaskState(item, false);
                                       if (oky) {
                                          success = saveBitmap(scaled, keyFile);
                                          if ((success) && (listener != null)) {
                                             listener.onPath(item, name);
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     } finally {
                        // se richiesto ed in errore elimina file..
                        if (oky && (!success)) {
                           // A failed or absent save removes the key file, so no incomplete
                           // thumbnail stays in the cache directory.
                           deleteFile(keyFile);
                        }
                        // da sbloccare se non completato...
                        ThumbnailManager.deliver(name, drw);
                        // No-op when an earlier false notification has already cleared
                        // currentTask.
                        notifyTaskState(item, false);
                     }
                  } catch (Throwable er2) {
                  }
               }
            }
         } finally {
            // rilascia proprietà
            WakeLockManager.releaseHold();
         }
      }
      // setta non avviato
      started.set(false);
   }
}
