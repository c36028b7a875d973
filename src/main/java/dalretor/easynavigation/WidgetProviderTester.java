/*
 * Keeps the home screen widgets in sync with the places stored in DataSource. onUpdate draws each
 * widget with its place name and a mode icon. If its place cannot be found, it shows a message
 * asking for manual deletion. Each button broadcasts back to this class; onReceive handles those
 * action-less intents by looking up the widget's mode and place and calling
 * MainActivity.startApps. Other broadcasts go to the superclass. onDeleted removes the stored rows
 * of removed widgets.
 */
package dalretor.easynavigation;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

public class WidgetProviderTester extends AppWidgetProvider
{
	/**
	 * Created lazily on first use, then opened and closed inside each callback.
	 */
	private DataSource	db;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		if (db == null)
			db = new DataSource(context);
		db.open();

		for (int i = 0; i < appWidgetIds.length; i++)
		{
			int id = appWidgetIds[i];
			// A null place means the widget's stored place no longer resolves, and the widget asks
			// to be removed by hand.
			Place place = db.getWidgetsPlace(id);

			if (place != null)
			{
				String mode = db.getWidget(id).getMode();

				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
				Intent intent = new Intent(context, WidgetProviderTester.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
				views.setTextViewText(R.id.widget_text, place.getName());

				// These are the mode strings WidgetActivity writes; an unrecognized value leaves
				// the layout's default image.
				if (mode.equals(""))
					views.setImageViewResource(R.id.widget_button, R.drawable.ic_car);
				else if (mode.equals("&dirflg=r"))
					views.setImageViewResource(R.id.widget_button, R.drawable.ic_rail);
				else if (mode.equals("&mode=w"))
					views.setImageViewResource(R.id.widget_button, R.drawable.ic_walk);
				else if (mode.equals("&mode=b"))
					views.setImageViewResource(R.id.widget_button, R.drawable.ic_bike);

				// The widget id as request code keeps one PendingIntent per widget, since intents
				// differing only in extras would otherwise be merged.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, 0);

				views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);

				appWidgetManager.updateAppWidget(id, views);
			}
			else
			{
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
				Intent intent = new Intent(context, WidgetProviderTester.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

				views.setTextViewText(R.id.widget_text, context.getResources().getString(
						R.string.deletemanually));

				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, 0);

				views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);

				appWidgetManager.updateAppWidget(id, views);
			}
		}

		db.close();
	}

	/**
	 * Handles clicks on a widget button (intents without action) by starting the directions for the widget's place.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// The button intents built here carry no action, while system widget broadcasts carry one
		// and reach onUpdate or onDeleted through the superclass.
		if (action == null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				if (db == null)
					db = new DataSource(context);
				db.open();
				// A missing id extra falls back to 0. The database is closed before startApps
				// runs.
				Widget widget = db.getWidget(extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
				Place place = db.getWidgetsPlace(extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
				db.close();
				if (place != null)
				{
					MainActivity.startApps(widget.getMode(), place, context, true);
				}
				else
				{
					Toast.makeText(context,
							context.getResources().getString(R.string.deletemanually),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		else
		{
			super.onReceive(context, intent);
		}
	}

	/**
	 * Removes the stored entries of the deleted widgets.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		if (db == null)
			db = new DataSource(context);
		db.open();
		for (int i = 0; i < appWidgetIds.length; i++)
		{
			int appWidgetId = appWidgetIds[i];
			// Only the stored widget rows are removed; the place records stay untouched.
			db.deleteWidget(appWidgetId);
		}
		db.close();
		super.onDeleted(context, appWidgetIds);
	}
}
