/*
 * Builds virtual phonebook folders from vcard-listing XML. Each card element becomes a .vcf
 * VcardEntry, and its virtual path is registered in the provider's pathMap against the remote
 * handle, so later opens can translate it.
 */
package it.medieval.obex.phonebook;

import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/*
 * Virtual phonebook folder. Its entries come from parsing the vcard-listing XML sent by the remote device.
 */
final class VcardListing extends FsFolder
{
	public VcardListing( final FsSource s, final FilePath p )
	{
		super( s, p );
	}

	/**
	 * p1 is the virtual folder path shown to the user, p2 is the remote folder the handles live
	 * in, and nf picks the name layout.
	 */
	static final FsFolder parseListing( final PhonebookProvider p, final FilePath p1, final FilePath p2,
			                            final int nf, final InputStream is ) throws Exception
	{
		final XmlPullParser parser = XmlParsers.createParser( is );
		final String fldPath       = p1.getPath()+ '/';
		final String vcardBasePath = p2.getPath()+ '/';
		final VcardListing f = new VcardListing( p, p1 );
		try {
			int attrCount;
			String attrName, vcName, vcHandle;
			String name, path, vcPath;
			FileName fName;

			parser.nextTag();
			parser.require( XmlPullParser.START_TAG, null, "vcard-listing" );
			while( parser.nextTag() != XmlPullParser.END_TAG ) {
				if( "card".equals( parser.getName() ) ) {
					attrCount = parser.getAttributeCount();
					vcName = vcHandle =  null;
					for( int i = 0; i < attrCount; i++ ) {
						attrName = parser.getAttributeName( i );
						if(      "name".equals( attrName ) ) vcName   = parser.getAttributeValue( i );
						else if( "handle".equals( attrName ) ) vcHandle = parser.getAttributeValue( i );
					}
					/* the handle is required */
					if( vcHandle == null ) throw new Exception( "Can't find \'handle\' attribute (required)." );
					else {
						/* default: name = handle */
						if( vcName == null ) vcName = vcHandle;

						/*
						 * Composes the shown file name from the name and the handle.
						 */

						fName  = new FileName( vcName   );
						// Example: handle 12.vcf gives 0012, handle abc.vcf stays abc, and a
						// negative number stays as the handle had it.
						name   = new FileName( vcHandle ).getBaseName();
						try {
							long n = Long.parseLong( name );     /* numeric handles are zero-padded */
							if( n >= 0 ) name = String.format( "%04d", Long.valueOf( n ) );
						} catch( final Throwable t ) { /* not a number: kept as is */ }

						fName.setExtensionWithDot( ".vcf" );
						switch( nf ) {
							// With nf 0, a card named Smith/John with handle 12.vcf shows as
							// Smith⁄John [0012].vcf, and nf 1 gives [0012] Smith⁄John.vcf. Any
							// other nf keeps the card name with the .vcf extension. The slash
							// becomes U+2044 so it cannot split the path.
							case 0 : fName.setBaseName( fName.getBaseName().replace( '/', '\u2044')  +" ["+ name + ']' ); break;
							case 1 : fName.setBaseName( '['+ name +"] "+ fName.getBaseName().replace( '/', '\u2044' ) ); break;
							/* default: name = name; */
						}
						path   = fldPath +fName.toString();
						vcPath = vcardBasePath + vcHandle;
						// This mapping lets openInput later turn the shown name into
						// remoteFolder/handle.
						p.pathMap.put( path, vcPath );

						f.add( new VcardEntry( p, f, p1, fName.toString(), false ) );
					}
				}
				/* else ignore: other tags */
				parser.nextTag();
			}

			parser.require( XmlPullParser.END_TAG, null, "vcard-listing" );
		}
		catch( final Exception e ) {
			// Any failure, including a missing handle, is rewrapped with the parser's current
			// line.
			throw new Exception( "Can't parse vcard-listing XML data at line "+
					             Integer.toString( parser.getLineNumber() ) +".\n\nReason:\n"+ e.getMessage() );
		}
		return f;
	}
}
