/*
 * Lets the user place a single marker on a Google map and hands its coordinates back. onCreate
 * starts from the "Lat" and "Lon" extras or, when either is missing or blank, from the first
 * geocoder match for the "Address" extra. setMarker keeps one marker that each map click moves,
 * and the save action finishes with or without a result.
 */
package dalretor.easynavigation;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * Sets a place's position on a map: the marker starts at the given coordinates, else at the
 * address, and a map click moves it. Saving returns LAT and LON to EditPlaceActivity.
 */
public class MapActivity extends AppCompatActivity {
    private GoogleMap googleMap;
    /**
     * The single marker; null until a start position is found or the map is clicked.
     */
    private Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

        Intent intent = getIntent();
        String lat = intent.getStringExtra("Lat");
        String lon = intent.getStringExtra("Lon");
        LatLng position = null;
        if (lat != null && lon != null && !lat.trim().equals("") && !lon.trim().equals("")) {
            position = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
        } else {
            try {
                // Line breaks and spaces become "+" as in Place.getAddressForGoogleMaps; a missing
                // "Address" extra throws here and is caught, leaving no position.
                String address = intent.getStringExtra("Address").trim().replace("\n", " ").replace(" ", "+");
                // Asks for at most one match; geocoder errors are caught below and also leave no
                // position.
                List<Address> addresses = new Geocoder(this).getFromLocationName(address, 1);
                if (!addresses.isEmpty()) {
                    position = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (position != null) {
            setMarker(position);
            // Centers on the start position at zoom level 15.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
        } else {
            // Without a start position the map keeps its default view until the user clicks it.
            Toast.makeText(this, R.string.NoPositionFound, Toast.LENGTH_SHORT).show();
        }

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                setMarker(latLng);
            }
        });
    }

    private void setMarker(LatLng position) {
        // The first call adds the marker and later calls only move it, so there is never more than
        // one.
        if (marker == null)
            marker = googleMap.addMarker(new MarkerOptions().position(position));
        else
            marker.setPosition(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            if (marker != null) {
                Intent data = new Intent();
                data.putExtra("LAT", marker.getPosition().latitude);
                data.putExtra("LON", marker.getPosition().longitude);
                // The coordinates go back as doubles under EditPlaceActivity's result code; with
                // no marker no result is set, so the caller receives RESULT_CANCELED.
                setResult(EditPlaceActivity.RESULT_LOCATION_SET_BY_MAP, data);
            }
            // Finishes in both cases, so saving without a marker just closes the map.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
