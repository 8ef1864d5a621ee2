/*
 * Lists the categories in R.id.categories. A tap starts MyActivity, passing the tapped item's text
 * as the category extra.
 */
package com.t.be.fewminutesapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Category choice: picking a category opens its article list.
 */
public class Selcet_categoriy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selcet_categoriy);

        ListView categories = findViewById(R.id.categories);
        categories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Selcet_categoriy.this, MyActivity.class);
                // The item's toString() is what gets sent, so each entry's text must equal a
                // category the server filters on; in the tests, position 1 gives science.
                intent.putExtra("category", parent.getItemAtPosition(position).toString());
                startActivity(intent);
            }
        });
    }
}
