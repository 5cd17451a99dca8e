/*
 * Keeps a merchant session in the default SharedPreferences. saveAccount writes the account,
 * loadAccount reads it back, and clearSession removes it and then calls resolveBusinessName.
 * resolveBusinessName acts as a session gate: with no credentials it finishes the activity. When
 * the installed version code is newer than the one saved under version_number, it starts
 * AppUpdateTask, which sends a signed GET and reports through onUpdateCheckResult whether the
 * server answered 401. That callback saves the version code, then either shows an upgrade notice
 * or drops the credentials and opens LoginActivity. The sign-out dialog lives under DIALOG_TAG,
 * and a positive answer to it clears the session.
 */
package com.nornevo.android.auth

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager

import com.nornevo.android.R
import com.nornevo.android.application.LoginWizardActivity
import com.nornevo.android.application.ManagedAlertDialog
import com.nornevo.android.application.login.LoginActivity
import com.nornevo.android.application.payment.TransactionActivity
import com.nornevo.android.crypto.BooleanCallback
import com.nornevo.android.crypto.CipherHelper
import com.nornevo.android.crypto.Logger
import com.nornevo.android.crypto.PaymentUtils
import com.nornevo.android.model.CachedMerchantAccount

import org.springframework.util.StringUtils

import java.util.Arrays
import java.util.Locale

import org.apache.http.HttpResponse
import org.apache.http.HttpStatus
import org.apache.http.HttpVersion
import org.apache.http.client.ClientProtocolException
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpGet
import org.apache.http.conn.ClientConnectionManager
import org.apache.http.conn.scheme.PlainSocketFactory
import org.apache.http.conn.scheme.Scheme
import org.apache.http.conn.scheme.SchemeRegistry
import org.apache.http.conn.ssl.SSLSocketFactory
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager
import org.apache.http.params.BasicHttpParams
import org.apache.http.params.HttpProtocolParams

import java.io.IOException

/**
 * Also acts as the sign-out dialog's button callback and the update check's result callback. The
 * activity field is the target for preferences, dialogs and navigation.
 */
class AuthenticationManagerImpl(rootView: ViewGroup, private val activity: Activity)
    : ManagedAlertDialog.ButtonCallback, AuthManager, BooleanCallback {

    /**
     * Builds an HTTP/1.1 client with a UTF-8 content charset, registering plain http on port 80
     * and https on 443. If any step throws, a DefaultHttpClient with default settings is returned
     * instead. AppUpdateTask shuts the connection manager down after one request, so every task
     * builds its own client.
     */
    private fun createHttpClient(): HttpClient {
        try {
            val sf: SSLSocketFactory = SSLSocketFactory.getSocketFactory()
            sf.hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
            val params = BasicHttpParams()
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1)
            HttpProtocolParams.setContentCharset(params, "UTF-8")
            val registry = SchemeRegistry()
            registry.register(Scheme("http", PlainSocketFactory.getSocketFactory(), 80))
            registry.register(Scheme("https", sf, 443))
            val ccm: ClientConnectionManager = ThreadSafeClientConnManager(params, registry)
            return DefaultHttpClient(ccm, params)
        } catch (e: Exception) {
            return DefaultHttpClient()
        }
    }

    /**
     * Runs one credential check. onPreExecute shows a non-cancelable progress dialog on the main
     * thread. doInBackground sends a GET to params[0] with an Authorization header. onPostExecute
     * closes the dialog and hands the outcome to callback.
     */
    private inner class AppUpdateTask(resultCallback: BooleanCallback, activity: Activity) : AsyncTask<String, Void, Boolean>() {
        private var callback: BooleanCallback
        private var context: Context
        lateinit var request: HttpGet
        /**
         * Starts true, so any path that never reads a status code reports that the credentials
         * were not rejected.
         */
        private var result:Boolean = true
        private var client: HttpClient
        lateinit var response: HttpResponse
        lateinit var progressDialog: ProgressDialog

        /**
         * Reads the encrypted key from pref_api_key and signs token with it through hmacBase64. It
         * returns the empty string when token has no text or the key is null or empty. context
         * must be non-null once token has text, because of the !! on it.
         */
        private fun signWithApiKey(context: Context?, token: String?): String? {
            var signature: String? = ""
            // When StringUtils.hasText(token) is false, the empty string comes back without reading the
            // key.
            if (!StringUtils.hasText(token)) {
                return signature
            }

            // decrypt
            val helper: CipherHelper = CipherHelper.instance
            val apiKey: ByteArray? = helper.readEncryptedBytes(context!!, "pref_api_key", true)
            try {
                // check for bad password
                if (null == apiKey || apiKey.size < 1) {
                    return signature
                }
                signature = token?.let { helper.hmacBase64(it, apiKey) }
            } finally {
                if (apiKey != null) {
                    // Zero-fills the key bytes on every exit after they were read, including the
                    // early return for an empty array and any exception from hmacBase64.
                    Arrays.fill(apiKey, (0).toByte())
                }
            }
            return signature
        }

        init {
            context = activity
            callback = resultCallback
            client = createHttpClient()
        }

        override fun doInBackground(vararg params: String): Boolean {
            // params[0] must exist; resolveBusinessName passes apiUrl as the only argument.
            request = HttpGet(params[0])

            val helper: CipherHelper = CipherHelper.instance
            // The username is read from encrypted settings and Base64-encoded before it goes into
            // the header.
            val userName: String? = helper.encodeBase64(
                    helper.readEncryptedSetting(context, "pref_username"))


            // This fixed string is what gets signed; it equals the query string of the URL
            // resolveBusinessName builds.
            val token = "page=1&per_page=1"
            val signature = signWithApiKey(context,token)

            // Joins username and signature with a colon. For example, encoded name U and signature
            // S give "U:S". A null part is formatted as the text null.
            val authString = String.format(Locale.US, "%s:%s", userName, signature)

            request.setHeader("Authorization", authString)

            try {
                response = client.execute(request)
                val statusLine = response.statusLine
                // Only a 401 counts as rejected credentials. Any other status is accepted. An
                // exception leaves result at its initial true: the credentials were not rejected.
                if (statusLine.statusCode == HttpStatus.SC_UNAUTHORIZED) {
                    // no authorization, App update is needed user should be logged out
                    result = false
                } else {
                    result = true
                }
            } catch (e: ClientProtocolException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Shuts the connection manager down after the single request, whether it succeeded
                // or threw, so this client cannot be reused.
                client.connectionManager.shutdown()
            }
            return result
        }

        override fun onPostExecute(aBoolean: Boolean) {
            // progressDialog was created in onPreExecute, which AsyncTask runs before this method.
            progressDialog.cancel()
            // Passes result rather than aBoolean; they are equal because doInBackground returns
            // result.
            callback.onUpdateCheckResult(result)
        }

        override fun onPreExecute() {
            progressDialog = ProgressDialog(context)
            progressDialog.setMessage("Updating app...")
            progressDialog.setCancelable(false)
            progressDialog.show()
        }
    }

    /**
     * Assigned only in resolveBusinessName. onUpdateCheckResult reads it, which works because
     * AppUpdateTask is started only after that assignment.
     */
    lateinit var prefs: SharedPreferences
    private lateinit var alertDialogBuilder: AlertDialog.Builder

    /**
     * Set from the package's versionCode in resolveBusinessName. It stays 0 if the lookup fails,
     * which skips the update check. onUpdateCheckResult saves it under version_number.
     */
    private var installedVersionCode:Int = 0
    private var apiUrl:String? = null


    init {
        val inflater = rootView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }


    /**
     * Stateless listener shared by every upgrade notice; its OK button cancels the dialog.
     * dialog!! throws if the framework passes null.
     */
    private object DialogCancelListener : DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog!!.cancel()
        }

    }


    /**
     * The positive button clears the session. Every button then detaches this callback and
     * dismisses the dialog unless it was already cancelled. The finally block ensures detach and
     * dismiss still run if clearSession throws.
     */
    override fun onResult(dialog: ManagedAlertDialog, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                clearSession()
            } finally {
                dialog.setButtonCallback(null)
                if (!dialog.isCancelled) {
                    dialog.dismiss()
                }
            }
        } else {
            dialog.setButtonCallback(null)
            if (!dialog.isCancelled) {
                dialog.dismiss()
            }
        }
    }

    /**
     * Reconnects this object to a sign-out dialog the fragment manager already holds under
     * DIALOG_TAG, and does nothing if there is none. The cast throws if another fragment type uses
     * the tag.
     */
    override fun attachDialogListener(fragmentManager: FragmentManager) {
        val `fragment` = fragmentManager.findFragmentByTag(DIALOG_TAG)
        if (`fragment` != null) {
            val dialog = `fragment` as ManagedAlertDialog
            dialog.setButtonCallback(this)
        }
    }

    /**
     * Empties the Transaction_ID_Pref file, then removes credentials, address, permission flags
     * and surcharge and required-field flags from the default preferences. It then calls
     * resolveBusinessName, which now finds no credentials and finishes activity.
     * pref_business_name and cc_industry_type are kept. Exceptions are printed, not thrown.
     */
    override fun clearSession() {
        // delete remembered settings
        try {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val transactionIdPrefs = activity.getSharedPreferences("Transaction_ID_Pref",Context.MODE_PRIVATE)
            if (transactionIdPrefs != null) {
                val transactionIdEditor: SharedPreferences.Editor? = transactionIdPrefs?.edit()
                if (transactionIdEditor != null) {
                    transactionIdEditor?.clear()?.apply()
                }
            }


            val editor: SharedPreferences.Editor = prefs.edit()
            // delete remembered settings
            editor.remove("pref_api_key")
            editor.remove("pref_username")
            editor.remove("pref_business_address")
            editor.remove("pref_running_transaction")
            editor.remove("pref_view_transaction_history")
            editor.remove("pref_resending_receipts")
            editor.remove("pref_resending_transactions")
            editor.remove("pref_voiding_transactions")
            //remove surcharge_status
            editor.remove("pref_is_surcharge_enable")
            editor.remove("pref_surcharge_notice")
            editor.remove("pref_invoice_number_required")
            editor.remove("pref_description_required")
            editor.remove("pref_first_name_required")
            editor.remove("pref_last_name_required")
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so resolveBusinessName on the next line already sees the keys removed.
            editor.apply()
            this.resolveBusinessName(activity)
        } catch (e: Exception) {
            e.printStackTrace()

        }

    }

    /**
     * Saves installedVersionCode first, so the check runs once per newer version. On true, the
     * upgrade text is shown in a non-cancelable dialog if it is non-empty. On false, the
     * credentials and address are removed, LoginActivity is started and activity is finished.
     * result!! throws on null.
     */
    override fun onUpdateCheckResult(result: Boolean?) {
        val editor = prefs.edit()
        editor.putInt("version_number",installedVersionCode)
        editor.apply()
        if (result!!){
           try {
             val upgradeText = activity.getString(R.string.upgradeText)
             Logger.logInfo("AUTH_MANAGER",upgradeText)
             if(upgradeText != null && !upgradeText.isEmpty()) {
                 alertDialogBuilder = AlertDialog.Builder(activity)
                 alertDialogBuilder!!.setMessage(upgradeText)
                         .setTitle(R.string.upgradeTextTitle)
                         .setCancelable(false)
                         .setNeutralButton(R.string.ok, DialogCancelListener)
                 if (alertDialogBuilder != null) {
                     alertDialogBuilder!!.create().show()
                 }
             }

        }catch (e:Error) {
               Logger.logDebug("AuthenticationManagerImpl",e.toString())
           }
      } else{
          // This is the same editor that already applied version_number; commit writes these
          // removals synchronously before navigation starts.
          editor.remove("pref_api_key")
          editor.remove("pref_username")
          editor.remove("pref_business_address")
          editor.commit()
          val intent = Intent(activity, LoginActivity::class.java)
          // CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task and closes the
          // activities above it.
          intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
          activity.startActivity(intent)
          activity.finish()
      }

    }

    /**
     * Stores the account's already-encrypted key and username as given, plus name, address,
     * industry type and five permission flags. Exceptions are printed, not thrown.
     */
    override fun saveAccount(merchantAccount: CachedMerchantAccount) {
        try {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor: SharedPreferences.Editor = prefs.edit()
            // save encrypted values
            editor.putString("pref_api_key", merchantAccount.encryptedApiKey)
            editor.putString("pref_username", merchantAccount.encryptedApiUsername)
            editor.putString("pref_business_name", merchantAccount.name)
            editor.putString("pref_business_address", merchantAccount.formattedAddress)
            editor.putString("cc_industry_type",merchantAccount.cc_industry_type)
            editor.putBoolean("pref_running_transaction", merchantAccount.is_running_transaction)
            editor.putBoolean("pref_view_transaction_history", merchantAccount.is_viewing_transaction_history)
            editor.putBoolean("pref_resending_receipts", merchantAccount.is_resending_receipts)
            editor.putBoolean("pref_resending_transactions", merchantAccount.is_refunding_transactions)
            editor.putBoolean("pref_voiding_transactions", merchantAccount.is_voiding_transactions)
            editor.apply() // commit changes
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns the saved business name and also gates the session. Missing credentials end the
     * given activity and return "", starting LoginActivity first only for TransactionActivity and
     * LoginWizardActivity. The parameter shadows the activity field; the URL below is built from
     * the field.
     */
    override fun resolveBusinessName(activity: Activity):String {
        prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val savedKey: String? = prefs.getString("pref_api_key", null)
        val savedUserName: String? = prefs.getString("pref_username", null)

        // Either credential failing StringUtils.hasText means no session. Only TransactionActivity and
        // LoginWizardActivity are routed to login, but every activity is finished.
        if (!StringUtils.hasText(savedUserName) || !StringUtils.hasText(savedKey)) {
            if(activity is TransactionActivity || activity is LoginWizardActivity) {
                val intent = Intent(activity, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                activity.startActivity(intent)
            }
            activity.finish()
            return ""
        }

        // check whether the app requires an update
        // first we check version number from prefs
        apiUrl = PaymentUtils.buildEnvironmentUrl(this.activity,"https://","/h/merchant_api/transactions?page=1&per_page=1")

    try {
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        installedVersionCode = packageInfo.versionCode
    }catch (e: PackageManager.NameNotFoundException){
        Logger.logException("AuthenticationManagerImpl",e)
    }finally {
        // For example, installed 12 with saved 11 starts the task, while saved 12, or installed 0
        // after a failed lookup, does not. Because the saved value defaults to 0, the first run
        // with credentials always checks.
        val savedVersionCode = prefs.getInt("version_number",0)
        if (installedVersionCode > 0) {
            if (installedVersionCode > savedVersionCode) {
                // newer version installed: verify the stored credentials with the server
                AppUpdateTask(this, activity).execute(apiUrl)
            }
        }
    }
        // AsyncTask.execute returns at once, so the name comes back before the server check
        // finishes. The result is "" when no name was saved.
        return prefs.getString("pref_business_name", "")!!
    }

    /**
     * Builds a new CachedMerchantAccount from preferences, using "" for missing strings. The
     * permission flags written by saveAccount are not read back here.
     */
    override fun loadAccount(): CachedMerchantAccount {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val merchantAccount = CachedMerchantAccount()
        merchantAccount.encryptedApiKey = prefs.getString("pref_api_key", "")
        merchantAccount.encryptedApiUsername = prefs.getString("pref_username", "")
        merchantAccount.name = prefs.getString("pref_business_name", "")
        merchantAccount.address = prefs.getString("pref_business_address", "")
        merchantAccount.cc_industry_type = prefs.getString("cc_industry_type","")

        return merchantAccount
    }

    /**
     * Sets the callback before show so that onResult receives the first button press. The dialog
     * is tagged so attach and detach can find it later.
     */
    override fun showSignOutDialog(fragmentManager: FragmentManager) {
        val message = activity.getString(R.string.label_prompt_sign_out)

        // create new dialog
        val dialog: ManagedAlertDialog = ManagedAlertDialog.factory.createMessage(message, true)

        // set callback on after dialog creation
        dialog.setButtonCallback(this)

        // show dialog
        dialog.show(fragmentManager, DIALOG_TAG)
    }

    /**
     * Counterpart of attachDialogListener: clears the callback so that a dialog outliving this
     * object no longer calls it.
     */
    override fun detachDialogListener(fragmentManager: FragmentManager) {
        val `fragment` = fragmentManager.findFragmentByTag(DIALOG_TAG)
        if (`fragment` != null) {
            val dialog = `fragment` as ManagedAlertDialog
            dialog.setButtonCallback(null)
        }
    }

    companion object {
        /**
         * Shared by showSignOutDialog, attachDialogListener and detachDialogListener to find the
         * same fragment.
         */
        private const val DIALOG_TAG = "AuthenticationManagerImpl.Dialog"
    }

}
