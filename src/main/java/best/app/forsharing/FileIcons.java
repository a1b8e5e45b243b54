/*
 * Maps file-system entries to icons and file categories. A static initializer builds one extension
 * table from the grouped extension arrays. It also resolves four Android storage directories once.
 * Lookups lower-case a file's extension and read the table, falling back to the unknown entry.
 * Directories from the local provider are matched by full path against the four resolved
 * directories to choose a location icon or a StorageLocation, and entries that are neither file
 * nor directory get a ghost icon. All drawables come from one shared DrawableCache keyed by
 * resource id.
 */
package best.app.forsharing;

import android.graphics.drawable.Drawable;
import android.os.Environment;

import best.app.forsharing.cache.DrawableCache;
import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.obex.filesystem.LocalFileProvider;

import java.util.HashMap;
import java.util.Locale;

public final class FileIcons 
{
    /**
     * Null marks the catch-all entry: the static initializer keys that entry under null in the
     * extension table instead of listing extensions for it.
     */
    private static final String[] NO_EXTENSIONS = null;
    
    /**
     * Extensions are stored lower-case and without a dot, because lookups lower-case the name's
     * extension before reading the table. 'pm' also appears in the code list, which is registered
     * later, so 'pm' resolves to DOC_CODE.
     */
    private static final String[] IMAGE_EXTENSIONS =
        { "ico", "gif", "jpg", "png", "bm", "bmp", "dib", "tif", "tiff",
          "tga", "wbm", "wbmp", "jpeg", "jps", "pcx", "cdr", "rle",
          "svg", "svgz", "jp2", "j2c", "j2k", "jpc", "jpx",
          "jif", "jpe", "mac", "pcd", "psd", "xbm", "emf", "wmf", "pct",
          "pbm", "psp", "pspimage", "fif", "g3", "jfif", "jfif-tbni",
          "pgm", "pic", "pict", "pm", "pnm", "ppm", "qif", "qti", "qtif",
          "ras", "rast", "rf", "rgb", "svf", "svg", "x-png" 
        };
    
    private static final String[] AUDIO_EXTENSIONS =
        { "mp1", "mp2", "mp3", "mpu", "mpa", "mpga", "m4a", "m4p",
          "m4b", "m4r", "aac", "amr", "awb",
          "mid", "midi", "wav", "wave", "wma", "mmf", "xmf",
          "mxmf", "aif", "aiff", "aifc", "ogg", "oga",
          "ac3", "au", "nrt", "qcp", "rmf", "pmr",
          "cmf", "imy", "emy", "ra", "ram",
          "gsd", "gsm", "it", "jam", "kar", "la", "lam", "mod",
          "my", "pfunk", "rmi", "rmm", "rmp",
          "rng", "s3m", "sid", "snd"
        };
    
    private static final String[] VIDEO_EXTENSIONS =
        { "3gp", "3g2", "3gpp", "3gp2", "3gpp2", "mpg", "mpeg", "mp4",
          "m4v", "flv", "f4v", "f4p", "f4a", "f4b", "rm", "rv", "rmvb",
          "wmv", "asf", "avi", "mov", "qt", "qtc", "afl", "asx", "avs",
          "dif", "dl", "dv", "dvi", "fli", "gl", "isu", "mjpg", "movie", 
          "mv", "scm"
        };
    
    private static final String[] ARCHIVE_EXTENSIONS = 
        { "zip", "gzip", "gz", "z", "tar", "tgz", 
          "taz", "rar", "bz", "boz", "bz2", "cab",
          "7z", "lha", "lhz", "lzh", "lhx", "acd",
          "arj", "arc", "ace", "deb", "pak",
          "rpm", "zoo", "gtar", "lzma", "lzx", "shar"
        };
    
    /**
     * 'mdf' is also listed for databases; that entry is registered later, so 'mdf' resolves to
     * DATABASE, not ARCHIVE_ISO.
     */
    private static final String[] ISO_EXTENSIONS = 
        { "iso", "img", "bin", "mdf", "nrg", "cdi", "daa", 
          "dmg", "cdi", "b5i", "bwi", "pdi", "uif", "dump"
        };
    
    private static final String[] DOC_EXTENSIONS = 
        { "txt", "log", "nfo", "chm", "hlp", "boo", "book", 
          "lst", "list", "ltx", "tsv"
        };
    
    private static final String[] WEB_EXTENSIONS = 
        { "htm", "html", "htmls", "htt", "xml", "xhtml",
          "mhtml", "shtml", "css", "url", "kmz", "kml", 
          "hta", "acgi"
        };
    
    private static final String[] CODE_EXTENSIONS = 
        { "bas", "cs", "cpp", "c", "cc", "c++", "cxx", "h", 
          "hh", "hpp", "pl", "pm", "cgi", "php", "php3", "php4", 
          "php5", "ph3", "ph4", "ph5", "java", "jav", "jsp", "js", 
          "vbs", "vbe", "vb", "asp", "aspx", "manifest", "xaml", 
          "csproj", "vbproj", "vsmacros", "rb", "rbw", "py", "pyw", 
          "pyc", "pyo", "pyd", "s", "asm", "lsp", "pas", "p", "tcl"
        };
    
    private static final String[] ADOBE_EXTENSIONS = 
        { "pdf", "ps", "eps", "epi", "ai", "epsf", "epsi" };
    
    private static final String[] CONFIG_EXTENSIONS = 
        { "ini", "inf", "conf", "config", "cfg", "reg", "prop", 
          "properties", "ins", "isp" 
        };
    
    private static final String[] OFFICE_EXTENSIONS = 
        { "dotx", "dotm", "dot", "doc", "docx", "docm", "odt", "rt", 
          "rtf", "rtx", "wpd", "wps", "xls", "xlsx", "xlsm", "csv", 
          "mdb", "ods", "xltx", "xltm", "xlt", "dbf", "ppt", "pptx", 
          "pptm", "ppsx", "pps", "ppsm", "pwz", "wri"
        };
    
    /**
     * 'pyc' is also in the code list; this entry is registered after it, so 'pyc' ends up as APP.
     */
    private static final String[] APP_EXTENSIONS = 
        { "sis", "sisx", "exe", "com", "swf", "app", "msc", 
          "msi", "pif", "scr", "hqx", "pyc" 
        };
    
    private static final String[] JAVA_EXTENSIONS = 
        { "jar", "jad", "alx", "cod", "war", "ear", "class" };
    
    private static final String[] SCRIPT_EXTENSIONS = 
        { "sh", "rc", "bat", "csh", "ksh", "mst", 
          "cmd", "ws", "wsf", "bsh", "el", "hlb",
          "plx", "rexx", "tcsh", "zsh" 
        };
    
    private static final String[] ANDROID_EXTENSIONS = 
        { "apk", "dex", "odex" };
    
    /**
     * 'la' also occurs in the audio list; this entry is registered later, so the table keeps
     * APP_LIBRARY for it.
     */
    private static final String[] LIBRARY_EXTENSIONS = 
        { "lib", "dll", "ocx", "so", "a", "la", "library", "dylib", "cpl" };
    
    private static final String[] FONT_EXTENSIONS =              
        { "ttf", "ttc", "fon", "fnt", "font", "fot", "otf", "pfm", "pfb" };
    
    private static final String[] THEME_EXTENSIONS =             
        { "thm", "nth", "utz", "mif", "sdt", "col", "scs" };
    
    /**
     * Registered after the ISO and office lists, so 'mdf' and 'dbf' land in this category.
     */
    private static final String[] DATABASE_EXTENSIONS =          
        { "db", "dat", "bak", "bk", "idx", "mdf", "dbf" };
    
    private static final String[] VCARD_EXTENSIONS =             
        { "vcf", "vcard" };
    
    /**
     * Array order matters. Entries are registered in order, so a later duplicate extension
     * overwrites an earlier one, and the last element must be the unknown entry because
     * UNKNOWN_TYPE is read from the final slot.
     */
    private static final FileTypeEntry[] FILE_TYPES ;
    
    /**
     * Declared with an initializer above the static block, so it already exists when the block
     * runs; every icon lookup in this class goes through it.
     */
    private static final DrawableCache iconCache = new DrawableCache();
    
    /**
     * Runs once at class load and assigns FILE_TYPES, UNKNOWN_TYPE, EXTENSION_MAP and the four
     * storage paths, including the final fields declared further down.
     */
    static
    {
        FILE_TYPES = new FileTypeEntry[] 
        {
                new FileTypeEntry(FileCategory.IMAGE,           R.drawable.file_image,              FileIcons.IMAGE_EXTENSIONS),
                new FileTypeEntry(FileCategory.AUDIO,           R.drawable.file_audio,              FileIcons.AUDIO_EXTENSIONS),
                new FileTypeEntry(FileCategory.VIDEO,           R.drawable.file_video,              FileIcons.VIDEO_EXTENSIONS),
                new FileTypeEntry(FileCategory.ARCHIVE,         R.drawable.file_archive,            FileIcons.ARCHIVE_EXTENSIONS),
                new FileTypeEntry(FileCategory.ARCHIVE_ISO,     R.drawable.file_archive_iso,        FileIcons.ISO_EXTENSIONS),
                new FileTypeEntry(FileCategory.DOC,             R.drawable.file_doc,                FileIcons.DOC_EXTENSIONS),
                new FileTypeEntry(FileCategory.DOC_WEB,         R.drawable.file_doc_web,            FileIcons.WEB_EXTENSIONS),
                new FileTypeEntry(FileCategory.DOC_CODE,        R.drawable.file_doc_code,           FileIcons.CODE_EXTENSIONS),
                new FileTypeEntry(FileCategory.DOC_ADOBE,       R.drawable.file_doc_adobe,          FileIcons.ADOBE_EXTENSIONS),
                new FileTypeEntry(FileCategory.DOC_CONFIG,      R.drawable.file_doc_config,         FileIcons.CONFIG_EXTENSIONS),
                new FileTypeEntry(FileCategory.DOC_OFFICE,      R.drawable.file_doc_office,         FileIcons.OFFICE_EXTENSIONS),
                new FileTypeEntry(FileCategory.APP,             R.drawable.file_app,                FileIcons.APP_EXTENSIONS),
                new FileTypeEntry(FileCategory.APP_JAVA,        R.drawable.file_app_java,           FileIcons.JAVA_EXTENSIONS),
                new FileTypeEntry(FileCategory.APP_SCRIPT,      R.drawable.file_app_script,         FileIcons.SCRIPT_EXTENSIONS),
                new FileTypeEntry(FileCategory.APP_ANDROID,     R.drawable.file_app_android,        FileIcons.ANDROID_EXTENSIONS),
                new FileTypeEntry(FileCategory.APP_LIBRARY,     R.drawable.file_app_library,        FileIcons.LIBRARY_EXTENSIONS),
                new FileTypeEntry(FileCategory.FONT,            R.drawable.file_font,               FileIcons.FONT_EXTENSIONS),
                new FileTypeEntry(FileCategory.THEME,           R.drawable.file_theme,              FileIcons.THEME_EXTENSIONS),
                new FileTypeEntry(FileCategory.DATABASE,        R.drawable.file_database,           FileIcons.DATABASE_EXTENSIONS),
                new FileTypeEntry(FileCategory.VCARD,           R.drawable.file_vcard,              FileIcons.VCARD_EXTENSIONS),
                new FileTypeEntry(FileCategory.UNKNOWN,         R.drawable.file_unknown,            FileIcons.NO_EXTENSIONS) 
        };
        
        // Relies on UNKNOWN staying the last element of FILE_TYPES; moving it would make an
        // unrelated entry the fallback.
        UNKNOWN_TYPE = FileIcons.FILE_TYPES[FileIcons.FILE_TYPES.length - 1];
        EXTENSION_MAP = new HashMap<String, FileTypeEntry>();
        
        for (int i = 0; i < FileIcons.FILE_TYPES.length; i++)
        {
            final FileTypeEntry entry = FileIcons.FILE_TYPES[i];
           
            if (entry.extensions != null)
            {
                final String[] exts = entry.extensions;
               
                for (final String ext : exts)
                {
                   // HashMap.put replaces an earlier mapping, which is why an extension listed in
                   // two arrays ends up with the later entry.
                   FileIcons.EXTENSION_MAP.put(ext, entry);
                }
            }
            else
            {
               // Unknown file type placed as fallback (null extension)
               FileIcons.EXTENSION_MAP.put(null, entry);
            }
        }
        
        // Resolved once at class load; getLocationIcon and getLocationType compare entry paths
        // against these four values.
        ROOT_PATH = new FilePath(Environment.getRootDirectory().getAbsolutePath());
        DATA_PATH = new FilePath(Environment.getDataDirectory().getAbsolutePath());
        CACHE_PATH = new FilePath(Environment.getDownloadCacheDirectory().getAbsolutePath());
        EXTERNAL_PATH = new FilePath(Environment.getExternalStorageDirectory().getAbsolutePath());
    }
    
    /**
     * Used for null entries and for entries that are neither a file nor a directory.
     */
    private static final Drawable getGhostIcon()
    {
        return (Drawable) FileIcons.iconCache.get(R.drawable.file_ghost);
    }
    
    /**
     * Each constant carries a packed int. The base category number sits in the upper 16 bits and
     * the subcategory number in the lower 16, which is zero for base categories.
     */
    public static enum FileCategory 
    {
        IMAGE(0),
        AUDIO(1),
        VIDEO(2),
        ARCHIVE(3),
        DOC(4),
        APP(5),
        FONT(6),
        THEME(7),
        DATABASE(8),
        VCARD(9),
        UNKNOWN(10),
        ARCHIVE_ISO(ARCHIVE, 1),
        DOC_WEB(DOC, 1),
        DOC_CODE(DOC, 2),
        DOC_ADOBE(DOC, 3),
        DOC_CONFIG(DOC, 4),
        DOC_OFFICE(DOC, 5),
        APP_JAVA(APP, 1),
        APP_SCRIPT(APP, 2),
        APP_ANDROID(APP, 3),
        APP_LIBRARY(APP, 4);
        
        private FileCategory(final int code)
        {
            // Base constants shift their number into the upper half: AUDIO(1) gives 1 << 16 =
            // 65536.
            this.code = (code & 0xFFFF) << 16;
        }
        
        private FileCategory(final FileCategory base, final int subCode)
        {
            // Subcategories keep the base's upper half and put their own number below it:
            // ARCHIVE_ISO is (3 << 16) | 1 = 196609. The base constant must be declared earlier,
            // because enum constants are created in declaration order.
            this.code = (base.code | (subCode & 0xFFFF));
        }
        
        public static final int getCode(final FileCategory category)
        {
            return category.code;
        }
        
        /**
         * Linear scan over all constants. A code that no constant carries returns UNKNOWN rather
         * than null.
         */
        public static final FileCategory fromCode(final int code)
        {
            final FileCategory[] vals = FileCategory.values();
            
            for (final FileCategory category : vals)
            {
                if (category.code == code)
                {
                    return category;
                }
            }
            
            return FileCategory.UNKNOWN;
        }
        
        public final FileCategory getBaseCategory()
        {
            // The upper 16 bits are used as an index into values(). This works only because the
            // eleven base constants come first, with numbers equal to their ordinals: DOC_WEB's
            // code 0x40001 >>> 16 = 4 selects DOC. A base category returns itself.
            return FileCategory.values()[this.code >>> 16];
        }
        
        private final int code;
    }
    
    /**
     * NORMAL covers any path that is not one of the four resolved directories, and any entry that
     * is not from the local provider.
     */
    public static enum StorageLocation
    {
        SDCARD,
        SYSTEM,
        CACHE,
        DATA,
        NORMAL
    }
    
    /**
     * Links a category to its drawable id and to the extensions that select it; a null extension
     * array marks the fallback entry.
     */
    private static final class FileTypeEntry
    {
        public final FileCategory category;
        public final int iconRes;
        public final String[] extensions;
        
        public FileTypeEntry(final FileCategory category, final int iconRes, final String[] extensions)
        {
            this.category = category;
            this.iconRes = iconRes;
            this.extensions = extensions;
        }
    }
    
    private static final FileTypeEntry UNKNOWN_TYPE;
    private static final HashMap<String, FileTypeEntry> EXTENSION_MAP;
    private static final FilePath ROOT_PATH;
    private static final FilePath DATA_PATH;
    private static final FilePath CACHE_PATH;
    private static final FilePath EXTERNAL_PATH;
    
    /**
     * Only entries whose source is the LocalFileProvider singleton, compared by reference, can get
     * a storage icon, and the path including the entry's name must equal one of the four resolved
     * paths. getLocationType tests the same paths in the same order, so the two chains must change
     * together.
     */
    public static final Drawable getLocationIcon(final FsEntry entry)
    {
        if ((entry != null) && (entry.getSource() == LocalFileProvider.getInstance()))
        {
            final FilePath path = entry.copyPathWithName();
            
            if (FileIcons.ROOT_PATH.equals(path))
            {
                // Root file system 
                return (Drawable) FileIcons.iconCache.get(R.drawable.path_root);
            }
            else if (FileIcons.DATA_PATH.equals(path))
            {
                // Data partition
                return (Drawable) FileIcons.iconCache.get(R.drawable.path_data);
            }
            else if (FileIcons.CACHE_PATH.equals(path))
            {
                // Internal cache
                return (Drawable) FileIcons.iconCache.get(R.drawable.path_cache);
            }
            else if (FileIcons.EXTERNAL_PATH.equals(path))
            {
                // External sdcard
                return (Drawable) FileIcons.iconCache.get(R.drawable.path_external);
            }
            else
            {
                // An absolutely normal path
                return (Drawable) FileIcons.iconCache.get(R.drawable.path_none);
            }
        }
        else
        {
            // An absolutely normal path
            return (Drawable) FileIcons.iconCache.get(R.drawable.path_none);
        }
    }
    
    /**
     * isFile is tested first, so isDir matters only when isFile is false.
     */
    public static final Drawable getIcon(final FsEntry entry, final boolean isFile, final boolean isDir)
    {
        if (entry != null)
        {
            if (isFile)
            {
                // An existing file
                return FileIcons.getExtensionIcon(entry);
            }
            else if (isDir)
            {
                // An existing directory (maybe a location)
                return FileIcons.getLocationIcon(entry);
            }
            else
            {
                // A non existing entry
                return FileIcons.getGhostIcon();
            }
        }
        else
        {
            // A non existing entry
            return FileIcons.getGhostIcon();
        }
    }
    
    /**
     * A null entry or file name looks up the null key, which gives the unknown entry. An extension
     * missing from the table gives null and also falls back to the unknown icon. Locale.ENGLISH
     * keeps the lower-casing independent of the device locale: 'ICO' becomes 'ico' even under a
     * Turkish default.
     */
    public static final Drawable getExtensionIcon(final FsEntry entry)
    {
        final FileName fn = (entry != null) ? entry.getFileName() : null;
        final FileTypeEntry fte = FileIcons.EXTENSION_MAP.get((fn != null) ? fn.getExtension(true).toLowerCase(Locale.ENGLISH) : null);
        return (Drawable) FileIcons.iconCache.get((fte != null) ? fte.iconRes : FileIcons.UNKNOWN_TYPE.iconRes);
    }
    
    /**
     * Reads isFile and isDirectory from the entry itself and passes them to getIcon; only a null
     * entry is handled here.
     */
    public static final Drawable getEntryIcon(final FsEntry entry)
    {
        if (entry != null)
        {
            return FileIcons.getIcon(entry, entry.isFile(), entry.isDirectory());
        }
        else
        {
            return FileIcons.getGhostIcon();
        }
    }
    
    /**
     * Gives the StorageLocation that matches the icon getLocationIcon picks for the same entry.
     */
    public static final StorageLocation getLocationType(final FsEntry entry)
    {
        if ((entry != null) && (entry.getSource() == LocalFileProvider.getInstance()))
        {
            final FilePath path = entry.copyPathWithName();
            
            if (FileIcons.ROOT_PATH.equals(path))
            {
                // Root file system 
                return StorageLocation.SYSTEM;
            }
            else if (FileIcons.DATA_PATH.equals(path))
            {
                // Data partition
                return StorageLocation.DATA;
            }
            else if (FileIcons.CACHE_PATH.equals(path))
            {
                // Internal cache
                return StorageLocation.CACHE;
            }
            else if (FileIcons.EXTERNAL_PATH.equals(path))
            {
                // External sdcard
                return StorageLocation.SDCARD;
            }
            else
            {
                // An absolutely normal path
                return StorageLocation.NORMAL;
            }
        }
        else
        {
            // An absolutely normal path
            return StorageLocation.NORMAL;
        }
    }
    
    /**
     * Same lookup as getExtensionIcon, but returns the category: a null entry or an unlisted
     * extension gives UNKNOWN.
     */
    public static final FileCategory getFileCategory(final FsEntry entry)
    {
        final FileName fn = (entry != null) ? entry.getFileName() : null;
        final FileTypeEntry fte = FileIcons.EXTENSION_MAP.get((fn != null) ? fn.getExtension(true).toLowerCase(Locale.ENGLISH) : null);
        return ((fte != null) ? fte.category : FileIcons.UNKNOWN_TYPE.category);
    }
}
