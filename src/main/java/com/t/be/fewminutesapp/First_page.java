/*
 * Entry screen that slides in with a custom transition and offers a single button, wired in the
 * layout, that opens category selection; its options menu has no items.
 */
package com.t.be.fewminutesapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class First_page extends Activity {
    String base_url = "";

    public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the enter and exit animations for the transition into this screen.
        overridePendingTransition(R.anim.pull_in_up, R.anim.push_out_down);
        setContentView(R.layout.activity_first_page);

        Resources res = getApplicationContext().getResources();
        base_url = res.getString(R.string.app_base_url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Layout onClick of the entry screen's button: opens the category choice.
     */
    public void selcet_categoriy_button(View view) {
        Intent intent = new Intent(this, Selcet_categoriy.class);
        startActivity(intent);
    }
}
