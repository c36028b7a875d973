/*
 * Binds PInfo entries to checkable rows: getView builds one CheckedTextView per position, shows
 * the app name and ticks the row whose time is -1.
 */
package dalretor.easynavigation.Adapter;

import dalretor.easynavigation.PInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * One row per navigation app with its name; the app saved for the mode (time -1) is checked.
 */
public class Adapter_Application extends ArrayAdapter<PInfo>
{
	private final Context context;
	private final int rowLayout;

	public Adapter_Application(Context context, int rowLayout, List<PInfo> apps)
	{
		super(context, rowLayout, apps);
		this.context = context;
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused, so each row's check
		// state comes only from its own item; the row layout's root must be a CheckedTextView or
		// the cast throws.
		CheckedTextView rowView = (CheckedTextView) inflater.inflate(rowLayout, parent, false);
		rowView.setText(getItem(position).getAppName());
		rowView.setChecked(getItem(position).getTime() == -1);
		return rowView;
	}
}
