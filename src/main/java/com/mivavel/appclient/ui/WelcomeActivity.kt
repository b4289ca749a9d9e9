/*
 * Shown on the first run: its single button records that the welcome has been seen, then opens
 * sign-in and closes itself, so Back does not return here.
 */
package com.mivavel.appclient.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.mivavel.appclient.R
import com.mivavel.appclient.TomatoSignIn
import com.mivavel.appclient.util.TomatoApp

class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        findViewById<MaterialButton>(R.id.welcome_button).setOnClickListener {
            // FIRST_RUN is written to the app's shared preference file before sign-in opens; apply
            // saves it in memory at once and writes it to disk in the background.
            getSharedPreferences(TomatoApp().prefsName(), MODE_PRIVATE).edit().putBoolean("FIRST_RUN", false).apply()
            startActivity(Intent(this, TomatoSignIn::class.java))
            finish()
        }
    }
}
