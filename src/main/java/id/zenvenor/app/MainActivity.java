/*
 * Hosts the shop's web dashboard in a full-screen WebView with a progress bar, opens it at startup
 * and maps the back button to the page history. One WebViewClient does the routing: Telegram links
 * and non-web schemes go to another app through openExternalUrl, while the site's bare home
 * address is replaced by the dashboard both before it loads and after a page finishes. After each
 * finished page, applyTelegramMenuLinks injects a script that points the page's chat and community
 * entries at Telegram addresses, and clicks on those entries come back through the same routing.
 */
package id.zenvenor.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Both constants hold the same address, so the first page loaded is the same dashboard that
     * home-page visits are redirected to.
     */
    private final String WEBSITE_URL = "https://shop.example/dashboard";
    private final String DASHBOARD_URL = "https://shop.example/dashboard";

    /**
     * Because this is a t.me link, isTelegramUrl matches it, so clicks on the injected chat admin
     * entry are handed to an outside app.
     */
    private final String CHAT_ADMIN_URL = "https://t.me/ExampleShopAdmin";
    private final String GROUP_KOMUNITAS_URL = "https://t.me/exampleshopgroup";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(true);
        webView.setVerticalFadingEdgeEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setNestedScrollingEnabled(false);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();

        // This static switch applies to every WebView in the app's process, so none of them can be
        // inspected through remote debugging.
        WebView.setWebContentsDebuggingEnabled(false);

        // setRendererPriorityPolicy exists only from API 26, and passing true lets the renderer's
        // priority drop while the view is not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(
                    WebView.RENDERER_PRIORITY_IMPORTANT,
                    true
            );
        }

        WebSettings webSettings = webView.getSettings();

        // Both the site and the script run by evaluateJavascript in applyTelegramMenuLinks need
        // this; without it the script would not run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        // Pages cannot reach file URLs, but content provider URLs stay reachable.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setTextZoom(100);
        webSettings.setOffscreenPreRaster(true);

        // Compatibility mode lets an https page load some http subresources, such as images, while
        // still blocking others.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // The try keeps setup going if this render priority call throws on some platform version.
        try {
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        } catch (Exception ignored) {
        }

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar also shows for the dashboard reload started from onPageFinished and
                // hides again when that load finishes.
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);

                // This runs on every finished page and before the home check, so even a home page
                // that is about to be replaced gets the script.
                applyTelegramMenuLinks(view);

                // Catches a home page that finished loading by a route that skipped
                // shouldOverrideUrlLoading, such as going back in history; super is not called for
                // it.
                if (isHomeUrl(url)) {
                    view.loadUrl(DASHBOARD_URL);
                    return;
                }

                super.onPageFinished(view, url);
            }

            // Platforms before API 24 call this overload, which gets no frame information, so here
            // a non-web scheme is sent out even when a subframe asked for it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The Telegram check comes first because t.me links use https and would otherwise
                // pass isNetworkUrl and load inside the WebView.
                if (isTelegramUrl(url)) {
                    openExternalUrl(url);
                    return true;
                }

                if (isHomeUrl(url)) {
                    view.loadUrl(DASHBOARD_URL);
                    return true;
                }

                // isNetworkUrl is true for http and https URLs, so schemes such as mailto or tel
                // go to openExternalUrl.
                if (!URLUtil.isNetworkUrl(url)) {
                    openExternalUrl(url);
                    return true;
                }

                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request form also tells whether the main frame asked, and the scheme check
                // below relies on that.
                String url = request.getUrl().toString();

                if (isTelegramUrl(url)) {
                    openExternalUrl(url);
                    return true;
                }

                if (isHomeUrl(url)) {
                    view.loadUrl(DASHBOARD_URL);
                    return true;
                }

                // Returning false lets this WebView load every other web link itself, so it opens
                // inside and never in an outside browser: a server redirect then leaves no history
                // entry of its own and a frame navigates in place. Other schemes go to an app.
                if (!URLUtil.isNetworkUrl(url) && request.isForMainFrame()) {
                    openExternalUrl(url);
                    return true;
                }

                return false;
            }
        });

        // The first page loads only after the client is set, so its start and finish events reach
        // the handlers above.
        webView.loadUrl(WEBSITE_URL);

        // The callback is registered with this activity as its lifecycle owner, and because it is
        // enabled from the start it receives every back press.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    private boolean isHomeUrl(String url) {
        if (url == null) {
            return false;
        }

        String cleanUrl = url.toLowerCase().trim();

        return cleanUrl.equals("https://shop.example")
                || cleanUrl.equals("https://shop.example/")
                || cleanUrl.equals("http://shop.example")
                || cleanUrl.equals("http://shop.example/")
                || cleanUrl.equals("https://www.shop.example")
                || cleanUrl.equals("https://www.shop.example/")
                || cleanUrl.equals("http://www.shop.example")
                || cleanUrl.equals("http://www.shop.example/");
    }

    private boolean isTelegramUrl(String url) {
        if (url == null) {
            return false;
        }

        String cleanUrl = url.toLowerCase().trim();

        return cleanUrl.startsWith("https://t.me/")
                || cleanUrl.startsWith("http://t.me/")
                || cleanUrl.startsWith("tg://");
    }

    /**
     * startActivity throws when no installed app handles the URI, for example a tg link on a
     * device without Telegram, and the catch then loads the URL in the WebView instead.
     */
    private void openExternalUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            webView.loadUrl(url);
        }
    }

    // Points the page's "chat admin" and "group komunitas" entries at the Telegram links,
    // retrying after short delays for content rendered later.
    private void applyTelegramMenuLinks(WebView view) {

        // Clicks set by this script go to t.me, which shouldOverrideUrlLoading then passes to an
        // outside app. Assigning onclick replaces any earlier handler, so the runs at 0, 500 and
        // 1500 ms do not stack. An element matches when its text is the phrase, or contains it and
        // none of its children does, so a container of several entries keeps its other clicks.
        String js = ""
                + "(function(){"
                + "var chatUrl='" + CHAT_ADMIN_URL + "';"
                + "var groupUrl='" + GROUP_KOMUNITAS_URL + "';"

                + "function inChild(el,phrase){"
                + "for(var c=0;c<el.children.length;c++){"
                + "var kid=el.children[c];"
                + "if((kid.innerText||kid.textContent||'').toLowerCase().indexOf(phrase)>-1){"
                + "return true;"
                + "}"
                + "}"
                + "return false;"
                + "}"

                + "function fixLinks(){"
                + "var items=document.querySelectorAll('a,button,div,span');"

                + "for(var i=0;i<items.length;i++){"
                + "var el=items[i];"
                + "var text=(el.innerText||el.textContent||'').toLowerCase().trim();"

                + "if(text==='chat admin' || text.indexOf('chat admin')>-1"
                + " && !inChild(el,'chat admin')){"
                + "el.onclick=function(e){"
                + "e.preventDefault();"
                + "e.stopPropagation();"

                + "window.location.href=chatUrl;"

                + "return false;"
                + "};"

                + "if(el.tagName && el.tagName.toLowerCase()==='a'){"
                + "el.setAttribute('href',chatUrl);"
                + "}"
                + "}"

                + "if(text==='group komunitas' || text.indexOf('group komunitas')>-1"
                + " && !inChild(el,'group komunitas')){"
                + "el.onclick=function(e){"
                + "e.preventDefault();"
                + "e.stopPropagation();"

                + "window.location.href=groupUrl;"

                + "return false;"
                + "};"

                + "if(el.tagName && el.tagName.toLowerCase()==='a'){"
                + "el.setAttribute('href',groupUrl);"
                + "}"
                + "}"
                + "}"
                + "}"

                + "fixLinks();"

                + "setTimeout(fixLinks,500);"
                + "setTimeout(fixLinks,1500);"
                + "})();";

        // The script runs in the page that just finished, and the null callback drops its result.
        // The timed reruns stop if the page is left before they fire.
        view.evaluateJavascript(js, null);
    }
}
