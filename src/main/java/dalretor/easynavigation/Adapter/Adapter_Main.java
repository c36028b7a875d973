/*
 * Builds one list row per place showing its name, address, distance from the current location and
 * a menu button. The button opens the chooser menu for the place when milesKilometersMode is set,
 * otherwise contact editing. Distance comes from the stored coordinates, else the calculated
 * coordinates, else a background geocoding task. That task saves the found coordinates as the
 * place's calculated ones and caches the formatted distance by row position. It then calls
 * notifyDataSetChanged so getView redraws the row from that cache. The rows, the task and
 * getDistanceString share loc, the unit strings and the distance cache.
 */
package dalretor.easynavigation.Adapter;

import dalretor.easynavigation.DataSource;
import dalretor.easynavigation.MainActivity;
import dalretor.easynavigation.Place;
import dalretor.easynavigation.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class Adapter_Main extends ArrayAdapter<Place>
{
	private final Context context;
	private final Place[] places;
	/**
	 * Geocoded distance strings cached by row position and sized to the places array; a slot stays
	 * null until a background lookup for that row succeeds.
	 */
	private String[] textViewDistanceArray;
	/**
	 * Formatting selector: "0" gives meters and kilometers, any other non-null value gives feet
	 * and miles; null also switches the row button to contact editing.
	 */
	private String milesKilometersMode;
	/**
	 * Unit labels appended after the long (kilometers or miles) and short (meters or feet)
	 * distance figures.
	 */
	private final String longmeassure;
	private final String shortmessure;
	Location loc;
	DataSource db;
	Geocoder gc;
	/**
	 * Latest geocoder result list, written by the background task.
	 */
	List<Address> lstFoundAddresses;

	public Adapter_Main(Context context, Place[] values, Location loc, String milesKilometersMode,
			String longmeassure, String shortmessure)
	{
		super(context, R.layout.row_place, values);
		this.context = context;
		this.places = values;
		this.milesKilometersMode = milesKilometersMode;
		this.longmeassure = longmeassure;
		this.shortmessure = shortmessure;
		this.loc = loc;
		textViewDistanceArray = new String[values.length];
		gc = new Geocoder(context);
		db = new DataSource(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused, so each row's texts
		// and listener are set fresh.
		View rowView = inflater.inflate(R.layout.row_place, parent, false);

		TextView textViewName = (TextView) rowView.findViewById(R.id.labelName);
		textViewName.setText(places[position].getName());

		TextView textViewAdress = (TextView) rowView.findViewById(R.id.labelAdress);
		textViewAdress.setText("" + places[position].getAddressForListInfo());

		TextView textViewDistance = (TextView) rowView.findViewById(R.id.labelDistance);

		ImageView imageViewButtonGoHere = (ImageView) rowView.findViewById(R.id.menuButton);

		if (milesKilometersMode != null)
		{
			imageViewButtonGoHere.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MainActivity.getFragment().showChooserMenu(places[position].getId());
				}
			});
		}
		else
		{
			final int contactId = places[position].getId();

			imageViewButtonGoHere.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MainActivity.getFragment().editContact(contactId);
				}
			});
		}

		// Distance is shown only when a current location is known; otherwise the label keeps its
		// layout default.
		if (loc != null)
		{
			if (places[position].getLatitude() != null && places[position].getLongitude() != null
					&& !places[position].getLatitude().equals("")
					&& !places[position].getLongitude().equals(""))
			{
				// Copying loc keeps its provider and other fields, and only latitude and longitude
				// are replaced before distanceTo measures meters; Double.parseDouble throws on
				// text that is not a number.
				Location placeLocation = new Location(loc);
				placeLocation.setLatitude(Double.parseDouble(places[position].getLatitude()));
				placeLocation.setLongitude(Double.parseDouble(places[position].getLongitude()));
				textViewDistance.setText(getDistanceString(loc.distanceTo(placeLocation)));
			}
			else if (places[position].getLatitudeCalc() != null
					&& places[position].getLongitudeCalc() != null
					&& !places[position].getLatitudeCalc().equals("")
					&& !places[position].getLongitudeCalc().equals(""))
			{
				Location placeLocation = new Location(loc);
				placeLocation.setLatitude(Double.parseDouble(places[position].getLatitudeCalc()));
				placeLocation.setLongitude(Double.parseDouble(places[position].getLongitudeCalc()));
				textViewDistance.setText(getDistanceString(loc.distanceTo(placeLocation)));
			}
			else if (places[position].getAddressForGoogleMaps() != null
					&& !places[position].getAddressForGoogleMaps().equals(""))
			{
				// A distance found by an earlier lookup shows at once. A new lookup still starts,
				// but its result is stored only into an empty slot, so the redraw from
				// notifyDataSetChanged does not repeat endlessly.
				if (textViewDistanceArray[position] != null)
					textViewDistance.setText(textViewDistanceArray[position]);

				// Task parameters are passed as strings: the address to geocode, the row position
				// and the place id.
				String[] data = new String[3];
				data[0] = places[position].getAddressForGoogleMaps();
				data[1] = String.valueOf(position);
				data[2] = String.valueOf(places[position].getId());
				new DownloadGPSPosTask().execute(data);
			}
		}

		return rowView;
	}

	/**
	 * Rounds a distance in meters for display. With mode "0", 2345 m gives round(23.45) = 23,
	 * shown as 2.3 plus longmeassure; 850.6 m gives 851 plus shortmessure and a trailing space.
	 */
	private String getDistanceString(float distance)
	{
		String distString = "";
		if (milesKilometersMode.equals("0"))
		{
			if ((distance) > 1000)
			{
				distString = String.valueOf((((double) Math.round(distance / 100)) / 10d)) + " "
						+ longmeassure;
			}
			else
			{
				distString = String.valueOf(Math.round(distance)) + " " + shortmessure + " ";
			}
		}
		else
		{
			// Convert meters to miles by dividing by 1609.344 and round to
			// tenths of a mile.
			if ((distance) > 1609.344f)
			{
				// Example: 3218.688 m / 1609.344 = 2, times 10 = 20, shown as 2.0 miles.
				double roundDistanceMiles = (double) Math.round(distance / 1609.344f * 10);
				distString = String.valueOf(roundDistanceMiles / 10) + " " + longmeassure;
			}
			else
			{
				// Below one mile the figure is in feet: 500 m × 3.28084 = 1640.42, shown as 1640.
				distString = String.valueOf(Math.round(distance * 3.28084f)) + " " + shortmessure;
			}
		}

		return distString;
	}

	/**
	 * Geocodes one address off the main thread, saves the found coordinates in the place's
	 * calculated latitude and longitude, and returns the formatted distance for the row cache.
	 */
	private class DownloadGPSPosTask extends AsyncTask<String, Void, String>
	{
		private int	position;

		@Override
		protected String doInBackground(String... strings)
		{
			// The position is kept in a field because onPostExecute needs it to pick the cache
			// slot.
			position = Integer.parseInt(strings[1]);
			String distanceString = null;
			try
			{
				// At most one match is requested; an empty list leaves the result null.
				lstFoundAddresses = gc.getFromLocationName(strings[0], 1);
				Iterator<Address> iterator = lstFoundAddresses.iterator();
				if (iterator.hasNext())
				{
					Address address = iterator.next();
					Location placeLocation = new Location(loc);
					placeLocation.setLatitude(address.getLatitude());
					placeLocation.setLongitude(address.getLongitude());

					db.open();
					// Reloads the full record so updatePlace can rewrite every field unchanged
					// except the two calculated coordinates.
					Place place = db.getPlace(Integer.parseInt(strings[2]));
					db.updatePlace(
							place.getId(),
							place.getName(),
							place.getAddress(),
							place.getLatitude(),
							place.getLongitude(),
							String.valueOf(placeLocation.getLatitude()),
							String.valueOf(placeLocation.getLongitude()),
							place.getNotes(),
							place.getPhoneNumber(),
							place.getEmail(),
							place.getWeb());

					distanceString = getDistanceString(loc.distanceTo(placeLocation));
				}
			}
			catch (Exception e)
			{}
			finally
			{
				// Runs whether or not the lookup worked, so any exception above ends with a null
				// result and the database closed.
				db.close();
			}
			return distanceString;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Runs on the main thread. Only the first successful result for a slot is stored and
			// triggers a redraw.
			if (result != null)
			{
				try
				{
					if (textViewDistanceArray[position] == null)
					{
						textViewDistanceArray[position] = result;
						notifyDataSetChanged();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// A failed lookup clears the slot, so the row shows no cached distance on its next
				// draw.
				textViewDistanceArray[position] = null;
			}
		}
	}
}
