/*
 * Runs the start screen. Once the service is bound, it shows the demo map when no key is stored
 * and sends the user to the forecast list when one is. The bundled demo assets are copied first
 * when their folder is missing. Login works either through a username and password dialog or
 * through a Google account token. Both paths end in loginSuccessful, which stores the user data in
 * preferences and moves on to the forecast list. The loading indicator is shown before a request
 * and hidden on each outcome.
 */
package com.ralrezo.app.presenters;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.inject.Inject;
import com.ralrezo.R;
import com.ralrezo.api.WebOperation;
import com.ralrezo.app.models.UserInfo;
import com.ralrezo.app.models.interfaces.IPreferences;
import com.ralrezo.app.models.interfaces.ISharedResources;
import com.ralrezo.app.views.interfaces.ILoginActivity;
import com.ralrezo.utils.files.AssetsCopy;
import com.ralrezo.utils.files.ForecastManager;

import google_auth.GoogleAuth;
import google_auth.GoogleAuthListener;

import java.util.ArrayList;
import java.util.List;

public class LoginPresenter extends ServiceDependentPresenter<ILoginActivity> {

    // from google accounts only
    private Account accountToUse;

    @Inject
    IPreferences mPreferences;
    @Inject
    ISharedResources mResources;

    // login dialogue
    private Dialog dialog;

    // Init

    @Override
    public void init() {

    }

    // Google Auth
    GoogleAuthListener googleAuthListener = new GoogleAuthListener() {
        // The Google token is passed on to the server login. A failure hides the loading that was
        // shown when the account was chosen.
        @Override
        public void tokenRefreshed(String authToken) {
            sendGoogleLoginRequest(authToken);
        }

        @Override
        public void googleFailed(String message) {
            getView().hideLoading();
            getView().showMessage(message);
        }

    };

    /**
     * Both branches act the same except that the assets are copied when the demo folder is
     * missing. Display errors are swallowed, and in the copy branch they are printed.
     */
    @Override
    void onServiceBound() {
        // show map if Not logged in
        if (getForecastManger().storageAvailable()) {
            if (checkDemoFolder()) {
                if (mPreferences.getKey().length() == 0) {
                    try {
                        displayMap();
                    } catch (Exception ignored) {

                    }
                } else {
                    getView().sendUserToFRA();
                }
            }else{
                if (mPreferences.getKey().length() == 0) {
                    try {
                        copyAssets();
                        displayMap();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    getView().sendUserToFRA();
                }
            }
        } else {
            // no storage available
            getView().showNoStorageDialog();
        }
    }

    /**
     * If the check throws, the folder counts as present, so the copy is skipped.
     */
    private boolean checkDemoFolder(){
        boolean exist;
        try{

            if(AssetsCopy.checkIfFoldExist()){
                exist = true;
            }else{
                exist = false;
            }
        }catch(Exception e){
            exist = true;
        }

        return exist;
    }

    private void copyAssets(){
        AssetsCopy.copyAssets(getActivity());
    }

    /**
     * Demo mode is set before initialize, mirroring setNormal then initialize in the forecast
     * list. The view may set up and draw only after that.
     */
    private void displayMap() {
        mService.getForecastManager().setDemo();
        mService.getForecastManager().initialize();
        getView().setupForecastManager();
        getView().hideLoading();
        getView().initMapDrawing();
    }

    /**
     * Reads the manager from the service, while getForecastManger reads it from the shared
     * resources.
     */
    public ForecastManager getCurrentForecastManager() {
        return mService.getForecastManager();
    }


    /**
     * Google Auth
     */

    public void loginWithGoogle() {
        // Only accounts of type "com.google" are kept. With exactly one, authentication starts at
        // once. With several, a chooser is shown. With none, the user is told.
        final List<Account> googleAccounts = new ArrayList<Account>();
        Account[] accounts = AccountManager.get(getActivity().getBaseContext()).getAccounts();
        for (Account account : accounts) {
            if (account.type.equals("com.google"))
                googleAccounts.add(account);
        }
        if (googleAccounts.size() == 1) {
            accountToUse = googleAccounts.get(0);
            getView().showLoading();
            GoogleAuth.gotAccount(accountToUse, getActivity(), googleAuthListener);
        } else if (googleAccounts.size() > 1) {
            showAccountChooserAlert(googleAccounts);
        } else if (googleAccounts.size() == 0) {
            getView().showMessage(getActivity().getString(R.string.no_google_accounts_in_phone));
        } else {
            getView().showMessage(getActivity().getString(R.string.no_google_accounts_in_phone));
        }
    }

    private void showAccountChooserAlert(final List<Account> googleAccounts) {
        final CharSequence[] items;

        List<String> accountNames = new ArrayList<String>();
        for (Account account : googleAccounts) {
            accountNames.add(account.name);
        }
        // The item order matches googleAccounts, so the clicked index picks the right account.
        items = accountNames.toArray(new CharSequence[accountNames.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Pick your account");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                //get the account information
                accountToUse = googleAccounts.get(item);
                getView().showLoading();
                GoogleAuth.gotAccount(accountToUse, getActivity(), googleAuthListener);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Normal Login
     */
    public void signUpButtonPressed() {

        // A new dialog is built on each call and kept in the field so the cancel button can close
        // it.
        dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.activity_login_dialogue);
        dialog.setCancelable(true);

        final EditText mLogin = (EditText) dialog.findViewById(R.id.login_username);
        final EditText mPassword = (EditText) dialog.findViewById(R.id.login_password);

        Button button = (Button) dialog.findViewById(R.id.cancel_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        Button signUpButton = (Button) dialog.findViewById(R.id.login_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens unless both fields are non-empty. Concatenating with "" turns
                // each Editable into a String.
                if (mLogin.getText().length() != 0 && mPassword.getText().length() != 0) {
                    sendNormalLoginRequest("" + mLogin.getText(), "" + mPassword.getText());
                }
            }
        });
        Button googleButton = (Button) dialog.findViewById(R.id.login_google_login);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before the Google account flow takes over.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mLogin.getWindowToken(), 0);
                loginWithGoogle();
            }
        });

        dialog.show();
    }

    private void sendGoogleLoginRequest(String token) {
        // Loading is shown by the caller. It is hidden by every failure here or in loginSuccessful.
        mService.loginViaGoogle(getActivity(), token, new WebOperation.LoginOperation() {
            // An expired session is handled the same as an unsuccessful login.
            @Override
            public void onSessionExpired() {
                onOperationUnsuccessful();
            }

            @Override
            public void onOperationUnsuccessful() {
                getView().hideLoading();
                getView().showMessage("Can't Login");
            }

            @Override
            public void onContentNull() {
                getView().hideLoading();
                getView().showMessage("Couldn't authenticate via google.");
            }

            @Override
            public void onLoginSuccessful(UserInfo login) {
                loginSuccessful(login);
            }
        });
    }

    private void sendNormalLoginRequest(String username, String password) {
        // Unlike the Google path, this path shows the loading indicator itself.
        getView().showLoading();
        mService.login(getActivity(), username, password, "", new WebOperation.LoginOperation() {
            @Override
            public void onSessionExpired() {
                onOperationUnsuccessful();
            }

            @Override
            public void onOperationUnsuccessful() {
                getView().hideLoading();
                getView().showMessage("Can't Login");
            }

            @Override
            public void onContentNull() {
                getView().hideLoading();
                getView().showMessage("Couldn't authenticate via email/password. Wrong email/password?");
            }

            @Override
            public void onLoginSuccessful(UserInfo login) {
                loginSuccessful(login);
            }
        });
    }

    private void loginSuccessful(UserInfo userInfo) {
        // A null user gives "Can't Login". Loading is hidden in both cases, after navigation when
        // the login succeeds.
        if (userInfo != null) {
            mPreferences.login(userInfo.email,
                               userInfo.auth_token, userInfo.maps, userInfo.trial_available,
                               userInfo.premium_activated, userInfo.trial_end);
            getView().sendUserToFRA();
        } else {
            getView().showMessage("Can't Login");
        }
        getView().hideLoading();
    }

    /**
     * Reads from the shared resources, the same source the forecast list presenter uses.
     */
    public ForecastManager getForecastManger() {
        return mResources.getForecastManager();
    }

}
