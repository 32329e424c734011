/*
 * Tests AddressActivity, opened on its own by the host. The first test presses Done with the
 * required fields filled one by one, and checks that each press names the next missing field. The
 * second test registers Contacts as the contacts provider and answers the form's pick request with
 * contact 7. It then checks the fields the form fills from that provider's rows.
 */
package de.solralor.fun.postcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import de.solralor.fun.AppHost;
import de.solralor.fun.R;
import de.solralor.fun.ui.AddressActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** The address form: required fields, and an address picked from the contacts. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    private AppHost host;
    private AddressActivity form;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
        form = (AddressActivity) host.open(new Intent(RuntimeEnvironment.getApplication(), AddressActivity.class), -1);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void eachMissingRequiredFieldShowsItsOwnError() {
        // fields and errors are parallel arrays in the order the form reports them. With all
        // fields empty the first press gives the name error; after name is set to "x", the next
        // press gives the street error, and so on.
        int[] fields = {R.id.name, R.id.address, R.id.zip_code, R.id.city, R.id.country};
        int[] errors = {R.string.postcard_name_missing, R.string.postcard_street_missing,
                R.string.postcard_zipcode_missing, R.string.postcard_city_missing, R.string.postcard_country_missing};
        for (int i = 0; i < fields.length; i++) {
            form.findViewById(R.id.ready_address).performClick();
            assertEquals(form.getString(errors[i]),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(form.isFinishing());
            // The alert is closed before the next field is filled and Done is pressed again.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            ((EditText) form.findViewById(fields[i])).setText("x");
        }
        // All five required fields are now filled while state is still empty, so state is optional
        // and the form returns RESULT_OK.
        form.findViewById(R.id.ready_address).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    @Test
    public void pickedContactFillsNameAndPostalAddress() {
        // Registering Contacts under ContactsContract.AUTHORITY routes the form's contact queries
        // to this test provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        form.findViewById(R.id.open_address_book).performClick();
        // The address-book button starts an ACTION_PICK activity for result. Its intent is
        // captured here to answer it.
        IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7);
        // Delivers contact 7's URI as if the user had picked it.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        // The name comes from the contact row and the rest from POSTAL: data4 street, data9 zip,
        // data7 city, data8 state. The country, data10, is not checked here.
        assertEquals("Bea Contact|Lake Road 5|1201|Geneva|GE", field(R.id.name) + "|" + field(R.id.address) + "|"
                + field(R.id.zip_code) + "|" + field(R.id.city) + "|" + field(R.id.state));
    }

    private String field(int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    /** The phone's contacts as the test's own provider: contact 7 with one postal address. */
    public static class Contacts extends ContentProvider {

        /**
         * The keys are the generic data columns that StructuredPostal's STREET, CITY, REGION,
         * POSTCODE and COUNTRY alias.
         */
        private static final Map<String, String> POSTAL = Map.of("data4", "Lake Road 5", "data7", "Geneva",
                "data9", "1201", "data8", "GE", "data10", "Switzerland");

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Contact URIs get one row: the display name and the id parsed from the URI's last
            // segment. Every other URI is treated as a data query.
            if (uri.getPath().startsWith("/contacts/")) {
                MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts._ID});
                contact.addRow(new Object[] {"Bea Contact", ContentUris.parseId(uri)});
                return contact;
            }
            // The data cursor uses the caller's projection. The selection must carry at least two
            // arguments, the contact id and the MIME type. Only contact 7 with the postal type
            // gets a row; anything else returns an empty cursor.
            MatrixCursor data = new MatrixCursor(projection);
            if ("7".equals(args[0]) && ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(args[1])) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // Columns missing from POSTAL are returned as null.
                    row[i] = POSTAL.get(projection[i]);
                }
                data.addRow(row);
            }
            return data;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
