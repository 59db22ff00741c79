/*
 * Inflates activity_main when the activity is created; the tests look up its root as R.id.layout,
 * a RelativeLayout.
 */
package com.calbeno;

import android.app.Activity;
import android.os.Bundle;

/** Shows the layout into which HtmlSource attaches its WebView for the user. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
