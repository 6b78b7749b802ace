/*
 * Shows the login-or-signup screen, where both buttons open AuthenticationActivity with a
 * "setFragment" extra. The extra is empty for login and "Register" for sign-up. Each button then
 * finishes this activity, so pressing back does not return here.
 */
package com.raltafen.fiveminsofme.loginSignup

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.raltafen.fiveminsofme.AuthenticationActivity
import com.raltafen.fiveminsofme.R

class ActLoginOrSignup : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loginorsignup)
        // The layout must be set first, or findViewById would find no buttons.
        onCLickItem()
    }

    private fun onCLickItem() {
        val btnLogin = findViewById<Button>(R.id.btnLogin)
        val btnSignUp = findViewById<Button>(R.id.btnSignUp)
        btnLogin.setOnClickListener {
            startActivity(Intent(this, AuthenticationActivity::class.java).putExtra("setFragment", ""))
            finish()
        }
        btnSignUp.setOnClickListener {


            startActivity(Intent(this, AuthenticationActivity::class.java).putExtra("setFragment", "Register"))
            finish()

        }
    }


}
