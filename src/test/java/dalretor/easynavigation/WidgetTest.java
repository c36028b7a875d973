/*
 * Follows a home screen widget through its life: configuring it with a place and mode, tapping it
 * to start navigation, deleting it, and updating it after its place is gone. Taps are simulated by
 * handing an intent with the widget id straight to a new WidgetProviderTester, and widget text is
 * read from the shadow widget manager's view for that id.
 */
package dalretor.easynavigation;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTest {

    private String widgetText(ShadowAppWidgetManager widgets, int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_text)).getText().toString();
    }

    private void click(int id) {
        new WidgetProviderTester().onReceive(app, new Intent(app, WidgetProviderTester.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    @Test
    public void configuredWidgetNavigatesUntilRemoved() {
        Place home = place("Home", "Main St 1", "48.1", "11.5");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetProviderTester.class, R.layout.widget_layout);

        WidgetActivity activity = start(WidgetActivity.class, new Intent(app, WidgetActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The first row is the Home place; the dialog's fourth item is the choice that later puts
        // mode=w in the navigation link.
        activity.getListView().performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("Home", widgetText(widgets, id));
        assertTrue(activity.isFinishing());

        click(id);
        Intent navigation = shadowOf(app).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?daddr=48.1,11.5&mode=w", navigation.getDataString());
        // The link is started from the application context, which Android only allows with the new
        // task flag.
        assertTrue((navigation.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        new WidgetProviderTester().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Deletion is keyed by the single widget id extra and removes the stored widget row.
        assertNull(db.getWidget(id));
        click(id);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.deletemanually), ShadowToast.getTextOfLatestToast());

        // A widget whose place was deleted asks to be removed.
        int other = widgets.createWidget(WidgetProviderTester.class, R.layout.widget_layout);
        // A widget row is stored directly, with an empty last value, pointing at the place that is
        // deleted next.
        db.createWidget(other, home.getId(), "");
        db.deletePlace(home.getId());
        new WidgetProviderTester().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{other});
        assertEquals(app.getString(R.string.deletemanually), widgetText(widgets, other));
    }
}
