package com.sollaro.android.crypto.login;

/**
 * Interface to be implemented by all views that use requests to ResetUserPassword
 * 
 */
public interface IResetPasswordRequester {

	String PASSWORD_RESET = "0";
	String EMAIL_NOT_VERIFIED = "1001";
	String WRONG_USERNAME = "1002";
	String ERROR = "Err";
	
	void showResult(String result);
}
