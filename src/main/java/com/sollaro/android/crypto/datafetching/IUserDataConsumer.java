package com.sollaro.android.crypto.datafetching;

import com.sollaro.android.crypto.model.User;

/**
 * Interface definition for callbacks provided by Volley.
 */
public interface IUserDataConsumer {
    /**
     * Called when data have been fetched.
     *
     * @param userData
     *            fetched data.
     */
    public void userDataFetched(User userData);
}
