/*
 * Provides the base class for all screen tests: each test gets a fresh application, a DataSource
 * that is already open, AsyncTasks that run on the calling thread, and a geocoder that answers
 * from a list the test fills. The helpers let tests start an activity and drain the main looper,
 * read or set a view's text, and create places and geocoder hits in a single call. Everything that
 * setUpApp resets is shared by all tests in the run, so it must run before each test.
 */
package dalretor.easynavigation;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test base: AsyncTasks run at once, the geocoder answers with {@link #found}, and
 * EditPlaceActivity's static DataSource does not outlive a test's database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.TestGeocoder.class)
public abstract class AppTest {
    /**
     * Static so the shadow geocoder, which Robolectric creates itself, can read it; it is cleared
     * before each test.
     */
    static final List<Address> found = new ArrayList<Address>();
    Application app;
    DataSource db;

    /**
     * The shadow ignores the query text and the result limit and returns a copy of whatever the
     * test has added.
     */
    @Implements(Geocoder.class)
    public static class TestGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            return new ArrayList<Address>(found);
        }
    }

    @Before
    public void setUpApp() {
        // Tasks run on the calling thread, so their results are already in place when execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The activity keeps its DataSource in a static field, which would otherwise still point
        // at the previous test's database.
        ReflectionHelpers.setStaticField(EditPlaceActivity.class, "db", null);
        found.clear();
        app = RuntimeEnvironment.getApplication();
        db = new DataSource(app);
        db.open();
    }

    static void geocodes(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        found.add(address);
    }

    Place place(String name, String address, String latitude, String longitude) {
        // The six trailing fields, which include notes, phone, email and web, are left empty.
        return db.createPlace(name, address, latitude, longitude, "", "", "", "", "", "");
    }

    /**
     * setup() creates, starts and resumes the activity, and idle() then runs any posted work
     * before the test looks at it.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Setting the text directly fires the view's text watchers, as typing would.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
