/*
 * Drives the app inside Robolectric from a plain-text script. run() turns each line into a key
 * press, a dialog click, a bridge call from the page or a WebView callback. The current activity
 * and WebView are shared fields that show() swaps whenever a step changes screen, so later steps
 * act on whatever screen is in front. After each step, show() idles the main looper and prints
 * only what differs from the values it printed last. The unit tests also use callPage to reach the
 * page bridge.
 */
package com.ellelix.kepansdkdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ellelix.zcgamesdk.plugin.ZCLowWebActivity;
import com.kepan.cqsje.R;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: plays Android's part. It starts the launcher activity, then runs the steps of the file
 * named by -Dsteps, one a line, and prints what the app showed after each. Not a test: a plain
 * `mvn test` leaves it out; the README's start command runs it in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private Activity demo, activity;
    private WebView webView;
    private String url, js, title;
    /**
     * Compared by identity, not contents, so any different header map object counts as a new load.
     */
    private Map<String, String> headersSent;
    /**
     * The go-back and toast counts already printed; backs resets to zero whenever a different
     * WebView becomes current.
     */
    private int backs, toasts;
    private AlertDialog dialog;

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the SDK's Logger once it is enabled, to the
        // console between the step lines.
        ShadowLog.stream = System.out;
        // a device answers Settings.System's android_id from Settings.Secure
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        show("start", demo, demo.findViewById(R.id.root_web_view));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            // Splits at the first space only, so an argument such as a JSON body keeps its own
            // spaces; a blank line becomes the single empty name and is skipped.
            String[] step = line.trim().split(" ", 2);
            String arg = step.length > 1 ? step[1] : "";
            switch (step[0]) {
                case "":
                    continue;
                case "finished":
                    // the page enters the WebView's history, as on a device
                    shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
                    shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
                    break;
                // logout is called with no argument, and the other three with the rest of the line
                // as one string.
                case "pay": case "upload": case "checkanLoginCallback": case "logout":
                    callPage(webView, step[0], step[0].equals("logout") ? new String[0] : new String[] {arg});
                    break;
                case "back":
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "ok":
                    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    break;
                case "web":
                    String[] linkTitle = arg.split(" ", 2);
                    Intent intent = new Intent(demo, ZCLowWebActivity.class).putExtra("link", linkTitle[0])
                            .putExtra("title", linkTitle.length > 1 ? linkTitle[1] : "");
                    Activity web = Robolectric.buildActivity(ZCLowWebActivity.class, intent).setup().get();
                    show(line, web, web.findViewById(R.id.zc_privacy_webview));
                    continue;
                case "click":
                    // The client's return value is ignored; its effect shows up as a load or as a
                    // started intent.
                    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, arg);
                    break;
                case "download":
                    shadowOf(webView).getDownloadListener().onDownloadStart(arg, "", "", "", 0);
                    break;
                case "return":
                    activity.findViewById(R.id.sdk_return).performClick();
                    break;
                default:
                    System.out.println("? unknown step: " + line);
                    continue;
            }
            show(line, activity, webView);
        }
    }

    /**
     * The game page calls method of the {@code android} bridge with these string arguments. As on a
     * device, the call runs on a thread of its own; then the main thread runs what it posted.
     */
    static void callPage(WebView webView, String method, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        // Only a method with no parameters or with exactly one String parameter can be called this
        // way.
        Method m = args.length == 0 ? bridge.getClass().getMethod(method)
                : bridge.getClass().getMethod(method, String.class);
        // Lets reflection invoke a public method declared in a class that is not itself public.
        m.setAccessible(true);
        Exception[] failure = new Exception[1];
        Thread javaBridge = new Thread(() -> {
            try {
                // The cast passes args as the argument array itself, which is empty for a
                // no-argument method.
                m.invoke(bridge, (Object[]) args);
            } catch (Exception e) {
                // The method's own exception arrives wrapped in InvocationTargetException, and it
                // is rethrown only after the main thread has run.
                failure[0] = e;
            }
        }, "JavaBridge");
        javaBridge.start();
        javaBridge.join();
        // Runs whatever the bridge posted to the main thread, so the caller sees its effects as
        // soon as this returns.
        shadowOf(Looper.getMainLooper()).idle();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Prints what changed on screen since the last step. */
    private void show(String step, Activity now, WebView view) {
        shadowOf(Looper.getMainLooper()).idle();
        // A new WebView has its own history and counters, so its URL prints even when it equals
        // the previous screen's URL, and its go-back count starts from zero.
        if (view != webView) {
            url = null;
            backs = 0;
        }
        activity = now;
        webView = view;
        System.out.println("> " + step);
        ShadowWebView page = shadowOf(webView);
        Map<String, String> headers = page.getLastAdditionalHttpHeaders();
        // && binds tighter than ||, so either a new non-null URL or a different header map
        // triggers a print.
        if (page.getLastLoadedUrl() != null && !page.getLastLoadedUrl().equals(url) || headers != headersSent) {
            url = page.getLastLoadedUrl();
            headersSent = headers;
            if (headers != null) {
                // A sorted copy gives stable output and leaves the shadow's own map untouched,
                // while the authorization value is masked.
                headers = new TreeMap<>(headers);
                headers.computeIfPresent("AUTHORIZATION", (k, v) -> "***");
            }
            System.out.println("  loaded: " + url + (headers == null ? "" : " headers " + headers));
        }
        if (page.getGoBackInvocations() > backs) {
            backs = page.getGoBackInvocations();
            System.out.println("  went back in the page's history");
        }
        if (page.getLastEvaluatedJavascript() != null && !page.getLastEvaluatedJavascript().equals(js)) {
            System.out.println("  javascript: " + (js = page.getLastEvaluatedJavascript()));
        }
        // The toast count is global, so each toast since the last step prints once, whichever
        // activity showed it.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog) {
            dialog = latest;
            System.out.println("  dialog: " + shadowOf(latest).getTitle() + ": " + shadowOf(latest).getMessage());
        }
        TextView shown = activity.findViewById(R.id.privacy_title);
        if (shown != null && !shown.getText().toString().equals(title)) {
            System.out.println("  title: " + (title = shown.getText().toString()));
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("  intent: " + started.getAction() + " " + started.getDataString());
        }
        if (activity.isFinishing()) {
            System.out.println("  activity finished: " + activity.getClass().getSimpleName());
            // When an SDK page finishes, the game screen becomes current again and prints as a
            // step of its own; a finishing game screen is only reported.
            if (activity != demo) {
                show("back to the game", demo, demo.findViewById(R.id.root_web_view));
            }
        }
    }
}
