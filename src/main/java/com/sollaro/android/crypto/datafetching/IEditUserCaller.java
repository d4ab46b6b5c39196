package com.sollaro.android.crypto.datafetching;

/**
 * Interface definition for callbacks provided by Volley.
 */

public interface IEditUserCaller {
    /**
     * Called when edit user data have beeen fetched from server.
     *
     * @param editUserResultString
     *            data fetched from server.
     */
    public void userEdited(String editUserResultString);
}
