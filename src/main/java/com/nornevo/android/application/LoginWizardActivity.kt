/*
 * Lets the user pick a merchant account and a device from a list passed in the launching intent,
 * then saves the choice and opens TransactionActivity. onCreate loads the list from the intent
 * extra or from saved state and decides whether a prompt entry is needed. It then builds the
 * account spinner, and each account choice refills the device spinner with an EMV or a non-EMV
 * device list. selectedMerchantAccount and selectedDevice are shared by the spinner listeners and
 * nextClick, which pushes the choice to the AuthManager, analytics and the default shared
 * preferences.
 */
package com.nornevo.android.application

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.nornevo.android.R
import com.nornevo.android.application.payment.TransactionActivity
import com.nornevo.android.auth.AuthManager
import com.nornevo.android.auth.AuthenticationManagerImpl
import com.nornevo.android.data.MerchantAccountAdapter
import com.nornevo.android.model.CachedMerchantAccount

class LoginWizardActivity : FragmentActivity() {
    private var accountSpinner: Spinner? = null
    private var deviceSpinner: Spinner? = null
    private var deviceLayout: ConstraintLayout? = null
    private var merchantAdapter: MerchantAccountAdapter? = null
    private var merchantList: CachedMerchantAccount.List? = null
    /**
     * Assigned in onCreate only when the list has entries; every account spinner selection
     * replaces it.
     */
    private lateinit var selectedMerchantAccount: CachedMerchantAccount
    /**
     * Device name string: it starts from the "pref_device" preference and is changed by the device
     * spinner and by choosing a non-EMV account.
     */
    private var selectedDevice: String? = null
    /**
     * True when there is more than one account, so a prompt entry named label_select_an_account
     * occupies position 0.
     */
    private var hasPlaceholder: Boolean = false
    private var prefs: SharedPreferences? = null
    private var navigator: AuthManager? = null
    lateinit var analytics: FirebaseAnalytics

    /**
     * The null check on merchantAdapter means the adapter and listener are created only once per
     * activity instance.
     */
    private fun setupAccountSpinner() {
        if (merchantAdapter == null) {
            val merchants = merchantList!!.merchants

            if (hasPlaceholder) {
                // The prompt entry is inserted into the merchant list itself, so for example 3
                // accounts give 4 spinner rows with the prompt first.
                merchants!!.add(0, selectedMerchantAccount)
            }

            merchantAdapter = MerchantAccountAdapter(this, merchants!!)

            merchantAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            accountSpinner!!.adapter = merchantAdapter

            accountSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    try {
                        selectedMerchantAccount = parent.getItemAtPosition(position) as CachedMerchantAccount

                        // The prompt entry is recognised only by its name matching the label
                        // string.
                        if (selectedMerchantAccount.name == getString(R.string.label_select_an_account)) {
                            //selected the first spinner prompt item presumably
                            deviceLayout!!.visibility = View.GONE
                        } else {
                            deviceLayout!!.visibility = View.VISIBLE

                            // EMV capability is stored as text, so only the exact string "true"
                            // selects the EMV device list.
                            if (selectedMerchantAccount.emv_capable == "true") {
                                //load list of available devices
                                loadDeviceOptions(R.array.devices_emv_available)
                            } else {
                                //load list of available devices
                                loadDeviceOptions(R.array.devices_available)
                                // Non-EMV accounts always reset the device to DEVICE_NORNEVO,
                                // which setupDeviceSpinner then maps to position 0.
                                selectedDevice = getString(R.string.DEVICE_NORNEVO)
                            }
                            setupDeviceSpinner()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }
    }

    private fun setupDeviceSpinner() {
        //preselect the currently chosen device
        if (selectedDevice == getString(R.string.DEVICE_NORNEVO)) {
            deviceSpinner!!.setSelection(0)
        } else if (selectedDevice == getString(R.string.DEVICE_SIMCENT)) {
            deviceSpinner!!.setSelection(1)
        }

        deviceSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The row's text becomes the device name that nextClick saves under "pref_device".
                selectedDevice = parent!!.getItemAtPosition(position).toString()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    /**
     * Opens the tel: or mailto: URI with ACTION_VIEW; any exception, such as no app to handle it,
     * is printed and ignored.
     */
    private fun openUrl(url: String) {
        try {
            val uri = Uri.parse(url)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Replaces the device spinner's adapter with the entries of the given string-array resource.
     */
    fun loadDeviceOptions(array: Int) {
        val deviceAdapter = ArrayAdapter.createFromResource(this,
                array, android.R.layout.simple_spinner_item)
        deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        deviceSpinner!!.adapter = deviceAdapter
    }

    fun nextClick(v: View) {
        // While the prompt entry is still selected, the user gets a toast and nothing is saved.
        if (selectedMerchantAccount.name == getString(R.string.label_select_an_account)) {
            Toast.makeText(this, R.string.label_select_an_account, Toast.LENGTH_SHORT).show()
            return
        }

        navigator!!.saveAccount(selectedMerchantAccount)

        val bundle = Bundle()
        // The analytics event carries the decrypted API username as "gatewayId".
        bundle.putString("gatewayId", selectedMerchantAccount.decryptApiUsername(this))
        analytics.logEvent("gateway_selected", bundle)

        val editor = prefs!!.edit()

        // The username is stored in its encrypted form, together with the account's processing
        // network, industry type and the chosen device.
        editor.putString("pref_username", selectedMerchantAccount.encryptedApiUsername).apply()
        editor.putString("cc_processing_network", selectedMerchantAccount.cc_processing_network).apply()
        editor.putString("cc_industry_type", selectedMerchantAccount.cc_industry_type).apply()
        editor.putString("pref_device", selectedDevice).apply()

        val txnIntent = Intent(this, TransactionActivity::class.java)

        // CLEAR_TOP with SINGLE_TOP brings an existing TransactionActivity in the task forward and
        // removes the activities above it; finish then removes the wizard.
        txnIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(txnIntent)
        finish()
    }

    override fun onBackPressed() {
        //clear session data
        navigator!!.clearSession()
        finish()//kill the login activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this)
        // The extra is removed below, so a re-created wizard reads the list from its saved state.
        merchantList = intent.getParcelableExtra("extra_merchant_accounts")
            ?: savedInstanceState?.getParcelable("extra_merchant_accounts")
        intent.removeExtra("extra_merchant_accounts")
        setContentView(R.layout.activity_login_wizard)
        accountSpinner = findViewById<Spinner>(R.id.account_spinner)
        deviceSpinner = findViewById<Spinner>(R.id.select_device_spinner)
        deviceLayout = findViewById<ConstraintLayout>(R.id.select_device_layout)
        val next = findViewById<Button>(R.id.nextButton)

        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        navigator = AuthenticationManagerImpl(findViewById<View>(R.id.main_view) as ViewGroup, this)
        // With no saved device, DEVICE_NORNEVO is the default.
        selectedDevice = prefs!!.getString("pref_device", getString(R.string.DEVICE_NORNEVO))

        // With an empty list, only the empty layout is shown and no account spinner or selected
        // account is set up.
        if (merchantList!!.merchants!!.size == 0) {
            //no accounts to list
            val emptyLayout = findViewById<View>(R.id.empty_layout)
            val normalLayout = findViewById<View>(R.id.non_empty_layout)
            emptyLayout.visibility = View.VISIBLE
            normalLayout.visibility = View.GONE
        } else {
            // For example, one account is preselected directly with no prompt, while two or more
            // get a placeholder account that carries only the prompt name.
            hasPlaceholder = merchantList!!.merchants!!.size > 1

            if (hasPlaceholder) {
                selectedMerchantAccount = CachedMerchantAccount()
                selectedMerchantAccount.name = getString(R.string.label_select_an_account)
            } else {
                selectedMerchantAccount = merchantList!!.merchants!![0]
            }

            setupAccountSpinner()
        }///end if list empty
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("extra_merchant_accounts", merchantList)
    }

    /**
     * Both support handlers take a View so that they fit the signature of a layout click handler;
     * they build a URI from a brand string resource.
     */
    fun showCallNumber(v: View) {
        val phoneNumber = getString(R.string.brandPhone)//Telephone number
        openUrl("tel:$phoneNumber")
    }

    fun showEmailSupport(v: View) {
        val brandEmail = getString(R.string.brandEmail)//support e-mail address
        openUrl("mailto:$brandEmail")
    }
}
