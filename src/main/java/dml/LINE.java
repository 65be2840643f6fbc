/*
 * Bridges the LINE SDK login to a Unity object. setup must run first. It stores the Unity object
 * and channel id, clears any cached profile and builds the API client. It then routes results for
 * request code 1002, which login uses, to a handler that caches the token and profile. Finally it
 * tries to restore an existing session by reading the stored token, refreshing it if it is close
 * to expiry, and fetching the profile. Every branch of that restore ends with exactly one
 * OnLineSetupCompleted. Network calls run in AsyncTasks whose results are applied in
 * onPostExecute. The getters read the cached static fields.
 */
package dml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.unity3d.player.UnityPlayer;

public class LINE {
    private static String unityObject;
    private static String channelId;
    private static LineApiClient apiClient;

    /**
     * Holds the token string only; filled by a successful login, a restored session or a refresh.
     */
    private static String accessToken;

    private static String userId;
    private static String displayName;
    private static String statusMessage;
    private static String pictureUrl;

    public static boolean isSupport() {
        // Requires API level 15 or higher.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public static void setup(String unityObject, String channelId) {
        LINE.unityObject = unityObject;
        LINE.channelId = channelId;

        // Cleared first so no profile from an earlier setup is reported while the restore is
        // running.
        clearProfile();

        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        apiClient = new LineApiClientBuilder(context, channelId).build();

        OverrideActivity overrideActivity = (OverrideActivity) activity;
        if (overrideActivity != null) {
            overrideActivity.registerActivityResultListener(
                    1002,
                    new OverrideActivity.ActivityResultListener() {
                        @Override
                        public void handleActivityResult(int requestCode, int resultCode, Intent data) {
                            // Kept as the result if the SUCCESS case lacks a credential or
                            // profile, or if the default case is taken.
                            String result = "undefined error";

                            LineLoginResult loginResult = LineLoginApi.getLoginResultFromIntent(data);

                            switch (loginResult.getResponseCode()) {
                                case SUCCESS:
                                    LineCredential credential = loginResult.getLineCredential();
                                    LineProfile profile = loginResult.getLineProfile();

                                    if (credential != null && profile != null) {
                                        accessToken = credential.getAccessToken().getAccessToken();
                                        applyProfile(profile);

                                        result = "ok";
                                    }
                                    break;

                                case CANCEL:
                                    result = "LINE Login Canceled by user";
                                    break;

                                case AUTHENTICATION_AGENT_ERROR:
                                    result = "LINE Login Authentication error occurred";
                                    break;

                                case NETWORK_ERROR:
                                    result = "LINE Login Network error occurred";
                                    break;

                                default:
                                    // An unrecognised code sends OnLineLoginError first, and
                                    // OnLineLoginCompleted still follows with "undefined error".
                                    UnityPlayer.UnitySendMessage(LINE.unityObject, "OnLineLoginError", loginResult.getErrorData().getMessage());
                                    break;
                            }

                            UnityPlayer.UnitySendMessage(LINE.unityObject, "OnLineLoginCompleted", result);
                        }
                    }
            );
        }

        // Called on the caller's thread; without a current token, setup finishes with no profile
        // and isLogin stays false.
        LineApiResponse<LineAccessToken> accessTokenResponse = apiClient.getCurrentAccessToken();

        if (!accessTokenResponse.isSuccess()) {
            notifySetupCompleted();
            return;
        }

        LineAccessToken token = accessTokenResponse.getResponseData();

        // 86400000 * 7 = 604,800,000 ms, which is seven days and still fits in an int. A token
        // with 3 days left has 259,200,000 ms remaining, which is less, so it is refreshed. An
        // already expired token gives a negative difference and is refreshed too.
        if (token.getEstimatedExpirationTimeMillis() - System.currentTimeMillis() < 86400000 * 7) {
            // token expires within 7 days, refresh now
            new AsyncTask<Void, Void, LineApiResponse<LineAccessToken>>() {
                @Override
                protected LineApiResponse<LineAccessToken> doInBackground(Void... params) {
                    return apiClient.refreshAccessToken();
                }

                @Override
                protected void onPostExecute(LineApiResponse<LineAccessToken> response) {
                    if (!response.isSuccess()) {
                        // A failed refresh completes setup without fetching a profile, so isLogin
                        // stays false.
                        notifySetupCompleted();
                        return;
                    }

                    accessToken = response.getResponseData().getAccessToken();
                    fetchProfile();
                }
            }.execute();
        }
        else {
            accessToken = token.getAccessToken();
            fetchProfile();
        }
    }

    public static boolean isLogin() {
        // Only applyProfile sets userId, so holding an access token alone does not count as logged
        // in.
        return userId != null;
    }

    public static void login() {
        Activity activity = UnityPlayer.currentActivity;

        Intent loginIntent = LineLoginApi.getLoginIntent(activity, channelId);

        // Code 1002 matches the listener registered in setup; without setup, channelId is null and
        // no listener handles the result.
        activity.startActivityForResult(loginIntent, 1002);
    }

    public static void logout() {
        new AsyncTask<Void, Void, LineApiResponse>() {
            @Override
            protected LineApiResponse doInBackground(Void... params) {
                return apiClient.logout();
            }

            @Override
            protected void onPostExecute(LineApiResponse response) {
                String result;

                if (response.isSuccess()) {
                    // The cached profile is cleared only on success; after a failed logout it is
                    // kept.
                    clearProfile();
                    result = "ok";
                }
                else {
                    // A network error is checked before a server error; anything else is reported
                    // as "error".
                    if (response.isNetworkError()) {
                        result = "network";
                    }
                    else if (response.isServerError()) {
                        result = "server";
                    }
                    else {
                        result = "error";
                    }
                }

                UnityPlayer.UnitySendMessage(unityObject, "OnLineLogoutCompleted", result);
            }
        }.execute();
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getDisplayName() {
        return displayName;
    }

    public static String getPictureUrl() {
        return pictureUrl;
    }

    public static String getStatusMessage() {
        return statusMessage;
    }

    private static void notifySetupCompleted() {
        UnityPlayer.UnitySendMessage(unityObject, "OnLineSetupCompleted", "");
    }

    private static void clearProfile() {
        accessToken = null;

        userId = null;
        displayName = null;
        statusMessage = null;
        pictureUrl = null;
    }

    private static void applyProfile(LineProfile profile) {
        userId = profile.getUserId();
        displayName = profile.getDisplayName();
        statusMessage = profile.getStatusMessage();

        Uri p = profile.getPictureUrl();
        // A null picture URL leaves pictureUrl at its previous value, which is null after
        // clearProfile.
        if (p != null) {
            pictureUrl = p.toString();
        }
    }

    private static void fetchProfile() {
        new AsyncTask<Void, Void, LineApiResponse<LineProfile>>() {
            @Override
            protected LineApiResponse<LineProfile> doInBackground(Void... params) {
                return apiClient.getProfile();
            }

            @Override
            protected void onPostExecute(LineApiResponse<LineProfile> response) {
                if (!response.isSuccess()) {
                    // A failed fetch also drops the access token, so setup ends in the same state
                    // as no session.
                    clearProfile();
                    notifySetupCompleted();
                    return;
                }

                applyProfile(response.getResponseData());
                notifySetupCompleted();
            }
        }.execute();
    }
}
