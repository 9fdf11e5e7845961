package tv.obbevik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as Android does: ObbevikApp from the manifest, then the
 * launcher activity. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Shows which Application class the manifest made Robolectric create.
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        MainObbevikActivity activity = Robolectric.buildActivity(MainObbevikActivity.class).setup().get();
        System.out.println("Loaded: " + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(activity);
        // Lists every plug-in declared in config.xml together with the class the manager resolves
        // it to.
        for (PluginEntry entry : config.getPluginEntries()) {
            System.out.println("Plug-in " + entry.service + ": "
                    + Page.pluginManager(activity).getPlugin(entry.service).getClass().getName());
        }
    }
}
