/*
 * Tests the place list and what can be reached from it: distances in kilometres and miles,
 * filtering by tag, the navigation chooser, import from contacts, the info screen, and the map of
 * all places. The screen state is set up through the database, the last known GPS location and the
 * loadsettings preferences before MainActivity starts, and rows are built fresh from the adapter
 * each time so that they show its current data. A fake contacts provider stands in for the
 * system's contacts with one fixed person.
 */
package dalretor.easynavigation;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private ListView list() {
        MainActivity activity = start(MainActivity.class, null);
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
    }

    private static View row(ListView list, int position) {
        // Passing null as the convert view gives a new row, so the text always reflects the
        // adapter's current state.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void lastLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Distances are measured from this last known GPS location.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void listShowsPlacesWithDistances() {
        lastLocation(48.0, 11.0);
        Place townHall = place("Town Hall", "Market St 8\nTown", "", "");
        place("Station", "", "48.01", "11.0");
        geocodes("Market St 8 Town", 48.1, 11.0);
        ListView list = list();
        // Building the row starts geocoding for the place without coordinates, and idle() lets the
        // result arrive before the rows are read.
        row(list, 1);
        idle();
        assertEquals("Station", text(row(list, 0), R.id.labelName));
        // 0.01 degree of latitude is about 1.11 km, which is shown as 1.1 km.
        assertEquals("1.1 km", text(row(list, 0), R.id.labelDistance));
        assertEquals("Town Hall", text(row(list, 1), R.id.labelName));
        // The line break in the stored address is shown as a comma and a space.
        assertEquals("Market St 8, Town", text(row(list, 1), R.id.labelAdress));
        // The geocoded 48.1 lies 0.1 degree north of the user, which is about 11.1 km.
        assertEquals("11.1 km", text(row(list, 1), R.id.labelDistance));
        // The geocoded position is kept as the calculated one, which navigation then uses.
        assertEquals("http://maps.google.com/maps?daddr=48.1,11.0", db.getPlace(townHall.getId()).getAddressForNavigationURL());
    }

    @Test
    public void milesModeShowsTenthsOfMiles() {
        lastLocation(48.0, 11.0);
        place("Far", "", "48.1448", "11.0");
        place("Near", "", "48.001", "11.0");
        ListView list = list();
        // The menu choice is saved as milesKilometers = 1.
        shadowOf((MainActivity) list.getContext()).clickMenuItem(R.id.action_miles);
        assertEquals(1, app.getSharedPreferences("loadsettings", 0).getInt("milesKilometers", 0));
        // 0.1448 degree is about 16.1 km, which is about 10.0 miles.
        assertEquals("10.0 mi", text(row(list, 0), R.id.labelDistance));
        // 0.001 degree is about 111 m, which is about 365 ft, so short distances switch to feet.
        assertEquals("365 ft", text(row(list, 1), R.id.labelDistance));
    }

    @Test
    public void tagFilterListsOnlyLinkedPlacesByName() {
        Tag food = db.createTag("Food");
        db.createTagPlace(food.getId(), place("b", "B St", "", "").getId());
        db.createTagPlace(food.getId(), place("a", "A St", "", "").getId());
        place("c", "C St", "", "");
        // The stored spinnerTagId filter is applied when the list is first built.
        app.getSharedPreferences("loadsettings", 0).edit().putInt("spinnerTagId", food.getId()).commit();
        ListView list = list();
        assertEquals(2, list.getAdapter().getCount());
        // The linked places are sorted by name, so a comes before b even though b was created
        // first.
        assertEquals("a", ((Place) list.getAdapter().getItem(0)).getName());
        assertEquals("b", ((Place) list.getAdapter().getItem(1)).getName());
        Spinner spinner = (Spinner) ((View) list.getParent()).findViewById(R.id.spinnerTag);
        assertEquals("Food", spinner.getSelectedItem());
        // Position 0 clears the filter: all three places are listed and 0 is stored as
        // spinnerTagId.
        spinner.setSelection(0);
        idle();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(0, app.getSharedPreferences("loadsettings", 0).getInt("spinnerTagId", -1));
    }

    @Test
    public void chooserNavigatesWithSavedAppAndDeletes() {
        place("Home", "Main St 1", "48.1", "11.5");
        // The first round uses the app saved under "app" in app_navigation_rail; the second round,
        // after clearing it, falls back to the maps package with a maps URL.
        app.getSharedPreferences("app_navigation_rail", 0).edit().putString("app", "net.osmand").commit();
        ListView list = list();
        for (String expected : new String[]{"net.osmand geo:0,0?q=48.1,11.5",
                "com.google.android.apps.maps http://maps.google.com/maps?daddr=48.1,11.5&dirflg=r"}) {
            row(list, 0).findViewById(R.id.menuButton).performClick();
            // Item 1 starts navigation, and in both rounds "&dirflg=r" is also stored as navMode.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(expected, intent.getPackage() + " " + intent.getData());
            assertEquals("&dirflg=r", app.getSharedPreferences("loadsettings", 0).getString("navMode", null));
            app.getSharedPreferences("app_navigation_rail", 0).edit().clear().commit();
        }
        row(list, 0).findViewById(R.id.menuButton).performClick();
        // Item 6 deletes the place from both the list and the database.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(db.getAllPlaces("name").isEmpty());
    }

    /**
     * Answers every query with a single contact, id 7, named Ann; the other columns hold an
     * address for paths ending in postals, a phone number for paths ending in phones, and an email
     * otherwise.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                if (projection[i].equals(ContactsContract.Data.CONTACT_ID))
                    row[i] = 7;
                else if (projection[i].equals(ContactsContract.Data.DISPLAY_NAME))
                    row[i] = "Ann";
                else if (uri.getPath().endsWith("postals"))
                    row[i] = "Main St 1\nTown";
                else
                    row[i] = uri.getPath().endsWith("phones") ? "555-1234" : "ann@example.com";
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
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

    @Test
    public void contactBecomesPrefilledPlace() {
        // Registered under the contacts authority, so the app's contact queries reach this fake
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity activity = start(MainActivity.class, null);
        // The menu item turns the list into a list of contacts, and a row's menu button starts the
        // edit screen with the contact's fields filled in.
        shadowOf(activity).clickMenuItem(R.id.action_contacts);
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        row(list, 0).findViewById(R.id.menuButton).performClick();

        EditPlaceActivity edit = start(EditPlaceActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals("Ann", text(edit, R.id.editTextName));
        assertEquals("Main St 1\nTown", text(edit, R.id.editTextAddress));
        assertEquals("555-1234", text(edit, R.id.editTextPhoneNumber));
        assertEquals("ann@example.com", text(edit, R.id.editTextEmail));
    }

    @Test
    public void infoScreenShowsFilledRowsOnly() {
        // Only the email field is set besides the name and the address, so the rows for notes and
        // phone number must be missing.
        Place home = db.createPlace("Home", "Main St 1", "", "", "", "", "", "", "home@example.com", "");
        db.createTagPlace(db.createTag("Food").getId(), home.getId());
        ListView list = list();
        list.performItemClick(row(list, 0), 0, 0);

        InfoActivity info = start(InfoActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals("Home", text(info, R.id.textViewInfoName));
        assertEquals("Main St 1", text(info, R.id.textViewInfoAddress));
        assertEquals("Food", text(info, R.id.textViewInfoCategory));
        // With no web address stored, the web row shows the navigation URL built from the address,
        // with spaces encoded as plus signs.
        assertEquals("http://maps.google.com/maps?daddr=Main+St+1", text(info, R.id.textViewInfoWeb));
        assertNotNull(info.findViewById(R.id.textViewInfoEmailLabel));
        for (int id : new int[]{R.id.textViewInfoNotes, R.id.textViewInfoNotesLabel,
                R.id.textViewInfoPhoneNumber, R.id.textViewInfoPhoneNumberLabel}) {
            assertNull(info.findViewById(id));
        }
        info.findViewById(R.id.textViewInfoEmail).performClick();
        // Tapping the email starts a chooser for the mail app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void allOnMapShowsFilteredMarkersAndNavigates() {
        Place a = place("A", "", "48.1", "11.5");
        place("B", "", "48.2", "11.6");
        Tag food = db.createTag("Food");
        db.createTagPlace(food.getId(), a.getId());
        // With no filter stored, both places get a marker.
        assertEquals(2, map().getMarkers().size());

        // The stored tag filter also applies to the map, and the stored navMode is added to the
        // navigation URL that the info window opens.
        app.getSharedPreferences("loadsettings", 0).edit().putInt("spinnerTagId", food.getId())
                .putString("navMode", "&mode=b").commit();
        GoogleMap map = map();
        assertEquals(1, map.getMarkers().size());
        map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(0));
        assertEquals("http://maps.google.com/maps?daddr=48.1,11.5&mode=b",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    private GoogleMap map() {
        AllOnMapActivity activity = start(AllOnMapActivity.class, null);
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }
}
