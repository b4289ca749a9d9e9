/*
 * Runs the startup screen. Once the layout is shown, it sends a version check to the server and
 * compares the reported app version with the built-in one. Depending on the result, it prompts for
 * an update, opens the welcome, sign-in or main screen, or shows an error state. Routing depends
 * on the FIRST_RUN and LOGIN_STATUS preferences, and a stored token is sent for token login; a
 * successful reply refreshes the cached profile fields, while a ban flag shows a blocking dialog.
 * Volley delivers responses on the main thread, and fields such as mStatusCode are shared between
 * the update step and the login step.
 */
package com.mivavel.appclient;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivavel.appclient.react.TomatoReactive;
import com.mivavel.appclient.ui.WelcomeActivity;
import com.mivavel.appclient.util.Logging;
import com.mivavel.appclient.util.TomatoApp;
import com.mivavel.appclient.util.TomatoUUID;

import dev.shreyaspatil.MaterialDialog.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    Context mContext;
    TomatoApp tomato;
    private ProgressBar progressBar;
    private TextView warning;
    private ImageView splash_tomato;
    /**
     * app_version is the built-in version that compareVersions checks against the server's
     * app_version; the other strings are filled from the checkUpdate response.
     */
    String server_version, app_remote_version, app_version = "1.2.8", update_url, server_changelog, basicBearer;
    LayoutTransition transition;
    ConstraintLayout splashLayout;
    /**
     * The same request code of 1 is checked by both onRequestPermissionsResult and
     * onActivityResult.
     */
    private final int OVERLAY_PERMISSION_REQ_CODE = 1;
    /**
     * Only mProfilePicture is set to null explicitly; it stays null unless the token login
     * response carries a non-null picture, and that decides whether USER_PROFILE_PICTURE is
     * written.
     */
    String mStatus, mEmail, mProfilePicture = null;
    int mStatusCode;
    String mToken;
    String mUUID;
    boolean mLoginStatus;
    String mUsername;
    boolean isUserLogged;
    /**
     * Main-looper handler used to defer startup and the update request so they run after onCreate
     * returns.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    String mDeviceID;
    String mPassword;
    boolean isFirstRun;
    String randomUA;
    /**
     * Holds the runnable most recently posted by checkUpdate.
     */
    Runnable mPendingRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        tomato = new TomatoApp();
        setContentView(R.layout.activity_main);

        splashLayout = findViewById(R.id.main_activity);
        progressBar = findViewById(R.id.progressBar);
        transition = new LayoutTransition();
        // CHANGING animates layout shifts when child views change, such as the progress bar being
        // hidden later.
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.setDuration(200);
        splashLayout.setLayoutTransition(transition);
        progressBar.setVisibility(View.VISIBLE);

        // A zero delay still queues tomatoStart behind the current main-thread work, so it runs
        // only after onCreate has returned.
        mHandler.postDelayed(() -> tomatoStart(mContext), 0);
    }

    public void tomatoStart(Context c) {
        // The generated ID is only logged here and is not stored.
        Logging.logD(TAG, "Generated UUID: " + new TomatoUUID().getID());
        // warning and splash_tomato are looked up here rather than in onCreate; startError and
        // installUpdate use them, so this must run before either of those.
        warning = findViewById(R.id.splash_warning);
        splash_tomato = findViewById(R.id.splash_tomato_logo);
        progressBar.setVisibility(View.VISIBLE);
        checkUpdate(c);
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is currently granted; otherwise it returns
     * false without requesting the permission.
     */
    public boolean checkPermissions() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Logging.logD(TAG, "[PERM] WRITE_EXTERNAL_STORAGE GRANTED");
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            // An empty result (for example a cancelled request) counts as a denial and closes
            // every activity in the task; a grant retries the update check.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) { // If user denies the perms, exit the app.
                Logging.logE(TAG, "[PERM] Exiting app, denied perms.");
                finishAffinity();
            } else {
                checkUpdate(getApplicationContext());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            // A missing overlay permission is only logged; the startup flow continues either way.
            if (!Settings.canDrawOverlays(this)) {
                Logging.logE(TAG, "Sem permiss\u00e3o de overlay, erros do React n\u00e3o ser\u00e3o logados.");
            }
        }
    }

    /**
     * Sends a POST with an empty JSON body to /checkupdate/ on the SSL host and port from
     * TomatoApp; the request is built inside a runnable posted to the main handler.
     */
    public void checkUpdate(Context c) {
        /* Checks with the server if the app needs to update. */
        mPendingRunnable = () -> {
            String url = tomato.getAPIHostSSL() + ":" + tomato.getPortSSL() + "/checkupdate/";
            RequestQueue queue = tomato.requestQueue(c);
            JSONObject jsonBody = new JSONObject();
            Logging.logD(TAG, "Sending checkUpdate request");
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    url, jsonBody, response -> {
                // Volley already supplies a JSONObject; it is re-parsed with Gson so that fields
                // are read through JsonElement getters, and each key read below must be present or
                // json.get returns null.
                JsonObject json = JsonParser.parseString(String.valueOf(response)).getAsJsonObject();
                Logging.logD(TAG, "Received response from server: " + response.toString());

                mStatus = json.get("status_code").getAsString();
                server_version = json.get("server_version").getAsString();
                app_remote_version = json.get("app_version").getAsString();
                update_url = json.get("update_url").getAsString();
                server_changelog = json.get("server_changelog").getAsString();
                basicBearer = json.get("basic_token").getAsString();

                // status_code arrives as a string; a non-numeric value throws
                // NumberFormatException inside this callback.
                mStatusCode = Integer.parseInt(mStatus);
                int versionOrder = compareVersions(app_version, app_remote_version);

                Logging.logD(TAG, "[OK] Received code: " + mStatusCode);
                // Only status 4 proceeds; any other code shows the error screen.
                if (mStatusCode == 4) {
                    if (versionOrder < 0) {
                        /* It needs to update */
                        Logging.logE(TAG, "[Error] Remote and Local version is different.\nRemote is: " + app_remote_version + "\nLocal is: " + app_version);
                        /* New update dialog */
                        new MaterialDialog.Builder(this).setTitle(getString(R.string.new_update)).setMessage(server_changelog).setCancelable(false)
                                .setPositiveButton(getString(R.string.download_update), R.drawable.baseline_system_update_alt_24, (dialogInterface, it) -> {
                                    String packageName = getPackageName();
                                    // Play Store links open the market: scheme for this package;
                                    // if no app handles that scheme, the web URL is opened
                                    // instead.
                                    if (update_url.startsWith("https://play.google.com")) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                        } catch ( ActivityNotFoundException anfe ) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update_url)));
                                        }
                                    } else {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update_url)));
                                    }
                                }).setNegativeButton(getString(R.string.cancel), R.drawable.baseline_close_18, (dialogInterface, it) -> {
                            // The dialog cannot be cancelled, so declining the update ends the
                            // process instead of returning to startup.
                            dialogInterface.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                            finishAndRemoveTask();
                        }).build().show();
                    } else {
                        /* Local version is up to date. */
                        Logging.logD(TAG, "[PASS] Remote and Local version match: " + app_version);
                        // The catch exists because splashScreenStart declares JSONException.
                        try {
                            // A positive order means the local version is newer than the server's.
                            if (versionOrder > 0) {
                                Logging.logD(TAG, "Shh... app & server mismatch!");
                                startActivity(new Intent(this, MockActivity.class));
                                finish();
                            } else {
                                splashScreenStart();
                            }
                        } catch (JSONException e) {
                            Logging.logE(TAG, "Error while starting app.\n" + e);
                            startError(1);
                        }
                    }

                    // This runs after either branch of the version comparison, including when the
                    // update dialog is showing, so basic_token is stored whenever the status is 4.
                    Logging.logI(TAG, "Creating cracked session.");

                    SharedPreferences prefs = getApplicationContext().getSharedPreferences(tomato.prefsName(), MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("BASIC_CR_BEARER", basicBearer);
                    edit.apply();
                } else {
                    Logging.logE(TAG, "[Error] checkUpdate failed (status_code wasn't 4).");
                    startError(1);
                }
            }, error -> {
                Logging.logE(TAG, "[Error] checkUpdate failed.\n" + error);
                startError(1);
            });
            tomato.patchRequest(jsonObjectRequest);
            queue.add(jsonObjectRequest); //Add request to the queue
        };
        mHandler.post(mPendingRunnable); //Start request
    }

    /** Compares dotted versions part by part, as numbers: negative when a is older than b. */
    static int compareVersions(String a, String b) {
        // Splits on a literal dot; a non-numeric part throws NumberFormatException.
        String[] aParts = a.split("\\."), bParts = b.split("\\.");
        // Missing parts count as 0, so "1.2" equals "1.2.0". The first unequal part decides, so
        // "1.10" against "1.9" compares 10 with 9 and is positive, unlike a plain string
        // comparison.
        for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
            int order = Integer.compare(i < aParts.length ? Integer.parseInt(aParts[i]) : 0, i < bParts.length ? Integer.parseInt(bParts[i]) : 0);
            if (order != 0) return order;
        }
        return 0;
    }

    /**
     * Builds the content URI for update.apk in the external cache directory before the file
     * exists; the FileProvider authority string must match the provider declared for the app, and
     * a null external cache directory fails here before the thread starts.
     */
    public void downloadUpdate(String apk_url, Context c) {
        String dirPath = c.getExternalCacheDir().getAbsolutePath() + "/";
        File dir = new File(dirPath); //Where to save APK file
        Uri uri = FileProvider.getUriForFile(c, "com.mivavel.appclient.fileprovider", new File(dirPath + "update.apk"));
        /* This Thread will only run on background, to not freeze app while downloading update APK */
        new Thread(() -> {
            try {
                /* Initialize connection to download APK */
                HttpsURLConnection con = (HttpsURLConnection) new URL(apk_url).openConnection();
                con.setRequestMethod("GET");
                con.setDoOutput(true);
                con.connect();
                /* Create new file (update.apk) */
                dir.mkdirs();
                File outputFile = new File(dir, "update.apk");
                // Removes any earlier download so the new copy starts from an empty file.
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                /* Save APK to update.apk */
                try (FileOutputStream fos = new FileOutputStream(outputFile); InputStream is = con.getInputStream()) {
                    // Copies the response in 1 KB chunks until read returns -1 at the end of the
                    // stream.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                }
                Logging.logD(TAG, "Download finished, Set intent to: " + uri);
                Logging.logD(TAG, "Calling installUpdate()");
                // installUpdate posts its UI work to the main looper itself, so it can be called
                // from this worker thread.
                installUpdate(uri);
            } catch (Exception e) {
                Logging.logE(TAG, "Update error!\n" + e);
                // startError changes views, so it is posted back to the UI thread.
                runOnUiThread(() -> startError(1));
            }
        }).start();
    }
    /**
     * On the main thread, it shows the install message, hides the spinner, opens the package
     * installer for the APK, and then closes the splash screen.
     */
    public void installUpdate(Uri uri) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            Logging.logD(TAG, "Calling install intent.");
            warning.setText(R.string.install_apk);
            progressBar.setVisibility(View.GONE);
            final Intent install = new Intent(Intent.ACTION_VIEW);
            install.addCategory(Intent.CATEGORY_DEFAULT);
            // The installer reads the APK through a content URI, so it needs a read grant to open
            // the file.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(install);
            finish();
        });
    }

    /**
     * Routes by stored preferences. FIRST_RUN (default true) opens WelcomeActivity. Otherwise
     * LOGIN_STATUS (default false) chooses between a token login and TomatoSignIn.
     */
    public void splashScreenStart() throws JSONException {
        SharedPreferences prefs = getSharedPreferences(tomato.prefsName(), MODE_PRIVATE);
        isFirstRun = prefs.getBoolean("FIRST_RUN", true);
        if (isFirstRun) {
            Logging.logD(TAG, "Starting WelcomeActivity because isFirstRun from SavedPrefs is true.");
            finishAndRemoveTask();
            startActivity(new Intent(this, WelcomeActivity.class));
            return;
        }
        isUserLogged = prefs.getBoolean("LOGIN_STATUS", false);
        if (isUserLogged) {
            /* If user is already logged, start app */
            Logging.logD(TAG, "Creating login with token request, isUserLogged is true.");
            // Joins the Android release, manufacturer and model with slashes, then replaces
            // whitespace with hyphens, so "14/Maker/Model X" becomes "14/Maker/Model-X".
            String prefix = Build.VERSION.RELEASE + "/" + Build.MANUFACTURER + '/' + Build.MODEL;
            final String fingerprint = prefix.replaceAll("\\s","-");

            // Null when no token is stored; org.json's put with a null value leaves the token key
            // out of the body.
            mToken = prefs.getString("USER_TOKEN", null);
            String url = tomato.getAPIHostSSL() + ":" + tomato.getPortSSL() + "/tokenlogin/";
            RequestQueue queue = tomato.requestQueue(this);
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("token", mToken);
                jsonBody.put("fingerprint", fingerprint);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // mUUID and mDeviceID have not been assigned at this point, so they appear as null in
            // this log line.
            Logging.logD(TAG, "Sending token login request with:\nuuid: "+ mUUID + "\ntoken: "+ (mToken != null ? "[hidden]" : null) + "\nidentifier: " + mDeviceID + "\nmodel: " + fingerprint);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    url, jsonBody, response -> {
                // The login status is set to true for any response, before status_code is checked.
                loginStatus(true, true);
                JsonObject json = JsonParser.parseString(String.valueOf(response)).getAsJsonObject();
                mStatus = json.get("status_code").getAsString();
                mStatusCode = Integer.parseInt(mStatus);
                Logging.logD(TAG, "Received code: " + mStatusCode);
                // Status 4 means the login succeeded; any other code goes to loginError, which
                // reopens sign-in with an error flag.
                if (mStatusCode == 4) {
                    // Login Successful

                    int isUserBannedCode = json.get("user_isbanned").getAsInt();
                    Logging.logD(TAG, "isBanned Status: " + isUserBannedCode);

                    // A value of 1 shows a non-cancellable ban dialog and returns before any
                    // profile data is stored or the app is started.
                    if (isUserBannedCode == 1) {
                        Logging.logD(TAG, "User is banned! isBanned code 1");
                        View rootView = LayoutInflater.from(this).inflate(R.layout.card_banned, (ViewGroup) findViewById(android.R.id.content), false);

                        AlertDialog dialog = new AlertDialog.Builder(this).create();
                        dialog.setView(rootView);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        TextView tv = rootView.findViewById(R.id.ban_warning_title);
                        tv.setText(getString(R.string.account_banned_until_card_title) + " " + tomato.timestampToDateString(json.get("user_ban_until_timestamp").getAsLong()));

                        TextView tv2 = rootView.findViewById(R.id.ban_reason_text);
                        tv2.setText(json.get("user_ban_reason_text").getAsString());

                        MaterialButton btn = rootView.findViewById(R.id.appealButton);
                        btn.setOnClickListener(view -> {
                            // The appeal URL is read from the captured response only when the
                            // button is clicked.
                            String contestUrl = json.get("user_ban_contest_url").getAsString();
                            Logging.logD(TAG, "Opening Ban appeal Discord URL that is: " + contestUrl);
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contestUrl)));
                        });

                        MaterialButton btn2 = rootView.findViewById(R.id.acceptButton);
                        btn2.setOnClickListener(view -> {
                            Logging.logD(TAG, "Exiting app due user ban");
                            // Accepting the ban clears the login flag, password and token, and
                            // sets FIRST_RUN so the next launch shows WelcomeActivity; it then
                            // closes every activity in the task.
                            SharedPreferences prefs1 = mContext.getSharedPreferences(tomato.prefsName(), MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs1.edit();
                            editor.putBoolean("LOGIN_STATUS", false);
                            editor.putBoolean("FIRST_RUN", true);
                            editor.putString("USER_PASSWORD", "");
                            editor.putString("USER_TOKEN", "");
                            editor.apply();
                            finishAffinity();
                        });

                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();

                        return;
                    }

                    mUUID  = json.get("uuid").getAsString();
                    mEmail = json.get("user_email").getAsString();
                    // user_profile_picture may be JSON null; the isJsonNull check keeps
                    // getAsString from throwing in that case.
                    if (!json.get("user_profile_picture").isJsonNull()) {
                        /* If user_profile_picture is valid and isn't null, get it */
                        mProfilePicture = json.get("user_profile_picture").getAsString();
                    }
                    mUsername = json.get("user_name").getAsString();

                    Logging.logD(TAG, "Received picture: " + mProfilePicture);
                    SharedPreferences prefs2 = getApplicationContext().getSharedPreferences(tomato.prefsName(), MODE_PRIVATE);
                    SharedPreferences.Editor edit2 = prefs2.edit();
                    // Writes the token back along with the fresh profile fields;
                    // USER_PROFILE_PICTURE keeps its old value when the response had no picture.
                    edit2.putString("USER_TOKEN", mToken);
                    edit2.putString("USER_UUID", mUUID);
                    edit2.putString("USER_EMAIL", mEmail);
                    edit2.putString("USER_NAME", mUsername);
                    if (mProfilePicture != null) {
                        edit2.putString("USER_PROFILE_PICTURE", mProfilePicture);
                    }
                    edit2.putBoolean("LOGIN_STATUS", true);
                    edit2.apply();
                    isUserLogged = true;
                    loginStatus(true, true);
                    startApp();

                } else loginError();
            }, error -> {
                // A network or HTTP failure shows the error screen rather than the sign-in screen.
                error.printStackTrace();
                startError(1);
            });
            tomato.patchRequest(jsonObjectRequest);
            queue.add(jsonObjectRequest);
        } else {
            Logging.logD(TAG, "Starting Activity TomatoSignIn because isUserLogged from SavedPrefs is false.");
            Intent i = new Intent(this, TomatoSignIn.class);
            // CLEAR_TOP together with NEW_TASK makes the sign-in screen the entry point instead of
            // stacking it above earlier screens.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }
    }

    public void startApp() {
        Logging.logD(TAG, "Starting HomePageActivity and Closing Splash.");
        // TomatoReactive is opened as the main screen, and the splash closes behind it.
        Intent i = new Intent(this, TomatoReactive.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Switches to the error look: the sad image scaled to twice its size, the spinner hidden and
     * the login_error text shown. After 15 seconds it finishes and moves the task to the back. It
     * relies on the views found in tomatoStart.
     */
    public void startError(int stage) {
        splash_tomato.setImageDrawable(getResources().getDrawable(R.drawable.sad_tomato));
        splash_tomato.setScaleX(2.0f);
        splash_tomato.setScaleY(2.0f);
        splash_tomato.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        progressBar.setVisibility(View.GONE);
        warning.setText(getString(R.string.login_error));

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(() -> {
            Logging.logD(TAG, "Closing app on 15 seconds, reason: login error");
            finish();
            moveTaskToBack(true);
        }, 15000);
    }

    public void loginError() {
        Logging.logD(TAG, "Starting Activity TomatoSignIn due error code: " + mStatusCode);
        Intent i = new Intent(this, TomatoSignIn.class);
        // The show_login_error extra tells TomatoSignIn that it was opened after a rejected token.
        i.putExtra("show_login_error", true);
        startActivity(i);
        finish();
    }
    /**
     * Combines a setter and a getter: when set is true it stores status, and it always returns the
     * current value; a null status with set true throws on unboxing.
     */
    public Boolean loginStatus(boolean set, Boolean status) {
        if (set) mLoginStatus = status;
        return mLoginStatus;
    }
}
