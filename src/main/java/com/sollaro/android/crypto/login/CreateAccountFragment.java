/*
 * Registration screen: it reads email, phone, password and confirmation, checks them, fills the
 * server's register URL template with URL-encoded values and starts a sign-up request while a
 * spinner shows. Navigation goes through the host activity, which is cast to
 * IAuthorizationFragmentDispatcher in onAttach. That path leads back to login, to the terms
 * screen, or to finishing the activity once the new user arrives. A press-and-hold control reveals
 * both password fields only while it is held. On success the returned user becomes the current
 * user and its email is saved before the activity closes.
 */
package com.sollaro.android.crypto.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.datafetching.CreateAccountDataFetcher;
import com.sollaro.android.crypto.datafetching.IUserDataConsumer;
import com.sollaro.android.crypto.model.User;
import com.sollaro.android.crypto.util.GlobalSettings;
import com.sollaro.android.crypto.util.TTLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CreateAccountFragment extends TTFragment implements IUserDataConsumer {

	private EditText signup_email, signup_phone, signup_password, signup_password_confirm;
	private TextView signup_button, termsConditions, showPasswordButton;
	private RelativeLayout signInParent;
	/**
	 * A new spinner is created on each sign-up press, and removeProgressDialog dismisses only the
	 * most recent one.
	 */
	ProgressDialog progress;
	protected ImageView backArrow;

	/**
	 * Set in onAttach and stays null if the host activity does not implement the interface,
	 * because the cast failure is only logged.
	 */
	private IAuthorizationFragmentDispatcher iAuthorizationFragmentDispatcher;

	public static CreateAccountFragment newInstance() {
		return new CreateAccountFragment();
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
		View view = inflater.inflate(R.layout.create_account, container, false);

		backArrow = (ImageView) view.findViewById(R.id.backArrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The back arrow and the sign-in row both return to a fresh LoginFragment, with no
				// back stack entry and no animation.
				iAuthorizationFragmentDispatcher.replaceFragment(new LoginFragment(), false, false);
			}
		});

		signup_button = (TextView) view.findViewById(R.id.signup_button);
		signup_button.setOnClickListener(onClickSignUpDone);

		signup_email = (EditText) view.findViewById(R.id.signup_email);
		signup_phone = (EditText) view.findViewById(R.id.signup_phone);

		signup_password = (EditText) view.findViewById(R.id.signup_password);
		showPasswordButton = (TextView) view.findViewById(R.id.show_password);

		showPasswordButton.setOnTouchListener(onTouchButtonShow);

		signup_password_confirm = (EditText) view.findViewById(R.id.signup_password_confirm);

		signInParent = (RelativeLayout) view.findViewById(R.id.signInParent);
		signInParent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				iAuthorizationFragmentDispatcher.replaceFragment(new LoginFragment(), false, false);

			}
		});
		termsConditions = (TextView) view.findViewById(R.id.terms_conditions_text);

		String description = getString(R.string.terms_and_conditions_description);
		final SpannableString spannable = new SpannableString(description);
		// the last 20 characters of the description link to the terms and conditions
		spannable.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				// The terms screen is opened with animation but is not added to the back stack.
				iAuthorizationFragmentDispatcher.replaceFragment(new TermsAndConditionsFragment(), false, true);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				// The link text is drawn in the primary color with no underline, and this needs an
				// attached activity whenever it is redrawn.
				ds.setColor(getActivity().getResources().getColor(R.color.primary));
				ds.setUnderlineText(false);
			}

		}, description.length() - 20, description.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		termsConditions.setText(spannable);
		termsConditions.setMovementMethod(LinkMovementMethod.getInstance());
		// A transparent highlight keeps the tapped link from showing a colored background.
		termsConditions.setHighlightColor(Color.TRANSPARENT);

		return view;
	}

	private final View.OnClickListener onClickSignUpDone = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The activity check comes first because the dialogs, strings and fetcher below all
			// need an attached activity.
			if (getActivity() == null)
				return;
			hideKeyboard();
			String userName = signup_email.getText().toString();
			// Each check returns early on failure, while the phone number is not checked and an
			// empty one is encoded as an empty string.
			if (!checkEditText(signup_email, UserInputCheckType.EMAIL))
				return;
			String phoneNo = signup_phone.getText().toString();

			String password = signup_password.getText().toString();
			if (!checkEditText(signup_password, UserInputCheckType.PASSWORD))
				return;

			String confirmPassword = signup_password_confirm.getText().toString();
			// A compareTo result of zero means exact, case-sensitive equality, and any difference
			// shows an error dialog and stops the sign-up.
			if (confirmPassword.compareTo(password) != 0) {
				FragmentActivity context = getActivity();

				new AlertDialog.Builder(context).setTitle(getString(R.string.error)).setMessage(getString(R.string.tt_passwordsdontmatch))
						.setPositiveButton(getString(R.string.tt_ok), null).show();

				return;
			}

			// The template is the auth server base followed by the register path, and its
			// placeholders are replaced next.
			String fieldFetchString = getString(R.string.auth_server) + getResources().getString(R.string.register_user_url);

			try {
				fieldFetchString = fieldFetchString.replace("__USERNAME_HOLDER__", URLEncoder.encode(userName, "UTF-8"))
						.replace("__PHONE_HOLDER__", URLEncoder.encode(phoneNo, "UTF-8"))
						.replace("__PASSWORD_HOLDER__", URLEncoder.encode(password, "UTF-8"))
						.replace("__EMAIL_HOLDER__", URLEncoder.encode(userName, "UTF-8"));

				// The spinner is shown before the request, and userDataFetched removes it when
				// this fragment receives the user as its IUserDataConsumer.
				showProgressDialog();
				new CreateAccountDataFetcher(CreateAccountFragment.this, getActivity()).signUp(fieldFetchString);

			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected to run.
				TTLog.e("Exception", getClass().getName() + " onClickSignUpDone  " + e.toString());
			}
		}
	};

	private final View.OnTouchListener onTouchButtonShow = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// On press, both fields switch to plain visible text.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (null != signup_password) {
					signup_password.setTransformationMethod(null);
					signup_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				if (null != signup_password_confirm) {
					signup_password_confirm.setTransformationMethod(null);
					signup_password_confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
			}

			// On release, or when the gesture is cancelled, both fields are masked again, so the
			// text is visible only while the finger stays down.
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (null != signup_password) {
					signup_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					signup_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				if (null != signup_password_confirm) {
					signup_password_confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					signup_password_confirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
			// Returning true claims the gesture, so the later UP or CANCEL events reach this
			// listener.
			return true;
		}
	};

	private void hideKeyboard() {
		hideSoftKeyboard(signup_password);
		hideSoftKeyboard(signup_email);
		hideSoftKeyboard(signup_password_confirm);
	}

	/**
	 * Every call builds a new dialog and keeps only that latest one in the field.
	 */
	public void showProgressDialog() {
		progress = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_DARK);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(getActivity().getString(R.string.tt_pleasewait));
		progress.show();
	}

	public void removeProgressDialog() {
		if (progress != null)
			progress.dismiss();
	}

	@Override
	public void userDataFetched(User user) {
		// The order matters: the current user is set, the email is saved, the spinner is
		// dismissed, and only then is the activity finished.
		GlobalSettings.setCurrentUser(user);
		// If the inherited context is null, it is taken from the back arrow's view so that saving
		// the email has a Context.
		if (context == null)
			context = backArrow.getContext();
		GlobalSettings.saveCurrentUserEmail(context, user.email);
		removeProgressDialog();
		iAuthorizationFragmentDispatcher.finishActivity();
	}

}
