/*
 * Shows a web page named by the launching intent's "title" and "link" extras inside a WebView,
 * sending device, app and signature headers with each load the activity starts itself. The shared
 * header map is built by addHeader once in init and rebuilt for each same-host link the page
 * follows, so every such load gets a fresh nonce, timestamp and signature. Links on the starting
 * link's host stay in the WebView with those headers. Other http links, non-http schemes and
 * downloads go to other apps through ACTION_VIEW intents. The back control walks the WebView
 * history before closing the activity.
 */
package com.ellelix.zcgamesdk.plugin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ellelix.zcgamesdk.ZCProxy;
import com.ellelix.zcgamesdk.ZCSDKVersion;
import com.ellelix.zcgamesdk.http.ZCHttpEngine;
import com.ellelix.zcgamesdk.plugin.module.base.BaseActivity;
import com.ellelix.zcgamesdk.plugin.module.base.Constants;
import com.ellelix.zcgamesdk.plugin.util.AndroidtoJs;
import com.ellelix.zcgamesdk.plugin.util.SchemeUtil;
import com.ellelix.zcgamesdk.util.ChannelUtil;
import com.ellelix.zcgamesdk.util.ConfigUtil;
import com.ellelix.zcgamesdk.util.Constant;
import com.ellelix.zcgamesdk.util.Logger;
import com.ellelix.zcgamesdk.util.MD5Util;
import com.ellelix.zcgamesdk.util.StringRandom;
import com.ellelix.zcgamesdk.util.UserInfo;
import com.ellelix.zcgamesdk.util.Util;

import java.util.Iterator;
import java.util.TreeMap;

public class ZCLowWebActivity extends BaseActivity implements Constants {
    private Context mContext;
    private WebView zc_privacy_webview;
    private TextView privacy_title;
    private String title;
    private String linkHost;

    WebChromeClient mChromeClient = new WebChromeClient() {
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Any URL starting with "http" takes this branch, https included; every other scheme
            // goes to the intent branch below.
            if (url.startsWith("http") || url.startsWith("https")) {
                if (isLinkHost(url)) {
                    // Clearing first keeps the previous headers out of the signature, because
                    // addHeader signs whatever the map holds at that moment; a new nonce and
                    // timestamp are then signed.
                    map.clear();
                    addHeader();
                    zc_privacy_webview.loadUrl(url, map);
                } else {
                    // another host opens outside this WebView, away from its headers and bridge
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    // Non-web schemes are rewritten by SchemeUtil and opened only when an
                    // installed activity resolves the intent; otherwise the tap is dropped without
                    // notice.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SchemeUtil.formatUriFromSDK(url)));
                    // 有些页面可以跳转到本地应用程序，使用intent.resolveActivity(getPackageManager())方法进行校验
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Returning true for every URL means the WebView never loads a link by itself; each
            // load either goes through loadUrl with headers or leaves the app.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            view.getTitle();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Keeps the caller's title when the page has none. For example, an empty page title
            // with intent title "Help" still shows "Help", while a page titled "Terms" replaces it
            // and is stored in the field.
            if (TextUtils.isEmpty(view.getTitle()) && title != null) {
                privacy_title.setText(title);
            } else {
                title = view.getTitle();
                privacy_title.setText(title);
            }

        }
    };


    /**
     * Header map shared by init and the WebViewClient; TreeMap keeps its keys sorted, which fixes
     * the order of fields in the signature string.
     */
    TreeMap<String, String> map = new TreeMap<>();

    private void init() {
        zc_privacy_webview = findViewById(Util.getIdByName("id", "zc_privacy_webview"));
        privacy_title = findViewById(Util.getIdByName("id", "privacy_title"));
        addHeader();
        WebSettings settings = zc_privacy_webview.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, HTTP subresources on an HTTPS page are blocked.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // getString with a default returns "" when the extra is absent, so title and link are
        // non-null here; the host of link becomes the reference that isLinkHost compares against.
        title = bundle.getString("title", "");
        String link = bundle.getString("link","");
        linkHost = Uri.parse(link).getHost();
        privacy_title.setText(title);
        settings.setJavaScriptEnabled(true);                                    //支持javascript
        settings.setJavaScriptCanOpenWindowsAutomatically(true);                //支持通过JS打开新窗口
        settings.setDomStorageEnabled(true);                                    //启用DOMStorage API
        settings.setAllowFileAccess(true); //设置可以自己读写文件
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); //设置排列方式
        settings.setUseWideViewPort(true); //缩放至屏幕大小
        //设置缓存
        settings.setAppCacheEnabled(true);
        //设置应用缓存空间
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        zc_privacy_webview.setHorizontalScrollBarEnabled(false);
        // The first load carries the headers built by the addHeader call above.
        zc_privacy_webview.loadUrl(link, map);
        zc_privacy_webview.setWebViewClient(webViewClient);
        zc_privacy_webview.setWebChromeClient(mChromeClient);
        zc_privacy_webview.setLongClickable(true);
        zc_privacy_webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to whatever app handles the URL; if none exists, the
                // ActivityNotFoundException is only printed.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        // Page scripts reach the AndroidtoJs object under the global name "kepan".
        zc_privacy_webview.addJavascriptInterface(new AndroidtoJs(this), "kepan");
    }

    private boolean isLinkHost(String url) {
        String host = Uri.parse(url).getHost();
        // The host match ignores case and fails when either host is missing, so a URL with no
        // parsable host is treated as belonging to another host.
        return host != null && linkHost != null && host.equalsIgnoreCase(linkHost);
    }

    private void initListener() {
        findViewById(Util.getIdByName("id", "sdk_return")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The back control first steps through pages visited in the WebView and closes the
                // activity only when there is no history left.
                if (zc_privacy_webview.canGoBack()) {
                    zc_privacy_webview.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        // The layout is resolved by name at run time and must be set before init looks up its
        // views.
        setContentView(Util.getIdByName("layout", "zc_privacy", Util.AgentType.NORMAL_AGENT));
        init();
        initListener();
    }


    private void addHeader() {
        final ConfigUtil cfg = ConfigUtil.ins(ZCHttpEngine.getContext());
        String network = "";
        if (Util.isWifiConnect(ZCHttpEngine.getContext())){
            network = "wifi_network";
        }else {
            network = "mobile_network";
        }
        String model = android.os.Build.MODEL;
        String carrier = android.os.Build.MANUFACTURER;
        String osVersion = android.os.Build.VERSION.RELEASE;
        String appos = "(Android " + osVersion + ")";
        // The reported height includes the status bar; for example, width 1080, height 2200 and
        // status bar 80 give "1080x2280".
        String screen = Util.screenWidth() + "x" + (Util.screenHeight() + Util.statusBarHeight());
        String  channel = ChannelUtil.getChannel(ZCHttpEngine.getContext());

        final String appid = ZCProxy.mGameId;

        final String nonce = StringRandom.getStringRandom(8);

        final String timestamp = Util.getTimeMillis();
        //添加SIGNATURE签名
        map.put("APPID", appid);
        map.put("NONCE", nonce);
        map.put("TIMESTAMP", timestamp);
        // When the map starts empty, only APPID, NONCE and TIMESTAMP are present here, in sorted
        // order, giving for example "&APPID=g1&NONCE=ab12cd34&TIMESTAMP=1000".
        Iterator<String> iter = map.keySet().iterator();
        String sign = "";
        while (iter.hasNext()) {
            String key = iter.next();
            sign += "&" + key + "=" + map.get(key);
        }
        // The leading "&" is dropped and the game key appended, then the MD5 hex is uppercased;
        // substring(1) needs at least one entry, which the three puts above provide.
        sign = sign.substring(1, sign.length()) + ZCProxy.mGameKey;
        sign = MD5Util.MD5(sign).toUpperCase();

        // Every key from here on is sent as an HTTP request header by loadUrl, and the signed
        // values are written again next to SIGNATURE.
        map.put("User-Agent", carrier + model + appos);
        map.put("AUTHORIZATION", UserInfo.getToken(cfg));
        map.put("APPNAME", Constant.APP_NAME);
        map.put("VERSION", ZCSDKVersion.getSDKVersion());
        map.put("IMEI", Util.getIMEI(ZCHttpEngine.getContext()));
        map.put("NETWORK", network);
        map.put("SCREEN", screen);
        map.put("OAID", Util.getOaid(ZCHttpEngine.getContext()));
        map.put("CONNECTION", "close");
        map.put("APPID", appid);
        map.put("TIMESTAMP", timestamp);
        map.put("NONCE", nonce);
        map.put("SIGNATURE", sign);
        map.put("CHANNEL", channel);
        // In debug builds each header is logged under the "WebviewHeader" tag.
        if (Logger.debug()) {
            Iterator<String> iters = map.keySet().iterator();
            while (iters.hasNext()) {
                String key = iters.next();
                // the auth token is masked so it never reaches the log
                Object value = "AUTHORIZATION".equals(key) ? "***" : map.get(key);
                Logger.e("WebviewHeader", "key:" + key + "-----" + "value:" + value);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
