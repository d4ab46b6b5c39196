package com.sollaro.android.crypto.authentication;

import android.content.Context;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.customcomponents.TTAsyncTask;
import com.sollaro.android.crypto.login.LoginConstants;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.GlobalSettings;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.UserUtil;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Logs in against the data server, anonymously or with the user's credentials, and stores the
 * received token through AppConstants. The request runs in the background and the caller is told
 * on the main thread.
 */
public class Authentication {

    private static final int LOGIN_OK = 0;
    private static final int LOGIN_REJECTED = 1;
    private static final int LOGIN_FAILED = 2;

    /**
     * Anonymous login. On success the anonymous token is stored (and a user token removed).
     */
    public void doAuthentication(Context context, ILoginCaller loginCaller) {
        new LoginAsyncTask(context, loginCaller, AppConstants.ANONYMOUS_USERNAME_VALUE,
                AppConstants.ANONYMOUS_PASSWORD_VALUE, true).executeParallel();
    }

    /**
     * Login with the user's credentials. On success the user token is stored. When the server
     * rejects the credentials no user token stays stored and the caller still gets
     * onTokenFetched, which reports wrong credentials when AppConstants.hasUserToken is false.
     * onLoginError means no usable answer came.
     */
    public void doAuthentication(Context context, ILoginCaller loginCaller, String userName, String password) {
        new LoginAsyncTask(context, loginCaller, userName, password, false).executeParallel();
    }

    class LoginAsyncTask extends TTAsyncTask<Void, Void, Integer> {

        private final Context context;
        private final ILoginCaller loginCaller;
        private final String userName;
        private final String password;
        private final boolean isAnonymous;

        LoginAsyncTask(Context context, ILoginCaller loginCaller, String userName, String password, boolean isAnonymous) {
            this.context = context;
            this.loginCaller = loginCaller;
            this.userName = userName;
            this.password = password;
            this.isAnonymous = isAnonymous;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                String tokenDuration = isAnonymous ? LoginConstants.ANONYMOUS_TOKEN_DURATION_MINUTES
                        : LoginConstants.LOGGED_USER_TOKEN_DURATION_MINUTES;
                String url = context.getString(R.string.data_server) + context.getString(R.string.login_url)
                        + "?" + AppConstants.ACTION_KEY + "=" + AppConstants.ACTION_VALUE
                        + "&" + AppConstants.USERNAME_KEY + "=" + URLEncoder.encode(userName, "UTF-8")
                        + "&" + AppConstants.PASSWORD_KEY + "=" + URLEncoder.encode(password, "UTF-8")
                        + "&" + AppConstants.TOKEN_DURATION_KEY + "=" + tokenDuration;

                InputStream in = GlobalSettings.preparedAuthRequest(url, context, AppConstants.getRequestToken(context));
                if (in == null) {
                    return LOGIN_FAILED;
                }
                String response = Util.getStringFromStream(in);

                // "0" on success, the server's error text on a rejection, "" when unreadable
                String result = UserUtil.loginUser(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)),
                        context, userName, password, isAnonymous ? "anonymous" : "user");
                if (result.equals("0")) {
                    String token = parseToken(response);
                    if (token.isEmpty()) {
                        return LOGIN_FAILED;
                    }
                    AppConstants.setRequestToken(token, context, isAnonymous);
                    return LOGIN_OK;
                }
                if (result.isEmpty()) {
                    return LOGIN_FAILED;
                }
                TTLog.e("Exception", "Authentication.LoginAsyncTask login rejected " + result);
                if (!isAnonymous) {
                    // a rejected login leaves no (stale) user token behind
                    AppConstants.deleteUserToken(context);
                }
                return LOGIN_REJECTED;
            } catch (Exception e) {
                TTLog.e("Exception", "Authentication.LoginAsyncTask.doInBackground " + e.toString());
                return LOGIN_FAILED;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == LOGIN_OK || (result == LOGIN_REJECTED && !isAnonymous)) {
                loginCaller.onTokenFetched();
            } else {
                loginCaller.onLoginError();
            }
        }

        /**
         * Returns Security@Key, or "" when the answer has none.
         */
        private String parseToken(String response) {
            final String[] key = {""};
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setValidating(false);
                SAXParser sp = spf.newSAXParser();
                DefaultHandler handler = new DefaultHandler() {
                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                        if (localName.equalsIgnoreCase("Security")) {
                            key[0] = Util.getAttributeValue(attributes, "Key", "");
                        }
                    }
                };
                sp.parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)), handler);
            } catch (Exception e) {
                TTLog.e("Exception", "Authentication parseToken " + e.toString());
                key[0] = "";
            }
            return key[0];
        }
    }
}
