/*
 * Tests the glue between the game page and the SDK. Each test builds the game activity, then calls
 * the page bridge through AppHost.callPage or the WebView client directly. It checks what comes
 * back: JavaScript handed to the page, the loaded URL, dialogs, toasts, and the lines ZCProxy logs
 * for each order or role it receives. ZCProxy's test answer fields steer its next sign-in or
 * payment answer.
 */
package com.ellelix.kepansdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ellelix.zcgamesdk.ZCProxy;
import com.ellelix.zcgamesdk.util.MD5Util;
import com.kepan.cqsje.R;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {
    /**
     * %d is the result code c, and the rest is one fixed order; the tests expect ext 3 to arrive
     * as zone_id and amount 1999 as order_amount 19.
     */
    private static final String PAY = "{\"c\":%d,\"d\":{\"amount\":1999,\"orderId\":\"o1\",\"data\":{\"ext\":3,"
            + "\"srvidname\":\"三区\",\"cproleid\":\"r9\",\"subject\":\"元宝\",\"goods_id\":\"g1\"}}}";
    private DemoActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // The android_id is stored before the activity is built, and the login URL later carries
        // it as device_id.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev42");
        activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        webView = activity.findViewById(R.id.root_web_view);
    }

    private void page(String method, String... args) throws Exception {
        AppHost.callPage(webView, method, args);
    }

    /** The one string argument of the last JavaScript call the page was handed. */
    private String jsArgument(String function) throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String call = "javascript:" + function + "(";
        assertTrue(js, js.startsWith(call) && js.endsWith(");"));
        return new JSONArray("[" + js.substring(call.length(), js.length() - 2) + "]").getString(0);
    }

    private String zcLog() {
        // Logger writes nothing unless enabled, so an empty result can also mean logging is off.
        return ShadowLog.getLogsForTag("ZCProxy").toString();
    }

    @Test
    public void startSignsInAndLoadsThePlayUrl() {
        // Setup alone must load the play URL, hide the background view and lock the screen to
        // sensor landscape.
        assertEquals("http://localhost:8080/h5/play", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.gameBg).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void finishedPageGetsTheSignedLoginUrl() throws Exception {
        // The game answers a finished page by handing checkanLogin a login URL with a signed
        // query.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:8080/h5/play");
        Uri login = Uri.parse(jsArgument("checkanLogin"));
        assertEquals("/h5/login", login.getPath());
        assertEquals("1001", login.getQueryParameter("appid"));
        assertEquals("dev42", login.getQueryParameter("device_id"));
        // Rebuilds the signature from the query: names sorted, sdk_sign removed, pairs joined as
        // name=value with no separator, then the key appended and the whole hashed; a=1, b=2 signs
        // "a=1b=2demo_sign_key".
        TreeMap<String, String> sorted = new TreeMap<>();
        for (String name : login.getQueryParameterNames()) {
            sorted.put(name, login.getQueryParameter(name));
        }
        String sign = sorted.remove("sdk_sign");
        StringBuilder signed = new StringBuilder();
        sorted.forEach((k, v) -> signed.append(k).append('=').append(v));
        assertEquals(MD5Util.MD5(signed + "demo_sign_key"), sign);
        assertFalse(sorted.get("uid").isEmpty());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The same host in other letter case stays in the WebView (false), while another host is
        // handed to the system as a started activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://LOCALHOST:8080/h5/game?openId=op1"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/x"));
        assertEquals("https://example.org/x", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void loginCallbackCallsG2bLoginOrShowsTheMessage() throws Exception {
        // Code 0 hands the openId to the page's g2bLogin, together with the game URL and a
        // platform name.
        page("checkanLoginCallback", "{\"c\":0,\"d\":{\"openId\":\"op1\"}}");
        JSONObject login = new JSONObject(jsArgument("g2bLogin"));
        assertEquals("http://localhost:8080/h5/game?openId=op1", login.getString("url"));
        assertEquals("op1", login.getString("data"));
        assertEquals("wd", login.getString("platform"));

        // Any other code shows the message m in a dialog.
        page("checkanLoginCallback", "{\"c\":5,\"m\":\"账号异常\"}");
        assertEquals("账号异常", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void payHandsTheOrderToTheSdkOnlyForCodeZero() throws Exception {
        page("pay", String.format(PAY, 1));
        assertFalse(zcLog().contains("startPay"));
        page("pay", String.format(PAY, 0));
        // The trailing commas pin whole values, so "order_amount=19," would not match 190 or
        // 19.99.
        assertTrue(zcLog(), zcLog().contains("zone_id=3,"));
        assertTrue(zcLog(), zcLog().contains("order_amount=19,"));
        // With no test answer set, startPay answers onZCPayFailed, which the game shows as this
        // toast.
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadReportsTheRole() throws Exception {
        page("upload", "{\"data\":{\"action\":\"level_up\",\"srvid\":\"3\",\"srvidname\":\"三区\","
                + "\"rolename\":\"张三\",\"cproleid\":\"r9\",\"rolelevel\":\"12\"}}");
        // The page's role fields map onto GameRoleInfo with game_name fixed, and the substring
        // follows toString's field order.
        assertTrue(zcLog(), zcLog().contains("role=张三, role_id=r9, game_name=H5游戏, zone=三区, zone_id=3, role_level=12"));
    }

    @Test
    public void logoutShowsAFinalDialog() throws Exception {
        page("logout");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The logout dialog cannot be dismissed by back or an outside tap.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void backKeyAsksTheSdkToExit() {
        // No dialog exists yet, so the one found afterwards comes from this key press.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Only the key-down half is sent, and it already opens the SDK's exit dialog; the game
        // stays open until that dialog is answered.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("退出游戏", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sdkAnswersShowToastsAndLogoutSignsInAgain() throws Exception {
        // The call that uses a test answer also clears it, so each one applies to a single answer
        // only.
        ZCProxy.testLoginAnswer = "failed";
        // Logging out makes the game sign in again, and that refused sign-in shows as a toast with
        // the reason appended.
        ZCProxy.exitLogin(activity);
        assertEquals("登录失败:sign-in refused", ShadowToast.getTextOfLatestToast());
        ZCProxy.testLoginAnswer = "cancel";
        ZCProxy.exitLogin(activity);
        assertEquals("取消登录", ShadowToast.getTextOfLatestToast());
        ZCProxy.testPayAnswer = "paid";
        page("pay", String.format(PAY, 0));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        ZCProxy.testPayAnswer = "cancel";
        page("pay", String.format(PAY, 0));
        assertEquals("已取消支付", ShadowToast.getTextOfLatestToast());
    }
}
