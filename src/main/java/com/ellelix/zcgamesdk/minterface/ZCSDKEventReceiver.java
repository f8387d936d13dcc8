package com.ellelix.zcgamesdk.minterface;

import com.ellelix.zcgamesdk.model.SubAccount;

/** The game's answers from the SDK: init, sign-in, logout, payment and exit. */
public interface ZCSDKEventReceiver {
    void onZCInitSuccess();

    void onZCInitFailed(String reason);

    void onZCLoginSuccess(SubAccount subAccount);

    void onZCLoginFailed(String reason);

    void onZCLoginCancel(String reason);

    void onZCLogoutSuccess();

    void onZCPaySuccess();

    void onZCPayFailed(String reason);

    /**
     * Unlike the other failure and cancel answers, this one carries no reason.
     */
    void onZCPayCancel();

    void onZCSDKExit();
}
