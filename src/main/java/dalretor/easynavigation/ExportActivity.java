/*
 * Hosts a screen that backs up the place database to a file, restores it from a file, or writes a
 * backup and hands it to another app through a share intent. The activity only adds the fragment
 * and forwards lifecycle calls to a static banner view; the nested fragment does all the work.
 * Saving and importing start a file browser activity for a result, and onActivityResult routes the
 * returned path by request code to writeFile or to CSVHelper.read. Every database access opens a
 * new DataSource, stores it in the db field and closes it in a finally block.
 */
package dalretor.easynavigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ExportActivity extends AppCompatActivity {

	/**
	 * Static so the fragment can assign it in onCreateView and the activity's onResume, onPause
	 * and onDestroy can reach it; those calls rely on the fragment's view having been created
	 * first.
	 */
	private static AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export);
		// On recreation the fragment manager restores the fragment itself, so it is added only on
		// a first start; adding it again would put a second copy in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no further action; every other item goes to the
		// default handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }
	
	@Override
    public void onPause() {
        // Pause the AdView.
        adView.pause();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Destroy the AdView.
        adView.destroy();
        super.onDestroy();
    }

	public static class PlaceholderFragment extends Fragment {
		
		/**
		 * Request codes that onActivityResult uses to tell an export pick from an import pick.
		 */
		private final int REQUEST_CODE_PICK_FILE = 2;
		private final int REQUEST_CODE_PICK_FILE_IMPORT = 3;
		/**
		 * Holds the open file-name dialog so its buttons and onActivityResult can dismiss it and
		 * clear the reference.
		 */
		private AlertDialog fileNameDialog = null;
		private DataSource db;
		
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_export, container,
					false);
			
			adView = (AdView) rootView.findViewById(R.id.adView);
		    adView.loadAd(new AdRequest.Builder()
		            .addTestDevice("CB711A43DBFCB7D0849A1A73DEFA0BA0") //Test 
		            .build()); 
			
			Button buttonSaveOnDevice = (Button) rootView.findViewById(R.id.buttonSaveOnDevice);
			buttonSaveOnDevice.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("dalretor.easynavigation.SELECT_FILE_ACTION", null, getActivity(), FileBrowserActivity.class);
					intent.putExtra("dalretor.easynavigation.showCannotRead", false);
					// The second putExtra with the same key replaces the first, so the browser
					// receives true here.
					intent.putExtra("dalretor.easynavigation.showCannotRead", true);
					startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
				}
			});
			Button buttonImportFromDevice = (Button) rootView.findViewById(R.id.buttonImportFromDevice);
			buttonImportFromDevice.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("dalretor.easynavigation.SELECT_FILE_ACTION", null, getActivity(), FileBrowserActivity.class);
					intent.putExtra("dalretor.easynavigation.showCannotRead", false);
					// Both calls use the same key, so the browser receives false here; the chosen
					// file is later read rather than written.
					intent.putExtra("dalretor.easynavigation.showCannotRead", false);
					startActivityForResult(intent, REQUEST_CODE_PICK_FILE_IMPORT);
				}
			});

			final Context context = this.getActivity();
			Button sendAsEmail = (Button) rootView.findViewById(R.id.sendAsEmail);
			sendAsEmail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Backups for sending go into a folder named after the package at the root of
					// external storage; mkdir creates only that last folder.
					final File path = new File(Environment.getExternalStorageDirectory(), getActivity().getPackageName());
					if (!path.exists()) {
						path.mkdir();
					}
					LayoutInflater factory = LayoutInflater.from(context);
					final View textEntryView = factory.inflate(R.layout.costumalertdialog, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setView(textEntryView);
					builder.setTitle(R.string.errorFileName);
					final EditText input = (EditText) textEntryView.findViewById(R.id.editTextDialog);
					GregorianCalendar calendar = new GregorianCalendar();
					// The default name is the app name, "_backup_", then day, month and year run
					// together with no separators; MONTH is zero-based, hence the +1, so day 5 and
					// month index 2 give ..._backup_53 followed by the year.
					input.setText(getResources().getString(R.string.app_name) + "_backup_" + calendar.get(Calendar.DAY_OF_MONTH) + (calendar.get(Calendar.MONTH)+1) + calendar.get(Calendar.YEAR));
					final ImageButton buttonSave = (ImageButton) textEntryView.findViewById(R.id.buttonSave);
					final ImageButton buttonCancel = (ImageButton) textEntryView.findViewById(R.id.buttonCancel);
					final AlertDialog alert = builder.create();
					fileNameDialog = alert;
					alert.show();
					buttonSave.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// A blank or whitespace-only name only shows a toast and leaves the
							// dialog open for another try.
							if (!input.getText().toString().trim().equals("")) {
								// The .xls appended here is what lets writeFile accept the file.
								File fileOnDevice = new File(path + "/" + input.getText().toString().trim() + ".xls");
								
								alert.dismiss();
								fileNameDialog = null;
								
								// Written before the share intent is built so the existence check
								// below sees the new file.
								writeFile(fileOnDevice);
								
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								String appName = getResources().getString(R.string.app_name);
								String shareText = "Backup " + appName;
								if (!shareText.equals("")) {
									shareText += "\n";
								}
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
								intent.setType("text/plain");
								// If writing failed the file may be missing; then a toast is shown
								// and the whole activity is closed instead of sharing.
								if (fileOnDevice.exists() && fileOnDevice.canRead() ) {
									intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileOnDevice));
									startActivity(intent);
								} else {
									Toast.makeText(getActivity(), R.string.errorSendFile, Toast.LENGTH_SHORT).show();
									getActivity().finish();
								}
							} else {
								Toast.makeText(getActivity(), R.string.errorFileName, Toast.LENGTH_LONG).show();
							}
						}
					});
					buttonCancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Toast.makeText(getActivity(), R.string.errorFileName, Toast.LENGTH_LONG).show();
							alert.dismiss();
							fileNameDialog = null;
						}
					});
				}
			});

			return rootView;
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The save result writes directly to the chosen path; writeFile rejects any path not
			// ending in .xls.
			if (requestCode == REQUEST_CODE_PICK_FILE) {
				if (resultCode == Activity.RESULT_OK) {
					String fileSelected = data.getStringExtra("dalretor.easynavigation.filePathRet");
					if (fileSelected != null) {
						File f = new File(fileSelected);
						writeFile(f);
					} else {
						Toast.makeText(getActivity(), R.string.errorFileName, Toast.LENGTH_LONG).show();
						// The name dialog belongs to sending, so a file pick may come back without one.
						if (fileNameDialog != null)
							fileNameDialog.dismiss();
						fileNameDialog = null;
					}
				}
			}
			if (requestCode == REQUEST_CODE_PICK_FILE_IMPORT) {
				if (resultCode == Activity.RESULT_OK) {
					String fileSelected = data.getStringExtra("dalretor.easynavigation.filePathRet");
					if (fileSelected != null) {
						try {
							CSVHelper csvHelper = new CSVHelper();
							// Each import opens a fresh DataSource, replaces the db field and closes it after.
							db = new DataSource(getActivity());
							db.open();
							csvHelper.read(new File(fileSelected), db);
							// After a successful read the activity is left as if Back were
							// pressed; on an exception the screen stays and a toast is shown.
							getActivity().onBackPressed();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), R.string.errorWhileImportingFile, Toast.LENGTH_LONG).show();
						} finally {
							db.close();
						}
					} else {
						Toast.makeText(getActivity(), R.string.errorFileName, Toast.LENGTH_LONG).show();
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		private void writeFile(File fileOnDevice) {
			// Only the extension decides; any other path gets the wrong-type toast and no database
			// is opened.
			if (fileOnDevice.getAbsolutePath().endsWith(".xls")) {
				try {
					// Opens a new DataSource on every call, stores it in db and closes it after.
					db = new DataSource(getActivity());
					db.open();
					CSVHelper csvHelper = new CSVHelper();
					csvHelper.write(fileOnDevice, getActivity(), db);
					Toast.makeText(getActivity(), getResources().getString(R.string.fileSavedIn) + fileOnDevice.getAbsolutePath(), Toast.LENGTH_LONG).show();
				} catch (Exception e){
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.errorCreateFile, Toast.LENGTH_LONG).show();
				} finally {
					db.close();
				}
			} else {
				Toast.makeText(getActivity(), R.string.errorWrongFileType, Toast.LENGTH_LONG).show();
			}
		}
	}
}
