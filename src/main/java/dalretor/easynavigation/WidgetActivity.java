/*
 * Configures a new home screen widget by letting the user pick a place and then a travel mode.
 * onCreate lists all places by name and reads the widget id from the launching intent, leaving at
 * once if it is missing. A tap on a place opens a four-mode dialog. The chosen mode gives a
 * URL-style suffix and an icon, and the widget is drawn with the place name and a button that
 * broadcasts to WidgetProviderTester. The widget, place and mode are then saved in DataSource and
 * RESULT_OK is returned. The ad view and database follow the activity lifecycle.
 */
package dalretor.easynavigation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WidgetActivity extends ListActivity
{
	/**
	 * Widget being configured; it stays INVALID_APPWIDGET_ID when the launching intent carries
	 * none.
	 */
	private int								mAppWidgetId 	= AppWidgetManager.INVALID_APPWIDGET_ID;
	private AppWidgetManager	appWidgetManager;
	private Context						context;
	private static AdView			adView;
	/**
	 * Opened in onCreate and again when a mode is chosen, closed in onDestroy and onBackPressed.
	 */
	private DataSource	db	= new DataSource(this);
	/**
	 * Travel-mode suffix saved with the widget; WidgetProviderTester matches the same strings to
	 * choose the icon.
	 */
	private String						mode			= "";
	private int								modeImage		= 0;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_widget);

		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("CB711A43DBFCB7D0849A1A73DEFA0BA0").build();

		// The ad view is later paused, resumed and destroyed along with the activity.
		adView.loadAd(adRequest);

		if (db == null)
			db = new DataSource(context);
		db.open();

		List<Place> valuesList = db.getAllPlaces("name");
		Place[] values = new Place[valuesList.size()];
		valuesList.toArray(values);

		// Rows use the shared place adapter, in the name order returned by getAllPlaces.
		setListAdapter(MainActivity.newPlaceAdapter(this, values));

		// Find the widget id from the intent.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			onBackPressed();
		}

		// context and appWidgetManager are set here and used later by the mode dialog callback.
		context = this;
		appWidgetManager = AppWidgetManager.getInstance(context);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Captured final so the dialog callback can still use the tapped place after this method
		// returns.
		final Place place = (Place) getListAdapter().getItem(position);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();

		String[] modeLabels = { getResources().getString(R.string.Car),
				getResources().getString(R.string.Rail), getResources().getString(R.string.Bicycle),
				getResources().getString(R.string.Walk) };
		int[] imageDrawable = { R.drawable.ic_car, R.drawable.ic_rail, R.drawable.ic_bike,
				R.drawable.ic_walk };

		// One row per travel mode; this order fixes the index the dialog's onClick switch
		// receives.
		for (int i = 0; i < modeLabels.length; i++)
		{
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("txt", modeLabels[i]);
			hm.put("image", Integer.toString(imageDrawable[i]));
			aList.add(hm);
		}

		String[] from = { "image", "txt" };
		int[] to = { R.id.image, R.id.txt };
		SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.listview_layout,
				from, to);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Indexes 0 to 3 follow the order of modeLabels; any other index falls back to
				// car.
				switch (which)
				{
					case 0:
						mode = "";
						modeImage = R.drawable.ic_car;
						break;
					case 1:
						mode = "&dirflg=r";
						modeImage = R.drawable.ic_rail;
						break;
					case 2:
						mode = "&mode=b";
						modeImage = R.drawable.ic_bike;
						break;
					case 3:
						mode = "&mode=w";
						modeImage = R.drawable.ic_walk;
						break;
					default:
						mode = "";
						modeImage = R.drawable.ic_car;
				}

				// A configuration activity has to push the widget's first layout itself, so the
				// widget is drawn here rather than waiting for onUpdate.
				RemoteViews views = new RemoteViews(context.getPackageName(),
						R.layout.widget_layout);
				Intent intent = new Intent(context, WidgetProviderTester.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				views.setImageViewResource(R.id.widget_button, modeImage);
				views.setTextViewText(R.id.widget_text, place.getName());

				// Using the widget id as request code keeps a separate PendingIntent per widget,
				// because intents that differ only in extras otherwise match the same one.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, mAppWidgetId, intent, 2);

				views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
				appWidgetManager.updateAppWidget(mAppWidgetId, views);

				if (db == null)
					db = new DataSource(context);
				db.open();
				// Stores the widget-to-place link and mode that WidgetProviderTester reads on
				// later updates and clicks.
				db.createWidget(mAppWidgetId, place.getId(), mode);

				// RESULT_OK with the widget id in the intent tells the host to keep the new
				// widget.
				setResult(RESULT_OK, intent);
				onBackPressed();
			}
		});

		AlertDialog dialog = builder.create();
		// Set divider
		dialog.getListView().setDivider(new ColorDrawable(getResources().getColor(android.R.color.background_dark)));
		dialog.getListView().setDividerHeight(3);
		dialog.show();
	}

	@Override
	public void onDestroy()
	{
		db.close();
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Closing here covers both the early exit from onCreate and the exit after a mode is
		// chosen.
		db.close();
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		adView.pause();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		adView.resume();
	}
}
