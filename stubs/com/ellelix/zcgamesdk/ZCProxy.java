/*
 * Stand-in for the game SDK's facade. The SDK's sign-in and billing service is not rebuilt here:
 * this class signs in a guest kept on the device, bills nothing (every payment answers unpaid) and
 * keeps the game's id and key, the SDK's context and the game's receiver as the real SDK does.
 */
package com.ellelix.zcgamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ellelix.zcgamesdk.http.ZCHttpEngine;
import com.ellelix.zcgamesdk.minterface.ZCSDKEventReceiver;
import com.ellelix.zcgamesdk.model.GameRoleInfo;
import com.ellelix.zcgamesdk.model.PayInfo;
import com.ellelix.zcgamesdk.model.SubAccount;
import com.ellelix.zcgamesdk.util.ConfigUtil;
import com.ellelix.zcgamesdk.util.Logger;
import com.ellelix.zcgamesdk.util.StringRandom;
import com.ellelix.zcgamesdk.util.UserInfo;

public class ZCProxy {
    private static final String TAG = "ZCProxy";
    private static final String GUEST_ID = "guest_id";

    public static String mGameId;
    public static String mGameKey;
    private static ZCSDKEventReceiver receiver;

    /** Set only by a test's own call: the next sign-in answers "failed" or "cancel" instead of a guest. */
    public static String testLoginAnswer;
    /** Set only by a test's own call: the next payment answers "paid" or "cancel" instead of unpaid. */
    public static String testPayAnswer;

    public static void setEnforceAuth(boolean enforce) {
    }

    public static void misShowSwitchAccountBtn(boolean show) {
    }

    public static void init(Activity activity, String appid, String appkey, int screenOrientation,
                            ZCSDKEventReceiver eventReceiver) {
        mGameId = appid;
        mGameKey = appkey;
        receiver = eventReceiver;
        ZCHttpEngine.setContext(activity);
        activity.setRequestedOrientation(screenOrientation);
        receiver.onZCInitSuccess();
    }

    public static void startLogin(Activity activity) {
        String answer = testLoginAnswer;
        testLoginAnswer = null;
        if ("failed".equals(answer)) {
            receiver.onZCLoginFailed("sign-in refused");
        } else if ("cancel".equals(answer)) {
            receiver.onZCLoginCancel("sign-in cancelled");
        } else {
            ConfigUtil cfg = ConfigUtil.ins(activity);
            String id = cfg.getString(GUEST_ID);
            if (id.isEmpty()) {
                id = StringRandom.getStringRandom(16);
                cfg.putString(GUEST_ID, id);
            }
            cfg.putString(UserInfo.TOKEN, StringRandom.getStringRandom(32));
            receiver.onZCLoginSuccess(new SubAccount(id));
        }
    }

    public static void exitLogin(Activity activity) {
        receiver.onZCLogoutSuccess();
    }

    public static void startPay(Activity activity, PayInfo payInfo) {
        Logger.e(TAG, "startPay " + payInfo);
        String answer = testPayAnswer;
        testPayAnswer = null;
        if ("paid".equals(answer)) {
            receiver.onZCPaySuccess();
        } else if ("cancel".equals(answer)) {
            receiver.onZCPayCancel();
        } else {
            receiver.onZCPayFailed("no billing service: unpaid");
        }
    }

    public static void reportRoleInfo(Activity activity, GameRoleInfo roleInfo) {
        Logger.e(TAG, "reportRoleInfo " + roleInfo);
    }

    /** The SDK's exit flow: asks whether to leave the game, and on yes answers onZCSDKExit. */
    public static void exitApp(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("退出游戏")
                .setMessage("确定要退出游戏吗?")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        receiver.onZCSDKExit();
                    }
                }).show();
    }

    public static void onZCBackPressed(Activity activity) {
        exitApp(activity);
    }

    public static void onZCRestart() {
    }

    public static void onZCResume() {
    }

    public static void onZCPause() {
    }

    public static void onZCStop() {
    }

    public static void onZCDestroy() {
    }

    public static void onZCRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
