/*
 * Robolectric checks of what happens when the app and its main activity start. They cover the
 * analytics set-up with the device id, the permission request, the screen orientation chosen by
 * screen size, the launch page, and the Cordova plug-ins registered in the activity. One test also
 * checks that a configuration change keeps the same activity instance and reaches the plug-ins as
 * a message.
 */
package tv.obbevik.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.obbevik.mobile.download.DownloadPlugin;
import tv.obbevik.mobile.media.MediaPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainObbevikActivityTest {

    @Test
    public void appStartHandsDeviceUuidAndKeyToAnalytics() {
        // Robolectric creates the application class named in the manifest, so the cast yields the
        // app's own ObbevikApp.
        ObbevikApp app = (ObbevikApp) RuntimeEnvironment.getApplication();
        String uuid = Utils.getUUID(app);
        // analyticsLogged matches whole log entries under the analytics tag, so the id must appear
        // exactly after "setUserId ".
        assertTrue(Page.analyticsLogged("setUserId " + uuid));
        assertTrue(Page.analyticsLogged("init " + Constants.FLURRY_PROJECT_ID));
    }

    @Test
    public void mainScreenAsksPermissionsLoadsLaunchPageAndFindsPlugins() {
        // With both permissions denied, the activity must request them; the assertion checks both
        // names in this order.
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        Page page = new Page();
        assertArrayEquals(new String[] {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"},
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);
        // Without a size qualifier the default screen is not xlarge, so the activity locks the
        // orientation to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
        // The web view must have loaded the bundled launch page from the assets.
        assertEquals("file:///android_asset/www/index.html", shadowOf(page.webView).getLastLoadedUrl());
        PluginManager plugins = Page.pluginManager(page.activity);
        // The plug-ins are looked up by their service names and must be the app's own classes.
        assertTrue(plugins.getPlugin("DownloadPlugin") instanceof DownloadPlugin);
        assertTrue(plugins.getPlugin("MediaPlugin") instanceof MediaPlugin);
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletOrientationIsFree() {
        Page page = new Page();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.activity.getRequestedOrientation());
    }

    @Test
    public void rotationKeepsActivityAndReachesPlugins() {
        Page page = new Page();
        final List<String> messages = new ArrayList<String>();
        // The extra plug-in records each message the plug-in manager hands out as "id:data".
        Page.pluginManager(page.activity).addService(new PluginEntry("Spy", new CordovaPlugin() {
            @Override
            public Object onMessage(String id, Object data) {
                messages.add(id + ":" + data);
                return null;
            }
        }));
        Configuration landscape = new Configuration(page.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange applies the new configuration. assertSame then shows the activity
        // handled it itself instead of being recreated.
        page.controller.configurationChange(landscape);
        assertSame(page.activity, page.controller.get());
        // The rotation must have produced a "splashscreen" message with data "resize" that reached
        // the plug-ins.
        assertTrue(messages.contains("splashscreen:resize"));
    }
}
