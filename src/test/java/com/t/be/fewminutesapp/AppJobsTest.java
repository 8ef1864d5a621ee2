/*
 * Robolectric tests that drive each screen against the local AppServer on the port of
 * app_base_url. Before each test the server starts and AsyncTask work is made to run inline. Once
 * start() has idled the main looper, each screen's network results are already showing. Each test
 * then checks views and the next started Intent through shadows. The expected titles, counts and
 * extras come from the server's articles.tsv, so editing that file changes what these tests must
 * assert.
 */
package com.t.be.fewminutesapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        String baseUrl = RuntimeEnvironment.getApplication().getString(R.string.app_base_url);
        server = AppServer.start(Uri.parse(baseUrl).getPort());
        // Runnable::run makes getArticles' HTTP call run during setup(), not on a background
        // executor. Without it, the adapter could still be missing when the test asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // A zero delay closes the listener at once, so the next test's startServer can bind the
        // same port again.
        server.stop(0);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the work posted to the main thread, such as onPostExecute, so results are on screen
        // before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent deepLink(String id) {
        // Host and port are fixed and match AppServer.PORT; only the path carries the article id,
        // so deepLink("") gives a link with an empty path.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8917/" + id));
    }

    /**
     * Checks that the intent targets Show_article and carries the five extras that open_article
     * copies from a row's tag, each compared as a string.
     */
    private static void assertArticle(Intent started, String url, String time, String id, String saved, String liked) {
        assertEquals(Show_article.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("url"));
        assertEquals(time, started.getStringExtra("time"));
        assertEquals(id, started.getStringExtra("blog_id"));
        assertEquals(saved, started.getStringExtra("in_save"));
        assertEquals(liked, started.getStringExtra("is_like"));
    }

    @Test
    public void entryScreenAnimatesAndOpensCategories() {
        First_page page = start(First_page.class, null);
        assertEquals(R.anim.pull_in_up, shadowOf(page).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.push_out_down, shadowOf(page).getPendingTransitionExitAnimationResourceId());
        page.findViewById(R.id.categories_button).performClick();
        assertEquals(Selcet_categoriy.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickingCategoryOpensItsList() {
        Selcet_categoriy choice = start(Selcet_categoriy.class, null);
        // Position 1 must be science, so the order of the entries in R.id.categories matters.
        shadowOf((ListView) choice.findViewById(R.id.categories)).performItemClick(1);
        Intent started = shadowOf(choice).getNextStartedActivity();
        assertEquals(MyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("science", started.getStringExtra("category"));
    }

    @Test
    public void articleListShowsCategoryAndOpensTappedRow() {
        MyActivity list = start(MyActivity.class, new Intent().putExtra("category", "news"));
        ListView listView = list.findViewById(R.id.articles);
        ListAdapter adapter = listView.getAdapter();
        // The news rows come from articles.tsv; the row at position 2 is expected to be an ad, so
        // its minute and like/time views are gone.
        assertEquals(3, adapter.getCount());
        View row = adapter.getView(1, null, listView);
        TextView title = row.findViewById(R.id.textTitle);
        assertEquals("Why trains run late in winter", title.getText().toString());
        assertEquals("5 Min", ((TextView) row.findViewById(R.id.itemMinute)).getText().toString());
        assertEquals("Rail Notes, 5 hours", ((TextView) row.findViewById(R.id.itemTimeBefore)).getText().toString());
        View ad = adapter.getView(2, null, listView);
        assertEquals(View.GONE, ad.findViewById(R.id.itemMinute).getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.likeTimeBox).getVisibility());

        // Tapping the title, not the whole row, relies on the title view carrying the same JSON
        // tag that open_article reads.
        title.performClick();
        assertArticle(shadowOf(list).getNextStartedActivity(),
                "https://www.example.org/news/late-trains", "5", "2", "1", "0");
    }

    @Test
    public void articleScreenLoadsUrl() {
        Show_article article = start(Show_article.class, new Intent().putExtra("url", "https://www.example.org/a"));
        assertEquals("https://www.example.org/a",
                shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void deepLinkOpensArticle() {
        Deeplink link = start(Deeplink.class, deepLink("5"));
        assertArticle(shadowOf(link).getNextStartedActivity(),
                "https://www.example.org/science/microscope", "7", "5", "1", "1");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Show Article")));
    }

    @Test
    public void deepLinkErrorsOpenNothing() {
        // Neither an unknown numeric id (99) nor a non-numeric id may open anything; the log check
        // looks through the messages logged so far in this test.
        assertNull(shadowOf(start(Deeplink.class, deepLink("99"))).getNextStartedActivity());
        assertNull(shadowOf(start(Deeplink.class, deepLink("abc"))).getNextStartedActivity());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Click to app on android")));
        // An empty path and an intent with no data must both finish the screen straight away.
        assertTrue(start(Deeplink.class, deepLink("")).isFinishing());
        assertTrue(start(Deeplink.class, new Intent()).isFinishing());
    }
}
