package com.sollaro.android.crypto.authentication;

/**
 * Told on the main thread how a login ended.
 */
public interface ILoginCaller {

    void onTokenFetched();

    void onLoginError();
}
