/*
 * Holds the key ObbevikApp passes to FlurryAgent.init at startup.
 */
package tv.obbevik.mobile;

public class Constants {

    public final static String FLURRY_PROJECT_ID = "YOUR_FLURRY_API_KEY";

}
