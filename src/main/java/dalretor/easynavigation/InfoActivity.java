/*
 * Only attaches the detail fragment to R.id.container once.
 */
package dalretor.easynavigation;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts InfoActivityFragment, which shows the place of the "PlaceID" extra.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // the existing one, so two copies are never stacked.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new InfoActivityFragment())
                    .commit();
        }
    }
}
