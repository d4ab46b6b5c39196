/*
 * Hosts the login screens in a single container and picks the first one from the launching
 * intent's extras. With EDIT_FRAGMENT, onCreate shows the edit-account screen; if GlobalSettings
 * has no current user, it fetches the user first. Without that extra, it shows the login screen,
 * and CREATE_ACCOUNT__FRAGMENT then swaps in account creation. With SHOW_TOKEN_EXPIRED, it sets
 * the static WAS_TOKEN_EXPIRED flag and shows a dialog that cannot be cancelled. Fragments drive
 * navigation through replaceFragment and finishActivity. Back returns from a visible
 * forgot-password screen to login and otherwise closes the activity.
 */
package com.sollaro.android.crypto.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.authentication.Authentication;
import com.sollaro.android.crypto.authentication.ILoginCaller;
import com.sollaro.android.crypto.datafetching.IUserDataConsumer;
import com.sollaro.android.crypto.datafetching.UserDataFetcher;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.model.User;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.GlobalSettings;

public class LoginActivity extends AppCompatActivity implements IAuthorizationFragmentDispatcher {

	/**
	 * Static, so its value is shared through the class by any code that reads it; it is set to
	 * true only when the activity is launched with SHOW_TOKEN_EXPIRED.
	 */
	public static boolean WAS_TOKEN_EXPIRED = false;
	/**
	 * Both fragments are created once in onCreate and reused by the replace...WithAnimation
	 * methods, so going back to login or create-account shows these same instances.
	 */
	private CreateAccountFragment createAccountFragment;
	private LoginFragment loginFragment;

	RelativeLayout loginContainer;
	private TextView title;
	private AlertDialog alert;
    /**
     * Keeps onCreate from starting a second user-data fetch; UserDataConsumer clears it when the
     * user arrives.
     */
    private boolean userDataFetching = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		loginContainer = (RelativeLayout) findViewById(R.id.loginContainer);

		createAccountFragment = CreateAccountFragment.newInstance();
		loginFragment = LoginFragment.newInstance();

		Intent intent = getIntent();
		// Edit mode needs a current user. When GlobalSettings has none, the container stays empty
		// until UserDataConsumer receives the user and adds the fragment.
		if (intent.hasExtra("EDIT_FRAGMENT")) {
            if (GlobalSettings.getCurrentUser() != null) {
                replaceFragment(EditAccountFragment.newInstance(), false, false);
            } else if (!userDataFetching) {
                userDataFetching = true;
                new UserDataFetcher(this).fetchUserData(new UserDataConsumer());
            }
		} else {
			replaceFragment(loginFragment, false, false);
		}
		// This is checked after the first choice, so when the extra is present it replaces
		// whatever was just placed; the transactions commit in order.
		if (intent.hasExtra("CREATE_ACCOUNT__FRAGMENT")) {
			replaceFragment(createAccountFragment, false, false);
		}
		if (intent.hasExtra("SHOW_TOKEN_EXPIRED")) {

			WAS_TOKEN_EXPIRED = true;


			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
			builder.setTitle(getString(R.string.tt_warning)).setMessage(R.string.session_expired_please_log_in_again).setIcon(R.drawable.warning);
			builder.setPositiveButton(getString(R.string.tt_ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK only closes the dialog and leaves the user on the login screen.
					alert.dismiss();

				}
			});
			builder.setNegativeButton(getString(R.string.tt_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
                    // Cancel calls doAuthentication without a username or password. The
                    // LoginCaller it passes opens ListActivity when a token is fetched.
                    new Authentication().doAuthentication(LoginActivity.this, new LoginCaller(LoginActivity.this));
				}


			});
			alert = builder.create();
			alert.show();
			// The dialog can't be dismissed by back or an outside touch, so it closes only through
			// its buttons or LoginCaller.onTokenFetched.
			alert.setCancelable(false);
		}
	}

    class UserDataConsumer implements IUserDataConsumer {

        @Override
        public void userDataFetched(User user) {
            userDataFetching = false;
            GlobalSettings.setCurrentUser(user);
            replaceFragment(EditAccountFragment.newInstance(), false, false);
        }
    }

    @Override
	public void replaceFragment(Fragment fragment, boolean addToBackStack, boolean animate) {
		if (fragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (animate) {
				transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
			}
			transaction.replace(R.id.loginContainer, fragment, fragment.getClass().getSimpleName());
			if (addToBackStack) {
				transaction.addToBackStack("");
			}
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void finishActivity() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle arrow click here
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Looks the fragment up by the tag replaceFragment gives it. Only a visible
		// forgot-password screen leads back to login; in every other case the activity finishes,
		// without popping back-stack entries added by replaceFragment.
		ForgotPasswordFragment forgotPasswordFragment = (ForgotPasswordFragment) getSupportFragmentManager().findFragmentByTag("ForgotPasswordFragment");
		if (forgotPasswordFragment != null) {
			if (forgotPasswordFragment.isVisible()) {
				replaceLoginFragmentWithAnimation();
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * Uses the stored loginFragment with a top-to-bottom slide and adds nothing to the back stack.
	 */
	public void replaceLoginFragmentWithAnimation() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom);
		transaction.replace(R.id.loginContainer, loginFragment, loginFragment.getClass().getSimpleName());
		transaction.commitAllowingStateLoss();
	}

	public void replaceCreateAccountFragmenttWithAnimation() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom);
		transaction.replace(R.id.loginContainer, createAccountFragment, createAccountFragment.getClass().getSimpleName());
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Used only by the token-expired dialog. On success it calls AppConstants.getRequestToken,
	 * closes the dialog and starts ListActivity with NEW_TASK and CLEAR_TASK, so ListActivity
	 * replaces every activity in the task.
	 */
	class LoginCaller implements ILoginCaller
	{
		Activity activity;
		LoginCaller(Activity activity) {
			this.activity = activity;
		}

		public void onTokenFetched()
		{
			AppConstants.getRequestToken(activity);
			alert.dismiss();
			Intent intent = new Intent(activity, ListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);


		}

		/**
		 * Empty, so a failed login leaves the activity as it is.
		 */
		public void onLoginError()
		{
		}
	}

}
