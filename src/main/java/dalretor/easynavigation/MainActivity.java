/*
 * Runs the main screen. PlaceholderFragment lists places from DataSource, filtered by the tag
 * chosen in a spinner, and can switch the list to phone contacts with a postal address. The
 * "loadsettings" preferences carry the selected tag id, the distance unit and the last navigation
 * mode between calls. A tapped place opens InfoActivity, and the chooser dialog starts navigation
 * through startApps, which picks the target app from per-mode preferences. newPlaceAdapter builds
 * the distance-aware list adapter for this screen and for the widget screens.
 */
package dalretor.easynavigation;

import dalretor.easynavigation.Adapter.Adapter_Main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the stored places with their distance, filtered by a tag, and the way to every
 * other screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The fragment whose view was built last; the list rows call back into it.
     */
    private static PlaceholderFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Null until a PlaceholderFragment has built its view.
     */
    public static PlaceholderFragment getFragment() {
        return fragment;
    }

    /**
     * Hands the place to the app saved for the mode in AppsForNavigationActivity. Google Maps gets
     * the navigation URL with the mode appended, any other app a geo URI.
     */
    public static void startApps(String mode, Place place, Context context, boolean newTask) {
        // Maps the mode suffix to the preference file holding the chosen app; "" (car) and any
        // unknown suffix keep "app_navigation_car", while e.g. "&mode=b" reads
        // "app_navigation_bike".
        String preferences = "app_navigation_car";
        if (mode.equals("&dirflg=r"))
            preferences = "app_navigation_rail";
        else if (mode.equals("&mode=b"))
            preferences = "app_navigation_bike";
        else if (mode.equals("&mode=w"))
            preferences = "app_navigation_walk";
        // Without a saved app, Google Maps is assumed.
        String app = context.getSharedPreferences(preferences, 0).getString("app", "com.google.android.apps.maps");

        Uri uri;
        if (app.equals("com.google.android.apps.maps"))
            uri = Uri.parse(place.getAddressForNavigationURL() + mode);
        else
            uri = Uri.parse("geo:0,0?q=" + place.getDestination());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setPackage restricts the intent to the saved app; if no activity in that package handles
        // it, startActivity throws ActivityNotFoundException.
        intent.setPackage(app);
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Builds the place list of the main and widget screens with the last known location (GPS,
     * passive, then network) and the distance unit of the settings; a null location shows no distances.
     */
    static Adapter_Main newPlaceAdapter(Context context, Place[] values) {
        SharedPreferences sharedPref = context.getSharedPreferences("loadsettings", 0);
        // 0 means kilometres and 1 miles, as written by onOptionsItemSelected.
        int milesKilometers = sharedPref.getInt("milesKilometers", 0);
        String distanceUnitSetting = sharedPref.getString(context.getResources()
                .getString(R.string.key_distance_unit), "0");

        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Tries the GPS provider first, then passive, then network; only the cached fix is read
        // and no location request is made.
        Location loc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null)
            loc = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (loc == null)
            loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // 0 selects the kilometre and metre labels; any other value selects miles and yards.
        if (milesKilometers == 0)
            return new Adapter_Main(context, values, loc, distanceUnitSetting,
                    context.getString(R.string.kilometershort), context.getString(R.string.metershort));
        return new Adapter_Main(context, values, loc, distanceUnitSetting,
                context.getString(R.string.milesshort), context.getString(R.string.yardshort));
    }

    public static class PlaceholderFragment extends ListFragment {
        /**
         * Index-aligned with the first four chooser items (car, rail, bicycle, walk); car is "",
         * so its URL carries no mode.
         */
        private static final String[] MODES = {"", "&dirflg=r", "&mode=b", "&mode=w"};

        private DataSource db;
        private Spinner spinnerTag;
        private List<Tag> tags;
        /**
         * The contacts shown in the list, or null while it shows the places.
         */
        private Place[] contacts;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            // Set on each view build, so the static field follows the newest fragment after
            // recreation.
            fragment = this;
            setHasOptionsMenu(true);
            // Created here but opened only around each query in onResume, loadPlaces and the
            // chooser, then closed again.
            db = new DataSource(getActivity());
            spinnerTag = (Spinner) rootView.findViewById(R.id.spinnerTag);
            spinnerTag.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is "All", saved as tag id 0.
                    int spinnerTagId = position == 0 ? 0 : tags.get(position - 1).getId();
                    // commit writes synchronously, so loadPlaces reads the new id back from the
                    // same preferences.
                    settings().edit().putInt("spinnerTagId", spinnerTagId).commit();
                    loadPlaces();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Tags are reread on each resume, so tags created on other screens appear in the
            // spinner.
            db.open();
            tags = db.getAllTags();
            db.close();
            List<String> names = new ArrayList<String>();
            names.add(getString(R.string.All));
            int selected = 0;
            int spinnerTagId = settings().getInt("spinnerTagId", 0);
            for (Tag tag : tags) {
                names.add(tag.getName());
                // names has "All" at index 0, so the tag at list index k sits at spinner position
                // k+1; an id matching no tag leaves position 0.
                if (tag.getId() == spinnerTagId)
                    selected = names.size() - 1;
            }
            spinnerTag.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.my_simple_drop_down, names));
            spinnerTag.setSelection(selected);
            // Loads right away; setSelection above may also fire the listener, which reloads the
            // list.
            loadPlaces();
        }

        private SharedPreferences settings() {
            return getActivity().getSharedPreferences("loadsettings", 0);
        }

        private void loadPlaces() {
            int spinnerTagId = settings().getInt("spinnerTagId", 0);
            db.open();
            // Tag id 0 stands for all places; either list is sorted by name.
            List<Place> places = spinnerTagId == 0 ? db.getAllPlaces("name") : db.getAllPlacesbyTag(spinnerTagId, "name");
            db.close();
            // Clearing contacts puts the list back into place mode for onListItemClick.
            contacts = null;
            setListAdapter(newPlaceAdapter(getActivity(), places.toArray(new Place[places.size()])));
        }

        /**
         * Lists the contacts that have a postal address; a row's button makes a place of one.
         */
        private void loadContacts() {
            List<Place> list = new ArrayList<Place>();
            Cursor cur = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID,
                            ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS},
                    null, null, ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME);
            // query may return null, in which case an empty contact list is shown.
            if (cur != null) {
                while (cur.moveToNext()) {
                    Place contact = new Place();
                    // The contact id is kept as the Place id so editContact can find the row
                    // again.
                    contact.setId(cur.getInt(0));
                    contact.setName(cur.getString(1));
                    contact.setAddress(cur.getString(2));
                    list.add(contact);
                }
                cur.close();
            }
            contacts = list.toArray(new Place[list.size()]);
            setListAdapter(new Adapter_Main(getActivity(), contacts, null, null, null, null));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);
            Place place = (Place) getListAdapter().getItem(position);
            // A non-null contacts array means the list shows contacts, so a tap prepares a new
            // place from the contact instead of opening details.
            if (contacts != null) {
                editContact(place.getId());
            } else {
                Intent intent = new Intent(getActivity(), InfoActivity.class);
                intent.putExtra("PlaceID", place.getId());
                startActivity(intent);
            }
        }

        public void editContact(int contactId) {
            // Every row with this id starts EditPlaceActivity prefilled with its name and address;
            // a contact with several postal addresses has several such rows.
            for (Place contact : contacts) {
                if (contact.getId() == contactId) {
                    Intent intent = new Intent(getActivity(), EditPlaceActivity.class);
                    intent.putExtra("Name", contact.getName());
                    intent.putExtra("Address", contact.getAddress());
                    intent.putExtra("ContactId", contactId);
                    startActivity(intent);
                }
            }
        }

        /**
         * Navigate by car, rail, bicycle or walking, or show, edit or delete the place.
         */
        public void showChooserMenu(final int placeId) {
            String[] items = {getString(R.string.Car), getString(R.string.Rail), getString(R.string.Bicycle),
                    getString(R.string.Walk), getString(R.string.Info), getString(R.string.Edit),
                    getString(R.string.Delete)};
            new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Items 0 to 3 are navigation modes; the chosen suffix is saved as "navMode"
                    // before navigating.
                    if (which < MODES.length) {
                        settings().edit().putString("navMode", MODES[which]).commit();
                        db.open();
                        Place place = db.getPlace(placeId);
                        db.close();
                        startApps(MODES[which], place, getActivity(), false);
                    } else if (which == 6) {
                        db.open();
                        db.deletePlace(placeId);
                        db.close();
                        loadPlaces();
                    } else {
                        // Item 4 opens InfoActivity, item 5 EditPlaceActivity, both given the
                        // place id.
                        Intent intent = new Intent(getActivity(), which == 4 ? InfoActivity.class : EditPlaceActivity.class);
                        intent.putExtra("PlaceID", placeId);
                        startActivity(intent);
                    }
                }
            }).show();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_main, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.action_add) {
                startActivity(new Intent(getActivity(), EditPlaceActivity.class));
            } else if (id == R.id.action_all_on_map) {
                startActivity(new Intent(getActivity(), AllOnMapActivity.class));
            } else if (id == R.id.action_contacts) {
                loadContacts();
            } else if (id == R.id.action_apps) {
                startActivity(new Intent(getActivity(), AppsForNavigationActivity.class));
            } else if (id == R.id.action_export) {
                startActivity(new Intent(getActivity(), ExportActivity.class));
            } else if (id == R.id.action_kilometers || id == R.id.action_miles) {
                // action_miles stores 1 and action_kilometers 0, both under "milesKilometers" and
                // as a string under key_distance_unit, so the two settings agree.
                int milesKilometers = id == R.id.action_miles ? 1 : 0;
                settings().edit().putInt("milesKilometers", milesKilometers)
                        .putString(getString(R.string.key_distance_unit), String.valueOf(milesKilometers)).commit();
                loadPlaces();
            } else {
                // Unhandled items go to the default handling.
                return super.onOptionsItemSelected(item);
            }
            return true;
        }
    }
}
