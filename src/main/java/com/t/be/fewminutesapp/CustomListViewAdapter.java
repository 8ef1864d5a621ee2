/*
 * Supplies the rows of an Android list from a list of article items, inflating item_row only when
 * no recycled view is given and caching the row's child views in a holder kept as the row's tag.
 * Each getView call fills in the title, minutes, site and date, and loads the article image by URL
 * through UrlImageViewHelper. It also attaches a JSON string describing the article to the image,
 * the title and the row, so a click on any of them can recover the article. Rows marked as ads
 * hide the minute label and the like/time box. Three AsyncTask inner classes each fetch one value
 * over HTTP in the background and write it into a view on the UI thread; their setters must be
 * called before execute, because onPostExecute uses the fields they set.
 */
package com.t.be.fewminutesapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomListViewAdapter extends BaseAdapter {

    Activity currentActivity;
    /**
     * Read from the app_base_url string resource in the constructor.
     */
    String base_url = "";
    List<MyActivity.ListViewItem> items;
    LayoutInflater inflater;
    /**
     * Result slot shared by every LoadImage task: doInBackground stores the decoded image here and
     * then returns it.
     */
    Bitmap bitmap;
    /**
     * Screen density scale from the display metrics, for example 2.0 on an xhdpi screen, read once
     * in the constructor.
     */
    float density;

    /**
     * Built once per inflated row so findViewById runs only on inflation. getView assigns only ten
     * of these fields; heart_s, siteName, count_likes, textTweetsNum, textSharesNum and
     * ItemImagebitmap stay null.
     */
    static class ViewHolderItem {
        ImageView article_image;
        ImageView heart_b;
        ImageView heart_s;
        TextView siteName;
        TextView textTitle;
        TextView textMinute;
        TextView textTime;
        TextView count_likes;
        TextView textTweetsNum;
        TextView textSharesNum;
        RelativeLayout row;
        Button buttonLike;
        Button buttonSaveLater;
        Button ItemImagebitmap;
        Button buttonShare;
        LinearLayout likeTimeBox;
    }

    /**
     * The item list is kept by reference, so later changes to it appear after the adapter is
     * notified of them.
     */
    public CustomListViewAdapter(Activity context, List<MyActivity.ListViewItem> items) {
        Resources res = context.getResources();
        base_url = res.getString(R.string.app_base_url);
        currentActivity = context;
        this.items = items;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Display display = context.getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        density = context.getResources().getDisplayMetrics().density;

    }

    @Override
    public int getCount() {
        // One row per item, ad rows included.
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    /**
     * v is either a recycled row built earlier by this method, carrying a ViewHolderItem tag, or
     * null.
     */
    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        ViewHolderItem viewHolder;
        final MyActivity.ListViewItem item = items.get(pos);
        View vi = v;
        if (vi == null) {
            vi = inflater.inflate(R.layout.item_row, null);

            viewHolder = new ViewHolderItem();

            viewHolder.article_image = vi.findViewById(R.id.imageView);
            viewHolder.heart_b = vi.findViewById(R.id.heart_b_image);
            viewHolder.textTitle = vi.findViewById(R.id.textTitle);
            viewHolder.textMinute = vi.findViewById(R.id.itemMinute);
            viewHolder.textTime = vi.findViewById(R.id.itemTimeBefore);
            viewHolder.buttonLike = vi.findViewById(R.id.few_like);
            viewHolder.buttonSaveLater = vi.findViewById(R.id.save_later);
            viewHolder.buttonShare = vi.findViewById(R.id.share_button);
            viewHolder.likeTimeBox = vi.findViewById(R.id.likeTimeBox);
            viewHolder.row = vi.findViewById(R.id.row_post);

            // The row's own tag holds the holder, while its child views carry the JSON tag set
            // below.
            vi.setTag(viewHolder);
        } else {
            // A recycled row still shows the previous item's content and visibility until every
            // field below is set again.
            viewHolder = (ViewHolderItem) vi.getTag();
        }

        // Both branches are needed because rows are recycled: without the VISIBLE branch, a row
        // reused after showing an ad would keep its minute label and box hidden. adsView must be
        // non-null; only the exact string "yes" marks an ad.
        if (item.adsView.equals("yes")) {
            viewHolder.textMinute.setVisibility(View.GONE);
            viewHolder.likeTimeBox.setVisibility(View.GONE);
        } else {
            viewHolder.textMinute.setVisibility(View.VISIBLE);
            viewHolder.likeTimeBox.setVisibility(View.VISIBLE);
        }
        // Serialised form looks like
        // {"blog_id":…,"link":…,"in_save":…,"is_like":…,"time":"5","adsView":"no"}, with any
        // adsView other than "yes" normalised to "no".
        JSONObject tag_data = new JSONObject();
        try {
            tag_data.put("blog_id", item.itemID);
            tag_data.put("link", item.itemlink);
            tag_data.put("in_save", item.itemUserSaved);
            tag_data.put("is_like", item.itemUserLike);
            // itemMinute must be non-null here and at the minute label below, or toString throws.
            tag_data.put("time", item.itemMinute.toString());
            if (item.adsView.equals("yes")) {
                tag_data.put("adsView", "yes");
            } else {
                tag_data.put("adsView", "no");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same string goes on the image, the row and the title, so a click on any of them
        // yields identical article data.
        viewHolder.article_image.setTag(tag_data.toString());
        viewHolder.row.setTag(tag_data.toString());

        // Titles may carry HTML markup or entities, which fromHtml turns into styled text.
        viewHolder.textTitle.setText(Html.fromHtml(item.itemTitle));
        viewHolder.textTitle.setTag(tag_data.toString());
        // For example an itemMinute of 5 shows as "5 Min".
        viewHolder.textMinute.setText(item.itemMinute.toString() + " Min");
        // Shown as site name, comma, date, for example "SiteName, 2 hours".
        viewHolder.textTime.setText(item.itemSiteName + ", " + item.itemDate);
        String myUrl = item.itemlink;
        try {
            myUrl = URLEncoder.encode(item.itemlink, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Each call replaces whatever image the recycled view showed with the image at this item's
        // URL.
        UrlImageViewHelper.setUrlDrawable(viewHolder.article_image, item.itemImageUrl);


        return vi;
    }

    /**
     * Decodes a bitmap from the URL passed as args[0] off the UI thread and shows it in img; setEl
     * must run before execute.
     */
    private class LoadImage extends AsyncTask<String, String, Bitmap> {
        ImageView img;
        Bitmap b;

        public void setEl(ImageView t) {
            this.img = t;
        }

        public void setElBitmap(Bitmap t) {
            this.b = t;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            try {
                // Any failure, whether a bad URL, a network error or an undecodable stream, is
                // caught and logged here; decodeStream returns null for data it cannot decode.
                bitmap = BitmapFactory.decodeStream((InputStream) new URL(args[0]).getContent());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            // A null result leaves the view's current image and b unchanged.
            if (image != null) {
                img.setImageBitmap(image);
                this.b = image;
            }
        }
    }

    /**
     * Fetches a count for the link given as params[0], which is appended to the request URL as is,
     * so the caller must pass it already encoded. The result is always a string, "0" on any
     * failure, and is written to textview and litem.itemTweets.
     */
    private class getTweets extends AsyncTask<String, Integer, String> {
        private TextView textview;
        private MyActivity.ListViewItem litem;

        public void setEl(TextView t) {
            this.textview = t;
        }

        public void setListItem(MyActivity.ListViewItem t) {
            this.litem = t;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            // Stays "0" when the request fails, the status is not 200, or the body lacks a count.
            String responseString = "0";
            String base_url = "http://urls.api.twitter.com/1/urls/count.json?url=";
            try {
                response = httpclient.execute(new HttpGet(base_url + params[0]));
                StatusLine statusLine = response.getStatusLine();
                // On other statuses the entity content is closed to release the connection, and
                // the IOException thrown is swallowed below, so "0" is returned.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    String responseBody = out.toString();
                    try {
                        JSONObject jo = new JSONObject(responseBody);
                        // getString also converts numbers, so {"count":12} yields "12".
                        responseString = jo.getString("count");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }

            return responseString;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so setEl and setListItem must both have been called, or this
            // throws.
            textview.setText(result);
            litem.itemTweets = result;
        }

    }

    /**
     * Same flow as getTweets against a different endpoint, reading the "shares" field; a body
     * without that field raises JSONException and leaves "0". The result goes to textview and
     * litem.itemShares.
     */
    private class getShares extends AsyncTask<String, Integer, String> {
        private TextView textview;
        private MyActivity.ListViewItem litem;

        public void setEl(TextView t) {
            this.textview = t;
        }

        public void setListItem(MyActivity.ListViewItem t) {
            this.litem = t;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = "0";
            String base_url = "http://graph.facebook.com/?id=";
            try {
                response = httpclient.execute(new HttpGet(base_url + params[0]));
                StatusLine statusLine = response.getStatusLine();
                // Non-200 responses close the content and fall through to the swallowed
                // IOException.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    String responseBody = out.toString();
                    try {
                        JSONObject jo = new JSONObject(responseBody);
                        responseString = jo.getString("shares");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }

            return responseString;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            textview.setText(result);
            litem.itemShares = result;
        }

    }


}
