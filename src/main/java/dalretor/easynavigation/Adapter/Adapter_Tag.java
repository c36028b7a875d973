/*
 * Shows each tag as a checkbox and keeps the checked state in the Tag objects themselves, so the
 * caller that passed the array reads the user's selection back from it.
 */
package dalretor.easynavigation.Adapter;

import dalretor.easynavigation.R;
import dalretor.easynavigation.Tag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

public class Adapter_Tag extends ArrayAdapter<Tag>
{
	private final Context context;
	private final Tag[] valuesTag;

	public Adapter_Tag(Context context, Tag[] valuesTag, int[] preSelected)
	{
		super(context, R.layout.row_tag, valuesTag);
		this.context = context;
		this.valuesTag = valuesTag;
		
		// Marks every tag whose id appears in preSelected. It only ever sets true, so duplicate
		// ids are harmless and tags already selected stay selected.
		for (Tag t : valuesTag)
		{
			for (int i : preSelected)
			{
				if (t.getId() == i)
					t.setSelected(true);
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflaterTag = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflaterTag.inflate(R.layout.row_tag, parent,	false);
		CheckBox checkBoxTag = (CheckBox) rowView.findViewById(R.id.checkBoxTag);
		checkBoxTag.setText(valuesTag[position].getName());
		checkBoxTag.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CheckBox c = (CheckBox)v;
				valuesTag[position].setSelected(c.isChecked());
			}
		});
		// Restores the stored state after the listener is attached; setChecked does not fire a
		// click listener, so this does not write back.
		checkBoxTag.setChecked(valuesTag[position].isSelected());
		
		return rowView;
	}	
}
