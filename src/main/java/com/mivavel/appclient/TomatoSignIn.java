/*
 * Collects an email and a password and posts them as JSON to the server's /login/ endpoint through
 * the Volley queue from TomatoApp. On success it stores the returned token and a logged-in flag,
 * then hands over to SplashActivity. A caller can open it with the show_login_error extra to show
 * the error text on arrival. The button stays disabled while a request is in flight and both
 * response paths re-enable it, so this screen runs one login at a time.
 */
package com.mivavel.appclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.button.MaterialButton;
import com.mivavel.appclient.util.Logging;
import com.mivavel.appclient.util.TomatoApp;

import org.json.JSONException;
import org.json.JSONObject;

public class TomatoSignIn extends AppCompatActivity {
    private static final String TAG = "TomatoSignIn";
    TomatoApp tomato = new TomatoApp();
    EditText emailField, passwordField;
    MaterialButton signInButton;
    TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        emailField = findViewById(R.id.sign_in_email);
        passwordField = findViewById(R.id.sign_in_password);
        signInButton = findViewById(R.id.sign_in_button);
        errorText = findViewById(R.id.sign_in_error);

        if (getIntent().getBooleanExtra("show_login_error", false)) showLoginError();
        signInButton.setOnClickListener(view -> signIn());
    }

    public void signIn() {
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // The email is trimmed before the empty check, so whitespace alone counts as empty; the
        // password is checked and sent untrimmed.
        if (email.isEmpty()) {
            emailField.setError(getString(R.string.sign_in_empty_field));
            return;
        }
        if (password.isEmpty()) {
            passwordField.setError(getString(R.string.sign_in_empty_field));
            return;
        }
        errorText.setVisibility(View.GONE);
        signInButton.setEnabled(false);

        String url = tomato.getAPIHostSSL() + ":" + tomato.getPortSSL() + "/login/";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("email", email);
            jsonBody.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logging.logD(TAG, "Sending login request for: " + email);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody, response -> {
            signInButton.setEnabled(true);
            int code = response.optInt("status_code");
            Logging.logD(TAG, "Received code: " + code);
            // Only status_code 4 counts as success. A missing status_code reads as 0 through
            // optInt and ends in the error text.
            if (code == 4) {
                getSharedPreferences(tomato.prefsName(), MODE_PRIVATE).edit()
                        .putString("USER_TOKEN", response.optString("token"))
                        .putBoolean("LOGIN_STATUS", true)
                        .apply();
                // The preferences are written with apply before SplashActivity starts, and finish
                // removes this screen from the back stack.
                startActivity(new Intent(this, SplashActivity.class));
                finish();
            } else showLoginError();
        }, error -> {
            Logging.logE(TAG, "Login request failed.\n" + error);
            signInButton.setEnabled(true);
            showLoginError();
        });
        // patchRequest runs before the request is queued, so whatever it changes is in place when
        // Volley sends it.
        tomato.patchRequest(request);
        tomato.requestQueue(this).add(request);
    }

    private void showLoginError() {
        errorText.setText(R.string.sign_in_error);
        errorText.setVisibility(View.VISIBLE);
    }
}
