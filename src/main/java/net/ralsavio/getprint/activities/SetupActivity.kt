/*
 * Sign-in screen that checks the site address, username and password locally, then calls
 * ApiClient.signIn with a device label built from the manufacturer and model. On success it stores
 * the site, token and store details in Prefs, clears the password and replaces itself with
 * MainActivity. On error it shows the message and re-enables the button. A launching screen can
 * pass text through EXTRA_MESSAGE to show on open.
 */
package net.ralsavio.getprint.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import net.ralsavio.getprint.R
import net.ralsavio.getprint.models.ApiResult
import net.ralsavio.getprint.network.ApiClient
import net.ralsavio.getprint.utils.Prefs

class SetupActivity : AppCompatActivity() {

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        setContentView(R.layout.activity_setup)

        val etSite     = findViewById<EditText>(R.id.editSite)
        val etUser     = findViewById<EditText>(R.id.editUsername)
        val etPass     = findViewById<EditText>(R.id.editPassword)
        val tvError    = findViewById<TextView>(R.id.textError)
        val btnSignIn  = findViewById<Button>(R.id.btnSignIn)
        val progress   = findViewById<ProgressBar>(R.id.progress)

        // Show any message passed in by the launching screen
        intent.getStringExtra(EXTRA_MESSAGE)?.let { showError(tvError, it) }

        // The checks run in order and stop at the first failure, so only one error shows at a
        // time.
        btnSignIn.setOnClickListener {
            tvError.visibility = View.GONE
            // A null result from normaliseSite is treated as a missing address below.
            val site = ApiClient.normaliseSite(etSite.text.toString())
            val user = etUser.text.toString().trim()
            // Unlike the username, the password is not trimmed, so spaces are sent exactly as
            // typed.
            val pass = etPass.text.toString()

            if (site == null) {
                showError(tvError, "Please enter your restaurant's web address.")
                return@setOnClickListener
            }
            if (user.isEmpty()) {
                showError(tvError, "Please enter your username.")
                return@setOnClickListener
            }
            if (pass.isEmpty()) {
                showError(tvError, "Please enter your password.")
                return@setOnClickListener
            }

            // Disabling the button blocks a second sign-in while one is running. Only the error
            // branch turns it back on.
            btnSignIn.isEnabled = false
            progress.visibility = View.VISIBLE

            lifecycleScope.launch {
                // trim drops the stray space when the manufacturer or model is empty.
                val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                when (val r = ApiClient.signIn(site, user, pass, device)) {
                    is ApiResult.Success -> {
                        // The stored site is the normalised value, not the raw text typed.
                        Prefs.siteUrl      = site
                        Prefs.apiToken     = r.data.token
                        Prefs.storeName    = r.data.name
                        Prefs.storeAddress = r.data.address
                        Prefs.storePhone   = r.data.phone
                        etPass.setText("")
                        startActivity(Intent(this@SetupActivity, MainActivity::class.java))
                        // Finishing removes the setup screen, so Back from MainActivity does not
                        // return to it.
                        finish()
                    }
                    is ApiResult.Error -> {
                        showError(tvError, r.message)
                        btnSignIn.isEnabled = true
                        progress.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * A null message leaves the text empty, but the view is still made visible.
     */
    private fun showError(tv: TextView, message: String?) {
        tv.text = message
        tv.visibility = View.VISIBLE
    }

    companion object { const val EXTRA_MESSAGE = "message" }
}
