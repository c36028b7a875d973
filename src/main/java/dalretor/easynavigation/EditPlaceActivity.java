/*
 * Lets the user create or edit a stored place, with its name, address, coordinates, notes, phone,
 * email, web and tags. The activity hosts a fragment that binds the form's views to static fields
 * and prefills them from the database, from contact extras or from shared text. The activity's
 * save action validates the fields, writes through DataSource, syncs tag links, runs the widget
 * update and returns a result code. Address suggestions come from a background Geocoder task.
 * Coordinates come from the map screen's result, from GPS fixes delivered to MyLocationListener,
 * or from resolving a shared short link. The static fields are shared by the activity, the
 * fragment and the listener; onCreateView fills them, and save and GPS code read them afterwards.
 */
package dalretor.easynavigation;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class EditPlaceActivity extends AppCompatActivity {
    /**
     * Set when the current-position action starts GPS updates. onDestroy, onBackPressed and the
     * listener remove the updates and set it back to null, while onPause only removes them.
     */
    private LocationManager mlocManager;
    private LocationListener mlocListener;
    /**
     * Set as the result after a save, and also checked by the fragment to read coordinates
     * returned by the map screen.
     */
    public static final int RESULT_LOCATION_SET_BY_MAP = 10;
    /**
     * Result code the fragment expects from the tag screen, together with the three tag arrays.
     */
    public static final int RESULT_LOCATION_SET_TAGS = 20;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_place);
        // The fragment is added only on first creation, because after a configuration change the
        // fragment manager restores the existing one and another add would put a second form in
        // the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Calls WidgetProviderTester's onUpdate directly with the ids of all its widgets, so they are
     * refreshed right after a save rather than on the system's own schedule.
     */
    private void update_widgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication().getApplicationContext());
        ComponentName thisWidget = new ComponentName(getApplication().getApplicationContext(), WidgetProviderTester.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        WidgetProviderTester widgetProvider = new WidgetProviderTester();
        widgetProvider.onUpdate(getApplication().getApplicationContext(), appWidgetManager, allWidgetIds);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_place, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The validation branches run in order, and the first failing check shows its toast and
        // keeps the screen open.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // The name is required; whitespace alone counts as empty after the trim.
            if (etName.getText().toString().trim().equals("")) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorLocationName), Toast.LENGTH_LONG).show();
            }
            else if (etAddress.getText().toString().trim().equals("") && (etLatitude.getText().toString().equals("") || etLongitude.getText().toString().equals(""))) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorLocationAddress), Toast.LENGTH_LONG).show();
            }
            else if ((!etLatitude.getText().toString().equals("") && etLongitude.getText().toString().equals("")) ||
                    (etLatitude.getText().toString().equals("") && !etLongitude.getText().toString().equals(""))) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorLocationLatLongBoth), Toast.LENGTH_LONG).show();
            }
            else if (!etLatitude.getText().toString().equals("") && outOfRange(etLatitude.getText().toString(), 90)) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorLocationLatitude), Toast.LENGTH_LONG).show();
            }
            else if (!etLongitude.getText().toString().equals("") && outOfRange(etLongitude.getText().toString(), 180)) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorLocationLongitude), Toast.LENGTH_LONG).show();
            }
            else {
                // db is static, so an instance opened by the fragment or an earlier screen is
                // reused.
                if (db == null) {
                    db = new DataSource(getApplicationContext());
                }
                db.open();
                // placeID 0 means a new place. createPlace returns the stored Place, and its id is
                // kept so the tag links below attach to it. Name and address are trimmed, the
                // other fields are stored as typed, and the two empty strings fill the two
                // parameters between longitude and notes.
                if (placeID == 0) {
                    placeID = db.createPlace(etName.getText().toString().trim(),
                            etAddress.getText().toString().trim(),
                            etLatitude.getText().toString(),
                            etLongitude.getText().toString(),
                            "",
                            "",
                            etNotes.getText().toString(),
                            etPhoneNumber.getText().toString(),
                            etEmail.getText().toString(),
                            etWeb.getText().toString()
                    ).getId();
                }
                else {
                    db.updatePlace(placeID,
                            etName.getText().toString().trim(),
                            etAddress.getText().toString().trim(),
                            etLatitude.getText().toString(),
                            etLongitude.getText().toString(),
                            "",
                            "",
                            etNotes.getText().toString(),
                            etPhoneNumber.getText().toString(),
                            etEmail.getText().toString(),
                            etWeb.getText().toString());
                }
                // tagIds is non-null only after the tag screen returned or state was restored.
                // Otherwise the place's stored tag links are left as they are.
                if (tagIds != null) {
                    boolean allreadyassigned =false;
                    // Each tag from the tag screen is checked against the links stored for the
                    // place. Selected and unlinked gets a link, unselected and linked loses it,
                    // others are untouched. Example: tagIds {3,7}, tagsSelected {true,false} and
                    // stored {7} link tag 3 and unlink tag 7. tagsSelected is indexed with the
                    // same counter, so it must be as long as tagIds.
                    List<Tag> allTagsbyPlace = db.getAllTagbyPlace(placeID);
                    for (int runcount = 0; runcount < tagIds.length; runcount++) {
                        allreadyassigned = false;
                        for (int runnb=0; runnb < allTagsbyPlace.size(); runnb++){
                            if (tagIds[runcount] == allTagsbyPlace.get(runnb).getId()) {
                                allreadyassigned = true;
                            }
                        }
                        if (tagsSelected[runcount] && !allreadyassigned) {
                            db.createTagPlace(tagIds[runcount], placeID);
                        }
                        else if (!tagsSelected[runcount] && allreadyassigned) {
                            db.deleteTagPlacebyTagandPlace(tagIds[runcount], placeID);
                        }
                    }
                }
                // Runs after all database writes, so the widget update sees the saved place and
                // tags.
                update_widgets();
                Intent i = new Intent();
                // Only the result code carries meaning; the intent has no extras.
                setResult(RESULT_LOCATION_SET_BY_MAP, i);
                // onBackPressed also removes any running GPS request before closing.
                onBackPressed();
            }
            // The event is reported as handled even when validation failed and nothing was saved.
            return true;
        }
        else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if (id == R.id.action_currentPosition) {
            // Requests GPS updates with zero minimum time and distance, so every fix reaches
            // MyLocationListener until one of the removal paths stops them.
            mlocManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            mlocListener = new MyLocationListener();
            Toast.makeText(getApplicationContext(), "Wait for GPS Position", Toast.LENGTH_SHORT).show();
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
            return true;
        }
        // Every other item is also reported as handled.
        return true;
    }

    /**
     * True when the text is no number, such as a lone "-" or ".", or lies outside -limit..limit.
     */
    private static boolean outOfRange(String text, float limit) {
        // Float.parseFloat ignores surrounding whitespace, so " 12 " parses as 12. For example,
        // "-45.5" has absolute value 45.5, which is within 90, so the result is false.
        try {
            return Math.abs(Float.parseFloat(text)) > limit;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * These statics are shared by the activity, the fragment and the listener. onCreateView
     * rebinds the views each time the fragment's view is created, so they refer to the latest
     * form.
     */
    private static DataSource db;
    private static AutoCompleteTextView etAddress;
    private static EditText etLatitude;
    private static EditText etLongitude;
    private static EditText etName;
    private static EditText etNotes;
    private static EditText etPhoneNumber;
    private static EditText etEmail;
    private static EditText etWeb;
    /**
     * 0 for a new place, otherwise the id of the place being edited; it is set in onCreateView
     * from the intent's extras.
     */
    private static int placeID;
    private static ArrayAdapter<String> adapter;
    private static TextView categoryEntrys;
    /**
     * tagIds, tagNames and tagsSelected are parallel arrays in which the same index describes one
     * tag. They are null until the tag screen returns or saved state is restored.
     */
    private static int[] tagIds;
    private static String[] tagNames;
    private static boolean[] tagsSelected;
    /**
     * Assigned in onCreateView; the activity's lifecycle methods forward resume, pause and destroy
     * to it.
     */
    private static AdView adView;

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();

    }

    @Override
    public void onPause() {
        // GPS updates stop while the screen is paused and are not restarted in onResume. The field
        // stays set, so onDestroy or a back press remove them again.
        adView.pause();
        if (mlocManager != null) {
            mlocManager.removeUpdates(mlocListener);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mlocManager != null) {
            mlocManager.removeUpdates(mlocListener);
            mlocManager = null;
        }
        adView.destroy();
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Updates are removed before super finishes the activity, so no further fix reaches the
        // listener.
        if (mlocManager != null) {
            mlocManager.removeUpdates(mlocListener);
            mlocManager = null;
        }
        super.onBackPressed();
    }

    /**
     * Builds the form, chooses how to prefill it, and handles the results of the tag and map
     * screens.
     */
    public static class PlaceholderFragment extends Fragment {
        private GetPlaces task;
        private Intent mapIntent;

        /**
         * The framework needs a public no-argument constructor to recreate the fragment.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_edit_place, container, false);
            adView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest request = new AdRequest.Builder()
                    .addTestDevice("CB711A43DBFCB7D0849A1A73DEFA0BA0")
                    .build();
            adView.loadAd(request);
            // Clearing the tag arrays makes the tag line come from the database.
            // onViewStateRestored runs after this and puts back arrays saved before a recreation.
            tagIds = null;
            tagNames = null;
            tagsSelected = null;
            etName = (EditText) rootView.findViewById(R.id.editTextName);
            etAddress = (AutoCompleteTextView) rootView.findViewById(R.id.editTextAddress);
            etLatitude = (EditText) rootView.findViewById(R.id.editTextLatitude);
            etLongitude = (EditText) rootView.findViewById(R.id.editTextLongitude);
            etNotes = (EditText) rootView.findViewById(R.id.editTextNotes);
            etPhoneNumber = (EditText) rootView.findViewById(R.id.editTextPhoneNumber);
            etEmail = (EditText) rootView.findViewById(R.id.editTextEmail);
            etWeb = (EditText) rootView.findViewById(R.id.editTextWeb);

            // The extras decide the mode. A nonzero "PlaceID" loads that place; otherwise a "Name"
            // extra prefills a new place. getInt returns 0 for a missing key.
            Intent intent = getActivity().getIntent();
            Bundle bundle = intent.getExtras();
            // Without extras the screen is for a new place, not the one an earlier screen left.
            placeID = 0;
            if (bundle != null) {
                placeID = bundle.getInt("PlaceID");
            }
            if (placeID != 0) {
                if (db == null) {
                    db = new DataSource(rootView.getContext());
                }
                db.open();
                // Every form field is filled from the stored Place with this id.
                Place place = db.getPlace(placeID);
                etName.setText(place.getName());
                etAddress.setText(place.getAddress());
                etLatitude.setText(place.getLatitude());
                etLongitude.setText(place.getLongitude());
                etNotes.setText(place.getNotes());
                etPhoneNumber.setText(place.getPhoneNumber());
                etEmail.setText(place.getEmail());
                etWeb.setText(place.getWeb());
            }
            else {  //New Place
                placeID = 0;
                if (bundle != null && bundle.containsKey("Name")) {     // Prefill from the calling intent's extras
                    etName.setText(bundle.getString("Name"));
                    etAddress.setText(bundle.getString("Address"));
                    // A missing "ContactId" reads as 0. The email and phone lookups return null
                    // when no row matches, which leaves those fields empty.
                    int contactId = bundle.getInt("ContactId");
                    String contactEmail = getEmailAddress(contactId);
                    if (contactEmail != null) etEmail.setText(contactEmail);
                    String contactPhone = getPhoneNumber(contactId);
                    if (contactPhone != null) {
                        etPhoneNumber.setText(contactPhone);
                    }
                }
            }

            // Starts with an empty suggestion list; GetPlaces replaces this adapter with each
            // result.
            adapter = new ArrayAdapter<String>(rootView.getContext(), R.layout.my_simple_drop_down);
            adapter.setNotifyOnChange(true);
            etAddress.setAdapter(adapter);
            etAddress.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // Each change that leaves two or more characters starts a separate GetPlaces
                    // task with the current text. Because every result replaces the adapter, the
                    // list shows the task that finished last. Text set by code, such as from the
                    // database or shared text, triggers this too.
                    if (s.length() > 1) {
                        task = new GetPlaces();
                        task.execute(etAddress.getText().toString());
                    }
                }
            });

            categoryEntrys = (TextView) rootView.findViewById(R.id.textViewTagEntrys);
            fillTagTextView();
            // A tap opens TagActivity with the place id and the ids currently selected. The choice
            // comes back in onActivityResult under RESULT_LOCATION_SET_TAGS.
            categoryEntrys.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), TagActivity.class);
                    intent.putExtra("PlaceID", placeID);
                    List<Integer> selectedTagIdList = new ArrayList<Integer>();
                    // Collects the ids whose flag is true, so tagIds {2,5,9} with flags
                    // {false,true,true} gives {5,9}. When nothing is selected the extra is null
                    // rather than an empty array.
                    if (tagIds != null && tagNames != null && tagsSelected != null) {
                        for (int runcount = 0; runcount < tagIds.length; runcount++) {
                            if (tagsSelected[runcount]) {
                                selectedTagIdList.add(tagIds[runcount]);
                            }
                        }
                    }
                    int[] selectedTagids = null;
                    if (selectedTagIdList.size() > 0) {
                        selectedTagids = new int[selectedTagIdList.size()];
                        int cnt =0;
                        for (Integer val : selectedTagIdList) {
                            selectedTagids[cnt] = val;
                            cnt++;
                        }
                    }
                    intent.putExtra("tagIdsSelected", selectedTagids);
                    startActivityForResult(intent, 5);
                }
            });

            // Passes the current address and coordinates to MapActivity as text, but only with a
            // network connection; without one an error dialog is shown instead.
            ImageButton btnSetLocationByMap = (ImageButton) rootView.findViewById(R.id.buttonGPS);
            btnSetLocationByMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapIntent = new Intent(v.getContext(), MapActivity.class);
                    mapIntent.putExtra("Address", etAddress.getText().toString());
                    mapIntent.putExtra("Lat", etLatitude.getText().toString());
                    mapIntent.putExtra("Lon", etLongitude.getText().toString());
                    if (isOnline()) {
                        // Request code 5 is shared with the tag screen, and onActivityResult tells
                        // the two apart by result code alone.
                        startActivityForResult(mapIntent, 5);
                    } else {
                        showAlertDialog(getResources().getString(R.string.NoConnection));
                    }
                }
            });
            // For a plain-text share, the shared text fills the address and web fields and starts
            // link resolution. This runs after the extras are read, so it overwrites any address
            // they set.
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    handleSendText(intent);
                }
            }
            return rootView;
        }

        /**
         * Returns the contact's first non-null email, ordered by primary flag, then by display
         * names without '@' before those with it, then by display name and case-insensitive
         * address. It returns null when no row matches, the cursor is null, or the query throws.
         */
        public String getEmailAddress(int contactId) {
            String result = null;
            try {
                String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.DATA};
                Cursor cur = getActivity().getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
                        ContactsContract.CommonDataKinds.Email.DATA + " IS NOT NULL AND " + ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)},
                        ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC, CASE  WHEN " + ContactsContract.Contacts.DISPLAY_NAME +
                                " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + ContactsContract.Contacts.DISPLAY_NAME + ", " +
                                ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE");
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        result = cur.getString(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Returns the contact's first phone number, with primary numbers first and then the most
         * recently contacted. It returns null when no row matches, the cursor is null, or the
         * query throws.
         */
        public String getPhoneNumber(int contactId) {
            String result = null;
            try {
                String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
                Cursor cur = getActivity().getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)},
                        ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC, " +
                                ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED + " DESC");
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        result = cur.getString(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Geocodes the typed text in the background into the first address line of up to five
         * matches.
         */
        class GetPlaces extends AsyncTask<String, Void, ArrayList<String>> {
            @Override
            protected ArrayList<String> doInBackground(String... params) {
                ArrayList<String> results = new ArrayList<String>();
                try {
                    List<Address> addresses = null;
                    Geocoder gc = new Geocoder(PlaceholderFragment.this.getActivity(), Locale.getDefault());
                    // Spaces become '+' before geocoding, so "Main St 5" is passed as "Main+St+5".
                    String location = params[0].trim().replace(" ","+");
                    addresses = gc.getFromLocationName(location, 5); // get the found Address Objects
                    // If the geocoder returns null or throws, the catch below leaves results empty
                    // or partly filled, and that list is still returned.
                    for (Address a : addresses) {
                        results.add(a.getAddressLine(0).trim());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("LOG", "error when getFromLocationName", ex);
                }
                return results;
            }
            @Override
            protected void onPostExecute(ArrayList<String> results) {
                try {
                    // Builds a new adapter from the results and binds it to the field. Any
                    // exception here is dropped, which leaves the previous suggestions in place.
                    adapter = new ArrayAdapter<String>(PlaceholderFragment.this.getActivity(), R.layout.my_simple_drop_down);
                    adapter.addAll(results);
                    etAddress.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                catch (Exception ex) {}
            }
        }

        /**
         * Expands a shared short link through the URL shortener service and reads the response
         * line by line, matching the longUrl line as text. A q= link with &ftid= yields an
         * address, a q= link with &hl= yields "lat,lon", and a cid= link geocodes the shared
         * address text. updated is set only when one of these forms matched.
         */
        private class UpdateAddressByShorturlTask extends AsyncTask<String, Void, Void> {
            /**
             * Written on the background thread and read in onPostExecute; AsyncTask makes values
             * written in doInBackground visible there.
             */
            String addressText = "";
            String latitude = "";
            String longitude = "";
            boolean updated = false;

            @Override
            protected Void doInBackground(String... params) {
                try {
                    // params[0], the shared link, is appended to the query as it is.
                    String url = "https://www.googleapis.com/urlshortener/v1/url?key=" + getResources().getString(R.string.urlShortenerKey) +
                            "&shortUrl=" + params[0];
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient.execute(
                            new HttpGet(url), new BasicHttpContext());
                    BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String line = null;
                    try {
                        while ((line = in.readLine()) != null) {
                            Log.d("LOG", line);
                            // The match includes the leading space and the exact quoting of the
                            // response's JSON layout, so different spacing in the response matches
                            // nothing.
                            if (line.contains(" \"longUrl\": \"http://maps.google.com/?q=")) {
                                if (line.contains("&ftid=")) {
                                    // Example: the text between "?q=" and "&ftid=" is
                                    // "Main+St+5,+Town". URL decoding gives "Main St 5, Town", and
                                    // removing commas gives "Main St 5 Town".
                                    String adressLine = line.substring(" \"longUrl\": \"http://maps.google.com/?q=".length(), line.indexOf("&ftid="));
                                    adressLine = URLDecoder.decode(adressLine, "UTF-8").replace(",", "");
                                    addressText = adressLine;
                                    updated = true;
                                }
                                else if (line.contains("&hl=")) {
                                    String adressLine = line.substring(" \"longUrl\": \"http://maps.google.com/?q=".length(), line.indexOf("&hl="));
                                    // Splits at the first comma, so "48.2,16.37" gives latitude
                                    // "48.2" and longitude "16.37". Text without a comma makes
                                    // substring throw, and the inner catch then ends the reading.
                                    latitude = adressLine.substring(0, adressLine.indexOf(","));
                                    longitude = adressLine.substring(adressLine.indexOf(",") + 1);
                                    updated = true;
                                }
                            }
                            else if (line.contains(" \"longUrl\": \"http://maps.google.com/?cid=")) {
                                Geocoder geoCoder = new Geocoder(PlaceholderFragment.this.getActivity(), Locale.getDefault());
                                // params[1] is the address joined from the shared text's earlier
                                // lines.
                                String location = params[1].trim().replace(" ", "+");
                                List<Address> addresses = geoCoder.getFromLocationName(location, 1);
                                if (addresses != null && addresses.size() > 0) {
                                    Address address = addresses.get(0);
                                    // Appends every address line, with the last index inclusive,
                                    // each after a space. onPostExecute trims the leading space.
                                    for (int ii = 0; ii <= address.getMaxAddressLineIndex(); ii++) {
                                        addressText += " " + address.getAddressLine(ii);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // All three fields are written together, so an address-only match clears the
                // coordinate fields with their empty defaults, and a coordinate match clears the
                // address.
                if (updated) {
                    etAddress.setText(addressText.trim());
                    etLatitude.setText(latitude.trim());
                    etLongitude.setText(longitude.trim());
                }
            }
        }

        /**
         * Shows the tag names joined by ", ", such as "Food, Park". When all three arrays are set
         * it uses only the selected entries; otherwise it reads the links stored for placeID from
         * the database.
         */
        private void fillTagTextView() {
            List<Tag> allTagbyPlace = new ArrayList<Tag>();
            if (tagIds!= null && tagNames != null && tagsSelected !=null ) {
                for (int runcount=0; runcount < tagIds.length; runcount++){
                    if (tagsSelected[runcount]) {
                        Tag addTag = new Tag();
                        addTag.setId(tagIds[runcount]);
                        addTag.setName(tagNames[runcount]);
                        addTag.setSelected(tagsSelected[runcount]);
                        allTagbyPlace.add(addTag);
                    }
                }

            }
            else{
                if (db==null) db = new DataSource(getActivity());
                db.open();
                allTagbyPlace = db.getAllTagbyPlace(placeID);
            }
            String tagText ="";
            for (Iterator<Tag> iterator = allTagbyPlace.iterator(); iterator.hasNext(); ) {
                Tag tag = iterator.next();
                tagText += tag.getName();
                if (iterator.hasNext()) {
                    tagText += ", ";
                }
            }
            // The text is set to "" so that the hint becomes visible when there are no tags.
            if (tagText.trim().equals("")) {
                categoryEntrys.setText("");
                categoryEntrys.setHint(R.string.noTagEntrys);
            }
            else {
                categoryEntrys.setText(tagText.trim());
            }
        }

        @Override
        public void onSaveInstanceState(Bundle myBundle) {
            // Keeps unsaved tag choices across recreation. Null arrays are stored under their keys
            // as null, so restoring finds all three keys, reads nulls, and the tag line falls back
            // to the database.
            myBundle.putIntArray("tagIds", tagIds);
            myBundle.putStringArray("tagNames", tagNames);
            myBundle.putBooleanArray("tagsSelected", tagsSelected);
            super.onSaveInstanceState(myBundle);
        }

        @Override
        public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            // Runs after onCreateView has cleared the arrays, so saved choices override that
            // reset.
            if (savedInstanceState != null && savedInstanceState.containsKey("tagIds") && savedInstanceState.containsKey("tagNames") &&
                    savedInstanceState.containsKey("tagsSelected")) {
                tagIds = savedInstanceState.getIntArray("tagIds");
                tagNames = savedInstanceState.getStringArray("tagNames");
                tagsSelected = savedInstanceState.getBooleanArray("tagsSelected");
                fillTagTextView();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_LOCATION_SET_BY_MAP) {
                if (data != null) {
                    // The map screen returns doubles, and a missing extra gives 0.0. For example,
                    // 48.2 is written as "48.2".
                    etLatitude.setText(String.valueOf(data.getDoubleExtra("LAT", 0.0)));
                    etLongitude.setText(String.valueOf(data.getDoubleExtra("LON", 0.0)));
                }
            }
            else if (resultCode == RESULT_LOCATION_SET_TAGS) {
                if (data != null) {
                    tagIds = data.getIntArrayExtra("tagIds");
                    tagNames = data.getStringArrayExtra("tagNames");
                    tagsSelected = data.getBooleanArrayExtra("tagsSelected");
                }
                // Runs even without data, in which case the tag line is rebuilt from the arrays as
                // they were.
                fillTagTextView();
            }
        }

        /**
         * Splits the shared text into lines. The last line goes to the web field and is resolved;
         * all earlier lines are joined with single spaces as the address. For example, "Cafe",
         * "Main St 5", "<link>" gives the address "Cafe Main St 5". With a single line the address
         * is empty and the whole text is used as the link.
         */
        private void handleSendText(Intent intent) {
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (sharedText != null) {
                String[] parts = sharedText.split(System.getProperty("line.separator"));
                String address = "";
                for (int ii=0; ii<parts.length-1; ii++) {
                    address = address.trim() + " " + parts[ii];
                }
                etAddress.setText(address.trim());
                etWeb.setText(parts[parts.length - 1]);
                new UpdateAddressByShorturlTask().execute(parts[parts.length - 1], address.trim());
            }
        }

        /**
         * True when the active network is connected or connecting, and false when there is no
         * active network.
         */
        public boolean isOnline() {
            ConnectivityManager cm =
                    (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnectedOrConnecting();
        }

        /**
         * Shows an error dialog whose OK button only closes it.
         */
        private void showAlertDialog(String string){
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getResources().getString(R.string.Error));
            alertDialog.setMessage(string);
            alertDialog.setButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        }


    }

    /**
     * A non-static inner class, so it can reach the activity's fields and resources. Each fix
     * writes its coordinates and shows them in a toast. Updates stop once a fix reports an
     * accuracy under 20 meters, and less accurate fixes keep them running.
     */
    public class MyLocationListener implements LocationListener{
        @Override
        public void onLocationChanged(Location loc) {
            etLatitude.setText(String.valueOf(loc.getLatitude()));
            etLongitude.setText(String.valueOf(loc.getLongitude()));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setCurrentPositionWithLatLon) + " " + getResources().getString(R.string.Latitude)+ " "
                    + loc.getLatitude() + ", "  + getResources().getString(R.string.Longitude) + " " + loc.getLongitude(), Toast.LENGTH_LONG).show();
            if( loc.getAccuracy() < 20) {
                if (mlocManager != null) {
                    mlocManager.removeUpdates(mlocListener);
                    mlocManager = null;
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider){
            // Stops the request and notifies only while a request is active.
            if (mlocManager != null) {
                mlocManager.removeUpdates(mlocListener);
                mlocManager = null;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.GPSDisabled), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onProviderEnabled(String provider){
            // Enabling the provider also ends the request, so the current-position action has to
            // be chosen again.
            if (mlocManager != null) {
                mlocManager.removeUpdates(mlocListener);
                mlocManager = null;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.GPSEnabled), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras){ }
    }

}
