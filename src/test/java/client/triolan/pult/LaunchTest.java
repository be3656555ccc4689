/*
 * Checks that starting the app sets up ACRA crash reporting and opens the list screen. The
 * loopback box from BoxTest is running, an empty connection list is stored first, and then the
 * activity is built with the package's launch intent, the way a launcher would start it.
 */
package client.triolan.pult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import utils.Const;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends BoxTest {

    @Test
    public void launchStartsCrashReportingAndTheListScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        // ACRA's ErrorReporter becomes the default uncaught-exception handler, so this shows that
        // crash reporting started with the application.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);

        // The preferences file and the key inside it share one name; "[]" is an empty JSON list of
        // entries.
        app.getSharedPreferences(Const.getPreferencesNameConnectionsListInfo(), Context.MODE_PRIVATE).edit()
                .putString(Const.getPreferencesNameConnectionsListInfo(), "[]").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ListWiFiActivity list = Robolectric.buildActivity(ListWiFiActivity.class, launch).setup().get();
        assertNotNull(list.findViewById(R.id.list));
        // The main help stays hidden on this start.
        assertEquals(View.GONE, list.findViewById(R.id.ivHelpMain).getVisibility());
    }
}
