/*
 * Provides a base activity for screens with a bottom navigation bar. Assigning bottomNavigation
 * wires its item selection to onNavigationItemSelected, which opens history, transaction or
 * settings, shows the sign-out dialog, or opens login when no navigator is set. onCreate loads
 * permission preferences into a single companion-held PermissionsModel and gets the analytics
 * instance. The companion exposes that model and a CardTypeSignatureRequired object to any caller
 * through read-only getters.
 */
package com.nornevo.android.application.menu

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.nornevo.android.R
import com.nornevo.android.application.history.HistoryActivity
import com.nornevo.android.application.login.LoginActivity
import com.nornevo.android.application.payment.TransactionActivity
import com.nornevo.android.application.settings.SettingsActivity
import com.nornevo.android.auth.AuthManager
import com.nornevo.android.model.CardTypeSignatureRequired
import com.nornevo.android.model.PermissionsModel

@Suppress("WeakerAccess")
open class BaseiTransactMenuActivity : FragmentActivity() {
    /**
     * Assigned in onCreate, so reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * While this stays null, every menu selection goes to login instead.
     */
    protected var navigator : AuthManager? = null
    /**
     * The setter registers the listener on each assignment, and returning true marks the tapped
     * item as selected; assigning null leaves the old view's listener in place.
     */
    protected var bottomNavigation: BottomNavigationView? = null
        set(value) { field = value; value?.setOnNavigationItemSelectedListener { onNavigationItemSelected(it); true } }
    protected fun navigateToHistory(){
        val intent = Intent(this, HistoryActivity::class.java)
        // An existing history instance is moved forward instead of a second one being created, and
        // the other activities on the stack stay.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(intent)
    }

    protected fun navigateToTransaction(){
        val intent = Intent(this, TransactionActivity::class.java)
        // Activities above an existing TransactionActivity are cleared, and with SINGLE_TOP that
        // instance gets onNewIntent rather than being recreated.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    protected fun navigateToSettings(){
        val intent = Intent(this, SettingsActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(intent)
    }

    private fun navigateToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        // Finishing removes this screen so back does not return to it without a login.
        finish()
    }

    private fun logout(){
        // Reached only from onNavigationItemSelected after its null check, so navigator is set
        // here.
        navigator!!.showSignOutDialog(supportFragmentManager)
    }

    fun onNavigationItemSelected(item: MenuItem){
        if (navigator == null) {
            navigateToLogin()
        }
        else {
            // Ids not listed here are ignored.
            when (item.itemId) {
                R.id.action_history -> navigateToHistory()
                R.id.action_home -> navigateToTransaction()
                R.id.action_settings -> navigateToSettings()
                R.id.action_logout -> logout()
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads into the shared companion model, so each new screen refreshes the permissions seen
        // by every screen.
        permissions.loadPreferences(this)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    companion object {
        private var permissions: PermissionsModel = PermissionsModel()
        private var cardTypeSignatureRequired: CardTypeSignatureRequired = CardTypeSignatureRequired()
        init {
            // Runs once, when the companion is first initialized, before any screen inflates
            // vector resources.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
        val currentCardTypeSignatureRequired: CardTypeSignatureRequired
            get() {
                return cardTypeSignatureRequired
            }
        val currentPermissions: PermissionsModel
            get() {
                return permissions
            }
    }
}
