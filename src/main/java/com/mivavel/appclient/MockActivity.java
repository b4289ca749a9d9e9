/*
 * Fills the whole screen with a single centred TextView holding mock_text. The view is built in
 * code, so no layout resource is involved.
 */
package com.mivavel.appclient;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Shown when this app is newer than the one the server knows. */
public class MockActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.mock_text);
        text.setGravity(Gravity.CENTER);
        setContentView(text);
    }
}
