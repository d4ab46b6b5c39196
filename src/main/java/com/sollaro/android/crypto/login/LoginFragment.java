/*
 * Login screen offering username/password, Facebook and Google sign-in; it reaches the host
 * activity through IAuthorizationFragmentDispatcher. A password login goes through Authentication.
 * When it yields a user token, PortfolioExchangeItemFetcher reports a subscription value, and only
 * "0" goes on to fetch user data. Facebook and Google sign-ins each pass a provider token to
 * ThirdPartyLogin. Every successful path ends in UserDataConsumer, which stores the user and
 * finishes the host. onActivityResult splits results by request code between Google sign-in and
 * Facebook's CallbackManager.
 */
package com.sollaro.android.crypto.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.authentication.Authentication;
import com.sollaro.android.crypto.authentication.ILoginCaller;
import com.sollaro.android.crypto.datafetching.IUserDataConsumer;
import com.sollaro.android.crypto.datafetching.ThirdPartyLogin;
import com.sollaro.android.crypto.datafetching.UserDataFetcher;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.PortfolioExchangeItemFetcher;
import com.sollaro.android.crypto.list.watchlist.watchlistserver.WatchListsFragment;
import com.sollaro.android.crypto.model.User;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.GlobalSettings;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.util.Arrays;

public class LoginFragment extends TTFragment implements GoogleApiClient.OnConnectionFailedListener, PortfolioExchangeItemFetcher.IExchangeItemConsumer {

    public static LoginFragment newInstance() {

        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    /**
     * The request code onActivityResult compares against to send a result to Google sign-in
     * handling; every other code goes to the Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 9001;
    private EditText usernameEditText;
    /**
     * Assigned only when a login attempt passes both input checks.
     */
    private String password;
    private EditText passwordEditText;
    private LoginButton fbLoginButton;
    private TextView showPasswordButton;
    private TextView loginButton;
    private TextView forgot_password_button;
    private ImageView backArrow;
    private RelativeLayout signupText;
    public CallbackManager callbackManager;
    public AccessTokenTracker accessTokenTracker;
    /**
     * Set in onAttach when the host implements the interface, and null otherwise. The sign-up
     * handler checks it for null; the back arrow, forgot-password and UserDataConsumer paths call
     * it directly.
     */
    private IAuthorizationFragmentDispatcher iAuthorizationFragmentDispatcher;
    /**
     * Built in onCreate. If building throws, the exception is only logged and this stays null.
     */
    private GoogleApiClient mGoogleApiClient;
    private SignInButton signInButtonGoogle;
    /**
     * Opens Google's sign-in screen; the result returns in onActivityResult under RC_SIGN_IN.
     */
    View.OnClickListener googleButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    };



    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The same server client id string is used to request both a server auth code and an id
        // token; handleSignInResult passes on only the id token.
        String idToken = getString(R.string.server_client_id);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode(idToken)
                .requestIdToken(idToken)
                .build();
        try {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        } catch (Exception e) {
            TTLog.e("Exception", this.getClass().getName() + " mGoogleApiClient  " + e.toString());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails the cast, which is logged; the
            // dispatcher stays null.
            iAuthorizationFragmentDispatcher = (IAuthorizationFragmentDispatcher) activity;
        } catch (ClassCastException e) {
            TTLog.e("Exception", "Class must implement IAuthorizationFragmentDispatcher");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login, container, false);
        backArrow = (ImageView) view.findViewById(R.id.backArrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iAuthorizationFragmentDispatcher.finishActivity();
            }
        });

        usernameEditText = (EditText) view.findViewById(R.id.username_login);
        usernameEditText.setText("");
        passwordEditText = (EditText) view.findViewById(R.id.password_login);
        passwordEditText.setText("");
        showPasswordButton = (TextView) view.findViewById(R.id.show_password);
        loginButton = (TextView) view.findViewById(R.id.loginButton);
        signupText = (RelativeLayout) view.findViewById(R.id.signup_button);
        signInButtonGoogle = (SignInButton) view.findViewById(R.id.google_login_button);
        forgot_password_button = (TextView) view.findViewById(R.id.forgot_password_button);
        forgot_password_button.setOnClickListener(onClickForgotPassword);
        fbLoginButton = (LoginButton) view.findViewById(R.id.fb_login_button);
        // Requests only the email permission. setFragment sends Facebook's result to this
        // fragment's onActivityResult, which forwards it to callbackManager.
        fbLoginButton.setReadPermissions(Arrays.asList("email"));
        fbLoginButton.setFragment(this);
        // A new manager is created with each view and registered just below. onActivityResult
        // skips forwarding while it is null.
        callbackManager = CallbackManager.Factory.create();
        fbLoginButton.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                         // The Facebook access token string goes to ThirdPartyLogin with the
                         // FACEBOOK type. Cancel and error are empty, so the user stays on this
                         // screen.
                         AccessToken accessToken = loginResult.getAccessToken();
                        String fbToken = accessToken.getToken();
                        ThirdPartyLogin fbLogin = new ThirdPartyLogin(fbToken, getActivity());
                        fbLogin.thirdPartyLogin(new UserDataConsumer(), ThirdPartyLogin.FACEBOOK);
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException exception) {

                    }
                });

        // Its change callback is empty; the only other use here is stopping it in onDestroyView.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
            }
        };

        signupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iAuthorizationFragmentDispatcher != null) {
                    // Builds a new CreateAccountFragment instead of the activity's stored one and
                    // adds it to the back stack without animation.
                    iAuthorizationFragmentDispatcher.replaceFragment(new CreateAccountFragment(), true, false);
                }
            }
        });
        showPasswordButton.setOnTouchListener(onTouchButtonShow);
        loginButton.setOnClickListener(onClickLogin);
        signInButtonGoogle.setOnClickListener(googleButtonOnClickListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        if (accessTokenTracker != null) {
            // Stopped before the view is torn down; the next onCreateView creates a new tracker.
            accessTokenTracker.stopTracking();
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Google results are handled here and everything else goes to Facebook's manager; super
        // runs in both cases.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A failed result is ignored. On success the Google id token goes to ThirdPartyLogin with the
     * GOOGLE type. Any exception on the way, such as a null account, is printed and dropped, so
     * the user stays on this screen.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        try {
            if (result.isSuccess()) {
                // Signed in successfully, log in with the Google id token.
                final GoogleSignInAccount acct = result.getSignInAccount();
                String token = acct.getIdToken();
                ThirdPartyLogin googleLogin = new ThirdPartyLogin(token, getActivity());
                googleLogin.thirdPartyLogin(new UserDataConsumer(), ThirdPartyLogin.GOOGLE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    private void hideKeyboard() {
        hideSoftKeyboard(passwordEditText);
        hideSoftKeyboard(usernameEditText);
    }

    private final View.OnTouchListener onTouchButtonShow = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Press-and-hold reveal: ACTION_DOWN shows plain text and ACTION_UP or ACTION_CANCEL
            // masks it again, as a password field. Returning true consumes the touch.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (passwordEditText != null) {
                    passwordEditText.setTransformationMethod(null);
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (passwordEditText != null) {
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
            return true;
        }
    };

    @Override
    public void exchangeItemResult(String userSubscription) {
        // Only a subscription value of "0", in any letter case, leads to fetching user data and
        // finishing login; any other value stops the flow here. A null value throws here.
        if (userSubscription.equalsIgnoreCase("0")) {
            new UserDataFetcher(getActivity()).fetchUserData(new UserDataConsumer());
        }
    }

    private final View.OnClickListener onClickLogin = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Returns when the fragment is detached, because Authentication and the toasts need
            // the activity.
            if (getActivity() == null) {
                return;
            }
            hideKeyboard();
            // The username is read before the checks; the password is read only after both checks
            // pass. A failed check ends the click.
            final String username = usernameEditText.getText().toString();
            //check input of username
            if (!checkEditText(usernameEditText, UserInputCheckType.USERNAME))
                return;
            //check input of password
            if (!checkEditText(passwordEditText, UserInputCheckType.PASSWORD))
                return;
            password = passwordEditText.getText().toString();

            new Authentication().doAuthentication(getActivity(), new LoginCaller(), username, password);
        }
    };

    /**
     * Called by Authentication after a password login. Whether a user token exists after
     * getRequestToken decides the outcome: with one, the exchange-item check continues in
     * exchangeItemResult; without one, a toast reports a wrong username or password.
     */
    class LoginCaller implements ILoginCaller {

        public void onTokenFetched() {
            AppConstants.getRequestToken(context);

            if (AppConstants.hasUserToken(context)) {
                PortfolioExchangeItemFetcher portfolioExchangeItemFetcher = new PortfolioExchangeItemFetcher(getActivity());
                portfolioExchangeItemFetcher.getAvailableExchangeItem(LoginFragment.this);
            } else {
                Toast.makeText(context, getString(R.string.invalid_password_or_username), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Empty: a login error shows no message and leaves the screen as it is.
         */
        public void onLoginError() {

        }
    }


    /**
     * Final step of every successful login path. It stores the user in GlobalSettings, saves the
     * email, sets the static WatchListsFragment.fetchDataAfterLogin flag, shows a success toast
     * and finishes the host activity.
     */
    class UserDataConsumer implements IUserDataConsumer {

        @Override
        public void userDataFetched(User userData) {
            GlobalSettings.setCurrentUser(userData);
            GlobalSettings.saveCurrentUserEmail(context, userData.email);
            WatchListsFragment.fetchDataAfterLogin = true;
            Util.showToast(context, context.getString(R.string.you_have_succesfully_logged_in));
            iAuthorizationFragmentDispatcher.finishActivity();
        }
    }

    private final View.OnClickListener onClickForgotPassword = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Slides in without a back-stack entry. The activity's onBackPressed finds this
            // fragment by its class-name tag and returns to login.
            iAuthorizationFragmentDispatcher.replaceFragment(new ForgotPasswordFragment(), false, true);
        }
    };
}
