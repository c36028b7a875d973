/*
 * Shows the saved places as map markers, either all of them or only those under the tag stored in
 * preferences, and a tap on a marker's info window starts navigation to that place. The activity
 * only hosts one fragment, and that fragment's onCreateView does the work. It reads the places
 * from DataSource and gives each one a position from its stored coordinates, its computed
 * coordinates or a geocoded address. It then adds a marker and widens a running bounding box.
 * Finally it centres the camera on the last known device location or on the box midpoint, and once
 * the map has loaded it animates to fit the box.
 */
package dalretor.easynavigation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AllOnMapActivity extends AppCompatActivity {

    /**
     * Shared between the activity and its fragment: PlaceholderFragment.onCreateView assigns it,
     * and onPause, onResume and onDestroy here call it, so those calls depend on the fragment's
     * view having been built first.
     */
    private static AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_on_map);

        // Only a fresh start adds the fragment; on recreation the fragment manager restores the
        // existing one, and adding here again would put a second fragment into the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_all_on_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        private GoogleMap googleMap;
        /**
         * Stays null until onCreateView picks a camera centre; because it is a field, a view
         * rebuilt on the same fragment instance keeps the centre chosen before.
         */
        private LatLng latLng = null;
        private LocationManager mlocManager;
        private int mapType = GoogleMap.MAP_TYPE_NORMAL;
        private int spinnerTagId;
        private DataSource db;

        /**
         * Maps each added marker to its place's id so the info-window listener can reload the full
         * place from DataSource when that marker is tapped.
         */
        Map<Marker, Integer> markerMap = new ArrayMap<Marker, Integer>();

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            View rootView = null;
            double latitude;
            double longitude;
            double minLatitude = 0.0;
            double maxLatitude = 0.0;
            double minLongitude = 0.0;
            double maxLongitude = 0.0;
            // Any exception from inflating, map setup, the database or number parsing leaves this
            // block, finishes the activity and returns whatever view was inflated so far, possibly
            // null.
            try {
                rootView = inflater.inflate(R.layout.fragment_map, container, false);
                adView = (AdView)rootView.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("CB711A43DBFCB7D0849A1A73DEFA0BA0").build();
                adView.loadAd(adRequest);

                // Read from the "loadsettings" preferences; a missing value gives 0, which loads
                // every place instead of filtering by tag.
                spinnerTagId = this.getActivity().getSharedPreferences("loadsettings", 0).getInt("spinnerTagId", 0);

                // Getting reference to the MapFragment of the layout
                MapFragment fm = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
                // Getting GoogleMap object from the fragment
                googleMap = fm.getMap();

                // The same fragment is looked up once more when the first getMap returns null; if
                // it is still null, the next map call throws and the outer catch finishes the
                // activity.
                if (googleMap == null) {
                    fm = ((MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map));
                    // Getting GoogleMap object from the fragment
                    googleMap = fm.getMap();
                }

                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // Enabling MyLocation Layer of Google Map
                googleMap.setMyLocationEnabled(true);

                mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                db = new DataSource(getActivity());
                // The database is opened only around the query and closed right after; the
                // info-window listener reopens it for each tap.
                db.open();
                List<Place> places;
                if (spinnerTagId == 0) {
                    places = db.getAllPlaces("name");
                } else {
                    places = db.getAllPlacesbyTag(spinnerTagId, "name");
                }
                db.close();

                // Each place takes its position from the first usable source: stored latitude and
                // longitude, then computed ones, then a geocoder lookup of its address; a place
                // with no position gets no marker.
                for (Place p : places) {
                    LatLng position = null;
                    // Both strings must be non-null and non-blank; a string that is not a number
                    // makes parseDouble throw, which is not caught here and reaches the outer
                    // catch.
                    if (p.getLatitude() != null && !p.getLatitude().trim().equals("") &&
                            p.getLongitude() != null && !p.getLongitude().trim().equals("")) {
                        latitude = Double.parseDouble(p.getLatitude());
                        longitude = Double.parseDouble(p.getLongitude());
                        position = new LatLng(latitude, longitude);
                    } else if (p.getLatitudeCalc() != null && !p.getLatitudeCalc().trim().equals("") &&
                            p.getLongitudeCalc() != null && !p.getLongitudeCalc().trim().equals("")) {
                        latitude = Double.parseDouble(p.getLatitudeCalc());
                        longitude = Double.parseDouble(p.getLongitudeCalc());
                        position = new LatLng(latitude, longitude);
                    } else {
                        Context context = getActivity();
                        Geocoder gcd = new Geocoder(context);
                        List<Address> addresses = null;
                        String addr = "";
                        try {
                            // Line breaks inside the address become spaces so the lookup gets one
                            // line; with no usable address addr stays empty and is still passed to
                            // the geocoder.
                            if (!(p.getAddress() == null) && !(p.getAddress().replace("\n", " ").trim().equals(""))) {
                                addr += p.getAddress().replace("\n", " ").trim();
                            }
                            // Spaces are turned into '+' and at most one match is requested; any
                            // exception from the lookup is caught below, leaving position null so
                            // the place is skipped.
                            addresses = gcd.getFromLocationName(addr.trim().replace(" ", "+"), 1);

                            Iterator<Address> it = addresses.iterator();

                            // Only the first result is used
                            if (it.hasNext()) {
                                Address a = it.next();
                                latitude = a.getLatitude();
                                longitude = a.getLongitude();
                                position = new LatLng(latitude, longitude);
                            } else
                                Toast.makeText(getActivity(), getResources().getString(R.string.NoPositionFound) + " (" + p.getName() + ")", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            position = null;
                        }
                    }

                    if (position != null) {
                        // A bound still at 0.0 counts as unset, so the first placed marker fills
                        // all four; e.g. a first marker at (48.2, 16.4) sets both latitude bounds
                        // to 48.2 and both longitude bounds to 16.4, and a later one at (48.0,
                        // 16.6) lowers minLatitude to 48.0 and raises maxLongitude to 16.6.
                        if(position.longitude > maxLongitude || maxLongitude == 0)
                            maxLongitude = position.longitude;

                        if(position.longitude < minLongitude || minLongitude == 0)
                            minLongitude = position.longitude;

                        if(position.latitude > maxLatitude || maxLatitude == 0)
                            maxLatitude = position.latitude;

                        if(position.latitude < minLatitude || minLatitude == 0)
                            minLatitude = position.latitude;

                        // Adding marker on the Google Map
                        Marker marker = googleMap.addMarker(new MarkerOptions().position(position).title(p.getName()).snippet(p.getAddress()).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
                        // Keyed by the marker object returned from addMarker, which is what the
                        // info-window listener looks up on a tap.
                        markerMap.put(marker, p.getId());
                    }
                }

                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);

                googleMap.setMapType(mapType);

                // The centre is taken from the last known fix of the GPS provider, then the
                // passive provider on API level 8 and above, then the network provider; only when
                // none has a fix is the marker box used.
                if (latLng == null) {
                    Location location = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        latLng = new LatLng(latitude, longitude);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                            location = mlocManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            latLng = new LatLng(latitude, longitude);
                        } else {
                            // Last resort after this is the box midpoint: markers spanning
                            // latitudes 48.0 to 48.4 and longitudes 16.0 to 16.6 give 48.4 − 0.2 =
                            // 48.2 and 16.6 − 0.3 = 16.3; with no markers every bound is 0.0 and
                            // the centre is (0, 0).
                            location = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                                latLng = new LatLng(latitude, longitude);
                            } else {
                                // Fall back to the center of all markers
                                latLng = new LatLng(maxLatitude - ((maxLatitude - minLatitude) / 2), maxLongitude - ((maxLongitude - minLongitude) / 2));
                            }
                        }
                    }
                }

                // Zoom in the Google Map
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));

                // The fit to the box is skipped while every bound is still 0.0, meaning no place
                // got a position; the zoom-10 view on the chosen centre then stays.
                if(minLatitude != 0.0 || maxLatitude != 0.0 || minLongitude != 0.0 || maxLongitude != 0.0) {
                    LatLng min = new LatLng(minLatitude, minLongitude);
                    LatLng max = new LatLng(maxLatitude, maxLongitude);
                    final LatLngBounds bounds = new LatLngBounds(min, max);

                    // newLatLngBounds needs the map to have been laid out, so the fit waits for
                    // the load callback and then replaces the zoom-10 view, keeping 100 px of
                    // padding around the markers.
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                        }
                    });
                }

                // A tap on an info window loads that marker's place, reads the navigation mode
                // from the "loadsettings" preferences (empty when unset), passes both to
                // MainActivity.startApps, then sends the task to the back and finishes this
                // screen.
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        db.open();
                        Place place = db.getPlace(markerMap.get(marker));
                        db.close();

                        String mode = getActivity().getSharedPreferences("loadsettings", 0).getString("navMode", "");
                        MainActivity.startApps(mode, place, getActivity(), false);
                        getActivity().moveTaskToBack(true);
                        getActivity().finish();
                    }
                });
            } catch (Exception e) {
                getActivity().finish();
                return rootView;
            }

            return rootView;
        }
    }
}
