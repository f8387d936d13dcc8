/*
 * Tests the SDK's in-app page screen. It takes a link and title from its intent and loads the link
 * with signed headers. Links to the same host stay inside and other links go to the system. Its
 * return button walks back through the page history before it closes. Each test builds the game
 * first, then the page activity, and drives the shadow WebView's client and listeners directly.
 */
package com.ellelix.zcgamesdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.ellelix.kepansdkdemo.DemoActivity;
import com.ellelix.zcgamesdk.util.MD5Util;
import com.kepan.cqsje.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ZCLowWebActivityTest {
    private static final String LINK = "http://localhost:8080/privacy";
    private ZCLowWebActivity activity;
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void open() {
        // The game activity is set up first and serves as the intent's source, as when the page
        // opens from the game.
        DemoActivity game = Robolectric.buildActivity(DemoActivity.class).setup().get();
        Intent intent = new Intent(game, ZCLowWebActivity.class).putExtra("title", "隐私协议").putExtra("link", LINK);
        activity = Robolectric.buildActivity(ZCLowWebActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.zc_privacy_webview);
        page = shadowOf(webView);
    }

    private void assertSigned(Map<String, String> headers) {
        assertEquals(activity.getString(R.string.appid), headers.get("APPID"));
        // SIGNATURE must be the upper-case MD5 of APPID, NONCE and TIMESTAMP joined as name=value
        // pairs with &, with the app key appended and no separator: "APPID=1&NONCE=n&TIMESTAMP=t"
        // followed by the key.
        String signed = "APPID=" + headers.get("APPID") + "&NONCE=" + headers.get("NONCE")
                + "&TIMESTAMP=" + headers.get("TIMESTAMP") + activity.getString(R.string.appkey);
        assertEquals(MD5Util.MD5(signed).toUpperCase(), headers.get("SIGNATURE"));
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.privacy_title)).getText().toString();
    }

    @Test
    public void opensTheLinkWithSignedHeadersAndShowsTitles() {
        assertEquals("隐私协议", title());
        assertEquals(LINK, page.getLastLoadedUrl());
        assertSigned(page.getLastAdditionalHttpHeaders());
        // Mixed content is refused, so an https page cannot pull in http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // A finish reported by another WebView must leave the title alone; only the page's own
        // finish replaces it with the page title.
        page.getWebViewClient().onPageFinished(new WebView(activity), "about:blank");
        assertEquals("隐私协议", title());
        page.getWebViewClient().onPageFinished(webView, LINK);
        assertEquals(webView.getTitle(), title());
    }

    @Test
    public void linksLoadByHostOrOpenAnApp() {
        String firstNonce = page.getLastAdditionalHttpHeaders().get("NONCE");
        // A host in other letter case still counts as the same host: the page loads in place with
        // freshly signed headers, and the nonce changes on each load.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://LOCALHOST:8080/terms");
        assertEquals("http://LOCALHOST:8080/terms", page.getLastLoadedUrl());
        assertSigned(page.getLastAdditionalHttpHeaders());
        assertNotEquals(firstNonce, page.getLastAdditionalHttpHeaders().get("NONCE"));

        ShadowActivity shadow = shadowOf(activity);
        // A different host is not loaded; a view intent opens it, and the page stays where it was.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/x");
        assertEquals("http://LOCALHOST:8080/terms", page.getLastLoadedUrl());
        assertEquals("https://example.org/x", shadow.getNextStartedActivity().getDataString());

        // A custom scheme that no app handles starts nothing.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://pay?a=b c");
        assertNull(shadow.getNextStartedActivity());
        ComponentName app = new ComponentName("com.example.pay", "com.example.pay.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("weixin");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Once an app is registered for the weixin scheme, the same link starts it, with the space
        // percent-encoded as SchemeUtil.formatUriFromSDK does it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://pay?a=b c");
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("weixin://pay?a=b%20c", started.getDataString());

        // A download is handed to the system as a view of its URL.
        page.getDownloadListener().onDownloadStart("http://localhost:8080/g.apk", "", "", "", 0);
        assertEquals("http://localhost:8080/g.apk", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void returnGoesBackThenFinishes() {
        // With two history entries, the first click goes back one; the second finds nothing to go
        // back to and finishes the activity.
        page.pushEntryToHistory(LINK);
        page.pushEntryToHistory("http://localhost:8080/terms");
        activity.findViewById(R.id.sdk_return).performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.sdk_return).performClick();
        assertTrue(activity.isFinishing());
    }
}
