/*
 * String constants for login: token lifetimes in minutes, keys for stored user details, and dotted
 * names for the login-finished, logout-finished and token-expired signals.
 */
package com.sollaro.android.crypto.login;

public class LoginConstants {
	/**
	 * Each duration is a count of minutes kept as a string, for example 1440 = 24 × 60 and 525600
	 * = 365 × 1440.
	 */
	private static final String ONE_DAY = "1440";
	private static final String ONE_MONTH = "43200";
	private static final String ONE_YEAR = "525600";
	private static final String TEN_YEARS = "5256000";
	/**
	 * Anonymous tokens get the one-year value. Logged-in users get ten years, 10 × 525600 =
	 * 5256000.
	 */
	public static final String ANONYMOUS_TOKEN_DURATION_MINUTES = ONE_YEAR;
	public static final String LOGGED_USER_TOKEN_DURATION_MINUTES = TEN_YEARS;
	public static final String STORED_USERNAME = "storedUsername";
	public static final String STORED_PASSWORD = "storedPassword";
	public static final String STORED_USER_TYPE = "storedUserType";
	public static final String STORED_PHONE_NUMBER = "storedPhoneNumber";
	public static final String STORED_EMAIL = "storedEMail";
	public static final String LOGIN_FINISHED = "com.sollaro.android.LoginFinished";
	public static final String LOGOUT_FINISHED = "com.sollaro.android.LogoutFinished";
	public static final String USER_TOKEN_VALID_UNTIL = "user_token_valid_until";
	public static final String TOKEN_EXPIRED = "com.sollaro.android.TokenExpired";
}
