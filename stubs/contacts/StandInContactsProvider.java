// Stands in for the phone's contacts provider (authority com.android.contacts): only the calls this app makes, kept in memory.
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StandInContactsProvider extends ContentProvider {
    /** Raw contact id (also its contact id and lookup key) -> {name, number}. */
    private final Map<Long, String[]> contacts = new TreeMap<Long, String[]>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** raw_contacts makes a contact; data rows give it a name (given name) or a phone number. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (uri.getPath().equals("/raw_contacts")) {
            contacts.put(nextId, new String[2]);
            return ContentUris.withAppendedId(uri, nextId++);
        }
        String[] contact = contacts.get(values.getAsLong(Data.RAW_CONTACT_ID));
        if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
            contact[1] = values.getAsString(Phone.NUMBER);
        } else {
            contact[0] = values.getAsString(StructuredName.GIVEN_NAME);
        }
        return uri;
    }

    /** phone_lookup/<number> and contacts/filter/<name prefix>, with the columns both are read by. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Always returns these four columns whatever projection, selection and sort order are
        // passed, unlike the Android contacts provider, which honours them.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "lookup", "number"});
        List<String> path = uri.getPathSegments();
        boolean byNumber = path.get(0).equals("phone_lookup");
        String key = path.size() > (byNumber ? 1 : 2) ? uri.getLastPathSegment() : "";
        for (Map.Entry<Long, String[]> e : contacts.entrySet()) {
            String[] c = e.getValue();
            if (byNumber ? key.equals(c[1]) : c[0] != null && c[0].toLowerCase().startsWith(key.toLowerCase())) {
                cursor.addRow(new Object[]{e.getKey(), c[0], e.getKey().toString(), c[1]});
            }
        }
        return cursor;
    }

    /** contacts/lookup/<key> deletes that contact. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return contacts.remove(Long.valueOf(uri.getLastPathSegment())) == null ? 0 : 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and always returns 0, unlike the Android contacts provider, which
        // updates the matching rows and returns their count.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
