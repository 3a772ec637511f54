/*
 * Asks AccountManager for the account's token in the email-info scope and hands the outcome to the
 * listener: tokenRefreshed with the token, or googleFailed with the error's message.
 */
package google_auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;

/**
 * Gets an account's OAuth token from the platform's AccountManager.
 */
public class GoogleAuth {

    public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email";

    public static void gotAccount(Account account, Activity activity, final GoogleAuthListener listener) {
        // Passing the activity lets AccountManager show its own consent screen when the user must
        // approve, and the null handler makes the callback run on the main thread.
        AccountManager.get(activity).getAuthToken(account, SCOPE, null, activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    listener.tokenRefreshed(future.getResult().getString(AccountManager.KEY_AUTHTOKEN));
                } catch (Exception e) {
                    listener.googleFailed(e.getMessage());
                }
            }
        }, null);
    }
}
