package google_auth;

/**
 * Callbacks that report whether a Google token refresh succeeded or failed.
 */
public interface GoogleAuthListener {
    // Google auth was successfully completed
    void tokenRefreshed(String token);

    // There was an error refreshing the token using Google
    void googleFailed(String message);
}
