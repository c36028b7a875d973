/*
 * Drives EditPlaceActivity through its save checks, its prefilling from GPS, the geocoder and
 * shared text, and its round trips to TagActivity and MapActivity, and then checks the database.
 * Robolectric does not pass results between activities, so the tests that use a second screen
 * start it from the recorded request, save there, and return its result code and intent to the
 * edit screen by hand. Each test starts from the fresh database and executor that AppTest sets up.
 */
package dalretor.easynavigation;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditPlaceActivityTest extends AppTest {

    private EditPlaceActivity edit(int placeId) {
        return start(EditPlaceActivity.class, new Intent(app, EditPlaceActivity.class).putExtra("PlaceID", placeId));
    }

    @Test
    public void saveValidatesThenStoresEveryField() {
        // Id 0 opens an empty form for a new place.
        EditPlaceActivity activity = edit(0);
        // The checks run in order: name, then latitude, then longitude, and each failure shows a
        // toast and stores nothing.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(app.getString(R.string.errorLocationName), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.editTextName, " Home ");
        // 91 is a valid number outside the latitude range, while "-" and "." below cannot be
        // parsed at all; both must give the same error.
        type(activity, R.id.editTextLatitude, "91");
        type(activity, R.id.editTextLongitude, "11.5");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(app.getString(R.string.errorLocationLatitude), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.editTextLatitude, "-");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(app.getString(R.string.errorLocationLatitude), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.editTextLatitude, "48.1");
        type(activity, R.id.editTextLongitude, ".");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(app.getString(R.string.errorLocationLongitude), ShadowToast.getTextOfLatestToast());
        assertTrue(db.getAllPlaces("name").isEmpty());

        type(activity, R.id.editTextLongitude, "11.5");
        type(activity, R.id.editTextAddress, "Main St 1\nTown");
        type(activity, R.id.editTextNotes, "Ring twice");
        type(activity, R.id.editTextPhoneNumber, "555-1234");
        type(activity, R.id.editTextEmail, "home@example.com");
        type(activity, R.id.editTextWeb, "example.com");
        shadowOf(activity).clickMenuItem(R.id.action_save);

        // A successful save ends the screen with the result code RESULT_LOCATION_SET_BY_MAP, and
        // the stored name has been trimmed from " Home " to "Home".
        assertEquals(EditPlaceActivity.RESULT_LOCATION_SET_BY_MAP, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        List<Place> places = db.getAllPlaces("name");
        assertEquals(1, places.size());
        Place p = db.getPlace(places.get(0).getId());
        // The address keeps its line break when stored.
        assertEquals("Home|Main St 1\nTown|48.1|11.5|Ring twice|555-1234|home@example.com|example.com",
                p.getName() + "|" + p.getAddress() + "|" + p.getLatitude() + "|" + p.getLongitude() + "|"
                        + p.getNotes() + "|" + p.getPhoneNumber() + "|" + p.getEmail() + "|" + p.getWeb());
    }

    @Test
    public void screenWithoutExtrasAfterAnEditMakesANewPlace() {
        Place home = place("Home", "Main St 1", "", "");
        edit(home.getId());
        // A second screen with no PlaceID must start empty and must not inherit the first screen's
        // place; Home keeps its name and a second place is added.
        EditPlaceActivity activity = start(EditPlaceActivity.class, new Intent(app, EditPlaceActivity.class));
        assertEquals("", text(activity, R.id.editTextName));
        type(activity, R.id.editTextName, "Work");
        type(activity, R.id.editTextAddress, "Side St 2");
        shadowOf(activity).clickMenuItem(R.id.action_save);

        assertEquals("Home", db.getPlace(home.getId()).getName());
        assertEquals(2, db.getAllPlaces("name").size());
    }

    @Test
    public void gpsFixFillsCoordinates() {
        EditPlaceActivity activity = edit(0);
        shadowOf(activity).clickMenuItem(R.id.action_currentPosition);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2);
        fix.setLongitude(16.3);
        // The accuracy is set because an actual fix carries one; the fields then show the
        // coordinates unchanged.
        fix.setAccuracy(5);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
        assertEquals("48.2", text(activity, R.id.editTextLatitude));
        assertEquals("16.3", text(activity, R.id.editTextLongitude));
    }

    @Test
    public void typedAddressGetsSuggestions() {
        // Both hits reach the suggestion adapter in the order the geocoder returned them.
        geocodes("Main St 1, Town", 48.1, 11.5);
        geocodes("Main St 1, Village", 47.1, 10.5);
        EditPlaceActivity activity = edit(0);
        type(activity, R.id.editTextAddress, "Main St 1");
        idle();
        AutoCompleteTextView address = (AutoCompleteTextView) activity.findViewById(R.id.editTextAddress);
        assertEquals(2, address.getAdapter().getCount());
        assertEquals("Main St 1, Village", address.getAdapter().getItem(1));
    }

    @Test
    public void sharedTextFillsAddressAndWeb() {
        // The short link is not expanded here: that needs the retired URL shortener service.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Main St 1\nTown\nhttp://goo.gl/x");
        EditPlaceActivity activity = start(EditPlaceActivity.class, share.setClass(app, EditPlaceActivity.class));
        // The lines of the address are joined with spaces, and the final link goes to the web
        // field.
        assertEquals("Main St 1 Town", text(activity, R.id.editTextAddress));
        assertEquals("http://goo.gl/x", text(activity, R.id.editTextWeb));
    }

    @Test
    public void chosenTagsAreLinkedOnSave() {
        Place home = place("Home", "Main St 1", "", "");
        db.createTag("Food");
        db.createTag("Shop");
        EditPlaceActivity activity = edit(home.getId());
        // Tapping the tag line starts TagActivity for a result; the recorded request gives the
        // intent that is used to start it.
        activity.findViewById(R.id.textViewTagEntrys).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        TagActivity tags = start(TagActivity.class, request.intent);
        type(tags, R.id.editTextTag, "Bar");
        tags.findViewById(R.id.buttonAddTag).performClick();
        ListView list = (ListView) tags.findViewById(android.R.id.list);
        // In the tag screen Food and Shop come first and the newly added Bar comes last, so
        // positions 0 and 2 tick Food and Bar.
        for (int position : new int[]{0, 2}) {
            ((CheckBox) list.getAdapter().getView(position, null, list)).performClick();
        }
        shadowOf(tags).clickMenuItem(R.id.action_save);
        shadowOf(activity).receiveResult(request.intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());

        // The returned choices are shown at once, but the links are stored only by the later save.
        assertEquals("Food, Bar", text(activity, R.id.textViewTagEntrys));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        List<Tag> linked = db.getAllTagbyPlace(home.getId());
        assertEquals(2, linked.size());
        // getAllTagbyPlace returns Bar before Food, which is the reverse of the order in which
        // they were chosen.
        assertEquals("Bar", linked.get(0).getName());
        assertEquals("Food", linked.get(1).getName());
    }

    @Test
    public void positionSetOnMapFillsCoordinates() {
        Place home = place("Home", "Main St 1", "", "");
        // The place has no coordinates, so the map's first marker comes from geocoding the
        // address, here at 48.2.
        geocodes("Main St 1", 48.2, 16.4);
        EditPlaceActivity activity = edit(home.getId());
        activity.findViewById(R.id.buttonGPS).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        MapActivity map = start(MapActivity.class, request.intent);
        GoogleMap googleMap = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(48.2, googleMap.getMarkers().get(0).getPosition().latitude, 1e-9);
        googleMap.getOnMapClickListener().onMapClick(new LatLng(47.5, 9.5));
        // A click on the map moves the single marker and does not add a second one.
        assertEquals(1, googleMap.getMarkers().size());
        shadowOf(map).clickMenuItem(R.id.action_save);
        shadowOf(activity).receiveResult(request.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        assertEquals("47.5", text(activity, R.id.editTextLatitude));
        assertEquals("9.5", text(activity, R.id.editTextLongitude));
    }
}
