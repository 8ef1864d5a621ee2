/*
 * Activity opened from a link whose first path segment is an article id. It shows a frame
 * animation and posts that id, together with the user ID and userSlat stored in SharedPreferences,
 * to api/get_article_by_id/ on a background thread. On an "ok" answer it sends a Mixpanel event
 * and starts Show_article with the article's link, minutes, id, saved and liked flags as extras. A
 * link with no path segments finishes at once, and a fetch that returns nothing shows a toast and
 * finishes.
 */
package com.t.be.fewminutesapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Deeplink extends Activity {

    private static long SLEEP_TIME = 4;
    public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    /**
     * Preferences file holding userID and userSlat, read in both doInBackground and onPostExecute.
     */
    private static final String PREFS_NAME = "MyDataFile";
    private Activity currentActivity = this;
    final Activity active = this;
    String base_url = "";
    String url = "";
    /**
     * Set from the link before the task starts; doInBackground reads it as the id to request.
     */
    String blog_id = "0";
    String in_save = "0";
    String is_like = "0";
    String time = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deeplink);

        ImageView loadAnim = findViewById(R.id.deepLoading);
        final AnimationDrawable frameAnim = (AnimationDrawable) loadAnim.getDrawable();
        // Starting the animation from a posted runnable defers it until the view is attached,
        // since an AnimationDrawable started directly in onCreate may not animate.
        loadAnim.post(new Runnable() {
            @Override
            public void run() {
                frameAnim.start();
            }
        });

        Intent intent = getIntent();
        Resources res = getApplicationContext().getResources();
        // Must be read before the task runs, because doInBackground builds the endpoint from it.
        base_url = res.getString(R.string.app_base_url);
        Uri data = intent.getData();
        // A link without an article id has nothing to open.
        if (data == null || data.getPathSegments().isEmpty()) {
            finish();
            return;
        }
        List<String> params = data.getPathSegments();

        Log.d("getPathSegments", params.toString());
        // For a link whose path is /123/slug, params is [123, slug] and blog_id becomes "123".
        blog_id = params.get(0);

        getArticle sitetask = new getArticle();
        // Runs with no arguments; the task reads base_url and blog_id from the activity's fields.
        sitetask.execute();
    }

    /**
     * Returns the raw response body on HTTP 200 and null on any other status or error;
     * onPostExecute treats null as failure.
     */
    private class getArticle extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                final String targetURL = base_url + "api/get_article_by_id/";
                HttpPost httppost = new HttpPost(targetURL);

                // Load shared preferences
                SharedPreferences settings = currentActivity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // Defaults of 0 and "" are sent when no user has been stored yet.
                int userID = settings.getInt("userID", 0);
                String userSlat = settings.getString("userSlat", "");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(userID)));
                nameValuePairs.add(new BasicNameValuePair("userSlat", userSlat));
                nameValuePairs.add(new BasicNameValuePair("id", blog_id));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                // A non-200 status logs the code and tracks a Mixpanel event, then falls through
                // to return null.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    // The body is read into a string here, before the finally block shuts the
                    // connection manager down; reading it afterwards would fail.
                    String s=EntityUtils.toString(entity); Log.e("RESPONSE", s);
                    return s;
                } else {
                    Log.e("RESPONSE CODE", String.valueOf(response.getStatusLine().getStatusCode()));
                    MixpanelAPI mixpanel = MixpanelAPI.getInstance(currentActivity, MIXPANEL_TOKEN);
                    mixpanel.identify(String.valueOf(userID));
                    JSONObject props = new JSONObject();
                    mixpanel.track("Click to app on android", props);
                    mixpanel.flush();
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (ClientProtocolException e) {
                Log.e("log_tag", "Error in http connection " + e.getMessage());
            } catch (IOException e) {
                Log.e("log_tag", "Error in http connection " + e.getMessage());
            } finally {
                // Runs on every path, including the successful return above.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the UI thread with the body or null.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Nothing could be fetched: say so and close instead of leaving the loading animation running.
            if (result == null) {
                Toast.makeText(active, R.string.article_not_loaded, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            Log.e("onPostExecute", result);
            try {
                JSONObject json = new JSONObject(result);
                // Load shared preferences
                SharedPreferences settings = currentActivity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                int userID = settings.getInt("userID", 0);
                // A missing "answer" or "data" key throws JSONException, caught below; answers
                // other than "ok" start nothing.
                if (json.getString("answer").equals("ok")) {
                    final JSONObject jdata = json.getJSONObject("data");
                    // These locals shadow the activity fields of the same names, which keep their
                    // initial values.
                    String url = jdata.getString("article_link");
                    String time = jdata.getString("minute");
                    String blog_id = jdata.getString("id");
                    String in_save = jdata.getString("user_saved");
                    String is_like = jdata.getString("user_like");
                    MixpanelAPI mixpanel = MixpanelAPI.getInstance(active, MIXPANEL_TOKEN);
                    mixpanel.identify(String.valueOf(userID));
                    JSONObject props = new JSONObject();
                    props.put("link", url);
                    props.put("minutes", time);
                    mixpanel.track("Show Article", props);
                    mixpanel.flush();
                    // All extras are strings under the keys url, time, blog_id, in_save and
                    // is_like, and the intent carries ACTION_SEND.
                    Intent intent = new Intent(active, Show_article.class);
                    intent.putExtra("url", url);
                    intent.putExtra("time", time);
                    intent.putExtra("blog_id", blog_id);
                    intent.putExtra("in_save", in_save);
                    intent.putExtra("is_like", is_like);
                    intent.setAction(Intent.ACTION_SEND);
                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
