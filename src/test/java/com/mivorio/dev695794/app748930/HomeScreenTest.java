/*
 * Tests the home activity's list and its last entry, which opens an app store. Each store test
 * taps that entry and reads the URI of the next activity started. The URI it expects depends on
 * whether an installed activity handles market links and on the manufacturer set in ShadowBuild. A
 * separate test swaps in resources whose store sublink has no id and expects a toast instead of an
 * activity. The last test checks, through reflection, the decode format in Glide's configuration.
 */
package com.mivorio.dev695794.app748930;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.ComponentName;
import android.widget.ListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the home screen, clicks the last list row, which is the store entry, and returns the
     * activity intent that the click started.
     */
    private Intent tapStoreEntry() {
        activity_000 home = Robolectric.setupActivity(activity_000.class);
        ListView list = findList(home);
        list.performItemClick(null, list.getCount() - 1, 0);
        return shadowOf(app).getNextStartedActivity();
    }

    private static ListView findList(activity_000 home) {
        // The list is taken as the first child of the content view, so it must stay the top-level
        // view of activity_000.
        return (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void homeShowsItsEntries() {
        ListView list = findList(Robolectric.setupActivity(activity_000.class));
        // The list holds one row for each of activity_000.SCREENS plus the store row at the end.
        assertEquals(activity_000.SCREENS.length + 1, list.getCount());
        assertEquals(app.getString(R.string.Market225297_title), list.getAdapter().getItem(list.getCount() - 1));
    }

    @Test
    public void storeEntryOpensPlayStoreWhenSomethingHandlesIt() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        ComponentName store = new ComponentName("store.app", "store.app.Details");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        assertEquals("market://details?id=com.mivorio.dev695794.app748930", tapStoreEntry().getDataString());
    }

    @Test
    public void storeEntryFallsBackToPlayWebPage() {
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev695794.app748930",
                tapStoreEntry().getDataString());
    }

    @Test
    public void storeEntryOnAmazonDeviceOpensAmazonPage() {
        // On the Amazon manufacturer the entry uses the Amazon page instead of any Play link.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("http://www.amazon.com/gp/mas/dl/com.mivorio.dev695794.app748930",
                tapStoreEntry().getDataString());
    }

    @Test
    public void storeEntryOnADeviceWithItsOwnStoreOpensThatStore() {
        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals("appmarket://details?id=com.mivorio.dev695794.app748930", tapStoreEntry().getDataString());
    }

    @Test
    public void amazonLinkWithoutIdShowsToast() {
        ShadowBuild.setManufacturer("Amazon");
        final Resources base = app.getResources();
        // Resources that return a developer-page sublink in place of Market225297_sublink and
        // delegate every other string to the real resources.
        final Resources noId = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market225297_sublink ? "developer?name=Mivorio" : base.getString(id);
            }
        };
        // The wrapper returns itself as the application context and serves the altered resources,
        // so Market225297 reads the sublink without the app id whichever context it asks.
        ContextWrapper context = new ContextWrapper(app) {
            @Override
            public android.content.Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return noId;
            }
        };
        new Market225297().runIntent(context);
        // No activity is started; the only sign of failure is the toast.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void glideAppliesTheModuleFromTheManifest() throws Exception {
        // getDecodeFormat is reached by reflection with setAccessible. The test expects
        // PREFER_ARGB_8888 from Glide's configuration for this app.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(app)));
    }
}
