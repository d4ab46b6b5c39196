/*
 * Base fragment that adds shared behaviour. Each onStart sends a view action through ADS, and each
 * onResume logs a Firebase event with the fragment's class name. It keeps the attached Context
 * and, when the host is ListActivity, a reference to it. toolbarCustomization uses that reference
 * to swap the drawer icon for an Up arrow whose click goes back and restores the drawer. It also
 * offers username, password and email checks that show a toast on failure, and a helper that hides
 * the keyboard.
 */
package com.sollaro.android.crypto;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.sollaro.android.crypto.datamining.ADS;
import com.sollaro.android.crypto.datamining.Action;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.util.Date;

public abstract class TTFragment extends Fragment {

  public enum UserInputCheckType {USERNAME, PASSWORD, EMAIL}

  protected Context context;
  /**
   * Stays null when the host is not a ListActivity; the exception toolbarCustomization then hits
   * is caught and logged.
   */
  protected ListActivity listActivity;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    if(activity instanceof ListActivity){
      this.listActivity = (ListActivity) activity;
    }
  }

  /**
   * The androidx Fragment's onAttach(Context) calls the Activity overload above. Together they
   * fill listActivity, store context and enable the options menu.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    this.context = context;
    this.setHasOptionsMenu(true);
  }

  @Override
  public void onStart() {
    super.onStart();
    dataMining();
  }

  @Override
  public void onResume(){
    super.onResume();

    ((CryptoApplication)getActivity().getApplication()).logFirebaseAnalytics(getClass().getSimpleName(), "-","fragment");

  };

  protected void toolbarCustomization(){
    try{

      listActivity.getToggle().setDrawerIndicatorEnabled(false);
      listActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      // After navigating back, the click handler undoes this setup: it hides Up, re-enables the
      // drawer icon, resyncs the toggle and shows the title again.
      listActivity.getToggle().setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listActivity.onBackPressed();
                        listActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        listActivity.getToggle().setDrawerIndicatorEnabled(true);
                        listActivity.getToggle().syncState();
                        listActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
                    }
        });

    }catch (Exception e){
      TTLog.e("Exception", e.toString());
    }
  }

  /**
   * Returns false and shows one toast when the field fails its check. Username and password need
   * only be non-empty, while email must pass Util.emailValidation. Example: an empty password
   * field gives false and the missing-password message.
   */
  protected boolean checkEditText(EditText editText, UserInputCheckType type) {
    String editTextContent = editText.getText().toString();

    boolean check = true;

    switch (type) {
      case USERNAME:
        if (editTextContent.length() == 0) {
          check = false;
          Util.showToast(getActivity(), getString(R.string.tt_missing_username));
        }
        break;
      case PASSWORD:
        if (editTextContent.length() == 0) {
          check = false;
          Util.showToast(getActivity(), getString(R.string.tt_missing_password));
        }
        break;
      case EMAIL:
        if(!Util.emailValidation(editTextContent)) {
          check = false;
          Util.showToast(getActivity(), getString(R.string.tt_youmustentere_mail));
        }
    }

    return check;
  }

  public void dataMining () {
    Action action = Action.buildViewAction(this.getClass().getSimpleName());
    action.start = new Date().getTime();
    ADS.send(getActivity(), action);
  }

  /**
   * A null view is ignored; the view's window token tells the input manager which window's
   * keyboard to hide.
   */
  protected void hideSoftKeyboard(View view){
    if(view != null) {
      try {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      } catch (Exception e) {
        TTLog.e("Exception", getClass().getName() + " hideSoftKeyboard " + e.toString() );
      }
    }
  }
}
