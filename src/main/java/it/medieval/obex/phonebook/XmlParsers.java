/*
 * Wraps Android's Xml.newPullParser so callers get a parser already bound to their stream, with
 * setup errors rethrown as one Exception carrying the cause's message.
 */
package it.medieval.obex.phonebook;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/*
 * Creates pull parsers on XML streams; null for a null stream.
 */
final class XmlParsers
{
	static final XmlPullParser createParser( final InputStream xml ) throws Exception
	{
		XmlPullParser res = null;
		if( xml != null ) {
			try { res = Xml.newPullParser();
			      // A null encoding leaves the parser to detect it from the stream.
			      res.setInput( xml, null );
			}
			catch( final Exception e ) {
				throw new Exception( "Can't create a parser for given XML stream.\n\n"+
					                 "Reason:\n"+ e.getMessage() );
			}
		}
		return res;
	}
}
