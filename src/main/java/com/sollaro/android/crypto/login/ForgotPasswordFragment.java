/*
 * Password-reset screen: pressing OK shows a spinner, starts a ResetUserPassword request for the
 * entered text with this fragment as the requester, and hides the keyboard. The reply comes back
 * through showResult, which closes the spinner and turns the result code into a message shown in a
 * dialog. The close icon returns to login by casting the host to LoginActivity, so this fragment
 * relies on that host.
 */
package com.sollaro.android.crypto.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.datafetching.ResetUserPassword;
import com.sollaro.android.crypto.util.TTLog;

public class ForgotPasswordFragment extends Fragment implements IResetPasswordRequester {

	private IAuthorizationFragmentDispatcher iAuthorizationFragmentDispatcher;
	ProgressDialog progress;

	public static ForgotPasswordFragment newInstance() {
		return new ForgotPasswordFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			iAuthorizationFragmentDispatcher = (IAuthorizationFragmentDispatcher) activity;
		} catch (ClassCastException e) {
			TTLog.e("Exception", "Class must implement IAuthorizationFragmentDispatcher");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sign_in_forgot_password, container, false);
		ImageView closeFragmentIcon = (ImageView) view.findViewById(R.id.close_fragment_icon);
		closeFragmentIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((LoginActivity) getActivity()).replaceLoginFragmentWithAnimation();
			}
		});

		final TextView okButton = (TextView) view.findViewById(R.id.forgot_pass_ok_button);
		final EditText email = (EditText) view.findViewById(R.id.username);
		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (b) {
					// While the field has focus, the window asks for the soft keyboard to stay
					// visible.
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showProgressDialog();
				new ResetUserPassword(getActivity(), ForgotPasswordFragment.this).resetUserPassword(email.getText().toString());
				hideSoftKeyboard(email);
			}
		});

		return view;
	}

	@Override
	public void showResult(String result) {
		// The spinner is closed before the activity check, so it is dismissed even if the fragment
		// has detached.
		removeProgressDialog();
		if (getActivity() == null) {
			return;
		}
		String message;
		// The codes "0", "1001" and "1002" each pick a specific message, and any other string,
		// including ERROR, shows the generic error text.
		if (result.equals(IResetPasswordRequester.PASSWORD_RESET))
			message = getString(R.string.password_reset);
		else if (result.equals(IResetPasswordRequester.EMAIL_NOT_VERIFIED))
			message = getString(R.string.email_not_verified);
		else if (result.equals(IResetPasswordRequester.WRONG_USERNAME))
			message = getString(R.string.wrong_username);
		else
			message = getString(R.string.error);

		new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(getString(R.string.tt_ok), null).show();
	}

	public void showProgressDialog() {
		// Each request creates a new dialog, and only the latest one is kept for dismissal.
		progress = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_DARK);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(getActivity().getString(R.string.tt_pleasewait));
		progress.show();
	}

	public void removeProgressDialog() {
		if (progress != null)
			progress.dismiss();
	}

	protected void hideSoftKeyboard(View v) {
		try {
			// Null views are skipped, and any failure while reaching the input method service is
			// logged instead of thrown.
			if (v != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		} catch (Exception e) {
			TTLog.e("Exception", getClass().getName() + " hideSoftKeyboard " + e.toString());
		}
	}
}
