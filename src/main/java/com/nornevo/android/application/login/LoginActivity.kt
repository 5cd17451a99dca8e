/*
 * Shows the sign-in screen, sends the entered login ID and password as a MerchantsRequest through
 * a RoboSpice SpiceManager, and reacts to the reply through SignInRequestListener. The
 * spiceManager has to be started in onStart before any request runs, and it is stopped in onStop.
 * On start the listener is also re-attached to a request still pending under the shared cache key,
 * so a reply that arrives after a stop and restart still reaches this screen. On success the
 * listener saves the version code, and the login ID if the switch is on, then opens
 * LoginWizardActivity and finishes. Three quick taps on the logo open a dialog that stores an
 * environment index in the default preferences.
 */
package com.nornevo.android.application.login

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.nornevo.android.R
import com.nornevo.android.application.LoginWizardActivity
import com.nornevo.android.crypto.PaymentUtils
import com.nornevo.android.data.ContextGuard
import com.nornevo.android.model.CachedMerchantAccount
import com.nornevo.android.robospice.requests.MerchantsRequest
import com.nornevo.android.robospice.services.Jackson2SpringAndroidSpiceService
import com.octo.android.robospice.persistence.DurationInMillis

/**
 * Preference key written on a successful sign-in when the save switch is on, and read back in
 * onResume to prefill the login field.
 */
const val KEY_LOGIN_ID = "pref_login_id"
/**
 * Preference key under which each successful sign-in stores the package version code, or 0 if the
 * lookup fails.
 */
const val KEY_VERSION_NUMBER = "version_number"

class LoginActivity : FragmentActivity() {
    companion object {
        private const val SCHEME_PREFIX = "https://"
        private const val PASSWORD_RESET_PATH = "/h/cp/password_resets/new"
    }

    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private var saveLoginSwitch: SwitchCompat? = null
    private var loginIdText: EditText? = null
    private var passwordText: EditText? = null
    private var progressBar: View? = null
    private var versionText: TextView? = null
    private var logoView: View? = null
    private val spiceManager = com.octo.android.robospice.SpiceManager(Jackson2SpringAndroidSpiceService::class.java)
    /**
     * Measured from ACTION_DOWN to ACTION_UP, so a press of 350 ms clears the tap count instead of
     * adding to it.
     */
    private val tapResetTimeout = 300L      // a press held longer than this many ms resets the count
    /**
     * Measured from one ACTION_UP to the next, so releases at 0, 250 and 500 ms count as 1, 2 and
     * 3 taps.
     */
    private val tapWindow = 400L            // taps have to be close to this many ms

    private fun createMerchantsRequest(partnerCode: String, password: String) = MerchantsRequest(partnerCode, password, this)

    /**
     * Logs the attempt, then runs the request. ALWAYS_EXPIRED makes any cached merchant list count
     * as stale, so the request runs again. The progress bar stays visible until the listener hides
     * it in either callback.
     */
    private fun performSignIn(merchantsRequest: MerchantsRequest?) {
        if (merchantsRequest != null) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "LoginActivity_SignInAttempt")
            bundle.putString("result", "attempt")
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
            // Uses the same cache key that onStart passes to addListenerIfPending, which lets a
            // restarted activity pick up this request's result.
            spiceManager.execute(
                merchantsRequest,
                MerchantsRequest.MERCHANT_LIST_CACHE_KEY,
                DurationInMillis.ALWAYS_EXPIRED,
                SignInRequestListener())
            progressBar!!.visibility = View.VISIBLE
        }
    }

    /**
     * Consumes every touch on the logo, so the logo view gets no other click handling through this
     * listener.
     */
    private fun installDeveloperMenuTrigger() {
        logoView!!.setOnTouchListener(object : View.OnTouchListener {
            private var tapCount = 0
            private var lastTapTime = 0L
            private var touchDownTime = 0L
            private val handler = Handler()

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> touchDownTime = System.currentTimeMillis()

                    MotionEvent.ACTION_UP -> {
                        handler.removeCallbacksAndMessages(null)

                        // A long press clears both the count and the last tap time, so the next
                        // short tap starts again at 1.
                        if (System.currentTimeMillis() - touchDownTime > tapResetTimeout) {
                            tapCount = 0
                            lastTapTime = 0L
                            return true // consume
                        }

                        // The first tap, or a tap more than tapWindow after the previous release,
                        // restarts the count at 1.
                        if (tapCount > 0 && System.currentTimeMillis() - lastTapTime < tapWindow) {
                            ++tapCount
                        } else {
                            tapCount = 1
                        }

                        lastTapTime = System.currentTimeMillis()

                        // Only the exact value 3 opens the dialog. A fourth quick tap makes the
                        // count 4 and shows nothing, until a slow tap or long press restarts the
                        // count.
                        if (tapCount == 3) {
                            val dialog = PaymentUtils.createDevelopersDialog(this@LoginActivity)
                            val spinner = dialog.findViewById<Spinner>(R.id.select_environment_spinner)
                            val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
                            val okButton = dialog.findViewById<Button>(R.id.okButton)
                            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@LoginActivity)
                            var environment = sharedPref.getInt("pref_environment", 0)
                            // The stored index is used directly as a spinner position, so the
                            // spinner's item order has to match 0 production, 1 staging, 2
                            // certification.
                            spinner.setSelection(environment)
                            cancelButton.setOnClickListener { dialog.dismiss() }
                            okButton.setOnClickListener {
                                // Matches the selected item against the three environment strings.
                                // A label that matches none of them is saved as 0.
                                val type = spinner.selectedItem
                                environment = 0
                                if (type == getString(R.string.production_environment)) {
                                    environment = 0
                                } else if (type == getString(R.string.staging_environment)) {
                                    environment = 1
                                } else if (type == getString(R.string.certification_environment)) {
                                    environment = 2
                                }
                                sharedPref.edit().putInt("pref_environment", environment).apply()
                                dialog.dismiss()
                            }
                            dialog.show()
                        }
                    }

                    else -> {}
                }
                return true
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        setContentView(R.layout.activity_login)
        saveLoginSwitch = findViewById(R.id.save_login)
        loginIdText = findViewById(R.id.login_id_text)
        passwordText = findViewById(R.id.login_password_text)
        progressBar = findViewById(R.id.sign_in_progressbar)
        // Hidden at start, shown by performSignIn, and hidden again by whichever listener callback
        // runs.
        progressBar!!.visibility = View.INVISIBLE
        versionText = findViewById(R.id.app_version)
        logoView = findViewById(R.id.logo)

        installDeveloperMenuTrigger()

        val button: Button = findViewById(R.id.sign_in_button)
        // Fills the version label, the version text and the number, in that order, into the "%s %s
        // (%s)" pattern.
        versionText!!.text = String.format("%s %s (%s)", getText(R.string.label_app_version), "5.4.0", 1613609941)
        if (intent.getBooleanExtra("no_active_gateways", false)) {
            // Removed after reading, so later checks of this intent object find the flag false.
            intent.removeExtra("no_active_gateways")
            val snackbar = Snackbar.make(findViewById<View>(R.id.main_view), R.string.no_active_gateways_found, Snackbar.LENGTH_INDEFINITE)
            // The action opens the gatewayUserLink string resource in a viewer and leaves the
            // snackbar indefinite until dismissed.
            snackbar.setAction(getText(R.string.fix)) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.gatewayUserLink)))
                startActivity(browserIntent)
            }
            snackbar.show()
        }

        // The keyboard's Done action on the password field runs the same handler as the sign-in
        // button. Other actions return false and keep their default handling.
        passwordText!!.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                button.callOnClick()
                true
            } else {
                false
            }
        }

        button.setOnClickListener {
            // Any exception while reading the fields or building the request is only printed, so
            // the progress bar stays hidden and no request is sent.
            try {
                val loginId = loginIdText!!.text.toString()
                val loginPassword = passwordText!!.text.toString()
                val request = createMerchantsRequest(loginId, loginPassword)
                performSignIn(request)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "LoginActivity")
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
            // A missing or empty stored ID leaves whatever the field already holds.
            val loginId = preferences.getString(KEY_LOGIN_ID, null)
            if (!TextUtils.isEmpty(loginId)) {
                loginIdText!!.setText(loginId)
            }
            intent
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStart() {
        super.onStart()
        spiceManager.start(this)
        // A new listener instance is attached each start, so results of a request sent before
        // onStop reach the current activity.
        spiceManager.addListenerIfPending(CachedMerchantAccount.List::class.java, MerchantsRequest.MERCHANT_LIST_CACHE_KEY, SignInRequestListener())
        ContextGuard.attachContext(this)
    }

    override fun onStop() {
        // Stopped before super.onStop, mirroring onStart, where it is started after super.onStart.
        spiceManager.shouldStop()
        ContextGuard.detachContext(this)
        super.onStop()
    }

    /**
     * The View parameter matches the signature Android requires for click handlers named in a
     * layout.
     */
    fun showAgreement(v: View) {
        val uri = "http://gateway.example/downloads/user_agreement.pdf"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        startActivity(intent)
    }

    fun showForgotPassword(v: View) {
        try {
            mFirebaseAnalytics.logEvent("tap_forgot_password", null)
            // Scheme and path are passed separately to buildEnvironmentUrl. Failures while
            // building the URI or starting the viewer are printed and the tap does nothing.
            val uri = Uri.parse(PaymentUtils.buildEnvironmentUrl(this@LoginActivity, SCHEME_PREFIX, PASSWORD_RESET_PATH))
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private inner class SignInRequestListener : com.octo.android.robospice.request.listener.RequestListener<CachedMerchantAccount.List> {
        private fun showToast(activity: Activity, resId: Int) {
            Toast.makeText(activity, resId, Toast.LENGTH_LONG).show()
        }

        /**
         * Reads the message from the exception's cause. When there is no cause or message, a
         * network failure falls through to the general error.
         */
        override fun onRequestFailure(spiceException: com.octo.android.robospice.persistence.exception.SpiceException) {
            val message = spiceException.cause?.message
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "LoginActivity_SignInAttempt")
            bundle.putString("result", "failed")
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
            progressBar!!.visibility = View.INVISIBLE
            val activity: Activity = this@LoginActivity
            if (spiceException is com.octo.android.robospice.exception.NetworkException) {
                // Matches status codes as substrings of the message text: 401 gives the
                // authentication error, 403 and 500 both give the server error, and any other
                // network failure gives the general error.
                if (message?.contains("401") == true) {
                    showToast(activity, R.string.error_authentication)
                } else if (message?.contains("403") == true) {
                    showToast(activity, R.string.error_server)
                } else if (message?.contains("500") == true) {
                    showToast(activity, R.string.error_server)
                } else {
                    showToast(activity, R.string.error_general)
                }
            } else if (spiceException is com.octo.android.robospice.exception.NoNetworkException) {
                showToast(activity, R.string.error_connectivity)
            } else if (spiceException is com.octo.android.robospice.persistence.exception.CacheLoadingException || spiceException is com.octo.android.robospice.persistence.exception.CacheSavingException) {
                showToast(activity, R.string.error_cache)
            } else if (spiceException is com.octo.android.robospice.exception.RequestCancelledException) {
                // no message for this failure
            } else {
                showToast(activity, R.string.error_general)
            }
        }

        /**
         * A null result is logged as a failed attempt, but no toast is shown and the screen stays
         * open.
         */
        override fun onRequestSuccess(result: CachedMerchantAccount.List?) {
            progressBar!!.visibility = View.INVISIBLE
            if (result == null) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "LoginActivity_SignInAttempt")
                bundle.putString("result", "failed")
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
            } else {
                val bundle = Bundle()
                bundle.putString("result", "success")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "LoginActivity_SignInAttempt")
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
                val activity: Activity = this@LoginActivity
                val preferences = PreferenceManager.getDefaultSharedPreferences(this@LoginActivity)
                val editor = preferences.edit()

                var versionCode = 0
                try {
                    // A NameNotFoundException leaves versionCode at 0, which is still stored.
                    versionCode = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

                editor.putInt(KEY_VERSION_NUMBER, versionCode)
                // apply writes the version number asynchronously. The login ID below goes through
                // the same editor with a synchronous commit.
                editor.apply()
                if (saveLoginSwitch!!.isChecked) {
                    try {
                        editor.putString(KEY_LOGIN_ID, loginIdText!!.text.toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    editor.commit()
                }
                val i = Intent(activity, LoginWizardActivity::class.java)
                // CLEAR_TOP with SINGLE_TOP reuses an existing LoginWizardActivity in the task and
                // removes activities above it. This login screen then finishes itself.
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                i.putExtra("extra_merchant_accounts", result)
                activity.startActivity(i)
                activity.finish()
            }
        }
    }
}
