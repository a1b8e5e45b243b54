/*
 * Builds vCard text for contacts of the old contacts provider and writes it to one output stream.
 * One cursor over the chosen people, sorted by name, is held across calls, and each writeNext()
 * advances it by one row, then runs separate queries keyed by that person's id for phones, emails
 * and, on request, a photo. Any failure is caught and kept as a message for getError(). close()
 * releases the cursor and flushes and closes the output.
 */
package best.app.forsharing.vcard;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.Contacts;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes contacts of the old (before Eclair) contacts provider as vCards: start() picks the
 * contacts, each writeNext() writes one of them, isDone() tells when all have been written.
 * Version 0 writes vCard 2.1, any other 3.0.
 */
@SuppressWarnings("deprecation")
public final class VCardExporter {
	private final ContentResolver resolver;
	private final OutputStream output;
	private final int version;
	private Cursor people;
	private String error;
	
	public VCardExporter(ContentResolver resolver, OutputStream output, int version) {
		this.resolver = resolver;
		this.output = output;
		this.version = version;
	}
	
	/**
	 * One placeholder is added per id, so ids {4, 9} give "_id IN (?,?)" with args "4" and "9";
	 * null or empty ids give an empty list.
	 */
	public boolean start(int [] ids) {
		StringBuilder sb = new StringBuilder();
		String [] args = new String [(ids != null) ? ids.length : 0];
		for (int cnt = 0; cnt < args.length; cnt++) {
			sb.append((cnt > 0) ? ",?" : "?");
			args[cnt] = Integer.toString(ids[cnt]);
		}
		try {
			people = resolver.query(Contacts.People.CONTENT_URI,
			                        new String [] {Contacts.People._ID, Contacts.People.NAME},
			                        Contacts.People._ID + " IN (" + sb + ")",
			                        args,
			                        Contacts.People.NAME + " ASC");
			// A null cursor is treated as failure, with a fixed message in error.
			if (people == null) {
				error = "No contacts provider.";
				return false;
			}
			return true;
		} catch (Throwable e) {
			error = e.toString();
			return false;
		}
	}
	
	public boolean isDone() {
		// The cursor sits on the last row right after that row was written, so with 3 contacts
		// this turns true after the third writeNext(); it is also true before start() succeeds and
		// after close().
		return (people == null) || people.isLast() || people.isAfterLast() || (people.getCount() == 0);
	}
	
	/**
	 * Writes the next contact. skipWithoutNumbers leaves out a contact that has no phone number;
	 * filterNumbers keeps only the dialling characters of a number and convertPlus writes
	 * each + as 00.
	 */
	public boolean writeNext(boolean skipWithoutNumbers, boolean includePhotos, boolean filterNumbers, boolean convertPlus) {
		try {
			// Past the end nothing is written and the call still succeeds; without a successful
			// start() the thrown exception is reported as failure.
			if (!people.moveToNext()) {
				return true;
			}
			long id = people.getLong(0);
			String name = people.getString(1);
			StringBuilder card = new StringBuilder();
			card.append("BEGIN:VCARD\r\nVERSION:").append((version == 0) ? "2.1" : "3.0").append("\r\n");
			// The whole name goes into the first N part, followed by four empty parts; a null name
			// gives empty N and FN.
			card.append("N:").append((name != null) ? name : "").append(";;;;\r\n");
			card.append("FN:").append((name != null) ? name : "").append("\r\n");
			
			// Counts only non-null numbers; this count alone decides skipWithoutNumbers.
			int numbers = 0;
			Cursor c = resolver.query(Contacts.Phones.CONTENT_URI, new String [] {Contacts.Phones.NUMBER},
			                          Contacts.Phones.PERSON_ID + "=?", new String [] {Long.toString(id)}, null);
			if (c != null) {
				try {
					while (c.moveToNext()) {
						String number = c.getString(0);
						if (number != null) {
							card.append("TEL;VOICE:").append(filterNumber(number, filterNumbers, convertPlus)).append("\r\n");
							numbers++;
						}
					}
				} finally {
					c.close();
				}
			}
			// Only contact methods of the email kind are taken.
			c = resolver.query(Contacts.ContactMethods.CONTENT_URI, new String [] {Contacts.ContactMethods.DATA},
			                   Contacts.ContactMethods.PERSON_ID + "=? AND " + Contacts.ContactMethods.KIND + "=?",
			                   new String [] {Long.toString(id), Integer.toString(Contacts.KIND_EMAIL)}, null);
			if (c != null) {
				try {
					while (c.moveToNext()) {
						if (c.getString(0) != null) {
							card.append("EMAIL;INTERNET:").append(c.getString(0)).append("\r\n");
						}
					}
				} finally {
					c.close();
				}
			}
			if (includePhotos) {
				c = resolver.query(Contacts.Photos.CONTENT_URI, new String [] {Contacts.Photos.DATA},
				                   Contacts.Photos.PERSON_ID + "=?", new String [] {Long.toString(id)}, null);
				if (c != null) {
					try {
						// Only the first photo row is used, and only when its blob is not null;
						// NO_WRAP keeps the base64 text on one line.
						if (c.moveToFirst() && !c.isNull(0)) {
							card.append("PHOTO;ENCODING=BASE64;TYPE=JPEG:")
							    .append(Base64.encodeToString(c.getBlob(0), Base64.NO_WRAP)).append("\r\n\r\n");
						}
					} finally {
						c.close();
					}
				}
			}
			card.append("END:VCARD\r\n");
			// A skipped contact still counts as success, and the cursor has already moved past it.
			if (!skipWithoutNumbers || (numbers > 0)) {
				output.write(card.toString().getBytes("UTF-8"));
			}
			return true;
		} catch (Throwable e) {
			error = e.toString();
			return false;
		}
	}
	
	/**
	 * With both flags set, "+1 (555) 12#" keeps "+155512#" and then gives "00155512#"; with only
	 * convertPlus it gives "001 (555) 12#".
	 */
	private static String filterNumber(String number, boolean filterNumbers, boolean convertPlus) {
		StringBuilder sb = new StringBuilder();
		for (char value : number.toCharArray()) {
			if (filterNumbers && !Character.isDigit(value) && (value != '+') && (value != '*') && (value != '#')) {
				continue;
			}
			if (convertPlus && (value == '+')) {
				sb.append("00");
			} else {
				sb.append(value);
			}
		}
		return sb.toString();
	}
	
	public String getError() {
		return error;
	}
	
	public void close() {
		if (people != null) {
			people.close();
			// Clearing the field makes isDone() true and a second close() skip the cursor.
			people = null;
		}
		try {
			output.flush();
			output.close();
		} catch (IOException e) {
			// Ignore.
		}
	}
}
