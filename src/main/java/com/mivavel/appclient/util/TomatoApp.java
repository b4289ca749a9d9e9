/*
 * Gathers what the screens share: the API server's address, the shared preference file with the
 * stored session values, date formatting and the one Volley queue. Instances carry no fields of
 * their own, so any screen may create one freely. Only the queue is static, and it is built from
 * the application context on first use. patchRequest sets the single-attempt policy that requests
 * get before they are queued.
 */
package com.mivavel.appclient.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The API server's address and the app's shared preferences. The server is set by the system
 * properties tomato.api.host and tomato.api.port.
 */
public class TomatoApp {
    private static RequestQueue requestQueue;

    public String getAPIHostSSL() {
        // The property is read on every call, so a test that sets it, as Phone.serve does,
        // redirects later requests without restarting the app.
        return System.getProperty("tomato.api.host", "http://localhost");
    }

    public int getPortSSL() {
        // Integer.getInteger returns the default of 8443 when the property is unset or not a
        // decimal number.
        return Integer.getInteger("tomato.api.port", 8443);
    }

    public String prefsName() {
        return "TomatoPrefs";
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(prefsName(), Context.MODE_PRIVATE);
    }

    public String userToken(Context context) {
        // Gives null when no token has been stored, for example before the first sign-in.
        return prefs(context).getString("USER_TOKEN", null);
    }

    public String userUUID(Context context) {
        return prefs(context).getString("USER_UUID", null);
    }

    /** The Authorization value of the manga feed, from the token that /checkupdate/ hands out. */
    public String getAuthBearer(Context context) {
        return "Bearer " + prefs(context).getString("BASIC_CR_BEARER", "");
    }

    public String timestampToDateString(long seconds) {
        // Converts seconds to milliseconds for Date. The result is formatted as two-digit day,
        // two-digit month and four-digit year, in the device's default locale and time zone.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(seconds * 1000));
    }

    /** The app's one Volley queue, started on first use and kept, so no request starts threads of its own. */
    public RequestQueue requestQueue(Context context) {
        // The application context is used so that the static queue does not keep the first calling
        // activity alive.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    public void patchRequest(Request<?> request) {
        // This sets a 15 000 ms initial timeout and zero retries, so a slow or failed request
        // reaches its error listener after one attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public void patchRequestV2(Request<?> request) {
        patchRequest(request);
    }
}
