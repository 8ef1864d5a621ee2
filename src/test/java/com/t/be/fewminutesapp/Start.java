/*
 * main runs the run() test through JUnit, so Robolectric can host the app from a command line; an
 * optional link is passed in the start.link system property. run keeps a stack of activity
 * controllers. Each pass idles the main looper, prints and clears the latest toast, pops a
 * finishing screen and pushes any activity the top screen started. Otherwise it prints the top
 * screen's views and reads one command. list builds the numbered view list that tap then indexes,
 * so both rely on the same view order.
 */
package com.t.be.fewminutesapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import appserver.AppServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app with Robolectric as its Android host and the server stand-in up: First_page as the
 * launcher does, or Deeplink on the link given as the argument. Each screen's views are printed,
 * numbered; a number taps that view, "back" closes the top screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        if (args.length > 0) {
            // JUnitCore calls the test with no arguments, so the link reaches run() through this
            // system property.
            System.setProperty("start.link", args[0]);
        }
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 0 only when run() passed; the stack traces of any failures are printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, such as the app's own log lines, to the console.
        ShadowLog.stream = System.out;
        String baseUrl = RuntimeEnvironment.getApplication().getString(R.string.app_base_url);
        // The server is never stopped here; it lasts until System.exit in main ends the JVM.
        AppServer.start(Uri.parse(baseUrl).getPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        String link = System.getProperty("start.link");
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        // With no link the app starts at First_page through a launcher-style MAIN intent. With a
        // link, Deeplink gets it as a VIEW intent, as a tapped link would deliver it.
        screens.push(link == null
                ? Robolectric.buildActivity(First_page.class, new Intent(Intent.ACTION_MAIN)).setup()
                : Robolectric.buildActivity(Deeplink.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (!screens.isEmpty()) {
            Activity top = screens.peek().get();
            // Idling first lets AsyncTask results and other posted work land before the screen is
            // checked or printed.
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("(" + ShadowToast.getTextOfLatestToast() + ")");
                ShadowToast.reset();
            }
            // A finishing screen is taken through pause, stop and destroy, then dropped, and the
            // next pass shows the screen beneath. The loop ends once the stack is empty.
            if (top.isFinishing()) {
                screens.pop().pause().stop().destroy();
                continue;
            }
            // getNextStartedActivity removes the intent from the shadow's queue, so each started
            // activity is pushed only once.
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) {
                // The new screen is built with the started intent as its launch intent, so it sees
                // the extras the previous screen put there.
                Class<?> type = Class.forName(next.getComponent().getClassName());
                screens.push(Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup());
                continue;
            }
            System.out.println("== " + top.getClass().getSimpleName());
            List<View> views = new ArrayList<>();
            list(top.findViewById(android.R.id.content), 0, views);
            System.out.println("Type a number to tap that view, or back:");
            // End of input ends the loop, even if screens are still open.
            String line = in.readLine();
            if (line == null) {
                break;
            }
            line = line.trim();
            if (line.equals("back")) {
                top.finish();
            } else if (line.matches("\\d+") && Integer.parseInt(line) < views.size()) {
                tap(views.get(Integer.parseInt(line)));
            }
        }
    }

    /**
     * Walks the tree depth first and skips invisible or gone views along with their children. A
     * view is numbered if it shows text, is an image, is clickable or is a direct child of an
     * AdapterView, such as a list row. Its index in views is the number printed, so a typed number
     * maps straight to views.get.
     */
    private static void list(View view, int depth, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " " + ((TextView) view).getText()
                : view instanceof WebView ? " " + shadowOf((WebView) view).getLastLoadedUrl() : "";
        if (!text.isEmpty() || view instanceof ImageView || view.isClickable() || view.getParent() instanceof AdapterView) {
            System.out.println("  ".repeat(depth) + "[" + views.size() + "] " + view.getClass().getSimpleName() + text);
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                list(((ViewGroup) view).getChildAt(i), depth + 1, views);
            }
        }
    }

    private static void tap(View view) {
        if (view.isClickable()) {
            view.performClick();
        } else if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
    }
}
