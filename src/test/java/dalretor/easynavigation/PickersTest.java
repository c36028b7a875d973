/*
 * Drives the file browser and the navigation app picker under Robolectric, clicking list rows and
 * checking what each screen returns or saves. For the file browser, open clicks a row by its shown
 * name and picked reads the chosen path back from the activity result. The picker tests register
 * fake launcher apps before the activity starts and call idle between clicks and list reads.
 */
package dalretor.easynavigation;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.widget.CheckedTextView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PickersTest extends AppTest {

    /**
     * The adapter is reread on each pass, so after a click opens a folder the loop goes on over
     * the new listing; a name that no row equals changes nothing.
     */
    private static void open(FileBrowserActivity browser, String name) {
        for (int i = 0; i < browser.getListAdapter().getCount(); i++) {
            if (browser.getListAdapter().getItem(i).equals(name))
                browser.getListView().performItemClick(null, i, i);
        }
    }

    /**
     * Without a result set by the browser the result intent is null and this throws.
     */
    private static String picked(FileBrowserActivity browser) {
        return shadowOf(browser).getResultIntent().getStringExtra("dalretor.easynavigation.filePathRet");
    }

    @Test
    public void fileBrowserOpensFoldersAndReturnsPaths() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "backups");
        folder.mkdirs();
        File old = new File(folder, "old.xls");
        old.createNewFile();

        FileBrowserActivity browser = start(FileBrowserActivity.class, new Intent());
        open(browser, "backups");
        assertEquals("..", browser.getListAdapter().getItem(0));
        type(browser, R.id.editTextFileName, "new.xls");
        browser.findViewById(R.id.buttonFileName).performClick();
        // The typed name is joined to the folder being shown, not to the folder the browser
        // started in.
        assertEquals(new File(folder, "new.xls").getAbsolutePath(), picked(browser));

        // A fresh browser checks the other way to pick: clicking an existing file returns its path
        // directly, without the name field.
        browser = start(FileBrowserActivity.class, new Intent());
        open(browser, "backups");
        open(browser, "old.xls");
        assertEquals(old.getAbsolutePath(), picked(browser));
    }

    @Test
    public void chosenNavigationAppIsSavedForModeAndMarked() {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        for (String name : new String[]{"net.osmand", "com.waze", "org.example.other"}) {
            ComponentName component = new ComponentName(name, name + ".Main");
            packages.addActivityIfNotPresent(component).nonLocalizedLabel = name;
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(component, launcher);
        }
        AppsForNavigationActivity activity = start(AppsForNavigationActivity.class, null);
        activity.findViewById(R.id.imageButtonAppModeRail).performClick();
        idle();
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        // Three launchers were registered but two rows are expected, so the rail list leaves at
        // least one of them out.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        idle();

        // The choice is saved per mode, under key app in a preferences file named for the rail
        // mode.
        assertEquals("net.osmand", app.getSharedPreferences("app_navigation_rail", 0).getString("app", null));
        // Views are rebuilt from the adapter to check that the saved app, and only it, is marked.
        CheckedTextView saved = (CheckedTextView) list.getAdapter().getView(1, null, list);
        assertEquals("net.osmand", saved.getText().toString());
        assertTrue(saved.isChecked());
        assertFalse(((CheckedTextView) list.getAdapter().getView(0, null, list)).isChecked());
    }

    @Test
    public void rotatingWhileAppsLoadDropsTheOldLoad() {
        List<Runnable> waiting = new ArrayList<Runnable>();
        // Tasks are queued, not run, so the first load is still pending when the activity is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ActivityController<AppsForNavigationActivity> controller =
                Robolectric.buildActivity(AppsForNavigationActivity.class).setup();
        Dialog oldProgress = ShadowDialog.getLatestDialog();
        controller.recreate();
        assertFalse(oldProgress.isShowing());

        // This finishes the loads of both activities; only the new fragment and the newest dialog
        // are checked.
        for (Runnable load : waiting)
            load.run();
        idle();
        ListFragment fragment = (ListFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        assertNotNull(fragment.getListAdapter());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
