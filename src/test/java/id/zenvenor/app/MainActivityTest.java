/*
 * Robolectric tests of MainActivity's WebView: its start settings, the progress bar, sending the
 * shop's home page to the dashboard, handing Telegram and other non-web links to outside apps, the
 * script injected into finished pages, and the back button. Each test gets a freshly built
 * activity from launch(). The tests drive the WebViewClient the activity registered by calling its
 * callbacks directly, as the WebView would. They read results from Robolectric shadows: the last
 * URL loaded, the next activity started, and the last JavaScript evaluated.
 */
package id.zenvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected start page, and the target every shop home address is sent to.
     */
    private static final String DASHBOARD = "https://shop.example/dashboard";

    private Intent launchIntent;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void launch() {
        // Taking the launcher intent from the package manager means the first test also checks
        // that the manifest routes the launcher to MainActivity.
        launchIntent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("id.zenvenor.app");
        // setup() runs the activity through create, start and resume, so the page load and the
        // client are already in place.
        activity = Robolectric.buildActivity(MainActivity.class, launchIntent).setup().get();
        webView = activity.findViewById(R.id.webView);
        // The client the activity attached to the WebView; the tests call its callbacks
        // themselves.
        client = shadowOf(webView).getWebViewClient();
    }

    // A link clicked in the page, given through either form of shouldOverrideUrlLoading.
    private boolean click(String url, boolean asRequest) {
        return asRequest ? navigate(url, true) : client.shouldOverrideUrlLoading(webView, url);
    }

    // A navigation of the main frame or of a frame inside the page, given as a request.
    private boolean navigate(String url, boolean forMainFrame) {
        // getUrl returns the parsed link; every other method called on the proxy returns
        // forMainFrame, which stands in for isForMainFrame.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url) : forMainFrame);
        return client.shouldOverrideUrlLoading(webView, request);
    }

    private String lastLoadedUrl() {
        // Only loadUrl calls change this, so a handled click that loads nothing leaves the
        // previous value.
        return shadowOf(webView).getLastLoadedUrl();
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
        assertEquals(DASHBOARD, lastLoadedUrl());
    }

    @Test
    public void progressBarShowsWhileAPageLoads() {
        View progressBar = activity.findViewById(R.id.progressBar);
        client.onPageStarted(webView, DASHBOARD, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onPageFinished(webView, DASHBOARD);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void shopHomeGoesToTheDashboard() {
        // Covers a trailing slash or none, http and https, www or none, and upper case with
        // surrounding spaces. Matching must therefore trim the address and ignore case in scheme
        // and host.
        String[] homes = {"https://shop.example", "https://shop.example/", "http://shop.example",
                "http://shop.example/", "https://www.shop.example", "https://www.shop.example/",
                "http://www.shop.example", " HTTP://WWW.Shop.Example/ "};
        for (String home : homes) {
            // Loading another page first means a redirect shows up as a change of the last loaded
            // URL.
            webView.loadUrl("https://shop.example/orders");
            client.onPageFinished(webView, home);
            assertEquals(home, DASHBOARD, lastLoadedUrl());

            for (boolean asRequest : new boolean[] {false, true}) {
                webView.loadUrl("https://shop.example/orders");
                // True means the client handled the link itself by loading the dashboard rather
                // than the home page.
                assertTrue(click(home, asRequest));
                assertEquals(home, DASHBOARD, lastLoadedUrl());
            }
        }

        webView.loadUrl("https://shop.example/orders");
        // /products is not the home page, so finishing it triggers no redirect and orders stays
        // last loaded.
        client.onPageFinished(webView, "https://shop.example/products");
        assertEquals("https://shop.example/orders", lastLoadedUrl());
    }

    @Test
    public void telegramLinksOpenInAnOutsideApp() {
        // https t.me, an upper-case http t.me, and the tg: scheme must all be recognised.
        String[] links = {"https://t.me/ExampleShopAdmin", "HTTP://T.ME/exampleshopgroup",
                "tg://resolve?domain=ExampleShopAdmin"};
        for (String link : links) {
            for (boolean asRequest : new boolean[] {false, true}) {
                assertTrue(click(link, asRequest));
                // getNextStartedActivity removes the intent it returns, so each loop pass sees
                // only its own click.
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals(link, started.getDataString());
                assertEquals(DASHBOARD, lastLoadedUrl());
            }
        }

        // The host only begins with "t.me", so it counts as an ordinary link: false is returned
        // and no intent is started.
        assertFalse(click("https://t.me.example/chat", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void telegramLinkStaysInsideWhenNoAppCanOpenIt() {
        // With activity checking on, starting an intent nobody can resolve fails. The client then
        // loads the link in the WebView itself and still reports it handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(click("https://t.me/ExampleShopAdmin", false));
        assertEquals("https://t.me/ExampleShopAdmin", lastLoadedUrl());
    }

    @Test
    public void otherLinksOpenInsideTheWebView() {
        for (boolean asRequest : new boolean[] {false, true}) {
            // Returning false has this WebView load the link itself, in place.
            assertFalse(click("https://example.com/page", asRequest));
            assertNull(shadowOf(activity).getNextStartedActivity());

            // A mailto link is never loaded in place; it is handed off as an intent carrying the
            // same data string.
            assertTrue(click("mailto:orders@shop.example", asRequest));
            assertEquals("mailto:orders@shop.example",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // A navigation inside a frame of the page is left to the WebView and starts no app. It
        // also leaves the main page's last load at the dashboard.
        assertFalse(navigate("about:blank", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(DASHBOARD, lastLoadedUrl());
    }

    @Test
    public void finishedPageGetsTheTelegramMenuLinks() {
        // Finishing a shop page has the client evaluate a script; the shadow keeps that script for
        // the Rhino run below.
        client.onPageFinished(webView, "https://shop.example/orders");
        // A menu of three entries in one container; click() runs each onclick from the entry up
        // through its parents until one stops the event, as a browser does.
        String page = "function el(tag,text,kids){"
                + "var n={tagName:tag,innerText:text,children:kids||[],"
                + "setAttribute:function(k,v){n[k]=v;}};"
                + "n.children.forEach(function(c){c.parentNode=n;});return n;}"
                + "var home=el('A','Home'),chat=el('A','Chat Admin');"
                + "var group=el('SPAN','Group Komunitas');"
                + "var menu=el('DIV','Home\\nChat Admin\\nGroup Komunitas',[home,chat,group]);"
                + "var document={querySelectorAll:function(){return [menu,home,chat,group];}};"
                + "var window={location:{}};function setTimeout(){}"
                + "function click(n){window.location.href='none';"
                + "var e={preventDefault:function(){},stopPropagation:function(){n=null;}};"
                + "for(;n;n=n&&n.parentNode){if(n.onclick){n.onclick(e);}}"
                + "return window.location.href;}";
        Context js = Context.enter();
        try {
            // Level -1 runs Rhino's interpreter instead of compiling the script to classes.
            js.setOptimizationLevel(-1);
            Scriptable scope = js.initStandardObjects();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // The stubs come first so the injected script's document and window calls reach them.
            js.evaluateString(scope, page + script, "page", 1, null);
            Function<String, String> run =
                    code -> Context.toString(js.evaluateString(scope, code, "click", 1, null));
            // Home gets no handler, so href keeps the 'none' that click() set.
            assertEquals("none", run.apply("click(home)"));
            // The Chat Admin entry's handler points window.location at the admin chat.
            assertEquals("https://t.me/ExampleShopAdmin", run.apply("click(chat)"));
            // The script also sets the entry's href; the stub's setAttribute stores it as a plain
            // property.
            assertEquals("https://t.me/ExampleShopAdmin", run.apply("chat.href"));
            // The Group Komunitas span is not an anchor, yet it still gets a handler leading to
            // the group.
            assertEquals("https://t.me/exampleshopgroup", run.apply("click(group)"));
        } finally {
            Context.exit();
        }
    }

    @Test
    public void backStepsThroughHistoryThenCloses() {
        // Two entries let the WebView go back once before history runs out.
        shadowOf(webView).pushEntryToHistory(DASHBOARD);
        shadowOf(webView).pushEntryToHistory("https://shop.example/orders");

        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // No history is left, so the second press makes no new goBack call and finishes the
        // activity instead.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
