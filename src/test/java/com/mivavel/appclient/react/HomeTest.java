/*
 * Robolectric tests of the home screen (TomatoReactive): its manga feed with pull-to-refresh,
 * search, the own favourites, and the manga details or anime episodes they open. A MockWebServer
 * answers each request from `answers` by exact path, giving 404 when there is no entry, and
 * records every request in `received`, so tests assert on what was sent through `sent` and `body`.
 * The prefs hold the user token, uuid and a bearer value before each test builds the home.
 * Navigation is checked through the started intents, and manga details are then launched to
 * confirm the title and author shown.
 */
package com.mivavel.appclient.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivavel.appclient.Phone;
import com.mivavel.appclient.R;
import com.mivavel.appclient.adapters.FavoriteData;
import com.mivavel.appclient.adapters.FavoritesAdapter;
import com.mivavel.appclient.adapters.SearchAdapter;
import com.mivavel.appclient.adapters.SearchData;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The home: the manga feed, search, the own favourites, and the manga details they open. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Written to the prefs in setUp; the tests expect TOKEN in every body and UUID in the
     * favourites query.
     */
    private static final String TOKEN = "tok-ana", UUID = "uuid-ana";
    /**
     * Manga 3 as the feed and the details query return it; its name and author are what
     * assertDetailsOfManga3Open looks for.
     */
    private static final String MANGA_3 = "{\"id\":3,\"name\":\"Maré Alta\",\"url\":\"/m/3\",\"source_url\":\"http://src/3\","
            + "\"cover\":\"\",\"author\":\"Luísa Prado\",\"source\":2}";
    /**
     * Two sections, one holding manga 3 and one empty, so the feed RecyclerView has exactly 2
     * children. The refresh test renames "Novidades" to tell a reloaded feed apart.
     */
    private static final String FEED = "{\"status_code\":4,\"data\":[{\"title\":\"Populares\",\"mangas\":[" + MANGA_3 + "]},"
            + "{\"title\":\"Novidades\",\"mangas\":[]}]}";
    /**
     * Search and favourites data for anime 7: 12 episodes and date "2019" are shown as text.
     */
    private static final String ANIME_7 = "{\"id\":7,\"name\":\"Tomate Espacial\",\"date\":\"2019\",\"episodes\":12,\"cover\":\"null\",\"type\":\"anime\"}";
    /**
     * The search entry for manga 3, with 0 episodes and an empty date.
     */
    private static final String MANGA_RESULT = "{\"id\":3,\"name\":\"Maré Alta\",\"date\":\"\",\"episodes\":0,\"cover\":\"null\",\"type\":\"manga\"}";

    private final MockWebServer server = new MockWebServer();
    /**
     * Keyed by the full request path; a test changes an entry to change later answers.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Every request in arrival order, including those answered 404.
     */
    private final List<RecordedRequest> received = new CopyOnWriteArrayList<>();
    /**
     * The latest activity built by openHome; helpers and assertions read from it.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Recorded before the lookup, so requests to unanswered paths are still seen.
                received.add(request);
                String body = answers.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse()
                        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
            }
        });
        Phone.serve(server);
        // Besides the token and uuid, "basic-1" is stored; the feed requests must carry it as
        // "Bearer basic-1".
        RuntimeEnvironment.getApplication().getSharedPreferences(new TomatoApp().prefsName(), Context.MODE_PRIVATE).edit()
                .putString("USER_TOKEN", TOKEN).putString("USER_UUID", UUID).putString("BASIC_CR_BEARER", "basic-1").commit();
        answers.put("/manga/feed/", FEED);
        answers.put("/manga/query/", "{\"status_code\":4,\"details\":" + MANGA_3 + "}");
        // Any comments request gets an empty list, so an opened details screen loads no comments.
        answers.put("/commentsaction/", "{\"status_code\":4,\"server_timestamp\":0,\"comments\":[]}");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void feedShowsItsSectionsAndARefreshReloadsThem() throws Exception {
        openHome();
        assertTrue(Phone.until(() -> Phone.texts(home).containsAll(List.of("Populares", "Novidades", "Maré Alta"))));
        // The feed request carries the stored bearer value as its Authorization header.
        assertEquals("Bearer basic-1", sent("/manga/feed/").get(0).getHeader("Authorization"));

        // The answer is changed before the pull, so seeing "Recentes" proves a second request was
        // made and its answer shown.
        answers.put("/manga/feed/", FEED.replace("Novidades", "Recentes"));
        pullToRefresh(home.findViewById(R.id.manga_swipe_refresh));
        assertTrue(Phone.until(() -> Phone.texts(home).contains("Recentes")));
        assertEquals(2, sent("/manga/feed/").size());
        assertEquals("Bearer basic-1", sent("/manga/feed/").get(1).getHeader("Authorization"));
    }

    @Test
    public void aFailedFeedLoadStopsLoadingAndARefreshRetriesIt() throws Exception {
        // Without an entry the feed path gets a 404.
        answers.remove("/manga/feed/");
        openHome();
        SwipeRefreshLayout refresh = home.findViewById(R.id.manga_swipe_refresh);
        assertTrue(Phone.until(() -> ShadowToast.getTextOfLatestToast() != null));
        // After the failure a toast is shown, refresh stays enabled and the loading indicator is
        // hidden, so the user can pull again.
        assertTrue(refresh.isEnabled());
        assertEquals(View.GONE, home.findViewById(R.id.loading_indicator).getVisibility());

        answers.put("/manga/feed/", FEED);
        pullToRefresh(refresh);
        assertTrue(Phone.until(() -> Phone.texts(home).contains("Populares")));
    }

    @Test
    public void aFeedMangaOpensItsDetails() throws Exception {
        openHome();
        RecyclerView feed = home.findViewById(R.id.feed_rv);
        // Two children, one per feed section; the first item of the first section is manga 3.
        assertTrue(Phone.until(() -> feed.getChildCount() == 2));
        ((RecyclerView) feed.getChildAt(0).findViewById(R.id.section_recyclerView)).getChildAt(0).performClick();
        assertDetailsOfManga3Open();
    }

    @Test
    public void searchListsItsResultsAndAnAnimeOpensItsEpisodes() throws Exception {
        answers.put("/search/", "{\"status_code\":4,\"results\":[" + ANIME_7 + "," + MANGA_RESULT + "]}");
        // The query is typed with surrounding spaces and must be sent trimmed.
        ListView results = search(" tomate ");
        JSONObject sent = body(sent("/search/").get(0));
        assertEquals(TOKEN, sent.getString("token"));
        assertEquals("tomate", sent.getString("query"));
        // Each result shows its date, its episode count as "12 episódios" and its type label:
        // "Anime" or "Mangá".
        assertTrue(Phone.texts(home).containsAll(List.of("Tomate Espacial", "2019", "12 episódios", "Anime", "Maré Alta", "Mangá")));

        results.getChildAt(0).findViewById(R.id.resultItem).performClick();
        Intent started = started();
        assertEquals(EpisodesHandler.class.getName(), started.getComponent().getClassName());
        // -1 as the default makes a missing extra fail the check rather than match.
        assertEquals(7, started.getIntExtra("ANIMEID", -1));
    }

    @Test
    public void aMangaFromSearchIsQueriedAndOpensItsDetails() throws Exception {
        answers.put("/search/", "{\"status_code\":4,\"results\":[" + MANGA_RESULT + "]}");
        // A manga result does not open directly; it first queries /manga/query/ for id 3, and the
        // details screen follows from that answer.
        search("maré").getChildAt(0).findViewById(R.id.resultItem).performClick();
        JSONObject sent = body(sent("/manga/query/").get(0));
        assertEquals(TOKEN, sent.getString("token"));
        assertEquals(3, sent.getInt("id"));
        assertDetailsOfManga3Open();
    }

    @Test
    public void ownFavouritesAreListedAndATitleOpensItsEpisodesOrDetails() throws Exception {
        // Favourites are listed in the server's order: row 0 is manga 3 and row 1 is anime 7.
        ListView list = openFavorites();
        JSONObject sent = body(sent("/favoritesquery/").get(0));
        assertEquals(UUID, sent.getString("uuid"));
        assertEquals(TOKEN, sent.getString("token"));
        assertTrue(Phone.texts(home).containsAll(List.of("Maré Alta", "Mangá", "Tomate Espacial", "2019", "12 episódios")));
        // The loading indicator is hidden once the list is shown.
        assertEquals(View.GONE, home.findViewById(R.id.favorites_loading).getVisibility());

        list.getChildAt(1).findViewById(R.id.title).performClick();
        // An anime title starts the episodes screen at once, without a server query.
        Intent episodes = Phone.nextStarted();
        assertEquals(EpisodesHandler.class.getName(), episodes.getComponent().getClassName());
        assertEquals(7, episodes.getIntExtra("ANIMEID", 0));

        list.getChildAt(0).findViewById(R.id.title).performClick();
        // A manga title goes through /manga/query/ first, as in search.
        assertEquals(3, body(sent("/manga/query/").get(0)).getInt("id"));
        assertDetailsOfManga3Open();
    }

    @Test
    public void removingAFavouriteSendsTheRemovalAndDropsTheRow() throws Exception {
        answers.put("/favoritesaction/", "{\"status_code\":4}");
        ListView list = openFavorites();
        // Row 1 is anime 7. The removal body carries its id as "animeid" and its type, "anime".
        list.getChildAt(1).findViewById(R.id.delete_icon).performClick();
        JSONObject sent = body(sent("/favoritesaction/").get(0));
        assertEquals("remove", sent.getString("action"));
        assertEquals(7, sent.getInt("animeid"));
        assertEquals("anime", sent.getString("type"));
        assertEquals(TOKEN, sent.getString("token"));
        assertTrue(Phone.until(() -> list.getAdapter().getCount() == 1));
        // Lays out the ListView children again after the removal, so the screen texts show the
        // shortened list.
        shadowOf(list).populateItems();
        assertFalse(Phone.texts(home).contains("Tomate Espacial"));
        assertTrue(Phone.texts(home).contains("Maré Alta"));
        // The toast joins the removed message and the title with a space.
        assertEquals(home.getString(R.string.you_removed) + " Tomate Espacial", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeleteTappedAfterAnotherRemovalRemovesItsOwnFavourite() throws Exception {
        answers.put("/favoritesaction/", "{\"status_code\":4}");
        ListView list = openFavorites();
        // The second row's view is kept from before the first removal. Once the first favourite is
        // gone, its delete must still remove its own favourite, which now sits at position 0, and
        // the list must reach 0 items and show the placeholder.
        View second = list.getChildAt(1);
        list.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        assertTrue(Phone.until(() -> list.getAdapter().getCount() == 1));
        second.findViewById(R.id.delete_icon).performClick();
        assertTrue(Phone.until(() -> list.getAdapter().getCount() == 0));
        assertEquals(View.VISIBLE, home.findViewById(R.id.favorites_nothing_yet).getVisibility());
    }

    @Test
    public void theListAdaptersTakeAnEmptyListAndFollowChangesToTheirData() {
        openHome();
        ListView list = new ListView(home);
        ArrayList<FavoriteData> favorites = new ArrayList<>();
        // The adapters are built over lists the test changes afterwards, starting empty. For
        // FavoritesAdapter one item is added, the adapter is set again, and removeItem(0) must
        // leave the ListView with 0 items.
        FavoritesAdapter favoritesAdapter = new FavoritesAdapter(home, favorites, null, list, null, UUID, TOKEN, false);
        list.setAdapter(favoritesAdapter);
        favorites.add(new FavoriteData(7, "Tomate Espacial", "2019", "", 12, "anime"));
        list.setAdapter(favoritesAdapter);
        favoritesAdapter.removeItem(0);
        assertEquals(0, list.getCount());

        ArrayList<SearchData> results = new ArrayList<>();
        SearchAdapter searchAdapter = new SearchAdapter(home, results);
        list.setAdapter(searchAdapter);
        results.add(new SearchData(7, "Tomate Espacial", "2019", 12, "null", "anime"));
        searchAdapter.notifyDataSetChanged();
        View row = searchAdapter.getView(0, null, list);
        // After clearAdapter a manga result is added and the earlier anime row is passed back as
        // the convert view. The row must show the new title and hide the episode count, which the
        // manga, with 0 episodes, does not show.
        searchAdapter.clearAdapter();
        results.add(new SearchData(3, "Maré Alta", "", 0, "null", "manga"));
        searchAdapter.notifyDataSetChanged();
        row = searchAdapter.getView(0, row, list);
        assertEquals("Maré Alta", ((TextView) row.findViewById(R.id.result_title)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.result_episodes).getVisibility());
    }

    @Test
    public void feedAnswerOtherThan4ShowsAnErrorAndClosesTheApp() {
        // Any feed status other than 4 here closes the home after the connection error toast,
        // unlike a failed request, which leaves it open for a retry.
        answers.put("/manga/feed/", "{\"status_code\":3}");
        openHome();
        assertTrue(Phone.until(home::isFinishing));
        assertEquals(home.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptySearchAndAnEmptyFavouritesListShowTheirPlaceholders() {
        answers.put("/search/", "{\"status_code\":4,\"results\":[]}");
        answers.put("/favoritesquery/", "{\"status_code\":4,\"list\":[]}");
        openHome();
        home.findViewById(R.id.home_search_button).performClick();
        ((EditText) home.findViewById(R.id.search_field)).setText("zzz");
        home.findViewById(R.id.search_button).performClick();
        // An empty result list shows the empty view and sets no adapter.
        assertTrue(Phone.until(() -> home.findViewById(R.id.search_empty).getVisibility() == View.VISIBLE));
        assertNull(((ListView) home.findViewById(R.id.search_results)).getAdapter());

        home.findViewById(R.id.home_favorites_button).performClick();
        assertTrue(Phone.until(() -> home.findViewById(R.id.favorites_nothing_yet).getVisibility() == View.VISIBLE));
        assertTrue(Phone.texts(home).contains(home.getString(R.string.favorites_nothing_yet)));
    }

    /**
     * Opens the home, types the query into the search field and taps search, then waits for
     * results. populateItems is needed because Robolectric does not lay out ListView children, and
     * the tests call getChildAt.
     */
    private ListView search(String query) {
        openHome();
        home.findViewById(R.id.home_search_button).performClick();
        ((EditText) home.findViewById(R.id.search_field)).setText(query);
        home.findViewById(R.id.search_button).performClick();
        ListView results = home.findViewById(R.id.search_results);
        assertTrue(Phone.until(() -> results.getAdapter() != null));
        shadowOf(results).populateItems();
        return results;
    }

    private ListView openFavorites() {
        // Manga 3 first and anime 7 second, with date null for the manga; the tests rely on this
        // row order.
        answers.put("/favoritesquery/", "{\"status_code\":4,\"list\":[{\"id\":3,\"name\":\"Maré Alta\",\"image\":\"\","
                + "\"episodes\":0,\"date\":null,\"type\":\"manga\"},{\"id\":7,\"name\":\"Tomate Espacial\","
                + "\"image\":\"\",\"episodes\":12,\"date\":\"2019\",\"type\":\"anime\"}]}");
        openHome();
        // The favourites are queried only once their tab is opened.
        home.findViewById(R.id.home_favorites_button).performClick();
        ListView list = home.findViewById(R.id.favorites_listview);
        assertTrue(Phone.until(() -> list.getAdapter() != null));
        shadowOf(list).populateItems();
        return list;
    }

    /** The started screen is the details of manga 3; launched, it shows its title and author. */
    private void assertDetailsOfManga3Open() throws Exception {
        // Launches the intent the app started, so the details screen loads manga 3 through
        // /manga/query/ and shows its fields.
        Activity details = Phone.launch(started());
        assertTrue(details instanceof DetailsActivity);
        assertEquals("Maré Alta", ((TextView) details.findViewById(R.id.details_title)).getText().toString());
        assertEquals("Luísa Prado", ((TextView) details.findViewById(R.id.details_author)).getText().toString());
    }

    /** The next screen the app starts, waited for. */
    private static Intent started() {
        // A one-slot array, because the lambda can only capture an effectively final local; each
        // poll stores the latest started intent there.
        Intent[] next = new Intent[1];
        assertTrue("a screen was started", Phone.until(() -> (next[0] = Phone.nextStarted()) != null));
        return next[0];
    }

    private void openHome() {
        home = Robolectric.buildActivity(TomatoReactive.class).setup().get();
    }

    /**
     * Waits until at least one request to `path` has arrived, then returns all of them in arrival
     * order. The wait's result is not checked, so a request that never comes shows up as an empty
     * list and an index error at get(0).
     */
    private List<RecordedRequest> sent(String path) {
        Phone.until(() -> received.stream().anyMatch(r -> path.equals(r.getPath())));
        return received.stream().filter(r -> path.equals(r.getPath())).collect(Collectors.toList());
    }

    private static JSONObject body(RecordedRequest request) throws Exception {
        // clone() reads a copy of the recorded body buffer, since readUtf8 consumes what it reads;
        // the same request can then be read again.
        return new JSONObject(request.getBody().clone().readUtf8());
    }

    /**
     * A finger pulls the feed down past the refresh distance. The spinner then settles with a view
     * animation whose end starts the refresh; Robolectric does not draw, so that end is called here.
     */
    private static void pullToRefresh(SwipeRefreshLayout view) throws Exception {
        // All events share one timestamp. The finger goes down at y 10, moves in 20 px steps from
        // 20 to 1000 (50 moves) and lifts at 1000, well past the refresh distance.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1000; y += 20) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1000, 0));
        assertTrue("the pull was taken as a refresh", view.isRefreshing());
        // onAnimationEnd is not public, so it is called by reflection on each child that still has
        // an animation; that is how the spinner's animation end, and so the refresh, is reached.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i).getAnimation() != null) animationEnd.invoke(view.getChildAt(i));
        }
    }
}
