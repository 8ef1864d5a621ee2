/*
 * Shows the articles of one category. onCreate reads the server base URL and the category extra,
 * then starts getArticles. getArticles posts the stored user ID, userSlat and category to
 * api/get_articles/ off the main thread. Its onPostExecute turns the JSON reply into ListViewItem
 * objects and sets them, through CustomListViewAdapter, on the articles list. open_article then
 * passes a tapped article's link, time, id and saved/liked flags to Show_article. base_url and
 * category must be set before the task starts, because doInBackground reads them.
 */
package com.t.be.fewminutesapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Article list of the category given as the "category" extra, loaded from the app's server.
 */
public class MyActivity extends Activity {

    /**
     * Name of the SharedPreferences file that the user's ID and userSlat are read from in
     * doInBackground.
     */
    private static final String PREFS_NAME = "MyDataFile";
    String base_url = "";
    /**
     * Null when the intent has no category extra; it is sent to the server as it stands.
     */
    String category = "";

    /**
     * One article row as read from the server JSON; each field holds getString's text form of the
     * JSON value, so numbers and flags arrive as strings such as "1".
     */
    static class ListViewItem {
        String adsView;
        String itemID;
        String itemlink;
        String itemUserSaved;
        String itemUserLike;
        String itemMinute;
        String itemTitle;
        String itemSiteName;
        String itemDate;
        String itemImageUrl;
        String itemTweets;
        String itemShares;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);

        base_url = getResources().getString(R.string.app_base_url);
        category = getIntent().getStringExtra("category");
        // The task runs off the main thread, so the list has no adapter until onPostExecute sets
        // one.
        new getArticles().execute();
    }

    /**
     * Layout onClick of a row's image, title and row: their tag is the adapter's JSON.
     */
    public void open_article(View view) {
        try {
            // The tag is parsed on every tap. If any of the five keys is missing, JSONException is
            // thrown and only printed, so no screen opens.
            JSONObject tag = new JSONObject((String) view.getTag());
            Intent intent = new Intent(this, Show_article.class);
            intent.putExtra("url", tag.getString("link"));
            intent.putExtra("time", tag.getString("time"));
            intent.putExtra("blog_id", tag.getString("blog_id"));
            intent.putExtra("in_save", tag.getString("in_save"));
            intent.putExtra("is_like", tag.getString("is_like"));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Its String result is the raw response body, or null after a non-200 status or an I/O error.
     */
    private class getArticles extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(base_url + "api/get_articles/");
                // With no stored values the request still goes out, with userID 0 and an empty
                // userSlat.
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(settings.getInt("userID", 0))));
                nameValuePairs.add(new BasicNameValuePair("userSlat", settings.getString("userSlat", "")));
                nameValuePairs.add(new BasicNameValuePair("category", category));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                // Only a 200 reply's body is returned; any other status is logged and then falls
                // through to the final null.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return EntityUtils.toString(response.getEntity());
                }
                Log.e("RESPONSE CODE", String.valueOf(response.getStatusLine().getStatusCode()));
            } catch (IOException e) {
                Log.e("log_tag", "Error in http connection " + e.getMessage());
            } finally {
                // This also runs after a successful read, which is harmless because the body has
                // already been copied into a String.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed request leaves the list with no adapter, and the user is not told.
            if (result == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                // Any answer other than ok leaves the list untouched; a reply with no answer key
                // throws and is only printed.
                if (!json.getString("answer").equals("ok")) {
                    return;
                }
                JSONArray data = json.getJSONArray("data");
                List<ListViewItem> items = new ArrayList<ListViewItem>();
                // Each article must have all ten keys read below. One missing key throws
                // JSONException, which drops the whole list, not just that row.
                for (int i = 0; i < data.length(); i++) {
                    JSONObject article = data.getJSONObject(i);
                    ListViewItem item = new ListViewItem();
                    item.adsView = article.getString("ads");
                    item.itemID = article.getString("id");
                    item.itemlink = article.getString("article_link");
                    item.itemUserSaved = article.getString("user_saved");
                    item.itemUserLike = article.getString("user_like");
                    item.itemMinute = article.getString("minute");
                    item.itemTitle = article.getString("title");
                    item.itemSiteName = article.getString("site_name");
                    item.itemDate = article.getString("date");
                    item.itemImageUrl = article.getString("image");
                    items.add(item);
                }
                ListView list = findViewById(R.id.articles);
                // MyActivity.this is needed here because this refers to the AsyncTask.
                list.setAdapter(new CustomListViewAdapter(MyActivity.this, items));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
