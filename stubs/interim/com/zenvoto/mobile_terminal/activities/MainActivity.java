/*
 * TEMPORARY stand-in for MainActivity (issue 8), only while the real one is still excluded from
 * the build because the screens it imports have not landed: it has the statics the account
 * screens use and shows which screen the login asked for. Removed when MainActivity comes in.
 */
package com.zenvoto.mobile_terminal.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    public static boolean stationSelectionActive;
    public static boolean restarting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("MainActivity " + getIntent().getStringExtra("FRAGMENT_IN_FLOW"));
        setContentView(text);
    }
}
