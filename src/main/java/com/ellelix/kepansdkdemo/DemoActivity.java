/*
 * Hosts an H5 game in a WebView and connects it to the ZCProxy SDK for login, payment and role
 * reporting. onCreate configures the WebView and its android JavaScript bridge, reads ids from
 * string resources, then initialises the SDK. Init success starts login, and login success stores
 * uid and calls loadGame, which builds a signed query and hands it to initGameEngine.
 * initGameEngine loads the play page and keeps a re-signed login_url, which onPageFinished passes
 * to the page's checkanLogin function. The page answers through checkanLoginCallback, pay and
 * upload on the bridge, and role fields saved by upload are reused by a later pay, so upload is
 * expected to run first.
 */
package com.ellelix.kepansdkdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.kepan.cqsje.R;
import com.ellelix.zcgamesdk.ZCProxy;
import com.ellelix.zcgamesdk.minterface.ZCSDKEventReceiver;
import com.ellelix.zcgamesdk.model.GameRoleInfo;
import com.ellelix.zcgamesdk.model.PayInfo;
import com.ellelix.zcgamesdk.model.SubAccount;
import com.ellelix.zcgamesdk.util.Logger;
import com.ellelix.zcgamesdk.util.ToastView;

import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public class DemoActivity extends Activity {
    private static String TAG = "DemoActivity";
    private WebView webView;
    private Activity activity = this;
    /**
     * Sub-account id set by onZCLoginSuccess; loadGame does nothing while it is null or empty.
     */
    private String uid;
    private String appid;
    private String appkey;
    private String appName;
    /**
     * Login page URL with a signed query, built by initGameEngine and passed to checkanLogin each
     * time a page finishes loading.
     */
    private String login_url;
    private String srvid;
    private String srvidname;
    /**
     * rolename, cproleid and the zone fields are filled by sdk_upload. sdk_pay reads rolename from
     * here and overwrites cproleid, so a pay before any upload sends a null role name.
     */
    private String rolename;
    private String cproleid;
    private String project;
    private String rolelevel;
    private String goods_id;
    private String zy_pay_notify_url;
    /**
     * Background image that stays visible until initGameEngine hides it as the game page starts
     * loading.
     */
    private ImageView gameBgImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_activity_main);
        // Order matters: initView creates the WebView that later SDK callbacks use, and initData
        // must set appid and appkey before initSdk passes them to ZCProxy.init.
        initView();
        initData();
        initSdk();
    }

    private void initData(){
        appid = getString(R.string.appid);
        appkey = getString(R.string.appkey);
        appName = getString(R.string.zy_app_name);
        zy_pay_notify_url = getString(R.string.zy_pay_notify_url);
    }

    private void initView() {
        gameBgImageView = findViewById(R.id.gameBg);

        webView = findViewById(R.id.root_web_view);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        configWebViewClient(webView);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setEnableSmoothTransition(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets page media start without a tap; the version check guards the API level where
            // this setter exists.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(true);
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // 为webview注册JavaScript接口,H5中通过android命名空间调用此接口
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void pay(String json_str) {
                sdk_pay(json_str);
            }

            @JavascriptInterface
            public void upload(String json_str) {
                sdk_upload(json_str);
            }

            @JavascriptInterface
            public void logout() {
                // Shows a dialog that cannot be cancelled; its only button finishes the activity
                // and ends the process, so the game cannot continue after this call.
                Log.w(TAG, "logout--------------->");
                DemoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DemoActivity.this);
                        builder.setCancelable(false)
                                .setTitle("温馨提示")
                                .setMessage("您的账号在其他设备上登录,点击确定退出游戏")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        DemoActivity.this.finish();
                                        System.exit(0);
                                    }
                                }).show();
                    }
                });
            }

            @JavascriptInterface
            public void checkanLoginCallback(String data){
                // Receives the page's reply to checkanLogin and forwards the raw JSON to
                // g2bLoginGame.
                Log.w(TAG, "------checkanLoginCallback--------->" + data);
                g2bLoginGame(data);
            }

        }, "android");

    }

    private void initSdk() {
        Logger.enabled(true);
        ZCProxy.setEnforceAuth(false);
        ZCProxy.misShowSwitchAccountBtn(true);

        // The orientation resource must parse as an integer: 0 selects sensor portrait, any other
        // value sensor landscape, and a non-numeric value throws NumberFormatException out of
        // onCreate.
        String ori = getString(R.string.zy_app_orientation);
        Integer ori_num = Integer.parseInt(ori);

        int screenOrientation ;
        if (ori_num == 0){
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }else{
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }

        ZCProxy.init(
                this,
                appid,
                appkey,
                screenOrientation,
                new ZCSDKEventReceiver() {
                    @Override
                    public void onZCInitSuccess() {
                        // Posting keeps startLogin, and later loadGame, on the UI thread whichever
                        // thread delivers the callback.
                        DemoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sdkLogin();
                            }
                        });
                    }
                    @Override
                    public void onZCInitFailed(String reason) {

                    }
                    @Override
                    public void onZCLoginSuccess(SubAccount subAccount) {
                        // uid is written before loadGame is posted, and loadGame reads it on the
                        // UI thread.
                        DemoActivity.this.uid = subAccount.getId();
                        DemoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadGame();
                            }
                        });
                    }
                    @Override
                    public void onZCLoginFailed(String reason) {
                        ToastView.makeText(DemoActivity.this,"登录失败:"+reason);
                    }

                    @Override
                    public void onZCLoginCancel(String reason) {
                        ToastView.makeText(DemoActivity.this,"取消登录");
                    }

                    @Override
                    public void onZCLogoutSuccess() {
                        ToastView.makeText(DemoActivity.this,"退出登录");
                        DemoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sdkLogin();
                            }
                        });

                    }
                    @Override
                    public void onZCPaySuccess() {
                        ToastView.makeText(DemoActivity.this,"支付成功");
                    }
                    @Override
                    public void onZCPayFailed(String reason) {
                        ToastView.makeText(DemoActivity.this,"支付失败");
                    }
                    @Override
                    public void onZCPayCancel() {
                        ToastView.makeText(DemoActivity.this,"已取消支付");
                    }

                    @Override
                    public void onZCSDKExit() {
                        // The SDK's exit event ends the process directly, without calling
                        // finish().
                        System.exit(0);
                    }
                }
        );
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Each lifecycle method calls super first, then forwards the same event to ZCProxy.
        ZCProxy.onZCRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZCProxy.onZCResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ZCProxy.onZCPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ZCProxy.onZCStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZCProxy.onZCDestroy();
    }

    private void sdkLogin() {
        ZCProxy.startLogin(this);
    }

    private void sdkLogout() {
        ZCProxy.exitLogin(this);
    }

    private void exitApp() {
        // Exiting is delegated to ZCProxy; the receiver's onZCSDKExit is where this class ends the
        // process in that path.
        ZCProxy.exitApp(this);
    }

    private void loadGame() {
        if (!TextUtils.isEmpty(uid)) {
            String baseUrl = getString(R.string.zy_app_url);
            // Builds base?uid=..&appid=.. followed by the fragment from sign(), with values
            // appended unencoded. This URL is never loaded itself: initGameEngine only takes its
            // query and re-signs it into login_url.
            final String url = baseUrl + "?uid=" + uid + "&appid=" + appid+sign();
            Log.w(TAG, "url--->" + url);
            initGameEngine(webView,url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed and routed to exitApp; returning true keeps the default
        // handling from finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        ZCProxy.onZCRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    public void onBackPressed() {
        // super is not called, so a back press that reaches here does not finish the activity by
        // itself.
        ZCProxy.onZCBackPressed(this);
    }

    /**
     * 签名
     */
    private String sign(){
        // device_id stays empty before the date in oneline_time, or when that resource does not
        // parse as yyyyMMdd. From that date on it is the device's ANDROID_ID.
        String device_id = "";
        String oneline_time = getString(R.string.oneline_time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date currentDate=new Date();
        try {
            long online_ms = sdf.parse(oneline_time).getTime();
            long current_ms = currentDate.getTime();
            if (current_ms < online_ms){
                device_id = "";
                Log.e("WZWSSnb","");
            }else{
                device_id = Settings.System.getString(this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                Log.e("WZWSS",device_id);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // time is in whole seconds, so 1234567 ms gives "1234".
        String time = (System.currentTimeMillis()/1000) + "";
        String key = getString(R.string.sign_key);
        String sign = "";
        try {
            // The signature is MD5 of sign_key, device_id and time concatenated without
            // separators. On NoSuchAlgorithmException it stays empty and is still appended.
            sign = Md5.getMD5(key+device_id+time);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        String model = SystemUtil.getSystemModel();

        if (model == null) {
            model = "";
        }

        System.out.println("model---" + model);

        // Returns a fragment that starts with '&', ready to be appended after appid in loadGame.
        return "&time=" + time + "&device_id=" + device_id +
                "&sdk_sign=" + sign + "&system_version=" + SystemUtil.getSystemVersion() +
                "&phone_model=" + model;
    }

    private void configWebViewClient(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                System.out.println("----加载完毕");
                // Runs for every page that finishes, so checkanLogin is called again after each
                // navigation.
                evaluateJS("checkanLogin",login_url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String host = Uri.parse(url).getHost();
                // Non-http URLs, and URLs on the same host as zy_app_url, return false so the
                // WebView loads them itself. Because && binds tighter than ||, an http URL with no
                // host falls through to the external intent.
                if (!url.startsWith("http") || host != null
                        && host.equalsIgnoreCase(Uri.parse(getString(R.string.zy_app_url)).getHost())) {
                    return false;
                }
                // another host opens outside this WebView, away from the android bridge
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // When no app can handle the URL the error is only printed, and returning true
                    // still keeps the WebView from loading it.
                    e.printStackTrace();
                }
                return true;
            }
        });
    }

    private  String decodeParam(String url){
        String sdk_key = getString(R.string.sign_key);
        // Takes the text after the first '?', or the whole string when there is none, since
        // indexOf then gives -1 and substring(0).
        int index = url.indexOf("?");

        String substring = url.substring(index+1);
        String[] split = substring.split("&");
        TreeMap<String,String> map = new TreeMap<>();
        List<String> list = new ArrayList<>();
        List<String> param_list = new ArrayList<>();

        for (int i=0;i< split.length;i++){
            // Splitting on "=" keeps only the part before a second '='. A pair that is only "="
            // makes pair empty, so pair[0] throws.
            String[] pair = split[i].split("=");
            System.out.println(pair);
            if (!pair[0].equals("sdk_sign")){
                String key = pair[0];
                String value = "";
                if (pair.length > 1){
                    value = pair[1];
                }
                // The TreeMap sorts keys for signing and keeps only the last value of a repeated
                // key. param_list keeps every pair in input order with its value URL-encoded,
                // while the signature uses the raw values. Any incoming sdk_sign is dropped.
                map.put(key,value);
                String value_encode = URLEncoder.encode(value);
                String key_value = key + "=" + value_encode;
                param_list.add(key_value);
                Log.e("GTA",pair[0]);
            }
        }

        Set<String> keySet= map.keySet(); //key

        Iterator<String> iter = keySet.iterator();



        while(iter.hasNext()){
            String  key=iter.next();
            String value = map.get(key);

            String key_value = key + "=" + value;
            list.add(key_value);
        }

        // Example: uid=7&appid=3&time=9 signs "appid=3time=9uid=7" followed by sign_key, and
        // returns uid=7&appid=3&time=9&sdk_sign=<hash>.
        String device_sort_info = TextUtils.join("",list) + sdk_key;
        System.out.println("device_sort_info--->" + device_sort_info);

        String sdk_sign = "";
        try {
            sdk_sign = Md5.getMD5(device_sort_info);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // The recomputed sdk_sign always goes last; on NoSuchAlgorithmException it is empty.
        param_list.add("sdk_sign=" + sdk_sign);

        return TextUtils.join("&", param_list);
    }

    private void initGameEngine(WebView w,String ori_url){
        String play_url = getString(R.string.zy_app_url);
        // The login and game URLs come from replacing every "/play" in zy_app_url, so they only
        // differ from the play URL if that resource contains it.
        login_url = play_url.replace("/play","/login");
        Log.w("play_url",play_url);
        gameBgImageView.setVisibility(View.GONE);
        // loadUrl returns before the page loads, and onPageFinished runs later on this same UI
        // thread, so login_url is complete by the time it is read.
        w.loadUrl(play_url);

        login_url = login_url + "?" + decodeParam(ori_url);
        System.out.println("login_url--->" + login_url);
    }


    /**
     * 支付
     */
    private void sdk_pay(String json_str) {
        try {
            // Only c == 0 starts a payment. Any other code, malformed JSON or missing key ends
            // here with the exception printed, and nothing is reported back to the page.
            JSONObject jsonObject = new JSONObject(json_str);

            int c = jsonObject.getInt("c");

            if (c == 0) {
                JSONObject d = jsonObject.getJSONObject("d");
                // amount arrives in hundredths and is integer-divided, so 1999 gives 19.
                int amount = (d.getInt("amount")) / 100;
                String orderId = d.getString("orderId");
                JSONObject data = d.getJSONObject("data");
                // This local srvid shadows the field and takes the zone id from the integer ext
                // value; cproleid, project and goods_id do overwrite their fields.
                String srvid = data.getInt("ext") + "";
                String srvidname = data.getString("srvidname");
                cproleid = data.getString("cproleid");
                project = data.getString("subject");
                goods_id = data.getString("goods_id");

                final PayInfo payInfo = new PayInfo();
                payInfo.setZone(srvidname);//服务器的名字
                payInfo.setZone_id(srvid);
                payInfo.setRole(rolename);//角色名字
                payInfo.setRole_id(cproleid);//角色ID
                payInfo.setOrder(orderId);
                payInfo.setOrder_amount(String.valueOf(amount));
                payInfo.setProduct_id(goods_id);
                payInfo.setProduct_name(project);
                payInfo.setProduct_quantity("1");
                payInfo.setCallback(zy_pay_notify_url);//替换为自己的回调

                // startPay is posted to the UI thread because this method runs on the bridge
                // thread.
                DemoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ZCProxy.startPay(DemoActivity.this, payInfo);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 角色信息上传
     */
    private void sdk_upload(String json_str){
        Log.w(TAG,"upload-->" + json_str);
        try {
            JSONObject jsonObject = new JSONObject(json_str);

            JSONObject data = jsonObject.getJSONObject("data");

            // Fields are assigned one by one, so a missing key throws partway and leaves the
            // earlier fields updated and the later ones unchanged.
            String action = data.getString("action");
            srvid = data.getString("srvid");
            srvidname = data.getString("srvidname");
            rolename = data.getString("rolename");
            cproleid = data.getString("cproleid");
            rolelevel = data.getString("rolelevel");

            final GameRoleInfo gameRoleInfo = new GameRoleInfo();

            gameRoleInfo.setRole(rolename);// 角色名字
            gameRoleInfo.setRole_id(cproleid);//角色id
            gameRoleInfo.setGame_name(appName);//游戏名
            gameRoleInfo.setZone(srvidname);//服务器名字
            gameRoleInfo.setZone_id(srvid);//服务器id
            gameRoleInfo.setRole_level(rolelevel);//角色当前等级
            gameRoleInfo.setBalance("0");

            // The role is reported for every upload, whatever its action.
            DemoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ZCProxy.reportRoleInfo(DemoActivity.this,gameRoleInfo);
                }
            });

            switch (action){
                case "enterGame":
                    break;
                case "create_role":
                    break;
                case "level_up":
                    break;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void g2bLoginGame(String json_str){
        try {
            JSONObject jsonObject = new JSONObject(json_str);

            int c = jsonObject.getInt("c");
            String m;
            if (c == 0) {
                JSONObject d = jsonObject.getJSONObject("d");
                String openId = d.getString("openId");
                // The game URL swaps "/play" for "/game" and carries openId. This local login_url
                // shadows the field built by initGameEngine.
                String game_url = getString(R.string.zy_app_url).replace("/play", "/game");
                String login_url = game_url + "?openId=" + openId;
                String platform = "wd";

                JSONObject loginJson = new JSONObject();
                loginJson.put("url", login_url);
                loginJson.put("data", openId);
                loginJson.put("platform", platform);

                // The page's g2bLogin function receives the JSON text as one quoted string
                // argument, for example {"url":".../game?openId=x","data":"x","platform":"wd"}.
                evaluateJS("g2bLogin", loginJson.toString());

            } else {
                // Runs on the JavaScript bridge thread, so the dialog is built on the UI thread.
                m = jsonObject.getString("m");
                DemoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DemoActivity.this);
                        // This dialog can be cancelled, and its button only closes it, so the user
                        // stays on the current page.
                        builder.setTitle("温馨提示")
                                .setMessage(m)
                                .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                    }
                                }).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String toJsStringLiteral(String value) {
        // JSONObject.quote wraps the value in double quotes and escapes it. U+2028 and U+2029 are
        // then replaced with escapes because these characters end a line in JavaScript source and
        // would break the literal if left raw.
        return JSONObject.quote(value)
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    public void evaluateJS(final String method, final String param) {
        // Safe to call from any thread: the script is built and run on the UI thread, as WebView
        // requires.
        DemoActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // method is inserted unquoted, so it must be a plain function name. param goes
                // through String.valueOf, so null becomes the string "null".
                String js_str = "javascript:"+method+"(" + toJsStringLiteral(String.valueOf(param)) + ");";
                // Below KitKat nothing is evaluated, and the result callback only prints the
                // returned value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    System.out.println("js_str--->" + js_str);
                    webView.evaluateJavascript(js_str, new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                            System.out.println("value---" + value);
                        }
                    });
                }
            }
        });
    }
}
