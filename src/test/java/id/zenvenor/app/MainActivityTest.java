package id.zenvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String DASHBOARD = "https://shop.example/dashboard";

    private Intent launchIntent;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        launchIntent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("id.zenvenor.app");
        activity = Robolectric.buildActivity(MainActivity.class, launchIntent).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    @Test
    public void launcherOpensMainActivityOnTheDashboard() {
        assertEquals(MainActivity.class.getName(), launchIntent.getComponent().getClassName());
        assertEquals(R.style.Theme_Zenvenor, activity.getThemeResId());
        assertTrue(activity.findViewById(R.id.rootLayout).isShown());

        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertEquals(100, settings.getTextZoom());
        assertEquals(DASHBOARD, shadowOf(webView).getLastLoadedUrl());
    }
}
