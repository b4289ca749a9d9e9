/*
 * Robolectric tests of the comment list under an anime (EpisodesHandler) and a manga
 * (DetailsActivity), run against a MockWebServer that stands in for the comments endpoint. Each
 * request body is parsed as JSON, kept in `sent` in arrival order, and answered by the function
 * stored in `answers` under its "action" field, so a test swaps an answer before it opens a screen
 * or taps a control. Requests to /anime/query/ get a fixed empty-episode answer and are not
 * recorded, so `sent.get(0)` is always the first comments query. The shared prefs hold token "tok"
 * and uuid ME, which decides which comment counts as the user's own.
 */
package com.mivavel.appclient.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavel.appclient.Phone;
import com.mivavel.appclient.R;
import com.mivavel.appclient.manga.core.model.Manga;
import com.mivavel.appclient.manga.core.model.MangaSource;
import com.mivavel.appclient.manga.details.ui.DetailsActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The comments under an anime (and a manga): ages, badges, like, delete, replies. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    /**
     * ME is the uuid written to the prefs and given to comment 12, so only that comment is the
     * user's own. NOW is the server_timestamp of every answer and the base of every comment
     * timestamp, so the ages shown do not depend on the clock.
     */
    private static final String ME = "uuid-me", NOW = "1700000000";

    /**
     * A fresh server per test instance; tearDown shuts it down.
     */
    private final MockWebServer server = new MockWebServer();
    /** The bodies sent to /commentsaction/, in order. */
    private final List<JSONObject> sent = new CopyOnWriteArrayList<>();
    /** The answer to each /commentsaction/ action; "query" defaults to the comments below. */
    private final Map<String, Function<JSONObject, String>> answers = new ConcurrentHashMap<>();
    /**
     * The application context, used for prefs, resources, colours and the clipboard.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Default comments, shown in this order as rows 0, 1 and 2: a moderator with one reply,
        // posted 2 hours before NOW; the own comment, 90000 s (25 hours) before NOW; and a
        // supporter's comment, 3 × 2592000 s (three 30-day months) before NOW.
        answers.put("query", body -> answer(comment(11, "bruno", "Bruno", false, true, "Sem spoilers", 2, true, Integer.parseInt(NOW) - 7200,
                        "{\"comment_text\":\"Concordo\",\"user_picture\":null}"),
                comment(12, ME, "Eu", false, false, "Meu comentário", 0, false, Integer.parseInt(NOW) - 90000, "null"),
                comment(13, "carla", "Carla", true, false, "Gostei", 5, false, Integer.parseInt(NOW) - 3 * 2592000, "null")));
        // A body that is not JSON, or an action with no entry in `answers` (null function, so a
        // NullPointerException), lands in the catch and gets a 500.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    JSONObject body = new JSONObject(request.getBody().readUtf8());
                    if (request.getPath().equals("/anime/query/")) {
                        return new MockResponse().setBody("{\"status_code\":4,\"id\":1,\"name\":\"Anime\",\"cover\":null,\"episodes\":[]}");
                    }
                    // Recorded before answering, so a test sees the request even if its answer
                    // function throws.
                    sent.add(body);
                    return new MockResponse().setBody(answers.get(body.getString("action")).apply(body));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        Phone.serve(server);
        // commit() rather than apply(), so the token and uuid are written before any screen below
        // reads them.
        app.getSharedPreferences(new TomatoApp().prefsName(), Context.MODE_PRIVATE).edit()
                .putString("USER_TOKEN", "tok").putString("USER_UUID", ME).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void theAnimesCommentsShowWithTheirAgesAndBadges() throws Exception {
        ListView list = openAnimeComments();
        // The first recorded body is the list query, sent as soon as the anime screen opens.
        JSONObject query = sent.get(0);
        assertEquals("tok", query.getString("token"));
        // 5 is the ANIMEID extra passed by openAnimeComments; an anime query carries no "manga"
        // key.
        assertEquals(5, query.getInt("animeid"));
        assertFalse(query.has("manga"));

        View moderator = row(list, 0), own = row(list, 1), supporter = row(list, 2);
        assertEquals("Bruno", text(moderator, R.id.commenter_user_name));
        // 7200 s before NOW shows as 2 hours.
        assertEquals("2 hora(s) atrás", text(moderator, R.id.commenter_date));
        assertEquals("Moderador", text(moderator, R.id.commenter_tag));
        assertEquals(View.VISIBLE, moderator.findViewById(R.id.commenter_badge_moderator).getVisibility());
        assertEquals("Concordo", text(moderator, R.id.reply_text));
        assertEquals(View.VISIBLE, moderator.findViewById(R.id.reply_container).getVisibility());

        // 90000 s is 25 hours, which shows as "ontem" rather than an hour count.
        assertEquals("ontem", text(own, R.id.commenter_date));
        // Neither supporter nor moderator, so the own comment has no tag.
        assertEquals(View.GONE, own.findViewById(R.id.commenter_tag).getVisibility());

        // 7776000 s is 3 × 2592000, shown as 3 months.
        assertEquals("3 mês(es) atrás", text(supporter, R.id.commenter_date));
        assertEquals("Apoiador", text(supporter, R.id.commenter_tag));
        assertEquals(View.GONE, supporter.findViewById(R.id.commenter_badge_moderator).getVisibility());
        assertEquals("5", text(supporter, R.id.commentLikesCount));
    }

    @Test
    public void aRowRecycledForAnotherCommentShowsOnlyThatCommentsState() {
        ListView list = openAnimeComments();
        View row = list.getAdapter().getView(1, row(list, 0), list);
        assertEquals("Eu", text(row, R.id.commenter_user_name));
        assertEquals(View.GONE, row.findViewById(R.id.commenter_tag).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.commenter_badge_moderator).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.reply_container).getVisibility());
        // The own comment's text colour must equal its name colour, so no colour carries over from
        // the moderator's row.
        assertEquals(((TextView) row.findViewById(R.id.commenter_text)).getCurrentTextColor(),
                ((TextView) row.findViewById(R.id.commenter_user_name)).getCurrentTextColor());
        // Comment 12 is not liked, so the icon must be the outline heart even though it reuses
        // another row's button.
        assertEquals(R.drawable.baseline_favorite_border_24,
                shadowOf(((ImageButton) row.findViewById(R.id.likeCommentIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aMangasCommentsAreQueriedAsMangaAndNoneShowTheEmptyText() throws Exception {
        // With no comments, `answer()` yields an empty "comments" array.
        answers.put("query", body -> answer());
        // Manga id 3 is what the query must send as "mangaid".
        Manga manga = new Manga(3, "Manga", null, "", "", 0f, false, "", null, null, Collections.emptySet(), null, "Autor", null, MangaSource.TOMATOANIMES);
        Activity screen = Robolectric.buildActivity(DetailsActivity.class, DetailsActivity.Companion.newIntent(app, manga)).setup().get();
        View empty = screen.findViewById(R.id.comments_empty);
        assertTrue(Phone.until(() -> empty.getVisibility() == View.VISIBLE));

        assertEquals(3, sent.get(0).getInt("mangaid"));
        assertTrue(sent.get(0).getBoolean("manga"));
        // With zero comments no adapter is set; only the empty view is shown.
        assertNull(((ListView) screen.findViewById(R.id.comments_list)).getAdapter());
    }

    @Test
    public void aLikeThenAnUnlikeToggleTheCountAndColour() throws Exception {
        // Every like or unlike is answered with status 4.
        answers.put("likeaction", body -> "{\"status_code\":4}");
        // Row 2 is Carla's comment: 5 likes, not liked. The same view is kept for both clicks,
        // because `row` inflates a new one on each call.
        View row = row(openAnimeComments(), 2);
        TextView count = row.findViewById(R.id.commentLikesCount);

        row.findViewById(R.id.likeCommentIcon).performClick();
        // Liking raises 5 to 6 and switches to the active colour; the request is sent.get(1),
        // since index 0 is the list query.
        assertTrue(Phone.until(() -> count.getText().toString().equals("6")));
        assertEquals(app.getColor(R.color.likeColorActive), count.getCurrentTextColor());
        assertEquals("likeaction", sent.get(1).getString("action"));
        assertEquals(13, sent.get(1).getInt("comment_target_id_raw"));
        assertEquals("tok", sent.get(1).getString("token"));

        row.findViewById(R.id.likeCommentIcon).performClick();
        // A second click on the same row undoes the like, so the count goes back from 6 to 5 and
        // the colour to normal.
        assertTrue(Phone.until(() -> count.getText().toString().equals("5")));
        assertEquals(app.getColor(R.color.likeColorNormal), count.getCurrentTextColor());
        assertEquals(13, sent.get(2).getInt("comment_target_id_raw"));
    }

    @Test
    public void onlyTheOwnCommentCanBeDeletedAndItsRowGoes() throws Exception {
        answers.put("remove", body -> "{\"status_code\":4}");
        ListView list = openAnimeComments();

        // The long press must return true; otherwise releasing the finger would also count as a
        // click and open the reply sheet.
        assertTrue("the long press is consumed, so lifting opens no reply sheet",
                row(list, 0).findViewById(R.id.comment_container).performLongClick());
        // Row 0 belongs to "bruno", not ME, so its sheet hides the delete button.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.deleteButton).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // Row 1 is comment 12, whose uuid is ME, so the delete button is shown.
        row(list, 1).findViewById(R.id.comment_container).performLongClick();
        View delete = ShadowDialog.getLatestDialog().findViewById(R.id.deleteButton);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // After the server confirms, the row is dropped from the adapter: 3 rows become 2.
        assertTrue(Phone.until(() -> list.getAdapter().getCount() == 2));

        assertEquals("remove", sent.get(1).getString("action"));
        assertEquals(12, sent.get(1).getInt("comment_id"));
        // The remaining rows keep their order, so the other two shift up around the removed middle
        // one.
        assertEquals("Bruno", text(row(list, 0), R.id.commenter_user_name));
        assertEquals("Carla", text(row(list, 1), R.id.commenter_user_name));
    }

    @Test
    public void theLongPressSheetCopiesAndReportsAComment() {
        ListView list = openAnimeComments();
        row(list, 0).findViewById(R.id.comment_container).performLongClick();
        Dialog sheet = ShadowDialog.getLatestDialog();

        sheet.findViewById(R.id.reportButton).performClick();
        // The report button opens the report URL from resources as an ACTION_VIEW intent.
        Intent report = Phone.nextStarted();
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        assertEquals(app.getString(R.string.discord_report_url), report.getDataString());

        sheet.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the comment's own text (row 0, "Sem spoilers") on the clipboard, shows the
        // copied toast and closes the sheet.
        assertEquals("Sem spoilers", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copied_transfer), ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void aReplyIsPostedAndTheRepliesReloadedButAnEmptyOneIsNotSent() throws Exception {
        // The server's reply list, starting with reply 31. "add" appends to it, so the next
        // "queryreplies" returns the new reply too.
        List<String> replies = new CopyOnWriteArrayList<>(Collections.singletonList(
                comment(31, "bruno", "Bruno", false, true, "Primeira resposta", 0, false, Integer.parseInt(NOW) - 60, "null")));
        answers.put("queryreplies", body -> answer(replies.toArray(new String[0])));
        answers.put("add", body -> {
            // The stored reply takes whatever text the app sent, so the later row check proves the
            // sent text is the text shown.
            replies.add(comment(32, ME, "Eu", false, false, body.optString("comment_text_raw"), 0, false, Integer.parseInt(NOW), "null"));
            return "{\"status_code\":4}";
        });
        ListView list = openAnimeComments();

        // A plain click, unlike the long press, opens the reply sheet and queries the replies of
        // comment 11.
        row(list, 0).findViewById(R.id.comment_container).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView replyList = sheet.findViewById(R.id.listview_reply);
        assertTrue(Phone.until(() -> replyList.getAdapter() != null));
        assertEquals("queryreplies", sent.get(1).getString("action"));
        assertEquals(11, sent.get(1).getInt("comment_id"));
        assertEquals("Primeira resposta", text(row(replyList, 0), R.id.commenter_text));

        EditText input = sheet.findViewById(R.id.user_comment_editText);
        input.setText("   ");
        sheet.findViewById(R.id.user_comment_postButton).performClick();
        // A blank text must send nothing. After letting the app run (Phone.settle), only the list
        // query and the replies query have been recorded.
        Phone.settle(300);
        assertEquals(2, sent.size());

        input.setText(" Boa! ");
        sheet.findViewById(R.id.user_comment_postButton).performClick();
        // " Boa! " is sent trimmed as "Boa!", with comment_reply_to 11. The replies are then
        // queried again (sent.get(3)) and now count 2.
        assertTrue(Phone.until(() -> replyList.getAdapter().getCount() == 2));
        JSONObject add = sent.get(2);
        assertEquals("add", add.getString("action"));
        assertEquals("Boa!", add.getString("comment_text_raw"));
        assertEquals(11, add.getInt("comment_reply_to"));
        assertEquals("queryreplies", sent.get(3).getString("action"));
        assertEquals("Boa!", text(row(replyList, 1), R.id.commenter_text));
        // The input is cleared once the reply is posted.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void aCommentsAnswerOf13ShowsAnimeNotFound() {
        // Status 13 is the only answer here; no comments list follows.
        answers.put("query", body -> "{\"status_code\":13}");
        Activity screen = Robolectric.buildActivity(EpisodesHandler.class, new Intent(app, EpisodesHandler.class).putExtra("ANIMEID", 5)).setup().get();
        assertTrue(Phone.until(() -> ShadowToast.getTextOfLatestToast() != null));

        assertEquals(app.getString(R.string.anime_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) screen.findViewById(R.id.comments_list)).getAdapter());
        // Unlike the feed error in HomeTest, this answer keeps the screen open.
        assertFalse(screen.isFinishing());
    }

    private ListView openAnimeComments() {
        // Opens the anime screen for id 5, the id every comments query above must carry. It
        // returns once the list has an adapter, which happens only after the query is answered.
        Activity screen = Robolectric.buildActivity(EpisodesHandler.class, new Intent(app, EpisodesHandler.class).putExtra("ANIMEID", 5)).setup().get();
        ListView list = screen.findViewById(R.id.comments_list);
        assertTrue(Phone.until(() -> list.getAdapter() != null));
        return list;
    }

    /** A row as the list draws it. */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * With no arguments this yields an empty "comments" array, which the manga test uses for the
     * empty state.
     */
    private static String answer(String... comments) {
        return "{\"status_code\":4,\"server_timestamp\":" + NOW + ",\"comments\":[" + String.join(",", comments) + "]}";
    }

    /**
     * Builds one comment's JSON by plain string joining; `text` and `name` are not escaped, so
     * they must hold no quote or backslash. `reply` is inserted raw: either "null" or a whole JSON
     * object. Picture is always null and edited always false.
     */
    private static String comment(int id, String uuid, String name, boolean supporter, boolean moderator, String text,
                                  int likes, boolean liked, int timestamp, String reply) {
        return "{\"comment_id\":" + id + ",\"user_uuid\":\"" + uuid + "\",\"user_name\":\"" + name + "\",\"user_picture\":null,"
                + "\"user_supporter\":" + supporter + ",\"user_moderator\":" + moderator + ",\"comment_text\":\"" + text + "\","
                + "\"comment_edited\":false,\"comment_liked\":" + liked + ",\"comment_likes\":" + likes
                + ",\"comment_timestamp\":" + timestamp + ",\"comment_reply\":" + reply + "}";
    }
}
