/*
 * Builds the contacts, groups, data and vCard URIs under the com.android.contacts provider
 * authority used by the newer contacts API.
 */
package best.app.forsharing.contacts2;

import android.net.Uri;

public final class ContactUris {

    private final static Uri authorityUri = Uri
	    .parse("content://com.android.contacts");
    public final static Uri contactsUri = Uri.withAppendedPath(authorityUri,
	    "contacts");
    public final static Uri groupsUri = Uri.withAppendedPath(authorityUri,
	    "groups");
    public final static Uri dataUri = Uri.withAppendedPath(authorityUri,
	    "data");
    /**
     * The vCard URI is nested under the contacts path.
     */
    public final static Uri vcardUri = Uri.withAppendedPath(contactsUri,
	    "as_vcard");
}
