/*
 * Abstract callbacks for web operations. Every operation handles null content, expired session and
 * unsuccessful outcomes. Each nested subclass adds a result callback, and the download one also
 * adds an error-message callback.
 */
package com.ralrezo.api;

import com.ralrezo.app.models.UserInfo;

public abstract class WebOperation {

    public abstract void onContentNull();

    public abstract void onSessionExpired();

    public abstract void onOperationUnsuccessful();

    public static abstract class LoginOperation extends WebOperation {
        public abstract void onLoginSuccessful(UserInfo loginModel);
    }
    public static abstract class mapIDOperation extends WebOperation {
        public abstract void onMapIDOperation(int id);
    }

    public static abstract class onUserDataOperation extends WebOperation {
        public abstract void onUserDataOperation(UserInfo userDataModel);
    }
    public static abstract class mapStartDonwloadOperation extends  WebOperation{
        public abstract void onMapStartDonwloadOperation(String json);
        public abstract void onErrorOperation(String msg);
    }


}
