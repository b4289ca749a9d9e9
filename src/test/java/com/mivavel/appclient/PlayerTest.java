/*
 * Checks the path from an anime's episode list to the player and how the player finds subtitles.
 * It also checks that the generated view bindings match their layouts. A MockWebServer dispatcher
 * answers the anime query and comments and serves a subtitle only when vttExists is set; every
 * other path gets 404. Every path it receives goes into fetched, which lets tests see which
 * subtitle candidates were tried. PlayerActivity's static player is read directly, so each player
 * test destroys its activity in a finally block.
 */
package com.mivavel.appclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;

import com.mivavel.appclient.databinding.ExoPlayerControlViewBinding;
import com.mivavel.appclient.databinding.ExoPlayerViewBinding;
import com.mivavel.appclient.databinding.ExoStyledSettingsListBinding;
import com.mivavel.appclient.databinding.FadingSnackbarLayoutBinding;
import com.mivavel.appclient.databinding.FeedSectionLayoutBinding;
import com.mivavel.appclient.ui.EpisodesHandler;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** An anime's episodes, a tap opens the player, which finds the episode's subtitle; the player's bindings. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The cue text has non-ASCII letters, so encoding it one way and reading it another shows
     * whether the player re-encodes it.
     */
    private static final String VTT = "WEBVTT\n\n00:00:01.000 --> 00:00:03.000\nCoração, ação!\n";

    private final MockWebServer server = new MockWebServer();
    /**
     * The set is concurrent because the dispatcher adds to it on the server's thread while the
     * test thread reads it.
     */
    private final Set<String> fetched = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because the dispatcher writes these on the server's thread and the test thread
     * reads them.
     */
    private volatile JSONObject animeQuery;
    private volatile boolean vttExists;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                fetched.add(path);
                try {
                    if (path.equals("/anime/query/")) {
                        // The body of the anime query is stored so the test can check the token
                        // and id it carried.
                        animeQuery = new JSONObject(request.getBody().readUtf8());
                        // Two episodes, numbered 1 and 2, let the tap test tell the second row
                        // apart from the first.
                        return new MockResponse().setBody("{\"status_code\":4,\"id\":7,\"name\":\"Tomate Espacial\",\"cover\":null,"
                                + "\"episodes\":[{\"number\":1,\"title\":\"A chegada\",\"url\":\"http://x.test/ep1.mp4\"},"
                                + "{\"number\":2,\"title\":\"Retorno\",\"url\":\"http://x.test/ep2.mp4\"}]}");
                    }
                    if (path.equals("/commentsaction/")) return new MockResponse().setBody("{\"status_code\":4,\"server_timestamp\":0,\"comments\":[]}");
                    // Only the .vtt path can succeed, and only when the test asks for it; the .srt
                    // candidate always falls through to 404.
                    if (path.equals("/ep/ep1.vtt") && vttExists) {
                        // The subtitle is served as ISO-8859-1 bytes, so the player has to convert
                        // it for the UTF-8 comparison below to hold.
                        return new MockResponse().setBody(new Buffer().write(VTT.getBytes(StandardCharsets.ISO_8859_1)));
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        Phone.serve(server);
        // commit writes synchronously, so the token is stored before any screen reads it.
        app.getSharedPreferences(new TomatoApp().prefsName(), Context.MODE_PRIVATE).edit().putString("USER_TOKEN", "tok").commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void episodesAreListedAndATapStartsThePlayerWithThatEpisode() {
        Activity screen = Robolectric.buildActivity(EpisodesHandler.class, new Intent(app, EpisodesHandler.class).putExtra("ANIMEID", 7)).setup().get();
        ListView episodes = screen.findViewById(R.id.episodes_list);
        // The adapter is set only when the query's answer has been handled, so its presence shows
        // that the list is filled.
        assertTrue(Phone.until(() -> episodes.getAdapter() != null));

        assertEquals("tok", animeQuery.optString("token"));
        assertEquals(7, animeQuery.optInt("id"));
        assertEquals("Tomate Espacial", ((TextView) screen.findViewById(R.id.anime_name)).getText().toString());
        // Each row is built as the number, " - ", then the title.
        assertEquals("1 - A chegada", episodes.getAdapter().getItem(0));
        assertEquals("2 - Retorno", episodes.getAdapter().getItem(1));

        // Position 1 is the second row, so the intent must carry episode 2's URL.
        shadowOf(episodes).performItemClick(1);
        Intent started = Phone.nextStarted();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://x.test/ep2.mp4", started.getStringExtra("url"));
        // The player title puts the anime name, then " - ", in front of the row text.
        assertEquals("Tomate Espacial - 2 - Retorno", started.getStringExtra("title"));
    }

    @Test
    public void theSubtitleFoundAtTheSecondCandidateIsConvertedToUtf8AndAttached() throws Exception {
        vttExists = true;
        // The episode URL is /ep/ep1.mp4, so the candidates are /ep/ep1.srt and then /ep/ep1.vtt,
        // with the extension replaced.
        ActivityController<PlayerActivity> player = launchPlayer();
        try {
            assertTrue("subtitle attached", Phone.until(() -> !subtitles().isEmpty()));
            // The .srt path is tried and gets 404 before the .vtt path, which is what makes the
            // .vtt path the second candidate.
            assertTrue(fetched.contains("/ep/ep1.srt"));
            assertEquals("Ep 1", ((TextView) player.get().findViewById(R.id.stream_title)).getText().toString());

            MediaItem.SubtitleConfiguration subtitle = subtitles().get(0);
            assertEquals(MimeTypes.TEXT_VTT, subtitle.mimeType);
            assertTrue(subtitle.uri.getPath().endsWith("/ep1.vtt"));
            // The subtitle URI points to a local file rather than the server, so the bytes are
            // read from disk.
            byte[] cached = Files.readAllBytes(new File(subtitle.uri.getPath()).toPath());
            // Reading the file as UTF-8 gives back the original text, which shows that the
            // ISO-8859-1 bytes were re-encoded.
            assertEquals(VTT, new String(cached, StandardCharsets.UTF_8));

            player.get().findViewById(R.id.back_button).performClick();
            // The back button finishes the player rather than only pausing it.
            assertTrue(player.get().isFinishing());
        } finally {
            // Destroying the activity in finally runs even when an assertion fails, so one test's
            // player does not carry over into the next.
            player.destroy();
        }
    }

    @Test
    public void withoutASubtitleNothingIsAttachedAndThePlayerStays() {
        ActivityController<PlayerActivity> player = launchPlayer();
        try {
            // The wait lasts until both candidates have been requested, so the search for a
            // subtitle is over.
            assertTrue(Phone.until(() -> fetched.contains("/ep/ep1.srt") && fetched.contains("/ep/ep1.vtt")));
            // Settling afterwards gives a late result time to arrive before the checks run.
            Phone.settle(500);
            assertTrue(subtitles().isEmpty());
            // With no subtitle found, the media item still plays the episode URL itself.
            assertEquals(server.url("/ep/ep1.mp4").toString(), PlayerActivity.player.getCurrentMediaItem().localConfiguration.uri.toString());
            // A missing subtitle is not an error, so the player stays open.
            assertFalse(player.get().isFinishing());
        } finally {
            player.destroy();
        }
    }

    @Test
    public void eachBindingInflatesAndBindsItsLayout() {
        Context themed = new ContextThemeWrapper(app, R.style.AppTheme); // as in the app's screens
        LayoutInflater inflater = LayoutInflater.from(themed);

        FrameLayout controls = new FrameLayout(themed);
        ExoPlayerControlViewBinding controlView = ExoPlayerControlViewBinding.inflate(inflater, controls);
        // Passing a parent makes the binding's root that same parent, so these layouts attach
        // their views directly to it.
        assertSame(controls, controlView.getRoot());
        assertSame(controls.findViewById(R.id.stream_title), controlView.streamTitle);
        assertSame(controls.findViewById(R.id.back_button), controlView.backButton);

        FrameLayout playerParent = new FrameLayout(themed);
        ExoPlayerViewBinding playerView = ExoPlayerViewBinding.inflate(inflater, playerParent);
        assertSame(playerParent, playerView.getRoot());
        assertSame(playerParent.findViewById(R.id.exo_subtitles), playerView.exoSubtitles);

        FrameLayout snackbarParent = new FrameLayout(themed);
        FadingSnackbarLayoutBinding snackbar = FadingSnackbarLayoutBinding.inflate(inflater, snackbarParent);
        assertSame(snackbarParent, snackbar.getRoot());
        assertSame(snackbarParent.findViewById(R.id.snackbar_text), snackbar.snackbarText);

        // Without a parent, this binding's root is the list view itself.
        ExoStyledSettingsListBinding settings = ExoStyledSettingsListBinding.inflate(inflater);
        assertNotNull(settings.getRoot());
        assertSame(settings.getRoot(), settings.exoSettingsListview);

        FeedSectionLayoutBinding feed = FeedSectionLayoutBinding.inflate(inflater);
        // The feed section's root is the view whose id is section_container.
        assertEquals(R.id.section_container, feed.getRoot().getId());
        assertSame(feed.getRoot().findViewById(R.id.section_title), feed.sectionTitle);
        assertSame(feed.getRoot().findViewById(R.id.section_recyclerView), feed.sectionRecyclerView);
    }

    private ActivityController<PlayerActivity> launchPlayer() {
        // The URL points at the mock server, so the subtitle candidates next to it are requested
        // from it too.
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("url", server.url("/ep/ep1.mp4").toString()).putExtra("title", "Ep 1");
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    private static List<MediaItem.SubtitleConfiguration> subtitles() {
        // This reads the static player's current item, so it is valid only while a PlayerActivity
        // from launchPlayer exists.
        return PlayerActivity.player.getCurrentMediaItem().localConfiguration.subtitleConfigurations;
    }
}
