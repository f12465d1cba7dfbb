/*
 * Starts MainActivity, SettingsActivity and AboutActivity under Robolectric with no USB device
 * attached, and checks what each shows or starts. Tests that start MainActivity first set the USB
 * host feature, because the notices it shows depend on it. Screens.start sets up and idles each
 * activity, so its dialogs and toasts exist before the asserts read them. Links are checked by
 * registering a viewer with Screens.installViewerFor and comparing the next started intent with
 * filterEquals, which compares action and data but ignores extras.
 */
package com.norriren.usbhostlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

/** The jobs that need no USB device: start, notices, settings, about, full version and theme. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The Robolectric application, whose package manager, preferences and strings every test
     * reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Asks the package manager which activity the app's launcher entry opens, so MainActivity
     * starts the way the home screen would start it.
     */
    private Intent launcherIntent() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * The feature stays set for the rest of the test, so each later start in the same test sees
     * it.
     */
    private void setUsbHost(boolean available) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, available);
    }

    @Test
    public void launcherStartsMainActivityWithEmptyList() {
        setUsbHost(true);
        MainActivity activity = Screens.start(MainActivity.class, launcherIntent());
        assertEquals(MainActivity.class.getName(), launcherIntent().getComponent().getClassName());
        assertTrue(Screens.shownText(activity.getWindow().getDecorView())
                .contains(Screens.string(R.string.noConnectedDevices)));
    }

    @Test
    public void usbHostNoticeOnlyWithoutTheFeature() {
        // Dialogs stay open across starts, so the count is cumulative: it stays at one after a
        // start with the feature, which proves that start added none.
        String notice = Screens.string(R.string.usbNotUnsupported);
        setUsbHost(false);
        Screens.start(MainActivity.class, launcherIntent());
        assertTrue(Screens.openDialogMessages().contains(notice));

        setUsbHost(true);
        Screens.start(MainActivity.class, launcherIntent());
        assertEquals(1, Collections.frequency(Screens.openDialogMessages(), notice));

        // A system with no USB service gets the notice too, and an empty list.
        ShadowContextImpl base = Shadow.extract(((Application) context).getBaseContext());
        // With the USB service removed, the app gets no UsbManager; it must still show the notice,
        // bringing the open count to two, and list no devices.
        base.removeSystemService(Context.USB_SERVICE);
        MainActivity activity = Screens.start(MainActivity.class, launcherIntent());
        assertEquals(2, Collections.frequency(Screens.openDialogMessages(), notice));
        assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void firstStartNoticeShowsOnce() {
        // Robolectric gives each test fresh preferences, so this is a first start; the second
        // start adds nothing because StartupChecker stored noticeShown.
        setUsbHost(true);
        String notice = Screens.string(R.string.startupNotice);
        Screens.start(MainActivity.class, launcherIntent());
        assertEquals(Collections.singletonList(notice), Screens.openDialogMessages());
        Screens.start(MainActivity.class, launcherIntent());
        assertEquals(1, Collections.frequency(Screens.openDialogMessages(), notice));
    }

    @Test
    public void clearHistoryRemovesEveryEntry() {
        SharedPreferences history = context.getSharedPreferences("history", Context.MODE_PRIVATE);
        // Two entries keyed by index, plus HistTotal as their count; commit writes them before the
        // screen starts.
        history.edit().putInt("HistTotal", 2)
                .putString("0ID", "a").putString("0Bulk", "64,1000,").putString("0Ctrl", "x").putInt("0Interval", 5)
                .putString("1ID", "b").putString("1Bulk", "8,10,").putInt("1Interval", 7).commit();
        SettingsActivity activity = Screens.start(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        activity.findViewById(R.id.btnClear).performClick();

        // Only HistTotal is left, reset to 0, so every index key of both entries must be gone,
        // including 0Ctrl, which only entry 0 has.
        assertEquals(Collections.singletonMap("HistTotal", 0), history.getAll());
        assertEquals(Screens.string(R.string.historyCleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsVersionAndOpensTheSite() {
        Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse(Screens.string(R.string.ojanenSite)));
        // With no app able to view the site, the button is hidden and the site text shows instead.
        AboutActivity withoutBrowser = Screens.start(AboutActivity.class, new Intent(context, AboutActivity.class));
        assertEquals(View.GONE, withoutBrowser.findViewById(R.id.btnWebsite).getVisibility());
        assertEquals(View.VISIBLE, withoutBrowser.findViewById(R.id.txtWebsite).getVisibility());

        Screens.installViewerFor(site);
        AboutActivity activity = Screens.start(AboutActivity.class, new Intent(context, AboutActivity.class));
        assertEquals("Version 1.1.1", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.txtWebsite).getVisibility());
        activity.findViewById(R.id.btnWebsite).performClick();
        assertTrue(site.filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void fullVersionOpensTheProjectLinkOrSaysItCannot() {
        setUsbHost(true);
        MainActivity activity = Screens.start(MainActivity.class, launcherIntent());
        // No viewer is registered yet, so the menu item shows the link error toast and starts
        // nothing.
        shadowOf(activity).clickMenuItem(R.id.itmBuyFull);
        assertEquals(Screens.string(R.string.linkError), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.developer.example/apps/pg/usb.html"));
        Screens.installViewerFor(link);
        shadowOf(activity).clickMenuItem(R.id.itmBuyFull);
        assertTrue(link.filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void themeIsLightOutsideNightModeOnly() {
        setUsbHost(true);
        MainActivity day = Screens.start(MainActivity.class, launcherIntent());
        assertEquals(R.style.AppThemeLight, (int) shadowOf(day).callGetThemeResId());

        // The leading plus adds night mode to the current qualifiers, so the next start gets the
        // dark theme.
        RuntimeEnvironment.setQualifiers("+night");
        MainActivity night = Screens.start(MainActivity.class, launcherIntent());
        assertEquals(R.style.AppTheme, (int) shadowOf(night).callGetThemeResId());
    }
}
