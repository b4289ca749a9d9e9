/*
 * Checks the startup flow through SplashActivity against a mock API server whose answers are set
 * per path in the answers map. Unknown paths get 404. Each test stores the preferences it needs
 * and starts the splash, which asks /checkupdate/ first. The test then waits for the next request
 * and follows the screens or dialogs that result. Later requests, such as /tokenlogin/ and
 * /login/, use the token and flags kept in the shared preference file that TomatoApp names.
 * Requests are taken from the server in order, so the first one taken is always the update check.
 */
package com.mivavel.appclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;



import com.mivavel.appclient.react.TomatoReactive;
import com.mivavel.appclient.ui.WelcomeActivity;
import com.mivavel.appclient.util.TomatoApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** The start: update check, first run, sign-in, token login, ban, and the update download. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The server and app versions here are equal, and basic_token is what the tests expect to be
     * stored as BASIC_CR_BEARER.
     */
    private static final String UP_TO_DATE = "{\"status_code\":4,\"server_version\":\"1.2.8\",\"app_version\":\"1.2.8\","
            + "\"update_url\":\"https://example.test/app.apk\",\"server_changelog\":\"Novidades\",\"basic_token\":\"basic-1\"}";
    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> answers = new HashMap<>();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Answers are looked up by exact path, so a test can change one endpoint's reply
                // between clicks.
                String body = answers.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        Phone.serve(server);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(new TomatoApp().prefsName(), 0);
        // Every test gets an up-to-date check unless it replaces this answer.
        answers.put("/checkupdate/", UP_TO_DATE);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Activity startSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The wait ends once the update check has arrived, and settling then lets its answer be
        // handled.
        Phone.until(() -> server.getRequestCount() > 0);
        Phone.settle(300);
        return splash;
    }

    private void signedIn() {
        // This stores a finished first run, a logged-in flag and a token, which sends the splash
        // to token login.
        prefs.edit().putBoolean("FIRST_RUN", false).putBoolean("LOGIN_STATUS", true).putString("USER_TOKEN", "token-1").apply();
    }

    private static Class<?> started(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void tokenLoginOpensTheHomeWithTheUserStored() throws Exception {
        signedIn();
        answers.put("/tokenlogin/", "{\"status_code\":4,\"user_isbanned\":0,\"uuid\":\"uuid-1\",\"user_email\":\"ana@tomato.test\","
                + "\"user_profile_picture\":null,\"user_name\":\"Ana\"}");
        startSplash();
        // Two requests are expected: the update check and then the token login.
        Phone.until(() -> server.getRequestCount() == 2);
        Intent next = Phone.nextStarted();
        Phone.settle(300);
        // The home screen may start a little after the second answer, so after settling the test
        // looks once more.
        if (next == null) next = Phone.nextStarted();

        assertEquals(TomatoReactive.class, started(next));
        // The first request is the update check and is discarded here; the second is the token
        // login.
        server.takeRequest();
        assertEquals("token-1", new JSONObject(server.takeRequest().getBody().readUtf8()).getString("token"));
        assertEquals("uuid-1", prefs.getString("USER_UUID", null));
        assertEquals("Ana", prefs.getString("USER_NAME", null));
        // The basic token from the update check is stored under the key that
        // TomatoApp.getAuthBearer reads.
        assertEquals("basic-1", prefs.getString("BASIC_CR_BEARER", null));
        assertNull(prefs.getString("USER_PROFILE_PICTURE", null));
    }

    @Test
    public void firstRunWelcomesThenSignsIn() throws Exception {
        // With no stored preferences the splash treats this as a first run and starts the welcome
        // screen.
        startSplash();
        Activity welcome = Phone.launch(Phone.nextStarted());
        assertEquals(WelcomeActivity.class, welcome.getClass());

        welcome.findViewById(R.id.welcome_button).performClick();
        // The welcome button persists FIRST_RUN as false before it opens sign-in.
        assertFalse(prefs.getBoolean("FIRST_RUN", true));
        assertEquals(TomatoSignIn.class, started(Phone.nextStarted()));
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswordsThenStoresTheToken() throws Exception {
        prefs.edit().putBoolean("FIRST_RUN", false).apply();
        startSplash();
        Activity signIn = Phone.launch(Phone.nextStarted());
        assertEquals(TomatoSignIn.class, signIn.getClass());
        EditText email = signIn.findViewById(R.id.sign_in_email);
        EditText password = signIn.findViewById(R.id.sign_in_password);
        View button = signIn.findViewById(R.id.sign_in_button);
        // This counts requests so far, to show that the field checks below send nothing.
        int requests = server.getRequestCount();

        // An empty email is refused with a field error first; with the email filled in, the empty
        // password is refused next.
        button.performClick();
        assertNotNull(email.getError());
        email.setText("ana@tomato.test");
        button.performClick();
        assertNotNull(password.getError());
        assertEquals(requests, server.getRequestCount());

        // Status 12 from /login/ makes the screen show its error text.
        answers.put("/login/", "{\"status_code\":12}");
        password.setText("errada");
        button.performClick();
        TextView error = signIn.findViewById(R.id.sign_in_error);
        assertTrue(Phone.until(() -> error.getVisibility() == View.VISIBLE));
        // Discards the update check, so the next request taken is the login.
        server.takeRequest();
        JSONObject sent = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals("ana@tomato.test", sent.getString("email"));
        assertEquals("errada", sent.getString("password"));

        // A successful login stores the token and the login flag, then restarts the splash.
        answers.put("/login/", "{\"status_code\":4,\"token\":\"token-9\",\"uuid\":\"uuid-9\",\"user_name\":\"Ana\"}");
        button.performClick();
        assertTrue(Phone.until(signIn::isFinishing));
        assertEquals("token-9", prefs.getString("USER_TOKEN", null));
        assertTrue(prefs.getBoolean("LOGIN_STATUS", false));
        assertEquals(SplashActivity.class, started(Phone.nextStarted()));
    }

    @Test
    public void aRejectedTokenOpensTheSignInWithItsError() throws Exception {
        signedIn();
        // With status 3 the token is refused, and the splash opens sign-in with its error visible.
        answers.put("/tokenlogin/", "{\"status_code\":3}");
        startSplash();
        Phone.until(() -> server.getRequestCount() == 2);
        Phone.settle(300);
        Activity signIn = Phone.launch(Phone.nextStarted());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.sign_in_error).getVisibility());
    }

    @Test
    public void aBannedUserSeesTheCardAndAcceptingSignsOut() {
        signedIn();
        // The answer marks the user as banned and gives an end timestamp, a reason and an appeal
        // link for the card.
        answers.put("/tokenlogin/", "{\"status_code\":4,\"user_isbanned\":1,\"user_ban_until_timestamp\":1893456000,"
                + "\"user_ban_reason_text\":\"Spam nos comentários\",\"user_ban_contest_url\":\"https://example.test/recurso\"}");
        Activity splash = startSplash();
        Phone.until(() -> server.getRequestCount() == 2);
        Phone.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog card = ShadowDialog.getLatestDialog();

        // The reason text is found through the splash's own texts, since Phone.texts also reads
        // the latest showing dialog.
        assertTrue(Phone.texts(splash).contains("Spam nos comentários"));
        // The card's title includes the year of the ban's end timestamp.
        assertTrue(((TextView) card.findViewById(R.id.ban_warning_title)).getText().toString().contains("2030"));
        card.findViewById(R.id.appealButton).performClick();
        // The appeal button opens the given link in a view intent.
        assertEquals(Uri.parse("https://example.test/recurso"), Phone.nextStarted().getData());
        // Accepting signs the user out: the login flag is cleared, the first run starts over, the
        // token is blanked and the splash finishes.
        card.findViewById(R.id.acceptButton).performClick();
        assertFalse(prefs.getBoolean("LOGIN_STATUS", true));
        assertTrue(prefs.getBoolean("FIRST_RUN", false));
        assertEquals("", prefs.getString("USER_TOKEN", null));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void versionsDecideBetweenTheMockScreenAndTheUpdateDialog() throws Exception {
        // With app_version 1.2.7, below the server's 1.2.8, the splash opens MockActivity.
        answers.put("/checkupdate/", UP_TO_DATE.replace("\"app_version\":\"1.2.8\"", "\"app_version\":\"1.2.7\""));
        startSplash();
        assertEquals(MockActivity.class, started(Phone.nextStarted()));

        // With app_version 1.3 the splash instead shows an update dialog containing the changelog.
        answers.put("/checkupdate/", UP_TO_DATE.replace("\"app_version\":\"1.2.8\"", "\"app_version\":\"1.3\""));
        Activity splash = startSplash();
        Phone.until(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(Phone.texts(splash).contains("Novidades"));
        // The dialog's positive button starts a view intent on update_url.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        Intent download = Phone.nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://example.test/app.apk"), download.getData());
    }

    @Test
    public void aServerErrorShowsTheErrorScreen() {
        // Status 8 from the update check is treated as a server error.
        answers.put("/checkupdate/", "{\"status_code\":8,\"server_version\":\"1.2.8\",\"app_version\":\"1.2.8\","
                + "\"update_url\":\"\",\"server_changelog\":\"\",\"basic_token\":\"\"}");
        Activity splash = startSplash();
        // The error is shown on the splash itself: a warning text, a hidden progress bar and no
        // new screen.
        assertEquals(splash.getString(R.string.login_error), ((TextView) splash.findViewById(R.id.splash_warning)).getText().toString());
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());
        assertNull(Phone.nextStarted());
    }

    @Test
    public void downloadUpdateSavesTheApkAndHandsItToTheInstaller() throws Exception {
        // The download is served over HTTPS with a certificate made for the mock server's host
        // name.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        HandshakeCertificates clientCertificates = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        MockWebServer updates = new MockWebServer();
        updates.useHttps(serverCertificates.sslSocketFactory(), false);
        updates.enqueue(new MockResponse().setBody("APK-BYTES"));
        updates.start();
        // This trusts that certificate for every HttpsURLConnection, so a download made through it
        // accepts the test server.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory());

        SplashActivity splash = (SplashActivity) startSplash();
        // Discards the screen that the splash started, so the next intent taken is the installer.
        Phone.nextStarted();
        splash.downloadUpdate(updates.url("/app.apk").toString(), splash);
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand back the intent it took, since a captured
        // local cannot be reassigned.
        assertTrue(Phone.until(() -> (started[0] = Phone.nextStarted()) != null));
        updates.shutdown();

        Intent install = started[0];
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is shared through the app's FileProvider under its updates path, as update.apk.
        assertEquals("content://com.mivavel.appclient.fileprovider/updates/update.apk", install.getData().toString());
        // The file is saved in the external cache directory with exactly the bytes served.
        assertEquals("APK-BYTES", new String(Files.readAllBytes(new File(splash.getExternalCacheDir(), "update.apk").toPath())));
        assertEquals(splash.getString(R.string.install_apk), ((TextView) splash.findViewById(R.id.splash_warning)).getText().toString());
    }
}
