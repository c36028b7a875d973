/*
 * Shows every stored tag as a tickable list, ticks an initial set of ids, lets the user create new
 * tags, and returns all tags with their tick state when Save is chosen. onCreate reads the tags
 * and the initial ticks from DataSource, and the add button appends to the same tags array that
 * the save handler later reads. The tick state lives in each Tag's selected flag, so the save
 * handler reads the ticks from the Tag objects and not from the list view. The caller gets three
 * parallel arrays in which index i describes the same tag.
 */
package dalretor.easynavigation;

import dalretor.easynavigation.Adapter.Adapter_Tag;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

/**
 * Lets the user tick the tags of a place and add new ones. Saving returns all tags with their
 * choice to EditPlaceActivity, which stores the links when the place is saved.
 */
public class TagActivity extends AppCompatActivity {
    /**
     * Replaced by a longer copy each time a tag is added, so the save handler always sees every
     * tag, including new ones.
     */
    private Tag[] tags;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);
        listView = (ListView) findViewById(android.R.id.list);

        // Opened and closed around each use rather than held open; the click listener captures
        // this same instance and reopens it for each insert.
        final DataSource db = new DataSource(this);
        db.open();
        List<Tag> allTags = db.getAllTags();
        tags = allTags.toArray(new Tag[allTags.size()]);
        // Without choices from the edit screen the place's stored tags are ticked.
        int[] preSelected = getIntent().getIntArrayExtra("tagIdsSelected");
        if (preSelected == null) {
            List<Tag> placeTags = db.getAllTagbyPlace(getIntent().getIntExtra("PlaceID", 0));
            preSelected = new int[placeTags.size()];
            for (int i = 0; i < preSelected.length; i++) {
                preSelected[i] = placeTags.get(i).getId();
            }
        }
        db.close();
        listView.setAdapter(new Adapter_Tag(this, tags, preSelected));

        final EditText editTextTag = (EditText) findViewById(R.id.editTextTag);
        findViewById(R.id.buttonAddTag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editTextTag.getText().toString().trim();
                if (!name.equals("")) {
                    db.open();
                    // The tag is written to the database at once, so it stays stored even if this
                    // screen is left without saving.
                    Tag tag = db.createTag(name);
                    db.close();
                    // The new tag goes at the end, so the positions of existing rows do not
                    // change; the adapter is rebuilt because the array reference is replaced.
                    Tag[] more = new Tag[tags.length + 1];
                    System.arraycopy(tags, 0, more, 0, tags.length);
                    more[tags.length] = tag;
                    tags = more;
                    listView.setAdapter(new Adapter_Tag(TagActivity.this, tags, new int[0]));
                    editTextTag.setText("");
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // The three arrays are filled in the same loop, so index i in each describes the same
            // tag; for tags Food and Bar with only Bar ticked, the arrays hold both ids, both
            // names, and {false, true}.
            int[] tagIds = new int[tags.length];
            String[] tagNames = new String[tags.length];
            boolean[] tagsSelected = new boolean[tags.length];
            for (int i = 0; i < tags.length; i++) {
                tagIds[i] = tags[i].getId();
                tagNames[i] = tags[i].getName();
                tagsSelected[i] = tags[i].isSelected();
            }
            Intent data = new Intent();
            data.putExtra("tagIds", tagIds);
            data.putExtra("tagNames", tagNames);
            data.putExtra("tagsSelected", tagsSelected);
            // The result code tells EditPlaceActivity that this result holds the tag choices.
            setResult(EditPlaceActivity.RESULT_LOCATION_SET_TAGS, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
