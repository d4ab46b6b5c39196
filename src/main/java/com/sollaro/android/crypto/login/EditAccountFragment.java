/*
 * Account-editing screen: it fills in the email and phone from the current user and shows that
 * user's name as a hint. On save it checks the email, compares the entered current password with
 * the stored one, and compares the new password with its confirmation. It then sends the
 * URL-encoded values through EditUserFetcher. The nested EditUserCaller receives the server's
 * reply, where "0" finishes the host activity and anything else shows a toast. The back arrow
 * finishes the activity directly instead of returning to another fragment.
 */
package com.sollaro.android.crypto.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.datafetching.EditUserFetcher;
import com.sollaro.android.crypto.datafetching.IEditUserCaller;
import com.sollaro.android.crypto.util.GlobalSettings;
import com.sollaro.android.crypto.util.TTLog;

import java.net.URLEncoder;

public class EditAccountFragment extends TTFragment {

	private EditText edit_email,  edit_phone, edit_password,
			edit_new_password, edit_confirm_password;
	private Button buttonSave;
	private TextView show_password;
	private EditText login_edit_user;
	ImageView backArrow;

	private IAuthorizationFragmentDispatcher iAuthorizationFragmentDispatcher;

	public static EditAccountFragment newInstance() {
		return new EditAccountFragment();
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
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_edit, container, false);

		backArrow = (ImageView) view.findViewById(R.id.backArrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				iAuthorizationFragmentDispatcher.finishActivity();
			}
		});

		login_edit_user = (EditText)view.findViewById(R.id.login_edit_user);

		edit_email = (EditText) view.findViewById(R.id.edit_email);
		edit_phone = (EditText) view.findViewById(R.id.edit_phone);
		edit_password = (EditText)  view.findViewById(R.id.edit_password);
		edit_new_password = (EditText)  view.findViewById(R.id.edit_new_password);
		edit_confirm_password = (EditText)  view.findViewById(R.id.edit_confirm_password);
		show_password = (TextView) view.findViewById(R.id.show_password);
		buttonSave = (Button) view.findViewById(R.id.buttonEditDone);
		buttonSave.setOnClickListener(onClickSave);


		// Each field falls back to an empty string when no current user exists, and the user name
		// appears only as a hint, never as editable text.
		login_edit_user.setHint(GlobalSettings.currentUserExist() ? GlobalSettings.getCurrentUser().userName : "");
		login_edit_user.setHintTextColor(getResources().getColor(R.color.hint_gray));

		edit_email.setText(GlobalSettings.currentUserExist() ? GlobalSettings.getCurrentUser().email : "");
		edit_phone.setText(GlobalSettings.currentUserExist() ? GlobalSettings.getCurrentUser().phoneNumber : "");
		show_password.setOnTouchListener(onTouchButtonShow);

		return view;
	}

	private final View.OnClickListener onClickSave = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without an attached activity the save is ignored, because the dialogs and the
			// fetcher need it.
			if (getActivity() == null)
				return;

			String email = edit_email.getText().toString();
			if (!checkEditText(edit_email, UserInputCheckType.EMAIL))
				return;
			String phone = edit_phone.getText().toString();
			String password = edit_password.getText().toString();
			// The entered current password must equal the stored one exactly before anything is
			// sent.
			if (password.compareTo(GlobalSettings.getCurrentUser().password) != 0) {
				FragmentActivity context = getActivity();

				new AlertDialog.Builder(context).setTitle(getString(R.string.error))
						.setMessage(getString(R.string.tt_passwordsdontmatch))
						.setPositiveButton(getString(R.string.tt_ok), null).show();

				return;
			}
			String new_password = edit_new_password.getText().toString();
			String confirm_password = edit_confirm_password.getText().toString();
			// The new password must equal its confirmation, and two empty fields count as equal
			// and pass this check.
			if (confirm_password.compareTo(new_password) != 0) {
				FragmentActivity context = getActivity();

				new AlertDialog.Builder(context).setTitle(getString(R.string.error))
						.setMessage(getString(R.string.passwordsdontmatch))
						.setPositiveButton(getString(R.string.tt_ok), null).show();

				return;
			}
			try {
				// Values are form-encoded first, so "a+b" becomes "a%2Bb", and the reply goes to a
				// new EditUserCaller.
				new EditUserFetcher(URLEncoder.encode(phone, "UTF-8"), URLEncoder.encode(email, "UTF-8"),
						URLEncoder.encode(password, "UTF-8"), URLEncoder.encode(new_password, "UTF-8"), getActivity())
						.editUserData(new EditUserCaller());
			} catch (Exception e) {
				// Any failure while building or starting the request is only logged, and the user
				// sees no message.
				TTLog.e("Exception", "Exception LoginFragment onClickEditDone " + e.toString());
			}
		}
	};

	private final View.OnTouchListener onTouchButtonShow = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the new-password field is revealed while the control is held, and the current
			// and confirmation fields stay masked.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (null != edit_new_password) {
					edit_new_password.setTransformationMethod(null);
					edit_new_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (null != edit_new_password) {
					edit_new_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					edit_new_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
			// Returning true claims the gesture, so the release events that mask the field again
			// reach this listener.
			return true;
		}
	};

	/**
	 * An inner, non-static class, so it can reach the fragment's dispatcher and activity.
	 */
	class EditUserCaller implements IEditUserCaller {
		@Override
		public void userEdited(String result) {
			// "0" means success, and any other reply string shows the generic failure toast.
			if (result.equals("0"))// edited successfully
				iAuthorizationFragmentDispatcher.finishActivity();
			else
				Toast.makeText(getActivity(), R.string.went_wrong, Toast.LENGTH_LONG).show();
		}
	}
}
