package it.medieval.obex.phonebook;

import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FormatType;
import it.medieval.fs.core.FsFolder;
import it.medieval.obex.client.FolderBrowserClient;
import it.medieval.obex.HeaderList;
import it.medieval.obex.ObexSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/*
 * Filesystem source showing the remote phonebooks as a virtual tree: the storages at the root, one folder per
 * phonebook under each storage, plus a "[FULL] ... .vcf" file that pulls the whole phonebook. The phonebook folders
 * list the single vCards as ".vcf" files.
 */
public final class PhonebookProvider extends ObexBase
{
	/*
	 * Storages shown at the root and the remote folders they stand for, in the same order.
	 */
	private static final String[] storageNames = new String[] { "Internal memory", "SIM card 1", "SIM card 2" };
	private static final String[] storagePaths = new String[] { "telecom", "SIM1/telecom", "SIM2/telecom" };

	/*
	 * Phonebooks shown under each storage and their remote names, in the same order.
	 */
	private static final String[] folderLabels = new String[] { "Phone Book (PB)",         "Incoming Calls History (ICH)",
		                                                        "Outgoing Calls History (OCH)", "Missed Calls History (MCH)",
			                                                    "Combined Calls History (CCH)"  };
	private static final String[]  folderKeys = new String[] { "pb", "ich", "och", "mch", "cch" };

	private final FolderBrowserClient session;
	private final int orderMode;
	private final int nameFormat;

	/*
	 * Maps the virtual paths (keys) to the remote paths (values). Filled in the constructor for the storages and
	 * phonebooks, and while parsing a listing for the single vCards.
	 */
	protected final HashMap<String, String> pathMap;

	/*
	 * OBEX types of the requests, null terminated.
	 */
	private static final byte[] vcardListingType = "x-bt/vcard-listing\u0000".getBytes();
	private static final byte[]     phonebookType = "x-bt/phonebook\u0000"   .getBytes();
	private static final byte[]          vcardType = "x-bt/vcard\u0000"      .getBytes();

	public PhonebookProvider( final FolderBrowserClient c, final int o, final int n )
	{
		super( c );
		final int len = folderLabels.length;

		this.session   = c;
		this.orderMode = o;
		this.nameFormat = n;
		this.pathMap    = new HashMap<String, String>();

		/*
		 * Each storage, each phonebook folder and each "[FULL]" file is mapped to its remote path.
		 */
		for( int i = 0; i < storageNames.length; i ++ ) {
			pathMap.put(     storageNames[ i ], storagePaths[ i ] );
			for( int j = 0; j < len; j ++ ) {
				pathMap.put(  storageNames[ i ] + "/" + folderLabels[ j ],
				              storagePaths[ i ] + "/" + folderKeys  [ j ] );
				pathMap.put(  storageNames[ i ] + "/[FULL] " + folderLabels[ j ] + ".vcf",
						      storagePaths[ i ] + "/" + folderKeys  [ j ] + ".vcf" );
			}
		}
	}

	/*
	 * Converts a virtual path to the remote one; null if the path is null or unknown.
	 */
	private final FilePath translatePath( final FilePath path )
	{
		String res = null;
		FilePath rc;
		if( path != null ) {
			res = pathMap.get( path.getPath() );
			rc = (res == null) ? null : new FilePath( res );
		}
		else rc = null;
		return rc;
	}

	@Override
	public final FsFolder listFolder( final FilePath path )
	{
		try {
			FilePath p;
			FsFolder f = null;

			/*
			 * Root: one folder per storage.
			 */

			if( FilePath.isNullOrEmpty( path ) ) {
				f = new VcardListing( this, path );
				for( final String name : storageNames ) f.add( new VcardEntry( this, f, path, name, true ) );
			}

			/*
			 * Storage level: one folder per phonebook plus the "[FULL]" file pulling that phonebook whole.
			 */

			else if( path.getDepth() == 1 ) {
				if( (p = translatePath( path )) == null ) throw new Exception( "Cannot translate (1): " + path.toString() );
				else if( p.getPath().toLowerCase().endsWith( ".vcf" ) ) throw new Exception( "Not a folder (1): " + path.toString() );
				else {
					changeFolder( p );
					f = new VcardListing( this, path );
					final int len = folderLabels.length;
					for( int j = 0; j < len; j++ ) {
						f.add( new VcardEntry( this, f, path, folderLabels[ j ],                   true ) );
						f.add( new VcardEntry( this, f, path, "[FULL] "+ folderLabels[ j ] +".vcf", false ) );
					}
				}
			}

			/*
			 * Phonebook level: the vcard-listing is fetched from the remote device and parsed into entries.
			 */

			else if( path.getDepth() == 2 ) {
				if( (p = translatePath( path )) == null ) throw new Exception( "Cannot translate (2): " + path.toString() );
				else if( p.getPath().toLowerCase().endsWith( ".vcf" ) ) throw new Exception( "Not a folder (2): " + path.toString() );
				else {
					final String name = p.getName();
					final FilePath np = new FilePath( p );
					np.goUp();
					changeFolder( np );
					final ObexSession conn = session.getConnection();
					buffer.reset();
					try {
						final HeaderList h = new HeaderList();
						byte[] b;
						h.addByte( 1, 0 );
						h.addShort( 4, 0xFFFF );
						if( (b = conn.getBytes( name, -1, vcardListingType, h )) != null ) {
							do { buffer.write( b ); } while( (b = conn.getNextChunk()) != null );
						}
					}
					finally { conn.endOperation(); }
					if( buffer.size() > 0 ) f = VcardListing.parseListing( this, path, p, nameFormat, buffer.toInputStream() );
					else f = new VcardListing( this, path );
				}
			}
			return f;
		}
		catch( final Throwable t ) { throw sneakyThrow( t ); }
	}

	@Override
	public final InputStream openInput( final FilePath p, final FileName n, final long off ) throws Exception
	{
		InputStream res = null;
		if( p == null || n == null ) { /* not found */ }
		else {
			final FilePath path = new FilePath( p );
			path.appendPath( n.toString() );
			final FilePath map = translatePath( path );
			if( map == null ) throw new Exception( "Cannot translate (O): " + path.toString() );
			else {
				if( !map.getPath().toLowerCase().endsWith( ".vcf" ) ) throw new Exception( "Not a file (O): " + path.toString() );
				else {
					final int depth = p.getDepth();
					if( depth != 1 && depth != 2 ) { } /* unsupported: null */
					else {
						final HeaderList h = new HeaderList();
						switch( orderMode ) {
							case 0: h.addByte( 7, 0 ); break;
							case 1: h.addByte( 7, 1 ); break;
							/* other values: no header */
						}
						if( depth == 2 ) {
							final String name = map.getName();
							map.goUp();
							changeFolder( map );
							res = session.openReadStreamWithHeaders( name, (int) off, vcardType, h );
						}
						else { /* level 1 */
							h.addShort( 4, 0xFFFF );
							res = session.openReadStreamWithHeaders(  map.getPath(), (int) off, phonebookType, h );
						}
					}
				}
			}
		}
		return res;
	}

	@Override
	public final boolean isWritable( final FilePath path )
	{
		return false;
	}

	@Override
	public final OutputStream openOutput( final FilePath p, final FileName n, final FormatType ft, final long off, final long lm )
	{
		return null; /* not implemented */
	}

	@Override
	public final boolean createFolder( final FilePath path, final String name )
	{
		return true;
	}

	@Override
	public final boolean rename( final FilePath path, final String name, final String nName )
	{
		return false; /* not implemented */
	}

	@Override
	public final boolean remove( final FilePath path, final String name )
	{
		return true;
	}

	@Override
	public final void close()
	{
		super.close();
		pathMap.clear();
	}

	/*
	 * Rethrows any throwable unchanged, also checked ones, from a method that doesn't declare them.
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable t ) throws T
	{
		throw (T) t;
	}
}
