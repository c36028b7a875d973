/*
 * Tests ExportActivity's backup flows: saving to a chosen file, reading that file back into an
 * emptied database, and writing a named file that is then shared. File choices are never made in
 * FileBrowserActivity itself; the pick helper answers that activity's request by hand with a path.
 * The round trip deletes and reopens the database between export and import, so only what went
 * through the file can reach the second half of the checks.
 */
package dalretor.easynavigation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExportActivityTest extends AppTest {

    /**
     * Presses the button, which opens FileBrowserActivity, and answers with the path picked there.
     */
    private void pick(ExportActivity activity, int button, File file) {
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Checks that the button really asked FileBrowserActivity for a path before a result is
        // faked for it.
        assertEquals(FileBrowserActivity.class.getName(), request.intent.getComponent().getClassName());
        // The chosen path comes back under this extra key, which ExportActivity reads.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("dalretor.easynavigation.filePathRet", file.getPath()));
    }

    @Test
    public void exportThenImportIntoEmptyDatabase() {
        // The notes hold quotes and a comma and the address holds a line break, so the file format
        // must keep these characters intact.
        Place home = db.createPlace("Home", "Main St 1\nTown", "48.1", "11.5", "", "", "Ring \"twice\", then wait",
                "555", "a@b.c", "example.com");
        db.createTagPlace(db.createTag("Food").getId(), home.getId());
        db.createTagPlace(db.createTag("Bar").getId(), home.getId());
        place("Work", "Office Rd 2", "", "");
        ExportActivity activity = start(ExportActivity.class, null);

        // The .csv extension is rejected before anything is written; only a name ending in .xls is
        // accepted.
        File wrongType = new File(app.getFilesDir(), "backup.csv");
        pick(activity, R.id.buttonSaveOnDevice, wrongType);
        assertEquals(app.getString(R.string.errorWrongFileType), ShadowToast.getTextOfLatestToast());
        assertFalse(wrongType.exists());
        File backup = new File(app.getFilesDir(), "backup.xls");
        pick(activity, R.id.buttonSaveOnDevice, backup);
        assertTrue(backup.exists());
        assertEquals("File saved in " + backup.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        // Deleting the database under its file name and reopening it gives an empty store to
        // import into.
        db.close();
        app.deleteDatabase("easynavigation.db");
        db.open();
        assertTrue(db.getAllPlaces("name").isEmpty());
        pick(activity, R.id.buttonImportFromDevice, backup);

        // Places come back sorted by name, so Home is at index 0 and Work at index 1.
        List<Place> places = db.getAllPlaces("name");
        assertEquals(2, places.size());
        Place p = places.get(0);
        assertEquals("Home|Main St 1\nTown|48.1|11.5|Ring \"twice\", then wait|555|a@b.c|example.com",
                p.getName() + "|" + p.getAddress() + "|" + p.getLatitude() + "|" + p.getLongitude() + "|"
                        + p.getNotes() + "|" + p.getPhoneNumber() + "|" + p.getEmail() + "|" + p.getWeb());
        assertEquals(2, db.getAllTagbyPlace(p.getId()).size());
        assertEquals("Work", places.get(1).getName());
        // Work had no links and must stay without any after import.
        assertTrue(db.getAllTagbyPlace(places.get(1).getId()).isEmpty());
        // Only the two tags that were exported exist after import; the links were restored to them
        // and no extra tag rows were created.
        assertEquals(2, db.getAllTags().size());
    }

    @Test
    public void sendBackupWritesNamedFileAndSharesIt() {
        place("Home", "Main St 1", "", "");
        ExportActivity activity = start(ExportActivity.class, null);
        activity.findViewById(R.id.sendAsEmail).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView name = (TextView) dialog.findViewById(R.id.editTextDialog);
        // A name of only a space counts as empty.
        name.setText(" ");
        dialog.findViewById(R.id.buttonSave).performClick();
        assertEquals(app.getString(R.string.errorFileName), ShadowToast.getTextOfLatestToast());

        name.setText("mine");
        dialog.findViewById(R.id.buttonSave).performClick();
        // The file is written to a folder named after the package on external storage, with .xls
        // added to the name that was typed.
        File file = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/mine.xls");
        assertTrue(file.exists());
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share intent carries the written file as its stream.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
