/*
 * Browses folders as a list, starting at external storage: tapping a folder or ".." opens it,
 * tapping a file returns its path, and the button returns a path built from the typed name.
 * currentDir, set by showDir, is the folder that both item clicks and the typed name resolve
 * against.
 */
package dalretor.easynavigation;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a file, or a new file name in the shown folder, and returns its path as the
 * "dalretor.easynavigation.filePathRet" extra. Unreadable entries show only when
 * "dalretor.easynavigation.showCannotRead" is true.
 */
public class FileBrowserActivity extends ListActivity {
    private File currentDir;
    private boolean showCannotRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_browser);
        showCannotRead = getIntent().getBooleanExtra("dalretor.easynavigation.showCannotRead", false);

        final EditText editTextFileName = (EditText) findViewById(R.id.editTextFileName);
        findViewById(R.id.buttonFileName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed name is trimmed and resolved against the folder shown at the time of
                // the click.
                returnPath(new File(currentDir, editTextFileName.getText().toString().trim()));
            }
        });
        showDir(Environment.getExternalStorageDirectory());
    }

    private void showDir(File dir) {
        currentDir = dir;
        setTitle(dir.getAbsolutePath());
        List<String> names = new ArrayList<String>();
        // ".." is offered only when a parent exists, so the root folder shows no way up.
        if (dir.getParentFile() != null)
            names.add("..");
        // listFiles gives null when the folder cannot be listed, which leaves at most "..".
        File[] files = dir.listFiles();
        if (files != null) {
            // Sorts by File's natural order, which compares path names.
            Arrays.sort(files);
            for (File f : files) {
                if (showCannotRead || f.canRead())
                    names.add(f.getName());
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, R.layout.my_simple_drop_down, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String name = (String) getListAdapter().getItem(position);
        File file = name.equals("..") ? currentDir.getParentFile() : new File(currentDir, name);
        // Everything that is not a directory, including a name that no longer exists, is returned
        // as a file.
        if (file.isDirectory())
            showDir(file);
        else
            returnPath(file);
    }

    private void returnPath(File file) {
        // The path is always absolute, whether it came from the list or from the typed name.
        setResult(RESULT_OK, new Intent().putExtra("dalretor.easynavigation.filePathRet", file.getAbsolutePath()));
        finish();
    }
}
