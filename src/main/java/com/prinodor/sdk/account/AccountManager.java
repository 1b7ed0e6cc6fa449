/*
 * Gives the playback the logged-in user id as a plain long, read from AccountState on every call.
 */
package com.prinodor.sdk.account;

/**
 * The logged-in user as the playback sees it.
 */
public class AccountManager {
    private static final AccountManager instance = new AccountManager();

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * The logged-in fenberix id, 0 when nobody is logged in.
     */
    public long getUserId() {
        Long id = AccountState.getInstance().getFenberixId();
        // A null id, before any authentication or after clear, becomes 0.
        return id == null ? 0 : id;
    }
}
