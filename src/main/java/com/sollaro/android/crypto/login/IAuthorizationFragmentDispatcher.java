/*
 * Contract a host activity fulfils so login fragments can swap fragments or close it.
 */
package com.sollaro.android.crypto.login;

import androidx.fragment.app.Fragment;

public interface IAuthorizationFragmentDispatcher {
	public void replaceFragment(Fragment fragment, boolean addToBackStack, boolean addAnimation);
	public void finishActivity();
}
