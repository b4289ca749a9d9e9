/*
 * Robolectric tests of the profile, favourites, friends and profile-edit screens, run against a
 * local MockWebServer. Each test puts answers into `routes` before it opens a screen, and the
 * dispatcher looks up the request path there and builds the reply from the request body. setUp
 * seeds the shared preferences with a token, uuid, name and bio, which the screens read as the
 * signed-in user. `sent` takes recorded requests in arrival order, so a test must check requests
 * in the order the screens send them. Screens are driven by clicks and lifecycle calls on
 * ActivityController, and results are read from views, started intents, toasts and preferences.
 */
package com.mivavel.appclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.canhub.cropper.CropImage;
import com.mivavel.appclient.Phone;
import com.mivavel.appclient.R;
import com.mivavel.appclient.util.TomatoApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A user's profile, its favourites, followers and following, and the profile edit. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * ME is also stored as USER_UUID, so a profile opened with ME is the user's own profile and
     * one opened with any other uuid is not.
     */
    private static final String TOKEN = "tok-ana", ME = "uuid-ana";

    private final MockWebServer server = new MockWebServer();
    /**
     * JUnit builds a new instance for each test, so routes put in one test never answer requests
     * in another.
     */
    private final Map<String, Function<String, String>> routes = new HashMap<>(); // path -> (body -> answer)
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // RecordedRequest.getPath includes any query string, so a key matches only a
                // request whose full path is exactly that text.
                Function<String, String> route = routes.get(request.getPath());
                // A path with no route gets a 404, so the screen sees a failed response instead of
                // an answer meant for another endpoint.
                if (route == null) return new MockResponse().setResponseCode(404);
                // The body is read from a clone, which leaves the recorded buffer unread for
                // `sent`; reading it here directly would leave `sent` parsing an empty body.
                String answer = route.apply(request.getBody().clone().readUtf8());
                // An answer starting with "403 " becomes an HTTP 403 with the rest as body, e.g.
                // "403 {\"status_code\":12}" gives code 403 and body {"status_code":12}.
                return answer.startsWith("403 ") ? new MockResponse().setResponseCode(403).setBody(answer.substring(4))
                        : new MockResponse().setBody(answer);
            }
        });
        Phone.serve(server);
        // Mode 0 is MODE_PRIVATE; the file name comes from TomatoApp, so the test writes the same
        // preferences the screens read.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(new TomatoApp().prefsName(), 0);
        // commit writes synchronously, so the values are in place before any activity is created;
        // USER_NAME and USER_BIO are what the edit screen later shows as "Ana" and "Old bio".
        prefs.edit().putString("USER_TOKEN", TOKEN).putString("USER_UUID", ME)
                .putString("USER_NAME", "Ana").putString("USER_BIO", "Old bio").commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * setup() takes the activity through create, start and resume to visible, so views are laid
     * out and any load started on create or resume has begun.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent extras) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras)).setup();
    }

    private JSONObject sent(String path) throws Exception {
        // Waits up to five seconds; if no request arrives, takeRequest returns null and the next
        // line fails with a NullPointerException.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(path, request.getPath());
        // This read consumes the recorded body, so each request can be parsed only once.
        return new JSONObject(request.getBody().readUtf8());
    }

    /**
     * The cast works for any TextView subclass, including EditText and Button.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void profileShowsUserOpensItsListsAndOnOwnProfileTheEditScreen() throws Exception {
        // A one-element array lets the route lambda read a name the test changes later, which a
        // plain local could not.
        String[] name = {"Ana Souza"};
        // followers 3 and following 2 here must show up as the button labels "Seguidores (3)" and
        // "Seguindo (2)"; id 7 is what the friends screen later receives.
        routes.put("/userquery/", body -> "{\"status_code\":4,\"id\":7,\"uuid\":\"" + ME + "\",\"name\":\"" + name[0]
                + "\",\"bio\":\"Fã de café\",\"picture\":null,\"followers\":3,\"following\":2}");
        ActivityController<ProfileActivity> controller = open(ProfileActivity.class, new Intent().putExtra("USER_UUID", ME));
        ProfileActivity profile = controller.get();
        assertTrue(Phone.until(() -> text(profile.findViewById(R.id.profile_name)).equals("Ana Souza")));
        JSONObject query = sent("/userquery/");
        assertEquals(TOKEN, query.getString("token"));
        assertEquals(ME, query.getString("uuid"));
        assertEquals("Fã de café", text(profile.findViewById(R.id.profile_bio)));
        assertEquals("Seguidores (3)", text(profile.findViewById(R.id.profile_followers_button)));
        assertEquals("Seguindo (2)", text(profile.findViewById(R.id.profile_following_button)));

        profile.findViewById(R.id.profile_favorites_button).performClick();
        Intent favourites = Phone.nextStarted();
        assertEquals(UserProfileFavoritesActivity.class.getName(), favourites.getComponent().getClassName());
        assertEquals(ME, favourites.getStringExtra("uuid"));
        // With following false, the followers button is clicked and the default passed to
        // getBooleanExtra is true, so the check passes only if the intent really carries false.
        for (boolean following : new boolean[]{false, true}) {
            profile.findViewById(following ? R.id.profile_following_button : R.id.profile_followers_button).performClick();
            Intent friends = Phone.nextStarted();
            assertEquals(UserProfileFriendsActivity.class.getName(), friends.getComponent().getClassName());
            // The friends screen gets the numeric id from the query answer, not the uuid.
            assertEquals(7, friends.getIntExtra("id", 0));
            assertEquals(following, friends.getBooleanExtra("following", !following));
        }
        // The edit button is visible because the opened uuid equals the USER_UUID stored in setUp.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_edit_button).getVisibility());
        profile.findViewById(R.id.profile_edit_button).performClick();
        assertEquals(ProfileEditActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());

        // Back from the edit screen, the profile asks again and shows the edited data.
        name[0] = "Ana Nova";
        // Changing name[0] first means the query sent after resume is answered with "Ana Nova", so
        // the new name proves the screen asked the server again.
        controller.pause().resume();
        assertTrue(Phone.until(() -> text(profile.findViewById(R.id.profile_name)).equals("Ana Nova")));

        ProfileActivity other = open(ProfileActivity.class, new Intent().putExtra("USER_UUID", "uuid-bruno")).get();
        // uuid-bruno is not the stored uuid, so the edit button is hidden.
        assertEquals(View.GONE, other.findViewById(R.id.profile_edit_button).getVisibility());
    }

    @Test
    public void favouritesListShowsTheUsersFavourites() throws Exception {
        // The anime row has 3 episodes and must read "3 episódios"; the manga row has 0 episodes
        // and a null date, and must be labelled "Mangá".
        routes.put("/favoritesquery/", body -> "{\"status_code\":4,\"list\":["
                + "{\"id\":1,\"name\":\"Tomate Espacial\",\"image\":\"http://127.0.0.1:1/a.png\",\"episodes\":3,\"date\":\"2019\",\"type\":\"anime\"},"
                + "{\"id\":3,\"name\":\"Maré Alta\",\"image\":\"http://127.0.0.1:1/m.png\",\"episodes\":0,\"date\":null,\"type\":\"manga\"}]}");
        UserProfileFavoritesActivity screen = open(UserProfileFavoritesActivity.class, new Intent().putExtra("uuid", "uuid-bruno")).get();
        ListView list = screen.findViewById(R.id.favorites_list);
        // getChildCount counts rows laid out in the ListView, not adapter items.
        assertTrue(Phone.until(() -> list.getChildCount() == 2)); // every row laid out on the screen
        JSONObject query = sent("/favoritesquery/");
        assertEquals("uuid-bruno", query.getString("uuid"));
        assertEquals(TOKEN, query.getString("token"));
        assertEquals(View.VISIBLE, list.getVisibility());
        View anime = list.getChildAt(0), manga = list.getChildAt(1);
        assertEquals("Tomate Espacial", text(anime.findViewById(R.id.title)));
        assertEquals("3 episódios", text(anime.findViewById(R.id.episodes)));
        // On the favourites of uuid-bruno, who is not the stored user, the row's delete icon is
        // hidden.
        assertEquals(View.GONE, anime.findViewById(R.id.delete_icon).getVisibility());
        assertEquals("Maré Alta", text(manga.findViewById(R.id.title)));
        assertEquals("Mangá", text(manga.findViewById(R.id.content_type)));
    }

    /**
     * Opens the list for user id 7; `following` selects the following list (true) or the followers
     * list (false), and the screen passes it on in its query.
     */
    private UserProfileFriendsActivity friends(boolean following) {
        return open(UserProfileFriendsActivity.class, new Intent().putExtra("id", 7).putExtra("following", following)).get();
    }

    @Test
    public void friendsListShowsUsersAndATapOpensTheProfile() throws Exception {
        // This endpoint reports success with a boolean "status", not "status_code"; Davi's null
        // bio must hide his bio view.
        routes.put("/friend/query/", body -> "{\"status\":true,\"friends\":["
                + "{\"id\":2,\"uuid\":\"uuid-bruno\",\"username\":\"Bruno Lima\",\"picture\":null,\"bio\":\"Moderador\"},"
                + "{\"id\":4,\"uuid\":\"uuid-davi\",\"username\":\"Davi Rocha\",\"picture\":null,\"bio\":null}]}");
        UserProfileFriendsActivity screen = friends(true);
        ListView list = screen.findViewById(R.id.friends_list);
        assertTrue(Phone.until(() -> list.getChildCount() == 2)); // every row laid out on the screen
        JSONObject query = sent("/friend/query/");
        assertEquals(7, query.getInt("id"));
        assertEquals(TOKEN, query.getString("token"));
        assertTrue(query.getBoolean("following"));
        assertEquals("Seguindo", text(screen.findViewById(R.id.userFriends)));
        assertEquals("Bruno Lima", text(list.getChildAt(0).findViewById(R.id.friend_name)));
        assertEquals("Moderador", text(list.getChildAt(0).findViewById(R.id.friend_bio)));
        assertEquals("Davi Rocha", text(list.getChildAt(1).findViewById(R.id.friend_name)));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.friend_bio).getVisibility());

        // Tapping Davi's row must open ProfileActivity with his uuid under USER_UUID, the same
        // extra the profile screen reads.
        list.getChildAt(1).performClick();
        Intent profile = Phone.nextStarted();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("uuid-davi", profile.getStringExtra("USER_UUID"));
    }

    @Test
    public void editSavesNameAndBio() throws Exception {
        routes.put("/updatedata/", body -> "{\"status_code\":4}");
        // Opened with no extras, so the two fields are filled from the name and bio seeded in
        // setUp.
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        EditText name = edit.findViewById(R.id.profile_edit_nameTextInputLayout), bio = edit.findViewById(R.id.profile_edit_bioTextInputLayout);
        assertEquals("Ana", text(name));
        assertEquals("Old bio", text(bio));
        // The surrounding spaces must be trimmed away, giving "Ana Souza" both in the request and
        // in the stored USER_NAME.
        name.setText("  Ana Souza ");
        bio.setText("Fã de café.");
        edit.findViewById(R.id.saveButton).performClick();
        // The screen finishes itself only after a successful save, so this also waits for the
        // reply to be handled.
        assertTrue(Phone.until(edit::isFinishing));
        JSONObject update = sent("/updatedata/");
        assertEquals(TOKEN, update.getString("token"));
        assertEquals("Ana Souza", update.getString("name"));
        assertEquals("Fã de café.", update.getString("bio"));
        assertEquals("Ana Souza", prefs.getString("USER_NAME", null));
        assertEquals("Fã de café.", prefs.getString("USER_BIO", null));
        assertEquals("Perfil atualizado!", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the picture, as a person does, and hands a cropped PNG back as the cropper's result. */
    private void cropAPicture() throws Exception {
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        edit.findViewById(R.id.user_profile_card).performClick();
        // Taking the started-for-result intent keeps its request code, which receiveResult needs
        // to route the result back to the activity.
        Intent cropper = shadowOf(edit).getNextStartedActivityForResult().intent;
        File png = new File(edit.getCacheDir(), "cropped.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A blank 40×40 bitmap saved as PNG gives an upload whose image bytes begin with the
            // PNG signature.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropImage.ActivityResult cropped = new CropImage.ActivityResult(null, Uri.fromFile(png), null, new float[0], null, 0, null, 1);
        // The result is delivered with RESULT_OK under CROP_IMAGE_EXTRA_RESULT, carrying the
        // file's Uri as the cropped image.
        shadowOf(edit).receiveResult(cropper, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, cropped));
    }

    @Test
    public void pictureUploadSendsTheImageAndStoresTheReturnedUrl() throws Exception {
        // The URL in this answer is what must end up stored as USER_PROFILE_PICTURE.
        routes.put("/upload/", body -> "{\"image\":\"http://127.0.0.1:1/files/new.png\"}");
        cropAPicture();
        assertTrue(Phone.until(() -> prefs.contains("USER_PROFILE_PICTURE")));
        assertEquals("http://127.0.0.1:1/files/new.png", prefs.getString("USER_PROFILE_PICTURE", null));
        // The upload is multipart, not JSON, so it is read here rather than through `sent`.
        RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/upload/", upload.getPath());
        assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data"));
        String multipart = upload.getBody().readString(StandardCharsets.ISO_8859_1);
        assertTrue(multipart.contains("name=\"image\"; filename=\"" + TOKEN + "\"\r\nContent-Type: image/png"));
        // The blank line that ends the part headers must be followed straight away by the PNG
        // signature, 0x89 then "PNG".
        assertTrue(multipart.contains("\r\n\r\n\u0089PNG"));
        // The search starts at the token field, whose value must be followed by CRLF and the next
        // boundary's dashes, so it is the whole field value.
        assertTrue(multipart.substring(multipart.indexOf("name=\"token\"")).contains("\r\n\r\n" + TOKEN + "\r\n--"));
        assertTrue(Phone.until(() -> "Foto de perfil atualizada!".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void uploadOfAnUnverifiedUserIsRefused() throws Exception {
        // The "403 " prefix makes the dispatcher reply with HTTP 403 and body {"status_code":12}.
        routes.put("/upload/", body -> "403 {\"status_code\":12}");
        cropAPicture();
        assertTrue(Phone.until(() -> "Confirme seu e-mail antes de trocar a foto de perfil.".equals(ShadowToast.getTextOfLatestToast())));
        // After the refusal no picture URL may be stored.
        assertFalse(prefs.contains("USER_PROFILE_PICTURE"));
    }

    @Test
    public void editWithARejectedFieldTellsWhichAndStoresNothing() throws Exception {
        // The server rejects a name or a bio that starts with "#".
        routes.put("/updatedata/", body -> "{\"status_code\":12,\"checkName\":" + !body.contains("\"name\":\"#")
                + ",\"checkBio\":" + !body.contains("\"bio\":\"#") + "}");
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        EditText name = edit.findViewById(R.id.profile_edit_nameTextInputLayout), bio = edit.findViewById(R.id.profile_edit_bioTextInputLayout);
        // For {"#bad","Fine bio"} the body holds "name":"#bad", so the route answers checkName
        // false and checkBio true, and the toast names the name field; the second case flips this
        // for the bio.
        String[][] cases = {{"#bad", "Fine bio", "Nome de usuário inválido."}, {"Ana", "#bad", "Biografia inválida."}};
        for (String[] c : cases) {
            name.setText(c[0]);
            bio.setText(c[1]);
            // Reset before each save, so the toast count covers only this save.
            ShadowToast.reset();
            edit.findViewById(R.id.saveButton).performClick();
            assertTrue(Phone.until(() -> ShadowToast.shownToastCount() > 0));
            // Extra time before counting, so a second toast from the same save would be counted
            // and fail the check for exactly one.
            Phone.settle(300);
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(edit.isFinishing());
        // The save button must be back to its normal label after the rejection.
        assertEquals("Salvar alterações", text(edit.findViewById(R.id.saveButton)));
        // A rejected save must leave the stored name and bio at the values seeded in setUp.
        assertEquals("Ana", prefs.getString("USER_NAME", null));
        assertEquals("Old bio", prefs.getString("USER_BIO", null));
    }

    @Test
    public void falseFriendsStatusShowsAnErrorAndCloses() throws Exception {
        // A false status must make the screen show the generic error and finish.
        routes.put("/friend/query/", body -> "{\"status\":false}");
        UserProfileFriendsActivity screen = friends(false);
        assertTrue(Phone.until(screen::isFinishing));
        assertEquals("Ocorreu um erro. Tente novamente.", ShadowToast.getTextOfLatestToast());
        // No adapter is set, so no rows were built from the failed answer.
        assertNull(((ListView) screen.findViewById(R.id.friends_list)).getAdapter());
    }
}
