/*
 * Lets the user choose, for each of four travel modes (car, rail, bike, walk), which installed
 * navigation app to use. The choice is stored in a preferences file named after the mode, under
 * the key "app". The fragment builds the mode buttons and starts a LoadApplications task. That
 * task queries launcher activities on a background thread, keeps those whose packages match a
 * fixed list of exact names or prefixes and marks the saved one. It then shows the list on the UI
 * thread. Tapping a mode button or a list row reruns the task so the list follows the current mode
 * and saved choice.
 */
package dalretor.easynavigation;

import dalretor.easynavigation.Adapter.Adapter_Application;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsForNavigationActivity extends AppCompatActivity {

    /**
     * Set by PlaceholderFragment.onCreateView; the activity's pause, resume and destroy handlers
     * call it, so they depend on that view having been built.
     */
    private static AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_for_navigation);

        // Only a fresh start adds the fragment; on recreation the restored fragment is reused.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends ListFragment {

        private PackageManager packageManager = null;
        /**
         * Replaced wholesale by each LoadApplications run; onListItemClick indexes into it by row
         * position, which lines up because the adapter is built from the same list.
         */
        private List<PInfo> applist = null;
        private Adapter_Application listadaptor = null;
        /**
         * Also names the preferences file that holds the chosen app for that mode, so switching
         * modes switches which saved choice is read and written.
         */
        private String mode = null;
        /**
         * Points at the most recently started task, set in its onPreExecute; earlier tasks that
         * are still running are no longer referenced.
         */
        private LoadApplications loadTask = null;

        /**
         * Accepted only on an exact package-name match.
         */
        private String[] supportedNavigationAppsFinal = new String[] {
                "com.google.android.apps.maps",
                "com.sygic.aura",
                "com.mapfactor.navigator",
                "com.waze",
                "net.osmand",
                "cz.aponia.bor3",
                "com.route66.maps5",
                "com.skobbler.forevermapng",
                "com.skobbler.forevermapngtrial",
                "net.osmand.plus",
                "com.here.app.maps"};
        /**
         * Accepted when an installed package name begins with one of these prefixes, whatever
         * follows.
         */
        private String[] supportedNavigationAppsVariable = new String[] {
                "com.navigon.navigator_",
                "com.alk.copilot",
                "org.microemu.android.se.appello.lp."};

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_apps_for_navigation, container, false);
            adView = (AdView)rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("CB711A43DBFCB7D0849A1A73DEFA0BA0").build();
            adView.loadAd(adRequest);

            final ImageButton imageButtonAppModeCar = (ImageButton)rootView.findViewById(R.id.imageButtonAppModeCar);
            final ImageButton imageButtonAppModeRail = (ImageButton)rootView.findViewById(R.id.imageButtonAppModeRail);
            final ImageButton imageButtonAppModeBike = (ImageButton)rootView.findViewById(R.id.imageButtonAppModeBike);
            final ImageButton imageButtonAppModeWalk = (ImageButton)rootView.findViewById(R.id.imageButtonAppModeWalk);

            // A recreated fragment takes the mode back from its saved state. mode is null only the
            // first time the screen builds its view, so car is the default. When the view is
            // rebuilt with a mode already set, only the highlight is restored.
            if (savedInstanceState != null)
                mode = savedInstanceState.getString("mode");
            if(mode == null) {
                imageButtonAppModeCar.setSelected(true);
                imageButtonAppModeCar.setBackgroundColor(getResources().getColor(R.color.accent_material_dark));
                imageButtonAppModeRail.setBackgroundResource(0);
                imageButtonAppModeBike.setBackgroundResource(0);
                imageButtonAppModeWalk.setBackgroundResource(0);

                mode = "app_navigation_car";
            } else if(mode.equals("app_navigation_car")){
                imageButtonAppModeCar.setBackgroundColor(getResources().getColor(R.color.accent_material_dark));
                imageButtonAppModeRail.setBackgroundResource(0);
                imageButtonAppModeBike.setBackgroundResource(0);
                imageButtonAppModeWalk.setBackgroundResource(0);
            } else if(mode.equals("app_navigation_rail")) {
                imageButtonAppModeRail.setBackgroundColor(getResources().getColor(R.color.accent_material_dark));
                imageButtonAppModeCar.setBackgroundResource(0);
                imageButtonAppModeBike.setBackgroundResource(0);
                imageButtonAppModeWalk.setBackgroundResource(0);
            } else if(mode.equals("app_navigation_bike")) {
                imageButtonAppModeBike.setBackgroundColor(getResources().getColor(R.color.accent_material_dark));
                imageButtonAppModeCar.setBackgroundResource(0);
                imageButtonAppModeRail.setBackgroundResource(0);
                imageButtonAppModeWalk.setBackgroundResource(0);
            } else if(mode.equals("app_navigation_walk")) {
                imageButtonAppModeWalk.setBackgroundColor(getResources().getColor(R.color.accent_material_dark));
                imageButtonAppModeCar.setBackgroundResource(0);
                imageButtonAppModeRail.setBackgroundResource(0);
                imageButtonAppModeBike.setBackgroundResource(0);
            }

            // Each mode button sets mode, highlights itself, clears the other three backgrounds
            // and reloads the list, which then reads the saved app for the new mode.
            imageButtonAppModeCar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mode = "app_navigation_car";
                    imageButtonAppModeCar.setBackgroundColor(getResources().getColor(R.color.accent_material_dark));
                    imageButtonAppModeRail.setBackgroundResource(0);
                    imageButtonAppModeBike.setBackgroundResource(0);
                    imageButtonAppModeWalk.setBackgroundResource(0);
                    new LoadApplications().execute();
                }
            });

            imageButtonAppModeRail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mode = "app_navigation_rail";
                    imageButtonAppModeRail.setBackgroundColor(getResources().getColor(R.color.accent_material_dark));
                    imageButtonAppModeCar.setBackgroundResource(0);
                    imageButtonAppModeBike.setBackgroundResource(0);
                    imageButtonAppModeWalk.setBackgroundResource(0);
                    new LoadApplications().execute();
                }
            });

            imageButtonAppModeBike.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mode = "app_navigation_bike";
                    imageButtonAppModeBike.setBackgroundColor(getResources().getColor(R.color.accent_material_dark));
                    imageButtonAppModeCar.setBackgroundResource(0);
                    imageButtonAppModeRail.setBackgroundResource(0);
                    imageButtonAppModeWalk.setBackgroundResource(0);
                    new LoadApplications().execute();
                }
            });

            imageButtonAppModeWalk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mode = "app_navigation_walk";
                    imageButtonAppModeWalk.setBackgroundColor(getResources().getColor(R.color.accent_material_dark));
                    imageButtonAppModeCar.setBackgroundResource(0);
                    imageButtonAppModeRail.setBackgroundResource(0);
                    imageButtonAppModeBike.setBackgroundResource(0);
                    new LoadApplications().execute();
                }
            });

            // Must be set before the first task starts, because the task, checkForLaunchIntent and
            // the comparator all read it.
            packageManager = getActivity().getPackageManager();
            new LoadApplications().execute();

            return rootView;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Keeps the selected mode across recreation; the list itself is rebuilt by a fresh
            // load rather than saved.
            outState.putString("mode", mode);
        }

        @Override
        public void onDestroy() {
            // The newest load is dropped with its dialog, which would otherwise outlive the
            // activity. A recreated fragment starts its own load.
            if (loadTask != null) {
                loadTask.cancel(false);
                loadTask.progress.dismiss();
            }
            super.onDestroy();
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);
            PInfo pinfo= applist.get(position);
            // The mode's preferences file is cleared so it holds only the picked package, and the
            // reload that follows marks that package as the saved one.
            SharedPreferences.Editor prefsEditor = getActivity().getSharedPreferences(mode, 0).edit();
            prefsEditor.clear();
            prefsEditor.putString("app", pinfo.getPackageName());
            prefsEditor.commit();
            new LoadApplications().execute();
        }

        /**
         * Runs on the background thread from doInBackground. Sorts the launcher entries by label
         * and keeps each one whose package is in the exact-name list or starts with a listed
         * prefix and has a launch intent. A kept entry gets time -1 when it is the saved app for
         * the current mode, else 0. With nothing saved, the first package of the exact-name list
         * counts as saved.
         */
        private List<PInfo> checkForLaunchIntent(Context context, List<ResolveInfo> list) {
            SharedPreferences prefs = context.getSharedPreferences(mode, 0);
            // Only the package name of this PInfo is used, for comparing against each entry.
            PInfo savedApp = new PInfo(prefs.getString("app", "com.google.android.apps.maps"), 0);
            // Sorting first makes the result alphabetical by label, because matches are appended
            // in list order.
            Collections.sort(list, new ResolveInfoComparator());
            ArrayList<PInfo> applist = new ArrayList<PInfo>();
            for(ResolveInfo ri : list) {
                String packageName = ri.activityInfo.packageName;
                for(final String nav : supportedNavigationAppsFinal) {
                    if(packageName.equals(nav)) {
                        if (packageManager.getLaunchIntentForPackage(packageName) != null) {
                            // For the default package only the entry whose activity class is the
                            // one named here is kept, so that package yields one row even when it
                            // has several launcher activities.
                            if(!packageName.equals("com.google.android.apps.maps") ||
                               (packageName.equals("com.google.android.apps.maps") && ri.activityInfo.name.equals("com.google.android.maps.MapsActivity"))) {
                                int time = 0;
                                if (savedApp.getPackageName().equals(packageName))
                                    time = -1;
                                applist.add(new PInfo(ri.loadLabel(packageManager).toString(), packageName, null, time));
                            }
                        }
                    }
                }

                // Prefix matches add one row per matching launcher entry, so a package with
                // several launcher activities appears once for each.
                for(final String nav : supportedNavigationAppsVariable) {
                    if(packageName.startsWith(nav)) {
                        if (packageManager.getLaunchIntentForPackage(packageName) != null) {
                            int time = 0;
                            if (savedApp.getPackageName().equals(packageName))
                                time = -1;
                            applist.add(new PInfo(ri.loadLabel(packageManager).toString(), packageName, null, time));
                        }
                    }
                }
            }

            // When exactly one app qualifies and it is not already the saved one, it is stored for
            // this mode and marked -1 in place, so a lone app is chosen without a tap; e.g. a
            // single prefix-matched app with nothing saved becomes the stored choice.
            if(applist.size() == 1 && applist.get(0).getTime() != -1) {
                savedApp = applist.get(0);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.clear();
                prefsEditor.putString("app", savedApp.getPackageName());
                prefsEditor.commit();
                savedApp.setTime(-1);
            }

            return applist;
        }

        /**
         * Reloads the list. onPreExecute registers the task in loadTask, captures the activity and
         * shows a progress dialog. doInBackground rebuilds applist and the adapter, and
         * onPostExecute attaches the adapter and closes the dialog. Quick taps start overlapping
         * runs, each with its own dialog.
         */
        private class LoadApplications extends AsyncTask<Void, Void, Void> {
            /**
             * Closed in onPostExecute, or by the fragment's onDestroy when this is the newest
             * task.
             */
            private ProgressDialog progress = null;
            /**
             * Taken on the UI thread in onPreExecute, because the fragment may be detached by the
             * time doInBackground runs.
             */
            private Context context = null;

            @Override
            protected Void doInBackground(Void... params) {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Queries every launcher activity on the device; filtering happens in
                // checkForLaunchIntent.
                applist = checkForLaunchIntent(context, packageManager.queryIntentActivities(mainIntent, 0));

                // Built off the UI thread and only attached to the list in onPostExecute.
                listadaptor = new Adapter_Application(context, R.layout.row_application, applist);

                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Void result) {
                setListAdapter(listadaptor);
                progress.dismiss();
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                loadTask = this;
                context = getActivity();
                progress = ProgressDialog.show(context, null, getResources().getString(R.string.loadingInfo));
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
            }
        }

        /**
         * Orders entries by the natural string order of their labels, which is case-sensitive, and
         * puts entries whose label is null after all labelled ones. For example, the labels
         * "bike", null and "Atlas" sort as "Atlas", "bike", null.
         */
        public class ResolveInfoComparator implements Comparator<ResolveInfo> {

            @Override
            public int compare(ResolveInfo one, ResolveInfo two) {
                if(one.loadLabel(packageManager) == null && two.loadLabel(packageManager) == null)
                    return 0;
                if(one.loadLabel(packageManager) == null)
                    return 1;
                if(two.loadLabel(packageManager) == null)
                    return -1;

                return(one.loadLabel(packageManager).toString().compareTo(two.loadLabel(packageManager).toString()));
            }
        }
    }
}
