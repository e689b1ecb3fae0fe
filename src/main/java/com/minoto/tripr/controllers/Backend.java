/*
 * Wraps every request the app makes to its JSON backend and keeps the signed-in state in the
 * private preferences file "TriprPreferences". Most endpoint methods pack their arguments into a
 * string map and hand it to call, an asynchronous GET, or to syncCall, a blocking POST. Adapter
 * objects made with create(...) pass each outcome to a static or instance on...Reply method, which
 * turns the JSON content into model objects and invokes the caller's typed callback. Every request
 * carries an HMAC-signed Authorisation header, the user token and device details, and each
 * successful reply replaces the shared extras field.
 */
package com.minoto.tripr.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minoto.tripr.R;
import com.minoto.tripr.activities.MainActivity;
import com.minoto.tripr.interfaces.AppCompatActivityWithProgressDialog;
import com.minoto.tripr.layer.TriprUser;
import com.minoto.tripr.models.Connection;
import com.minoto.tripr.models.CurrentUser;
import com.minoto.tripr.models.Event;
import com.minoto.tripr.models.Extras;
import com.minoto.tripr.models.JavaJson;
import com.minoto.tripr.models.Match;
import com.minoto.tripr.models.PlaceComment;
import com.minoto.tripr.models.Post;
import com.minoto.tripr.models.Profile;
import com.minoto.tripr.models.SmallProfile;
import com.minoto.tripr.models.TrendingItem;
import com.minoto.tripr.models.Trip;
import com.minoto.tripr.models.TripMapData;
import com.minoto.tripr.services.RegistrationIntentService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {
    /**
     * Mac algorithm name used both for the key spec and for the Mac lookup in hashMac; a device
     * without it makes hashMac throw SignatureException, which getAuthorisationHeaderValue turns
     * into an empty hash.
     */
    private static final String HASH_ALGORITHM = "HmacSHA256";

    /**
     * Preference keys for the session token saved by onUserLoginReply and for the device token;
     * call and syncCall read both on every request, and the device token is sent only once one has
     * been stored.
     */
    private static final String userTokenPreferencesKey = "userToken";
    private static final String deviceTokenPreferencesKey = "deviceToken";

    /**
     * Tutorial flags are stored as the strings "yes" or "no"; clearAllSharedPreferences carries
     * these two keys over, so logging out does not reset which tutorial parts were seen.
     */
    private static final String hasSeenTutorialP1PreferencesKey = "hasSeenTutorial_P1";
    private static final String hasSeenTutorialP2PreferencesKey = "hasSeenTutorial_P2";

    /**
     * Inputs of the request signature: getAuthorisationHeaderValue joins the timestamp, publicKey
     * and salt and signs that text with privateKey, while publicKey is also sent in clear inside
     * the header.
     */
    private static String privateKey = "YOUR_PRIVATE_KEY";
    private static String publicKey = "YOUR_PUBLIC_KEY";
    private static String salt = "YOUR_SALT";

    /**
     * Root of every endpoint URL; method names such as getTrips are appended with no separator, so
     * the value has to end with a slash. The JVM system property tripr.backend.url overrides the
     * default.
     */
    private static String baseUrl = System.getProperty("tripr.backend.url", "https://api.travelapp.example/api/1.0/");

    /**
     * Static, so all Backend instances share them: client carries the asynchronous GETs of call,
     * clientForPost the multipart uploads of uploadPicture, and syncClient the blocking POSTs of
     * syncCall.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private static AsyncHttpClient clientForPost = new AsyncHttpClient();
    private static HttpClient syncClient = new DefaultHttpClient();

    private TriprApplication application;
    /**
     * Extras built from the most recent successful reply of call, syncCall or a file upload; it
     * stays null until the first such reply, and each later one replaces it, so getExtras returns
     * whatever the last reply left.
     */
    private Extras extras;

    /**
     * Only the application is kept; preferences, package info, the content resolver and the device
     * id are all reached through it when a request is built.
     */
    public Backend(TriprApplication application) {
        this.application = application;
        this.extras = null;
    }

    public Extras getExtras() {
        return extras;
    }

    /**
     * With a null url the dialog can be dismissed normally and has no button. With a url it cannot
     * be dismissed by back or outside taps, so the user must press OK, which opens the url through
     * onPopupUrlConfirmed.
     */
    public void showPopupWithUrl(String title, final String url, final Activity activity){
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setMessage(title);
        if (url == null) {
            adb.setCancelable(true);
        } else {
            adb.setCancelable(false).setPositiveButton("OK", ShowPopupWithUrlListener.create(url, activity));
        }
        AlertDialog d = adb.create();
        d.show();
    }

    /**
     * OK button of showPopupWithUrl: opens url in a browser. ShowPopupWithUrlListener calls it.
     */
    static void onPopupUrlConfirmed(String url, Activity activity, DialogInterface dialog, int id) {
        // ACTION_VIEW with the parsed url lets the system choose the app that shows it, normally a
        // browser; the dialog is left for the platform to close after the button press.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(browserIntent);
    }

    public TriprApplication getApplication() {
        return application;
    }

    /**
     * Returns null when the key has never been stored, so callers such as getUserToken and
     * getCurrentUser use null to mean "not set"; the contains check makes that explicit before
     * reading.
     */
    public String getSharedPreferences(String key) {
        @SuppressWarnings("ResourceType") SharedPreferences preferencesLocal = getApplication().getSharedPreferences("TriprPreferences", Context.MODE_PRIVATE);
        String returnValue = null;
        if (preferencesLocal.contains(key)) {
            returnValue = preferencesLocal.getString(key, null);
        }
        return returnValue;
    }

    /**
     * commit writes the change to disk before returning, so values such as the token are persisted
     * by the time login or logout handlers invoke their callbacks.
     */
    private void setSharedPreferences(String key, String value) {
        @SuppressWarnings("ResourceType") SharedPreferences preferencesLocal = getApplication().getSharedPreferences("TriprPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesLocalEditor = preferencesLocal.edit();
        preferencesLocalEditor.putString(key, value);
        preferencesLocalEditor.commit();
    }

    /**
     * Wipes every stored value, including the tokens and the serialised current user, except the
     * two tutorial flags. Android applies clear() before the other edits of the same editor when
     * committing, so the flags put back below survive the clear.
     */
    private void clearAllSharedPreferences() {
        @SuppressWarnings("ResourceType") SharedPreferences preferencesLocal = getApplication().getSharedPreferences("TriprPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesLocalEditor = preferencesLocal.edit();
        preferencesLocalEditor.clear();
        // Only flags that exist are copied back, so an unset flag stays unset instead of being
        // written as null.
        if (preferencesLocal.contains(hasSeenTutorialP1PreferencesKey)) {
            String value = preferencesLocal.getString(hasSeenTutorialP1PreferencesKey, null);
            preferencesLocalEditor.putString(hasSeenTutorialP1PreferencesKey, value);
        }
        if (preferencesLocal.contains(hasSeenTutorialP2PreferencesKey)) {
            String value = preferencesLocal.getString(hasSeenTutorialP2PreferencesKey, null);
            preferencesLocalEditor.putString(hasSeenTutorialP2PreferencesKey, value);
        }
        preferencesLocalEditor.commit();
    }

    /**
     * Token saved by onUserLoginReply; null before the first login and after logout, since
     * clearAllSharedPreferences removes it.
     */
    public String getUserToken() {
        return getSharedPreferences(userTokenPreferencesKey);
    }

    public void saveUserToken(String userToken) {
        setSharedPreferences(userTokenPreferencesKey, userToken);
    }

    public String getDeviceToken() {
        return getSharedPreferences(deviceTokenPreferencesKey);
    }

    public void saveDeviceToken(String deviceToken) {
        setSharedPreferences(deviceTokenPreferencesKey, deviceToken);
    }

    /**
     * Only the exact string "yes" counts as seen: the "no" written by setTutorialToSee, a missing
     * key, or a part other than 1 or 2 (which leaves value null) all give false.
     */
    public boolean hasSeenTutorial(int part) {
        String value = null;
        switch (part) {
            case 1:
                value = getSharedPreferences(hasSeenTutorialP1PreferencesKey);
                break;
            case 2:
                value = getSharedPreferences(hasSeenTutorialP2PreferencesKey);
                break;
        }
        return (value != null) && (value.equals("yes"));
    }

    /**
     * Parts 1 and 2 mark their own flag; any other number, for example 0 or 3, marks both parts as
     * seen at once.
     */
    public void setTutorialSeen(int part) {
        switch (part) {
            case 1:
                setSharedPreferences(hasSeenTutorialP1PreferencesKey, "yes");
                break;
            case 2:
                setSharedPreferences(hasSeenTutorialP2PreferencesKey, "yes");
                break;
            default:
                setSharedPreferences(hasSeenTutorialP1PreferencesKey, "yes");
                setSharedPreferences(hasSeenTutorialP2PreferencesKey, "yes");
                break;
        }
    }

    /**
     * Writes "no" instead of removing the keys, and clearAllSharedPreferences keeps these explicit
     * values across a logout too.
     */
    public void setTutorialToSee() {
        setSharedPreferences(hasSeenTutorialP1PreferencesKey, "no");
        setSharedPreferences(hasSeenTutorialP2PreferencesKey, "no");
    }

    /**
     * Parses the JSON that saveCurrentUser stored under CurrentUser.preferencesKey on every call;
     * nothing is cached, so each caller gets a fresh object reflecting the latest write, at the
     * cost of a Gson parse each time.
     */
    public CurrentUser getCurrentUser() {
        Gson gson = new Gson();
        String currentUserJsonString = getSharedPreferences(CurrentUser.preferencesKey);
        if (currentUserJsonString == null) {
            return null;
        } else {
            CurrentUser user = gson.fromJson(currentUserJsonString, CurrentUser.class);
            return user;
        }
    }

    /**
     * This getter and the three that follow each re-read the stored user; with no stored user the
     * id getters return null and the missing-data flags return false, so a logged-out state never
     * reports missing hometown or birth date.
     */
    public String getUserId() {
        CurrentUser currentUser = getCurrentUser();
        if (currentUser == null) {
            return null;
        } else {
            return currentUser.userId;
        }
    }

    public String getLayerParticipantId() {
        CurrentUser currentUser = getCurrentUser();
        if (currentUser == null) {
            return null;
        } else {
            return currentUser.getLayerParticipantId();
        }
    }

    public boolean isHometownMissing() {
        CurrentUser currentUser = getCurrentUser();
        if (currentUser == null) {
            return false;
        } else {
            return currentUser.missingHometown;
        }
    }

    public boolean isDateOfBirthMissing() {
        CurrentUser currentUser = getCurrentUser();
        if (currentUser == null) {
            return false;
        } else {
            return currentUser.missingDateOfBirth;
        }
    }

    /**
     * Both the token and the stored user must be present; if a login saved the token but could not
     * build the user, this still returns false.
     */
    public boolean isLoggedIn() {
        return (getUserToken() != null) && (getCurrentUser() != null);
    }

    /**
     * Milliseconds since the epoch as decimal text; the same string goes into the signed text and
     * into the ts field, so the backend can rebuild the text and check the hash.
     */
    public String getTimestamp() {
        long time = new Date().getTime();
        return String.valueOf(time);
    }

    /**
     * Builds the Authorisation header value. With timestamp T the signed text is T followed
     * directly by publicKey and salt; its HMAC-SHA256 under privateKey is 32 bytes, printed as 64
     * hex characters, giving "KeyAuth publicKey=<publicKey> hash=<64 hex> ts=T".
     */
    public String getAuthorisationHeaderValue() {
        String time = getTimestamp();
        String keyToHash = time + "" + publicKey + "" + salt;
        String hash = null;
        try {
            hash = hashMac(keyToHash, privateKey);
        } catch (SignatureException e) {
            Log.e("SignatureException", e.getMessage());
        }
        // A failed signature leaves hash null; replacing it with an empty string keeps the header
        // in its usual shape with an empty hash field.
        hash = hash != null ? hash : "";
        String header = "KeyAuth publicKey=" + publicKey + " hash=" + hash + " ts=" + time;
        return header;
    }

    /**
     * Computes an HMAC with javax.crypto, using the key string's bytes in the default charset as
     * the secret and the message's bytes as input, and returns it as lowercase hex. Both provider
     * errors are rethrown as SignatureException, the only checked exception callers have to
     * handle.
     */
    public static String hashMac(String message, String key) throws java.security.SignatureException {
        try {

            Key sk = new SecretKeySpec(key.getBytes(), HASH_ALGORITHM);
            Mac mac = Mac.getInstance(sk.getAlgorithm());
            mac.init(sk);
            final byte[] hmac = mac.doFinal(message.getBytes());
            return toHexString(hmac);
        } catch (NoSuchAlgorithmException e1) {
            // throw an exception or pick a different encryption method
            throw new SignatureException("error building signature, no such algorithm in device " + HASH_ALGORITHM);
        } catch (InvalidKeyException e) {
            throw new SignatureException("error building signature, invalid key " + HASH_ALGORITHM);
        }
    }

    /**
     * Two lowercase hex digits per byte, high digit first; Formatter prints a Byte with %x as
     * unsigned, so -1 becomes "ff", 10 becomes "0a", and an empty array gives "". The builder is
     * sized to the exact output length.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        Formatter formatter = new Formatter(sb);
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return sb.toString();
    }

    /**
     * Adapts a name and value to the Apache Header interface both HTTP clients accept; getElements
     * returns an empty array, so the value is treated as one opaque string.
     */
    public Header createHeader(final String name, final String value) {
        return new Header() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getValue() {
                return value;
            }

            @Override
            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }
        };
    }

    /**
     * Blocking counterpart of call, used where a result is needed at once, as in
     * getEventPredictions. It adds the same device and app fields, builds the query string itself
     * and POSTs with an empty body. Only a reply with status 1 is returned; every other outcome,
     * including any exception, is logged and gives null.
     */
    public JavaJson syncCall(String methodName, HashMap<String, String> params) {
        String url = baseUrl + methodName;
        // A null map is replaced so the device fields can always be added; a map passed in is
        // changed in place, so the caller's map gains these keys.
        if (params == null) {
            params = new HashMap<String, String>();
        }
        HttpPost httpPost;
        URI uri;

        String appVersion = null;
        String appBuild = null;
        PackageInfo pInfo = null;
        try {
            // Version name and code come from the installed package; if the lookup fails both
            // fields are simply left out of the request.
            pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            if (pInfo != null) {
                appVersion = pInfo.versionName;
                appBuild = Integer.toString(pInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("syncCall", "could not get package");
        }
        if (appVersion != null) params.put("appVersion", appVersion);
        if (appBuild != null) params.put("appBuild", appBuild);

        params.put("deviceType", "android");
        // The device id goes with every request; the device token only after one has been saved.
        @SuppressWarnings("ResourceType") String android_id = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        params.put("deviceId", android_id);

        String deviceToken = getDeviceToken();
        if (deviceToken != null) {
            params.put("deviceToken", deviceToken);
        }
        Header[] headers = new Header[2];

        String userToken = getUserToken();
        String authHeader = getAuthorisationHeaderValue();
        headers[0] = createHeader("Authorisation", authHeader);
        headers[1] = createHeader("Token", userToken);
        // Parameters go into the URL, not the body. For {a=1, b=2} the URL becomes baseUrl +
        // method + "?a=1&b=2&" in HashMap order with a trailing ampersand, and values are inserted
        // unencoded, which is why getEventPredictions encodes its search text first.
        url += "?";
        for (Map.Entry<String, String> pair : params.entrySet()) {
            url += pair.getKey() + "=" + pair.getValue() + "&";
        }
        httpPost = new HttpPost();
        JavaJson response = null;
        try {
            uri = new URI(url);
            httpPost.setURI(uri);

            httpPost.addHeader(headers[0]);
            httpPost.addHeader(headers[1]);

            HttpResponse vresponse = syncClient.execute(httpPost);
            // The whole body is read into a string before parsing; the isEmpty check below treats
            // a result that parsed to nothing as invalid JSON.
            String out = EntityUtils.toString(vresponse.getEntity());

            response = new JavaJson(out);
            if (response.isEmpty()) {
                Log.e("syncCall", "invalid json received from backend");
                response = null;
            } else {
                // Status protocol shared with call: 1 is success, 2 an empty result, anything else
                // an error with an optional errorMessage. Here every outcome other than 1
                // collapses to null, so callers cannot tell an empty result from a failure.
                Integer status = response.get("status").asInteger();
                if (status == null) {
                    Log.e("syncCall", "no status received from backend");
                    response = null;
                } else if (status != 1) {
                    if (status == 2) {
                        Log.w("syncCall", "status = 2, empty result");
                        response = null;
                    } else {
                        String errorMessageValue = response.get("errorMessage").asString();
                        if (errorMessageValue == null) {
                            Log.e("Sync Call", "status != 1, but no errorMessage set");
                            response = null;
                        } else {
                            Log.e("Sync Call", "status != 1, errorMessage: " + errorMessageValue);
                            response = null;
                        }
                    }
                } else {
                    // Unlike call, an empty extras object is not rejected; Extras is built from
                    // whatever get returns and replaces the shared field before the reply is
                    // returned.
                    JavaJson extrasJavaJson = response.get("extras");
                    extras = new Extras(extrasJavaJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * Asynchronous request used by nearly every endpoint. It adds the same fields as syncCall and
     * sends a GET with Authorisation and Token headers. callback.done gets true and the whole
     * reply only for status 1 with non-empty extras; otherwise false and a BackendError coded 9
     * for transport or parse problems, 8 for missing extras, 2 for an empty result, or the
     * backend's own status.
     */
    public void call(String methodName, HashMap<String, String> params, final CallCallback callback) {
        final String url = baseUrl + methodName;
        if (params == null) {
            params = new HashMap<>();
        }
        String appVersion = null;
        String appBuild = null;
        PackageInfo pInfo = null;
        try {
            pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            if (pInfo != null) {
                appVersion = pInfo.versionName;
                appBuild = Integer.toString(pInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("call", "could not get package");
        }
        if (appVersion != null) params.put("appVersion", appVersion);
        if (appBuild != null) params.put("appBuild", appBuild);
        params.put("deviceType", "android");
        @SuppressWarnings("ResourceType") String android_id = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        params.put("deviceId", android_id);

        String deviceToken = getDeviceToken();
        if (deviceToken != null) {
            params.put("deviceToken", deviceToken);
        }
        // Built after the device fields are added, so they are included; the library encodes these
        // parameters and appends them to url itself, and the hand-built getString below only feeds
        // the log messages.
        RequestParams requestParams = new RequestParams(params);
        Header[] headers = new Header[2];
        String userToken = getUserToken();
        String authHeader = getAuthorisationHeaderValue();
        headers[0] = createHeader("Authorisation", authHeader);
        headers[1] = createHeader("Token", userToken);
        String getString = url + "?";
        for (String key : params.keySet()) {
            getString += key + "=" + params.get(key) + "&";
        }
        final String finalUrl = getString;
        Log.d("backend", "will get: " + finalUrl);
        // The library runs the request off the calling thread and returns at once; the response
        // handler receives the parsed body through the overload matching its JSON type.
        client.get(getApplication(), url, headers, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                super.onStart();
                Log.d("call.onStart", "request: " + finalUrl);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObjectResponse) {
                super.onSuccess(statusCode, headers, jsonObjectResponse);
                String stringResponse = jsonObjectResponse.toString();
                Log.d("call.onSuccess", "request: " + finalUrl + ", JSONObject response: " + stringResponse);

                JavaJson response = new JavaJson(jsonObjectResponse);
                if (response.isEmpty()) {
                    callback.done(false, null, new BackendError(9, "invalid json received from backend"));
                } else {
                    Integer status = response.get("status").asInteger();
                    if (status == null) {
                        callback.done(false, null, new BackendError(9, "no status received from backend"));
                    } else if (status != 1) {
                        if (status == 2) {
                            callback.done(false, null, new BackendError(2, "empty result"));
                        } else {
                            String errorMessageValue = response.get("errorMessage").asString();
                            if (errorMessageValue == null) {
                                callback.done(false, null, new BackendError(status, "status != 1, but no errorMessage set"));
                            } else {
                                callback.done(false, null, new BackendError(status, "status != 1, errorMessage: " + errorMessageValue));
                            }
                        }
                    } else {
                        JavaJson extrasJavaJson = response.get("extras");
                        if (extrasJavaJson.isEmpty()) {
                            callback.done(false, null, new BackendError(8, "extras not received from backend"));
                        } else {
                            extras = new Extras(extrasJavaJson);
                            callback.done(true, response, null);
                        }
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                Log.d("call.onSuccess", "request: " + finalUrl + ", JSONArray response: " + response.toString());
                callback.done(false, null, new BackendError(9, "invalid json received from backend"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                Log.d("call.onSuccess", "request: " + finalUrl + ", String responseString: " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("call.onFailure", "request: " + finalUrl);
                throwable.printStackTrace();
                callback.done(false, null, new BackendError(9, "backend call onFailure"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("call.onFailure", "request: " + finalUrl);
                throwable.printStackTrace();
                callback.done(false, null, new BackendError(9, "backend call onFailure"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("call.onFailure", "request: " + finalUrl);
                throwable.printStackTrace();
                String failureString = "HTTP Error (status code: " + statusCode + ") for request: " + finalUrl;
                callback.done(false, null, new BackendError(9, failureString));
            }
        });
    }

    /**
     * Uploads a profile picture. A local path is decoded, re-encoded as JPEG and POSTed as the
     * multipart field profile-picture; a path starting with "http" is instead sent as photoUrl
     * through call. Both routes report the picture URL found at content.url of the reply.
     */
    public void uploadPicture(@NonNull String imgPath, final UploadPictureCallBack callback) {
        String url = baseUrl + "uploadProfilePicture";
        // check first if the path already points to a url
        if (!imgPath.startsWith("http")) {
            Header[] headers = new Header[2];
            String userToken = getUserToken();
            String authHeader = getAuthorisationHeaderValue();
            headers[0] = createHeader("Authorisation", authHeader);
            headers[1] = createHeader("Token", userToken);

            Bitmap bmp = null;

            // decode the picture, doubling the sample size on each OutOfMemoryError
            // until it fits in memory or the limit is reached; a file that can't be decoded
            // ends the loop at once with bmp null
            int sampleSizeFactor = 1;
            // The same options object is reused, so each retry only changes inSampleSize; a sample
            // size of n keeps one pixel in n along each side, so 4 decodes one sixteenth of the
            // pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            do {
                try {
                    options.inSampleSize = sampleSizeFactor;
                    bmp = BitmapFactory.decodeFile(imgPath, options);
                    break;
                } catch (OutOfMemoryError e) {
                    // Sizes tried are 1, 2, 4 up to 128; an error at 128 raises the factor to 256,
                    // the loop condition fails, and bmp stays null, so at most eight decodes are
                    // attempted.
                    sampleSizeFactor = sampleSizeFactor * 2;
                }
            } while ((bmp == null) && (sampleSizeFactor < 256));

            if (bmp == null) {
                // Code 87 is produced only here, after every sample size has run out of memory
                // or when the file could not be decoded.
                callback.done(false, null, new BackendError(87, "didn't have enough memory to allocate for an image"));
                return;
            }

            // send the EXIF rotation of the image to the backend
            try {
                // Only the three pure rotations are passed on; flipped or transposed orientations,
                // and EXIF data that cannot be read, leave the URL without a rotation parameter.
                // ROTATE_90, for example, gives uploadProfilePicture?rotation=90.
                ExifInterface aExif = new ExifInterface(imgPath);
                int aRotateValue = aExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int aRotationDegrees = 0;
                switch (aRotateValue) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        aRotationDegrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        aRotationDegrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        aRotationDegrees = 270;
                        break;
                    default:
                        // no rotation needed
                        break;
                }
                if (aRotationDegrees != 0) {
                    url += "?rotation=" + aRotationDegrees;
                }
            } catch (IOException e) {
            }

            // The decoded and possibly downsampled bitmap is recompressed in memory at JPEG
            // quality 70; the upload sends those bytes, not the original file, under the original
            // file's name.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, bos);
            InputStream in = new ByteArrayInputStream(bos.toByteArray());
            File mFile = new File(imgPath);

            RequestParams params = new RequestParams();
            params.put("profile-picture", in, mFile.getName());

            // Recycling comes after compress has written every byte into bos, and the input stream
            // already wraps a copy of those bytes, so the upload no longer needs the bitmap.
            bmp.recycle();
            params.setForceMultipartEntityContentType(true);


            final String finalUrl = url;
            Log.d("TUD", "params: " + params);
            // clientForPost is static, so these headers are set on the shared client and stay
            // there for later uploads, each of which sets them again with a fresh signature.
            clientForPost.addHeader("Authorisation", authHeader);
            clientForPost.addHeader("Token", userToken);

            clientForPost.post(getApplication(), url, params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObjectResponse) {
                    super.onSuccess(statusCode, headers, jsonObjectResponse);
                    String stringResponse = jsonObjectResponse.toString();
                    Log.d("call.onSuccess", "request: " + finalUrl + ", JSONObject response: " + stringResponse);

                    JavaJson response = new JavaJson(jsonObjectResponse);
                    if (response.isEmpty()) {
                        callback.done(false, null, new BackendError(9, "invalid json received from backend"));
                    } else {
                        Integer status = response.get("status").asInteger();
                        if (status == null) {
                            callback.done(false, null, new BackendError(9, "no status received from backend"));
                        } else if (status != 1) {
                            if (status == 2) {
                                callback.done(false, null, new BackendError(2, "empty result"));
                            } else {
                                String errorMessageValue = response.get("errorMessage").asString();
                                if (errorMessageValue == null) {
                                    callback.done(false, null, new BackendError(status, "status != 1, but no errorMessage set"));
                                } else {
                                    callback.done(false, null, new BackendError(status, "status != 1, errorMessage: " + errorMessageValue));
                                }
                            }
                        } else {
                            JavaJson extrasJavaJson = response.get("extras");
                            if (extrasJavaJson.isEmpty()) {
                                callback.done(false, null, new BackendError(8, "extras not received from backend"));
                            } else {
                                extras = new Extras(extrasJavaJson);
                                callback.done(true, response.get("content").get("url").asStringValue(), null);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.d("call.onSuccess", "request: " + finalUrl + ", JSONArray response: " + response.toString());
                    callback.done(false, null, new BackendError(9, "invalid json received from backend"));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    super.onSuccess(statusCode, headers, responseString);
                    Log.d("call.onSuccess", "request: " + finalUrl + ", String responseString: " + responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("call.onFailure", "request: " + finalUrl);
                    throwable.printStackTrace();
                    callback.done(false, null, new BackendError(9, "backend call onFailure"));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("call.onFailure", "request: " + finalUrl);
                    throwable.printStackTrace();
                    callback.done(false, null, new BackendError(9, "backend call onFailure"));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("call.onFailure", "request: " + finalUrl);
                    throwable.printStackTrace();
                    String failureString = "HTTP Error (status code: " + statusCode + ") for request: " + finalUrl;
                    callback.done(false, null, new BackendError(9, failureString));
                }
            });
        } else {
            // Remote picture route: the URL itself is sent, and onUploadPictureReply pulls
            // content.url out of the reply.
            HashMap<String, String> params = new HashMap<>();
            params.put("photoUrl", imgPath);
            call("uploadProfilePicture", params, UploadPictureHandler.create(callback));
        }
    }

    /**
     * Reply handler of uploadPicture; UploadPictureHandler passes it the call's result.
     */
    static void onUploadPictureReply(UploadPictureCallBack callback, boolean success, JavaJson response, BackendError error) {
        // Failures keep the original BackendError, code included, so callers can tell an empty
        // result (2) from other errors.
        if (!success) {
            callback.done(false, null, error);
            return;
        }
        Log.d("uploadPhotoUrl", "response: " + response.toString());
        callback.done(true, response.get("content").get("url").asStringValue(), null);
    }

    /**
     * Serialises the whole user with Gson into preferences; getCurrentUser reads it back, so the
     * fields of CurrentUser define the stored format.
     */
    public void saveCurrentUser(CurrentUser currentUser) {
        Gson gson = new Gson();
        String currentUserString = gson.toJson(currentUser);
        setSharedPreferences(CurrentUser.preferencesKey, currentUserString);
    }

    /**
     * Exchanges a Facebook token for a backend session; onUserLoginReply stores the token and
     * current user and starts device registration.
     */
    public void userLogin(String facebookToken, final UserLoginCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "facebook");
        params.put("facebook_token", facebookToken);
        call("userLogin", params, UserLoginHandler.create(this, callback));
    }

    /**
     * Reply handler of userLogin; UserLoginHandler passes it the call's result.
     */
    void onUserLoginReply(UserLoginCallback callback, boolean success, JavaJson response, BackendError error) {
        // Steps run in order: token saved, user built from content and saved,
        // didFinishBackendLogin, then success. A failure after the token is saved leaves that
        // token stored while isLoggedIn stays false because no user exists.
        if (!success) {
            String errorMessage = "backend error: " + error.description;
            callback.done(false, errorMessage);
        } else {
            String token = response.get("token").asString();
            if (token == null) {
                callback.done(false, "no token received from backend");
            } else {
                saveUserToken(token);
                JavaJson content = response.get("content");
                if (content == null) {
                    callback.done(false, "no content received from backend");
                } else {
                    try {
                        // Any exception while building or saving the user ends the login with an
                        // error before didFinishBackendLogin runs.
                        CurrentUser currentUser = new CurrentUser(content);
                        saveCurrentUser(currentUser);
                    } catch (Exception e) {
                        callback.done(false, "failed to create and save current user with content");
                        return;
                    }
                    Log.d("backend", "logged in, user id: " + getUserId());
                    didFinishBackendLogin();
                    callback.done(true, null);
                }
            }
        }
    }

    /**
     * Runs after every successful login and starts RegistrationIntentService.
     */
    public void didFinishBackendLogin() {
        updateDeviceToken();
    }

    private void updateDeviceToken() {
        Intent intent = new Intent(application, RegistrationIntentService.class);
        application.startService(intent);
    }

    /**
     * Sends no parameters beyond the device fields call adds; onUserLogoutReply clears the local
     * data.
     */
    public void userLogout(final UserLogoutCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        call("userLogout", params, UserLogoutCallAdapter.create(this, callback));
    }

    /**
     * Reply handler of userLogout; UserLogoutCallAdapter passes it the call's result.
     */
    void onUserLogoutReply(UserLogoutCallback callback, boolean success, JavaJson response, BackendError error) {
        // An empty-result reply (code 2) counts as a successful logout. Preferences are cleared
        // before the callback, so by the time onLogoutDone runs the token and user are gone and
        // only the tutorial flags remain.
        if (!success && error.code != 2) {
            callback.done(false, "backend error: " + error.description);
        } else {
            clearAllSharedPreferences();
            callback.done(true, null);
        }
    }

    /* just a call to the method below without any references to forceLogout */
    public void logout(AppCompatActivityWithProgressDialog activity) {
        logout(activity, null, null);
    }

    // the forceLogout text and url are handed to MainActivity; both are null for a normal logout
    public void logout(AppCompatActivityWithProgressDialog activity, String messageToDisplayAsDialog, String urlToConnect) {
        // The progress dialog stays up until onLogoutDone hides it. The Facebook access token is
        // cleared before the backend is asked, so it is gone even when the backend logout fails.
        activity.showProgressDialog("Logout", "Logging out...");

        AccessToken.setCurrentAccessToken(null);
        Log.d("logout", "logged out of facebook");

        userLogout(UserLogoutCallbackAdapter.create(this, activity, messageToDisplayAsDialog, urlToConnect));
    }

    /**
     * Backend logout result of logout; UserLogoutCallbackAdapter passes it with the activity and
     * the forceLogout text and url.
     */
    void onLogoutDone(AppCompatActivityWithProgressDialog activity, String messageToDisplayAsDialog, String urlToConnect, boolean success, String errorMessage) {
        // On failure only a toast appears: the activity stays and the stored token and user are
        // kept. On success the layer client is deauthenticated and MainActivity starts with
        // CLEAR_TOP and NEW_TASK, carrying the forced-logout text and url as extras, and the
        // current activity finishes.
        activity.hideProgressDialog();
        if (!success) {
            Log.e("logout", "backend error logging out: " + errorMessage);
            Toast.makeText(activity.getApplicationContext(), R.string.toast_logout_error, Toast.LENGTH_SHORT).show();
        } else {
            Log.d("logout", "logged out of backend successfully");

            TriprApplication.getLayerController().getLayerClient().deauthenticate();
            Log.d("logout", "deauthenticated layer");

            Intent i = new Intent(activity.getApplicationContext(), MainActivity.class);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.putExtra("forceLogoutTextIntentExtra", messageToDisplayAsDialog);
            i.putExtra("forceLogoutUrlIntentExtra", urlToConnect);

            activity.startActivity(i);
            activity.finish();
        }
    }

    /**
     * Lists the user's trips; the reply handler turns code 2 into an empty list, so callers see
     * success with no trips rather than an error.
     */
    public void getTrips(final GetTripsCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        call("getTrips", params, GetTripsCallAdapter.create(callback));
    }

    /**
     * Reply handler of getTrips; GetTripsCallAdapter passes it the call's result.
     */
    static void onGetTripsReply(GetTripsCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            if (error.code == 2) {
                callback.done(true, new ArrayList<>(), null);
            } else {
                String errorDescription = "backend error: " + error.description;
                callback.done(false, null, errorDescription);
            }
        } else {
            // Every element of content becomes a Trip parsed with the getTripsJson layout.
            List<JavaJson> content = response.get("content").asArrayValue();
            List<Trip> resultTrips = new ArrayList<>();
            for (JavaJson tripJson : content) {
                Trip trip = new Trip(tripJson, Trip.JsonType.getTripsJson);
                resultTrips.add(trip);
            }
            callback.done(true, resultTrips, null);
        }
    }

    public void getTrip(String tripId, final GetTripCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // This endpoint takes the parameter name in lowercase, tripid, while editTrip and
        // deleteTrip send tripId.
        params.put("tripid", tripId);
        call("getTrip", params, GetTripCallAdapter.create(callback));
    }

    /**
     * Reply handler of getTrip; GetTripCallAdapter passes it the call's result.
     */
    static void onGetTripReply(GetTripCallback callback, boolean success, JavaJson response, BackendError error) {
        // Any failure, code 2 included, is an error here; success builds one Trip with the
        // getTripJson layout.
        if (!success) {
            callback.done(false, null, "backend error: " + error.description);
        } else {
            JavaJson content = response.get("content");
            Trip trip = new Trip(content, Trip.JsonType.getTripJson);
            callback.done(true, trip, null);
        }
    }

    /**
     * Rejects an existing trip, and a trip with neither event nor place, without making a request.
     * When a trip has both, eventId wins and placeId is not sent. Numeric and enum fields are sent
     * as text through String.valueOf, for example a minimumAge of 18 becomes "18".
     */
    public void createTrip(Trip trip, final CreateTripCallback callback) {
        if (!trip.isNewTrip()) {
            String error = "trip already exists";
            callback.done(false, null, error);
        } else {
            HashMap<String, String> params = new HashMap<>();
            // Dates are formatted by Helper.stringFromDate, the same formatter setDateOfBirth
            // uses.
            params.put("tripStartDate", Helper.stringFromDate(trip.tripStartDate));
            params.put("tripEndDate", Helper.stringFromDate(trip.tripEndDate));
            params.put("targetType", String.valueOf(trip.targetType));
            params.put("targetGender", String.valueOf(trip.targetGender));
            params.put("minimumAge", String.valueOf(trip.minimumAge));
            params.put("maximumAge", String.valueOf(trip.maximumAge));
            if (trip.isToEvent()) {
                params.put("eventId", trip.eventId);
            } else if (trip.isToPlace()) {
                params.put("placeId", trip.placeId);
            } else {
                String error = "trip is not to a place or an event";
                callback.done(false, null, error);
                return;
            }
            params.put("purpose", String.valueOf(trip.purpose));
            call("createTrip", params, CreateTripCallAdapter.create(callback));
        }
    }

    /**
     * Reply handler of createTrip; CreateTripCallAdapter passes it the call's result.
     */
    static void onCreateTripReply(CreateTripCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            String errorDescription = "backend error: " + error.description;
            callback.done(false, null, errorDescription);
        } else {
            // The callback gets the trip the backend returns, parsed with getTripJson, rather than
            // the trip that was sent.
            JavaJson tripJsonObject = response.get("content");
            Trip returnedTrip = new Trip(tripJsonObject, Trip.JsonType.getTripJson);
            callback.done(true, returnedTrip, null);
        }
    }

    /**
     * Same checks and fields as createTrip plus tripId; only trips for which isExistingTrip is
     * true are sent.
     */
    public void editTrip(Trip trip, final EditTripCallback callback) {
        if (!trip.isExistingTrip()) {
            String error = "not an existing trip";
            callback.done(false, null, error);
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("tripId", trip.tripId);
            params.put("tripStartDate", Helper.stringFromDate(trip.tripStartDate));
            params.put("tripEndDate", Helper.stringFromDate(trip.tripEndDate));
            params.put("targetType", String.valueOf(trip.targetType));
            params.put("targetGender", String.valueOf(trip.targetGender));
            params.put("minimumAge", String.valueOf(trip.minimumAge));
            params.put("maximumAge", String.valueOf(trip.maximumAge));
            if (trip.isToEvent()) {
                params.put("eventId", trip.eventId);
            } else if (trip.isToPlace()) {
                params.put("placeId", trip.placeId);
            } else {
                String error = "trip is not to a place or an event";
                callback.done(false, null, error);
                return;
            }
            params.put("purpose", String.valueOf(trip.purpose));
            call("editTrip", params, EditTripCallAdapter.create(callback));
        }
    }

    /**
     * Reply handler of editTrip; EditTripCallAdapter passes it the call's result.
     */
    static void onEditTripReply(EditTripCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            String errorDescription = "backend error: " + error.description;
            callback.done(false, null, errorDescription);
        } else {
            JavaJson tripJsonObject = response.get("content");
            Trip returnedTrip = new Trip(tripJsonObject, Trip.JsonType.getTripJson);
            callback.done(true, returnedTrip, null);
        }
    }

    /**
     * A trip that is not existing fails at once without a request.
     */
    public void deleteTrip(Trip trip, final DeleteTripCallback callback) {
        if (!trip.isExistingTrip()) {
            String error = "given trip is not an existing trip";
            callback.done(false, error);
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("tripId", trip.tripId);
            call("deleteTrip", params, DeleteTripHandler.create(callback));
        }
    }

    /**
     * Reply handler of deleteTrip; DeleteTripHandler passes it the call's result.
     */
    static void onDeleteTripReply(DeleteTripCallback callback, boolean success, JavaJson response, BackendError error) {
        // Code 2 counts as deleted, so deleting a trip the backend no longer has still reports
        // success.
        if (!success && error.code != 2) {
            String errorDescription = "backend error: " + error.description;
            callback.done(false, errorDescription);
        } else {
            callback.done(true, null);
        }
    }

    /**
     * Own profile: besides returning a Profile it overwrites the stored current user with the same
     * content, so flags such as missingHometown stay current. The callback may be null when only
     * that refresh is wanted.
     */
    public void getProfile(@Nullable final GetProfileCallback callback) {
        call("getProfile", null, GetProfileHandler.create(this, callback));
    }

    /**
     * Reply handler of getProfile; GetProfileHandler passes it the call's result.
     */
    void onOwnProfileReply(GetProfileCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            if (callback != null)
                callback.done(false, null, "backend error: " + error.description);
        } else {
            // update the stored current user object
            JavaJson content = response.get("content");
            // The stored user is replaced before the callback runs, so getUserId and the
            // missing-data checks already see the new content.
            CurrentUser currentUser = new CurrentUser(content);
            saveCurrentUser(currentUser);

            Profile profile = new Profile(content);
            if (callback != null) callback.done(true, profile, null);
        }
    }

    /**
     * A null id or the signed-in user's own id takes the own-profile path, which also refreshes
     * the stored user; any other id uses a handler that leaves local data untouched.
     */
    public void getProfile(String userId, @Nullable final GetProfileCallback callback) {
        if ((userId == null) || userId.equals(getUserId())) {
            getProfile(callback);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);
        call("getProfile", params, GetProfileCallHandler.create(callback));
    }

    /**
     * Reply handler of getProfile; GetProfileCallHandler passes it the call's result.
     */
    static void onOtherProfileReply(GetProfileCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            if (callback != null)
                callback.done(false, null, "backend error: " + error.description);
        } else {
            JavaJson content = response.get("content");
            Profile profile = new Profile(content);
            if (callback != null) callback.done(true, profile, null);
        }
    }

    /**
     * The map is sent as the request parameters and call adds the device fields to it in place;
     * the reply content then replaces the stored current user.
     */
    public void updateProfile(HashMap<String, String> newProfile, final UpdateProfileCallback callback) {
        call("updateProfile", newProfile, UpdateProfileHandler.create(this, callback));
    }

    /**
     * Reply handler of updateProfile; UpdateProfileHandler passes it the call's result.
     */
    void onUpdateProfileReply(UpdateProfileCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            callback.done(false, "backend error: " + error.description);
        } else {
            // update the stored current user object
            JavaJson content = response.get("content");
            CurrentUser currentUser = new CurrentUser(content);
            saveCurrentUser(currentUser);

            callback.done(true, null);
        }
    }

    /**
     * Same flow as updateProfile: the map becomes the parameters and the returned content replaces
     * the stored user.
     */
    public void updateAccountSettings(HashMap<String, String> newAccountSettings, final UpdateAccountSettingsCallback callback) {
        call("updateAccountSettings", newAccountSettings, UpdateAccountSettingsHandler.create(this, callback));
    }

    /**
     * Reply handler of updateAccountSettings; UpdateAccountSettingsHandler passes it the call's result.
     */
    void onUpdateAccountSettingsReply(UpdateAccountSettingsCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            callback.done(false, "backend error: " + error.description);
        } else {
            // update the stored current user object
            JavaJson content = response.get("content");
            CurrentUser currentUser = new CurrentUser(content);
            saveCurrentUser(currentUser);

            callback.done(true, null);
        }
    }

    /**
     * Same flow as updateProfile, against the updateLocalSettings endpoint.
     */
    public void updateLocalSettings(HashMap<String, String> newLocalSettings, final UpdateLocalSettingsCallback callback) {
        call("updateLocalSettings", newLocalSettings, UpdateLocalSettingsHandler.create(this, callback));
    }

    /**
     * Reply handler of updateLocalSettings; UpdateLocalSettingsHandler passes it the call's result.
     */
    void onUpdateLocalSettingsReply(UpdateLocalSettingsCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            callback.done(false, "backend error: " + error.description);
        } else {
            // update the stored current user object
            JavaJson content = response.get("content");
            CurrentUser currentUser = new CurrentUser(content);
            saveCurrentUser(currentUser);

            callback.done(true, null);
        }
    }

    /**
     * Sends no extra parameters and leaves local preferences alone; code 2 counts as success in
     * the reply handler.
     */
    public void deleteAccount(final DeleteAccountCallback callback) {
        call("deleteAccount", null, DeleteAccountHandler.create(callback));
    }

    /**
     * Reply handler of deleteAccount; DeleteAccountHandler passes it the call's result.
     */
    static void onDeleteAccountReply(DeleteAccountCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success && error.code != 2) {
            callback.done(false, "backend error: " + error.description);
        } else {
            callback.done(true, null);
        }
    }

    /**
     * Blocking search for autocomplete; any failure, including an empty result, gives an empty
     * list because syncCall returns null for all of them. Android does not allow network access on
     * the main thread; such an exception is caught by syncCall and also yields an empty list.
     */
    public List<Event> getEventPredictions(String searchText) {
        HashMap<String, String> params = new HashMap<>();
        // encode the text for the query string, new lines as spaces
        params.put("searchText", Uri.encode(searchText.replace('\n', ' ')));
        JavaJson response = syncCall("getAutocompleteEventPredictions", params);
        List<Event> events = new ArrayList<>();
        if (response == null) {
            return events;
        }
        List<JavaJson> eventsJsonArray = response.get("content").asArrayValue();
        for (JavaJson eventJson : eventsJsonArray) {
            Event event = new Event(eventJson, Event.JsonType.getAutocompleteEventPredictionsJson);
            events.add(event);
        }
        return events;
    }

    public void getTrending(String forType, final GetTrendingCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // A null type falls back to "place".
        params.put("type", forType == null ? "place" : forType);
        getTrending(params, callback);
    }

    /**
     * A null map fails at once; this overload lets callers send filters beyond the type.
     */
    public void getTrending(HashMap<String, String> params, final GetTrendingCallback callback) {
        if (params == null) {
            String errorDescription = "no params";
            callback.done(false, null, errorDescription);
        } else {
            call("getTrending", params, GetTrendingHandler.create(callback));
        }
    }

    /**
     * Reply handler of getTrending; GetTrendingHandler passes it the call's result.
     */
    static void onGetTrendingReply(GetTrendingCallback callback, boolean success, JavaJson response, BackendError error) {
        // Code 2 becomes success with an empty list; otherwise every content element becomes a
        // TrendingItem.
        if (!success) {
            if (error.code == 2) {
                callback.done(true, new ArrayList<>(), null);
            } else {
                String errorDescription = "backend error: " + error.description;
                callback.done(false, null, errorDescription);
            }
        } else {
            List<JavaJson> content = response.get("content").asArrayValue();
            List<TrendingItem> resultTrendingItems = new ArrayList<>();
            for (JavaJson trendingJsonValue : content) {
                TrendingItem trendingItem = new TrendingItem(trendingJsonValue);
                resultTrendingItems.add(trendingItem);
            }
            callback.done(true, resultTrendingItems, null);
        }
    }

    public void getPlaceComments(String forPlaceId, final GetPlaceCommentsCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // The backend takes this parameter spelled placeID, here and in addPlaceComment, while
        // other place calls use placeId.
        params.put("placeID", forPlaceId);
        call("getPlaceComments", params, GetPlaceCommentsHandler.create(callback));
    }

    /**
     * Reply handler of getPlaceComments; GetPlaceCommentsHandler passes it the call's result.
     */
    static void onGetPlaceCommentsReply(GetPlaceCommentsCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            if (error.code == 2) {
                callback.done(true, new ArrayList<>(), null);
            } else {
                String errorDescription = "backend error: " + error.description;
                callback.done(false, null, errorDescription);
            }
        } else {
            List<JavaJson> placeCommentsJsonArray = response.get("content").asArrayValue();
            List<PlaceComment> placeComments = new ArrayList<>();
            for (JavaJson placeCommentJson : placeCommentsJsonArray) {
                PlaceComment placeComment = new PlaceComment(placeCommentJson);
                placeComments.add(placeComment);
            }
            callback.done(true, placeComments, null);
        }
    }

    public void addPlaceComment(String forPlaceId, String comment, final AddPlaceCommentCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("placeID", forPlaceId);
        params.put("comment", comment);
        call("addPlaceComment", params, AddPlaceCommentHandler.create(callback));
    }

    /**
     * Reply handler of addPlaceComment; AddPlaceCommentHandler passes it the call's result.
     */
    static void onAddPlaceCommentReply(AddPlaceCommentCallback callback, boolean success, JavaJson response, BackendError error) {
        // Code 2 counts as success for adding a comment.
        if (!success && error.code != 2) {
            String errorDescription = "backend error: " + error.description;
            callback.done(false, errorDescription);
        } else {
            callback.done(true, null);
        }
    }

    public void getFriendsWhoHaveVisitedPlace(String placeId, final GetFriendsWhoHaveVisitedPlaceCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("placeId", placeId);
        call("getFriendsWhoHaveVisitedPlace", params, GetFriendsWhoHaveVisitedPlaceHandler.create(callback));
    }

    /**
     * Reply handler of getFriendsWhoHaveVisitedPlace; GetFriendsWhoHaveVisitedPlaceHandler passes it the call's result.
     */
    static void onGetFriendsWhoHaveVisitedPlaceReply(GetFriendsWhoHaveVisitedPlaceCallback callback, boolean success, JavaJson response, BackendError error) {
        // Code 2 becomes success with an empty list; otherwise each content element becomes a
        // SmallProfile.
        if (!success) {
            if (error.code == 2) {
                callback.done(true, new ArrayList<>(), null);
            } else {
                String errorDescription = "backend error: " + error.description;
                callback.done(false, null, errorDescription);
            }
        } else {
            List<JavaJson> friendsJsonArray = response.get("content").asArrayValue();
            List<SmallProfile> resultFriends = new ArrayList<>();
            for (JavaJson friendJsonValue : friendsJsonArray) {
                SmallProfile friend = new SmallProfile(friendJsonValue);
                resultFriends.add(friend);
            }
            callback.done(true, resultFriends, null);
        }
    }

    public void getFriendsWhoAreLocalsInPlace(String forPlaceId, final GetFriendsWhoAreLocalsInPlaceCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("placeId", forPlaceId);
        call("getFriendsWhoAreLocalsInPlace", params, GetFriendsWhoAreLocalsInPlaceHandler.create(callback));
    }

    /**
     * Reply handler of getFriendsWhoAreLocalsInPlace; GetFriendsWhoAreLocalsInPlaceHandler passes it the call's result.
     */
    static void onGetFriendsWhoAreLocalsInPlaceReply(GetFriendsWhoAreLocalsInPlaceCallback callback, boolean success, JavaJson response, BackendError error) {
        // Same handling as the visited-place list: code 2 gives an empty list, content elements
        // become SmallProfile objects.
        if (!success) {
            if (error.code == 2) {
                callback.done(true, new ArrayList<>(), null);
            } else {
                String errorDescription = "backend error: " + error.description;
                callback.done(false, null, errorDescription);
            }
        } else {
            List<JavaJson> friendsJsonArray = response.get("content").asArrayValue();
            List<SmallProfile> resultFriends = new ArrayList<>();
            for (JavaJson friendJsonValue : friendsJsonArray) {
                SmallProfile friend = new SmallProfile(friendJsonValue);
                resultFriends.add(friend);
            }
            callback.done(true, resultFriends, null);
        }
    }

    public void disconnectUser(String userId, final DisconnectUserCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);
        call("disconnectUser", params, DisconnectUserHandler.create(callback));
    }

    /**
     * Reply handler of disconnectUser; DisconnectUserHandler passes it the call's result.
     */
    static void onDisconnectUserReply(DisconnectUserCallback callback, boolean success, JavaJson response, BackendError error) {
        // Code 2 counts as a successful disconnect.
        if (!success && error.code != 2) {
            String errorDescription = "backend error: " + error.description;
            callback.done(false, errorDescription);
        } else {
            callback.done(true, null);
        }
    }

    /**
     * An empty list succeeds at once without a request. Ids are joined with a comma after each
     * one, so ["a", "b"] is sent as "a,b," with a trailing comma.
     */
    public void getLayerProfiles(List<String> userIds, final GetLayerProfilesCallback callback) {
        if (userIds.size() < 1) {
            callback.done(true, new ArrayList<>(), null);
        } else {
            StringBuilder userIdsString = new StringBuilder();
            for (String userId : userIds) {
                userIdsString.append(userId);
                userIdsString.append(",");
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("userIds", userIdsString.toString());
            call("getLayerProfiles", params, GetLayerProfilesHandler.create(callback));
        }
    }

    /**
     * Reply handler of getLayerProfiles; GetLayerProfilesHandler passes it the call's result.
     */
    static void onGetLayerProfilesReply(GetLayerProfilesCallback callback, boolean success, JavaJson response, BackendError error) {
        // Code 2 becomes success with an empty list; otherwise each content element becomes a
        // TriprUser.
        if (!success) {
            if (error.code == 2) {
                callback.done(true, new ArrayList<>(), null);
            } else {
                String errorDescription = "backend error: " + error.description;
                callback.done(false, null, errorDescription);
            }
        } else {
            List<JavaJson> triprUsersArray = response.get("content").asArrayValue();
            List<TriprUser> triprUsers = new ArrayList<>();
            for (JavaJson triprUserJsonValue : triprUsersArray) {
                TriprUser triprUser = new TriprUser(triprUserJsonValue);
                triprUsers.add(triprUser);
            }
            callback.done(true, triprUsers, null);
        }
    }

    /**
     * Opens an email composer through a chooser with the reported and reporting user ids in the
     * subject. Resolution and the fallback toast use the application, while the chooser is started
     * from the given context; with no app handling mailto only the toast appears.
     */
    public void reportUser(String userId, Context activity) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
            Uri.parse("mailto:report@travelapp.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Tripr Android Report User [" + userId + "] by [" + getUserId() + "]");
        emailIntent.putExtra(Intent.EXTRA_TEXT, application.getString(R.string.text_report_prompt));
        if (emailIntent.resolveActivity(application.getPackageManager()) != null) {
            activity.startActivity(Intent.createChooser(emailIntent, "Send email via: "));
        } else {
            Toast.makeText(application, R.string.toast_no_email_app, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The excludes parameter is sent only when the list has entries, joined the same way as in
     * getLayerProfiles, e.g. "u1,u2,".
     */
    public void getMatchForTrip(String tripId, List<String> excludedUserIds, final GetMatchForTripCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tripId", tripId);
        if (excludedUserIds.size() > 0) {
            StringBuilder excludedUserIdsString = new StringBuilder();
            for (String userId : excludedUserIds) {
                excludedUserIdsString.append(userId);
                excludedUserIdsString.append(",");
            }
            params.put("excludes", excludedUserIdsString.toString());
        }
        call("getMatchForTrip", params, GetMatchForTripHandler.create(callback));
    }

    /**
     * Reply handler of getMatchForTrip; GetMatchForTripHandler passes it the call's result.
     */
    static void onGetMatchForTripReply(GetMatchForTripCallback callback, boolean success, JavaJson response, BackendError error) {
        // Code 2 means no match is available and gives success with a null match, so callers have
        // to check the match for null.
        if (!success) {
            if (error.code == 2) {
                callback.done(true, null, null);
            } else {
                String errorDescription = "backend error: " + error.description;
                callback.done(false, null, errorDescription);
            }
        } else {
            JavaJson content = response.get("content");
            Match match = new Match(content);
            callback.done(true, match, null);
        }
    }

    public void getSpecificMatch(Match match, final GetSpecificMatchCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tripId", match.tripId);
        params.put("matchId", match.matchId);
        params.put("other_tripId", match.otherTripId);
        call("getSpecificMatch", params, GetSpecificMatchHandler.create(callback));
    }

    /**
     * Reply handler of getSpecificMatch; GetSpecificMatchHandler passes it the call's result.
     */
    static void onGetSpecificMatchReply(GetSpecificMatchCallback callback, boolean success, JavaJson response, BackendError error) {
        // Unlike getMatchForTrip, code 2 here is a failure with a fixed message.
        if (!success) {
            if (error.code == 2) {
                callback.done(false, null, "no match with those details found");
            } else {
                callback.done(false, null, "backend error: " + error.description);
            }
        } else {
            JavaJson content = response.get("content");
            Match returnedMatch = new Match(content);
            callback.done(true, returnedMatch, null);
        }
    }

    public void getSpecificConnection(Connection connection, final GetSpecificConnectionCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tripId", connection.tripId);
        params.put("matchId", connection.otherUserId);
        // The connection's otherUserId is sent under the parameter name matchId, alongside both
        // trip ids.
        params.put("other_tripId", connection.otherTripId);
        call("getSpecificConnection", params, GetSpecificConnectionHandler.create(callback));
    }

    /**
     * Reply handler of getSpecificConnection; GetSpecificConnectionHandler passes it the call's result.
     */
    static void onGetSpecificConnectionReply(GetSpecificConnectionCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            if (error.code == 2) {
                callback.done(false, null, "no connection with those details found");
            } else {
                callback.done(false, null, "backend error: " + error.description);
            }
        } else {
            JavaJson content = response.get("content");
            Connection returnedConnection = new Connection(content);
            callback.done(true, returnedConnection, null);
        }
    }

    /**
     * Like getMatchForTrip but with no trip id; an empty exclusion list omits the excludes
     * parameter.
     */
    public void getHometownMatch(List<String> excludedUserIds, final GetHometownMatchCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        if (excludedUserIds.size() > 0) {
            StringBuilder excludedUserIdsString = new StringBuilder();
            for (String userId : excludedUserIds) {
                excludedUserIdsString.append(userId);
                excludedUserIdsString.append(",");
            }
            params.put("excludes", excludedUserIdsString.toString());
        }
        call("getHometownMatch", params, GetHometownMatchHandler.create(callback));
    }

    /**
     * Reply handler of getHometownMatch; GetHometownMatchHandler passes it the call's result.
     */
    static void onGetHometownMatchReply(GetHometownMatchCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            if (error.code == 2) {
                callback.done(true, null, null);
            } else {
                String errorDescription = "backend error: " + error.description;
                callback.done(false, null, errorDescription);
            }
        } else {
            JavaJson content = response.get("content");
            Match match = new Match(content);
            callback.done(true, match, null);
        }
    }

    /**
     * A null trip selects the hometown match, otherwise the trip's id is used. Both results are
     * re-wrapped by the handlers below, which prefix errors, so a backend failure "x" arrives as
     * "getMatchForTrip error: backend error: x".
     */
    public void getMatch(Trip trip, List<String> excludedUserIds, final GetMatchCallback callback) {
        if (trip == null) {
            // hometown trip
            getHometownMatch(excludedUserIds, GetMatchResultHandler.create(callback));
        } else {
            getMatchForTrip(trip.tripId, excludedUserIds, GetMatchForTripResultHandler.create(callback));
        }
    }

    /**
     * Hometown match result of getMatch; GetMatchResultHandler passes it on.
     */
    static void onHometownMatchResult(GetMatchCallback callback, boolean success, Match match, String error) {
        if (!success) {
            // backend error
            callback.done(false, null, "getHometownMatch error: " + error);
        } else {
            callback.done(true, match, null);
        }
    }

    /**
     * Trip match result of getMatch; GetMatchForTripResultHandler passes it on.
     */
    static void onTripMatchResult(GetMatchCallback callback, boolean success, Match match, String error) {
        if (!success) {
            // backend error
            callback.done(false, null, "getMatchForTrip error: " + error);
        } else {
            callback.done(true, match, null);
        }
    }

    /**
     * Sends the match fields under lowercase names matchid, tripid and other_tripid, unlike
     * getSpecificMatch; crossMatch uses the same four.
     */
    public void tickMatch(Match match, final TickMatchCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("matchid", match.matchId);
        params.put("tripid", match.tripId);
        params.put("other_tripid", match.otherTripId);
        params.put("type", match.matchType);
        call("tickMatch", params, TickMatchHandler.create(callback));
    }

    /**
     * Reply handler of tickMatch; TickMatchHandler passes it the call's result.
     */
    static void onTickMatchReply(TickMatchCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            String errorDescription = "backend error: " + error.description;
            callback.done(false, null, errorDescription);
        } else {
            Connection connection = null;
            JavaJson content = response.get("content");
            // A Connection is built from the same content only when newConnection equals "yes"
            // ignoring case; otherwise the callback gets success with a null connection.
            if (content.get("newConnection").asStringValue().equalsIgnoreCase("yes")) {
                connection = new Connection(content);
            }
            callback.done(true, connection, null);
        }
    }

    public void crossMatch(Match match, final CrossMatchCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("matchid", match.matchId);
        params.put("tripid", match.tripId);
        params.put("other_tripid", match.otherTripId);
        params.put("type", match.matchType);
        call("crossMatch", params, CrossMatchHandler.create(callback));
    }

    /**
     * Reply handler of crossMatch; CrossMatchHandler passes it the call's result.
     */
    static void onCrossMatchReply(CrossMatchCallback callback, boolean success, JavaJson response, BackendError error) {
        // Code 2 counts as success for crossing a match.
        if (!success && error.code != 2) {
            String errorDescription = "backend error: " + error.description;
            callback.done(false, errorDescription);
        } else {
            callback.done(true, null);
        }
    }

    public void setDateOfBirth(Date dob, final SetDateOfBirthCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("dateOfBirthDate", Helper.stringFromDate(dob));
        call("setDateOfBirth", params, SetDateOfBirthHandler.create(this, callback));
    }

    /**
     * Reply handler of setDateOfBirth; SetDateOfBirthHandler passes it the call's result.
     */
    void onSetDateOfBirthReply(SetDateOfBirthCallback callback, boolean success, JavaJson response, BackendError error) {
        // Success replaces the stored user with the returned content, which keeps
        // isDateOfBirthMissing current.
        if (!success) {
            callback.done(false, "backend error: " + error.description);
        } else {
            // update the stored current user object
            JavaJson content = response.get("content");
            CurrentUser currentUser = new CurrentUser(content);
            saveCurrentUser(currentUser);

            callback.done(true, null);
        }
    }

    public void getPlacePhoto(String placeId, final GetPlacePhotoCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("placeId", placeId);
        call("getPlacePhoto", params, GetPlacePhotoCallAdapter.create(callback));
    }

    /**
     * Reply handler of getPlacePhoto; GetPlacePhotoCallAdapter passes it the call's result.
     */
    static void onGetPlacePhotoReply(GetPlacePhotoCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            String errorDescription = "backend error: " + error.description;
            callback.done(false, null, errorDescription);
        } else {
            // The whole content value is read as a string and returned as the photo URL.
            String placePhotoUrl = response.get("content").asStringValue();
            callback.done(true, placePhotoUrl, null);
        }
    }

    public void getEventPhoto(String eventId, final GetEventPhotoCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("eventId", eventId);
        call("getEventPhoto", params, GetEventPhotoCallAdapter.create(callback));
    }

    /**
     * Reply handler of getEventPhoto; GetEventPhotoCallAdapter passes it the call's result.
     */
    static void onGetEventPhotoReply(GetEventPhotoCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            String errorDescription = "backend error: " + error.description;
            callback.done(false, null, errorDescription);
        } else {
            // The whole content value is read as a string and returned as the photo URL.
            String eventPhotoUrl = response.get("content").asStringValue();
            callback.done(true, eventPhotoUrl, null);
        }
    }

    /**
     * An event id takes precedence over a place id, with Helper.empty deciding emptiness; with
     * both empty the callback fails at once. The two adapters prefix errors with the name of the
     * call that failed.
     */
    public void getDestinationPhoto(String placeId, String eventId, final GetDestinationPhotoCallback callback) {
        if (!Helper.empty(eventId)) {
            // load this one
            getEventPhoto(eventId, GetEventPhotoCallbackAdapter.create(callback));
        } else if (!Helper.empty(placeId)) {
            // load this one
            getPlacePhoto(placeId, GetPlacePhotoCallbackAdapter.create(callback));
        } else {
            // error
            callback.done(false, null, "both placeId and eventId are empty");
        }
    }

    /**
     * Event photo result of getDestinationPhoto; GetEventPhotoCallbackAdapter passes it on.
     */
    static void onDestinationEventPhoto(GetDestinationPhotoCallback callback, boolean success, String eventPhotoUrl, String error) {
        if (!success) {
            // backend error
            callback.done(false, null, "getEventPhoto error: " + error);
        } else {
            callback.done(true, eventPhotoUrl, null);
        }
    }

    /**
     * Place photo result of getDestinationPhoto; GetPlacePhotoCallbackAdapter passes it on.
     */
    static void onDestinationPlacePhoto(GetDestinationPhotoCallback callback, boolean success, String placePhotoUrl, String error) {
        if (!success) {
            // backend error
            callback.done(false, null, "getPlacePhoto error: " + error);
        } else {
            callback.done(true, placePhotoUrl, null);
        }
    }

    /**
     * Passes the trip's place and event ids, so the event photo is chosen whenever the trip has an
     * event.
     */
    public void getDestinationPhoto(Trip trip, final GetDestinationPhotoCallback callback) {
        getDestinationPhoto(trip.placeId, trip.eventId, callback);
    }

    public void getMapData(String userId, final GetMapDataCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // A null userId leaves the parameter out.
        if (userId != null) {
            params.put("userId", userId);
        }
        call("getMapData", params, GetMapDataCallAdapter.create(callback));
    }

    /**
     * Reply handler of getMapData; GetMapDataCallAdapter passes it the call's result.
     */
    static void onGetMapDataReply(GetMapDataCallback callback, boolean success, JavaJson response, BackendError error) {
        // Unlike most handlers the error text is passed without a prefix. Success returns every
        // entry of content.trips as TripMapData plus the content.hometown entry as a separate
        // value.
        if (!success) {
            String errorDescription = error.description;
            callback.done(false, null, null, errorDescription);
        } else {
            JavaJson content = response.get("content");

            // trips
            List<JavaJson> tripsJson = content.get("trips").asArrayValue();
            List<TripMapData> tripMapDatas = new ArrayList<>();
            for (JavaJson tripJson : tripsJson) {
                TripMapData tripMapData = new TripMapData(tripJson);
                tripMapDatas.add(tripMapData);
            }

            // hometown
            JavaJson homeJson = content.get("hometown");
            TripMapData homeMapData = new TripMapData(homeJson);
            callback.done(true, tripMapDatas, homeMapData, null);
        }
    }

    /**
     * Default page of 50 posts with no place or position filter.
     */
    public void getPosts(String resultType, final GetPostsCallback callback) {
        getPosts(resultType, 50, callback);
    }
    public void getPosts(String resultType, int limit, final GetPostsCallback callback) {
        getPosts(resultType, null, null, null, limit, callback);
    }
    /**
     * A null resultType fails at once. Optional filters are added only when non-null; coordinates
     * are sent through String.valueOf, so a latitude of 52.5 becomes "52.5".
     */
    public void getPosts(String resultType, String placeId, Double latitude, Double longitude, int limit, final GetPostsCallback callback) {
        if(resultType == null) {
            callback.done(false, null, "resultType not specified");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("resultType", resultType);
        if(placeId != null) {
            params.put("placeId", placeId);
        }
        if(latitude != null) {
            params.put("lat", String.valueOf(latitude));
        }
        if(longitude != null) {
            params.put("lon", String.valueOf(longitude));
        }
        params.put("limit", String.valueOf(limit));
        call("getPosts", params, GetPostsCallAdapter.create(callback));
    }

    /**
     * Reply handler of getPosts; GetPostsCallAdapter passes it the call's result.
     */
    static void onGetPostsReply(GetPostsCallback callback, boolean success, JavaJson response, BackendError error) {
        // Every content element becomes a Post; the error text is passed without a prefix.
        if(!success) {
            callback.done(false, null, error.description);
        } else {
            List<JavaJson> postsJson = response.get("content").asArrayValue();
            List<Post> postsList = new ArrayList<Post>();
            for (JavaJson postJson : postsJson) {
                Post post = new Post(postJson);
                postsList.add(post);
            }
            callback.done(true, postsList, null);
        }
    }

    /**
     * Sends the vote value as given to the votePost endpoint.
     */
    public void vote(String postId, String value, final VoteCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("vote", value);
        params.put("postId", postId);
        call("votePost", params, VoteCallAdapter.create(callback));
    }

    /**
     * Reply handler of vote; VoteCallAdapter passes it the call's result.
     */
    static void onVoteReply(VoteCallback callback, boolean success, JavaJson response, BackendError error) {
        if(!success) {
            callback.done(false, error.description);
        } else {
            callback.done(true, null);
        }
    }

    public void getComments(String parentPostId, String resultType, int limit, final GetCommentsCallback callback) {
        getComments(parentPostId, null, null, null, resultType, limit, callback);
    }

    /**
     * Comments are posts with a parentPostId and come from the same getPosts endpoint; a null or
     * empty parent id fails at once.
     */
    public void getComments(String parentPostId, String placeId, Double latitude, Double longitude, String resultType, int limit, final GetCommentsCallback callback) {
        if(parentPostId == null || parentPostId.isEmpty()) {
            callback.done(false, null, "no parentPostId received");
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("resultType", resultType);
            params.put("limit", String.valueOf(limit));
            params.put("parentPostId", parentPostId);
            if (placeId != null) {
                params.put("placeId", placeId);
            }
            if (latitude != null) {
                params.put("lat", String.valueOf(latitude));
            }
            if (longitude != null) {
                params.put("lon", String.valueOf(longitude));
            }
            call("getPosts", params, GetCommentsCallAdapter.create(callback));
        }
    }

    /**
     * Reply handler of getComments; GetCommentsCallAdapter passes it the call's result.
     */
    static void onGetCommentsReply(GetCommentsCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            callback.done(false, null, error.description);
        } else {
            List<JavaJson> postsJson = response.get("content").asArrayValue();
            List<Post> postsList = new ArrayList<Post>();
            for (JavaJson postJson : postsJson) {
                Post post = new Post(postJson);
                postsList.add(post);
            }
            callback.done(true, postsList, null);
        }
    }

    public void postPost(String postBody, final PostpostCallback callback) {
        postPost(postBody, null, null, null, callback);
    }
    /**
     * postPost and postComment both call addPost; a comment differs only by carrying parentPostId.
     * A null or empty body fails at once.
     */
    public void postPost(String postBody, String placeId, Double latitude, Double longitude, final PostpostCallback callback) {
        if(postBody == null || postBody.isEmpty()) {
            callback.done(false, "no postBody provided");
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("body", postBody);
            if (placeId != null) {
                params.put("placeId", placeId);
            }
            if (latitude != null) {
                params.put("lat", String.valueOf(latitude));
            }
            if (longitude != null) {
                params.put("lon", String.valueOf(longitude));
            }
            call("addPost", params, PostPostCallAdapter.create(callback));
        }
    }

    /**
     * Reply handler of postPost; PostPostCallAdapter passes it the call's result.
     */
    static void onPostPostReply(PostpostCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            callback.done(false, error.description);
        } else {
            callback.done(true, null);
        }
    }

    public void postComment(String parentPostId, String commentBody, final PostCommentCallback callback) {
        postComment(parentPostId, commentBody, null, null, null, callback);
    }
    /**
     * The parent id is checked before the body, and an empty comment body reports "no postBody
     * provided".
     */
    public void postComment(String parentPostId, String commentBody, String placeId, Double latitude, Double longitude, final PostCommentCallback callback) {
        if(parentPostId == null || parentPostId.isEmpty()) {
            callback.done(false, "no parentPostId provided");
        } else if(commentBody == null || commentBody.isEmpty()) {
            callback.done(false, "no postBody provided");
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("body", commentBody);
            params.put("parentPostId", parentPostId);
            if (placeId != null) {
                params.put("placeId", placeId);
            }
            if (latitude != null) {
                params.put("lat", String.valueOf(latitude));
            }
            if (longitude != null) {
                params.put("lon", String.valueOf(longitude));
            }
            call("addPost", params, PostCommentCallAdapter.create(callback));
        }
    }

    /**
     * Reply handler of postComment; PostCommentCallAdapter passes it the call's result.
     */
    static void onPostCommentReply(PostCommentCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            callback.done(false, error.description);
        } else {
            callback.done(true, null);
        }
    }

    /**
     * A null or empty id fails at once without a request.
     */
    public void deletePost(String postId, final DeletePostCallback callback) {
        if(postId == null || postId.isEmpty()) {
            callback.done(false, "postId not provided");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("postId", postId);
        call("deletePost", params, DeletePostCallAdapter.create(callback));
    }

    /**
     * Reply handler of deletePost; DeletePostCallAdapter passes it the call's result.
     */
    static void onDeletePostReply(DeletePostCallback callback, boolean success, JavaJson response, BackendError error) {
        if (!success) {
            callback.done(false, error.description);
        } else {
            callback.done(true, null);
        }
    }

    /**
     * Callback contracts: success comes with its payload, failure with a null payload and an error
     * text. Where the handler maps code 2 to success, list callbacks receive an empty list.
     */
    public interface GetTripsCallback {
        void done(boolean success, List<Trip> trips, String error);
    }

    public interface GetTripCallback {
        void done(boolean success, Trip trip, String error);
    }

    public interface CreateTripCallback {
        void done(boolean success, Trip trip, String error);
    }

    public interface EditTripCallback {
        void done(boolean success, Trip trip, String error);
    }

    public interface DeleteTripCallback {
        void done(boolean success, String error);
    }

    /**
     * The error is a BackendError so callers can read its code, e.g. 87 when the picture could not
     * be decoded.
     */
    public interface UploadPictureCallBack {
        void done(boolean success, String url, BackendError error);
    }

    /**
     * Contract of call: success true always comes with the full reply and a null error; false
     * comes with a null reply and a non-null BackendError.
     */
    public interface CallCallback {
        void done(boolean success, JavaJson response, BackendError error);
    }

    public interface UserLoginCallback {
        void done(boolean success, String error);
    }

    public interface UserLogoutCallback {
        void done(boolean success, String error);
    }

    public interface GetProfileCallback {
        void done(boolean success, Profile profile, String error);
    }

    public interface UpdateProfileCallback {
        void done(boolean success, String error);
    }

    public interface UpdateAccountSettingsCallback {
        void done(boolean success, String error);
    }

    public interface UpdateLocalSettingsCallback {
        void done(boolean success, String error);
    }

    public interface DeleteAccountCallback {
        void done(boolean success, String error);
    }

    public interface GetTrendingCallback {
        void done(boolean success, List<TrendingItem> trendingItems, String error);
    }

    public interface GetPlaceCommentsCallback {
        void done(boolean success, List<PlaceComment> placeComments, String error);
    }

    public interface AddPlaceCommentCallback {
        void done(boolean success, String error);
    }

    public interface GetFriendsWhoHaveVisitedPlaceCallback {
        void done(boolean success, List<SmallProfile> friends, String error);
    }

    public interface GetFriendsWhoAreLocalsInPlaceCallback {
        void done(boolean success, List<SmallProfile> friends, String error);
    }

    public interface DisconnectUserCallback {
        void done(boolean success, String error);
    }

    public interface GetLayerProfilesCallback {
        void done(boolean success, List<TriprUser> triprUsers, String error);
    }

    public interface GetMatchForTripCallback {
        void done(boolean success, Match match, String error);
    }

    public interface GetSpecificMatchCallback {
        void done(boolean success, Match match, String error);
    }

    public interface GetSpecificConnectionCallback {
        void done(boolean success, Connection connection, String error);
    }

    public interface GetHometownMatchCallback {
        void done(boolean success, Match match, String error);
    }

    /**
     * Success with a null match means no candidate was available.
     */
    public interface GetMatchCallback {
        void done(boolean success, Match match, String error);
    }

    /**
     * Success with a null connection means the reply did not mark a new connection.
     */
    public interface TickMatchCallback {
        void done(boolean success, Connection connection, String error);
    }

    public interface CrossMatchCallback {
        void done(boolean success, String error);
    }

    public interface SetDateOfBirthCallback {
        void done(boolean success, String error);
    }

    public interface GetPlacePhotoCallback {
        void done(boolean success, String photoUrl, String error);
    }

    public interface GetEventPhotoCallback {
        void done(boolean success, String photoUrl, String error);
    }

    public interface GetDestinationPhotoCallback {
        void done(boolean success, String photoUrl, String error);
    }

    /**
     * Success carries the trip entries and the hometown entry; on failure both are null.
     */
    public interface GetMapDataCallback {
        void done(boolean success, List<TripMapData> trips, TripMapData hometown, String error);
    }

    public interface GetPostsCallback {
        void done(boolean success, List<Post> posts, String error);
    }

    public interface VoteCallback {
        void done(boolean success, String errorMessage);
    }

    public interface GetCommentsCallback {
        void done(boolean success, List<Post> posts, String error);
    }

    public interface PostpostCallback {
        void done(boolean success, String errorMessage);
    }

    public interface PostCommentCallback {
        void done(boolean success, String errorMessage);
    }

    public interface DeletePostCallback {
        void done(boolean success, String errorMessage);
    }

    /**
     * Codes used by this class: 2 for an empty result, 8 for missing extras, 9 for transport or
     * parse failures, 87 for a picture that could not be decoded, and any other status the backend
     * returns. Reply handlers read code to decide whether an empty result counts as success.
     */
    public static class BackendError {
        public int code;
        public String description;

        public BackendError(int code, String description) {
            this.code = code;
            this.description = description;
        }
    }
}
