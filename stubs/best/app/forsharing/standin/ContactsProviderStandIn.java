/*
 * Stand-in for the system contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps the tables contacts, groups and data in an in-memory SQLite database,
 * answers the queries of contacts2.ContactAdapter and ASend with plain SQL, and serves each
 * contact's "vcard" column as the stream of contacts/as_vcard/<lookup>. Register it in a test
 * with Robolectric.buildContentProvider(ContactsProviderStandIn.class).create("com.android.contacts")
 * and fill it with ContentResolver.insert.
 */
package best.app.forsharing.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

public final class ContactsProviderStandIn extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER DEFAULT 0, lookup TEXT, vcard TEXT)");
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, sourceid TEXT, title TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data15 BLOB, group_sourceid TEXT, display_name TEXT)");
		return true;
	}

	private static boolean isVcard(Uri uri) {
		List<String> path = uri.getPathSegments();
		return (path.size() == 3) && "as_vcard".equals(path.get(1));
	}

	@Override
	public String getType(Uri uri) {
		// The real provider gives singular types such as vnd.android.cursor.dir/contact; this stub
		// appends the plural table name and gives a dir type even for one row.
		return isVcard(uri) ? "text/x-vcard" : "vnd.android.cursor.dir/" + uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only the first path segment is read, so contacts/5 returns every contact, while the real
		// provider narrows such a URI to that row.
		return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(uri.getPathSegments().get(0), null, values);
		return Uri.withAppendedPath(uri, Long.toString(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (!isVcard(uri)) {
			throw new FileNotFoundException(uri.toString());
		}
		Cursor c = db.query("contacts", new String[] {"vcard"}, "lookup = ?", new String[] {uri.getLastPathSegment()}, null, null, null);
		try {
			if (!c.moveToFirst() || c.isNull(0)) {
				throw new FileNotFoundException(uri.toString());
			}
			File file = File.createTempFile("vcard", ".vcf", getContext().getCacheDir());
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(c.getString(0).getBytes("UTF-8"));
			} finally {
				fos.close();
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (java.io.IOException e) {
			throw new FileNotFoundException(e.toString());
		} finally {
			c.close();
		}
	}
}
