package com.nornevo.android.model

import android.content.Context
import android.preference.PreferenceManager

import com.nornevo.android.card.CardBrand

/**
 * Models card type signature requirements.
 */
data class CardTypeSignatureRequired(
    var isVisaSignatureRequired: Boolean = true,
    var isMastercardSignatureRequired: Boolean = true,
    var isAmericanExpressSignatureRequired: Boolean = true,
    var isDiscoverSignatureRequired: Boolean = true,
    var isJCBSignatureRequired: Boolean = true,
    var isAustralianSignatureRequired: Boolean = true,
    var isDinersSignatureRequired: Boolean = true,
    var isEnRouteSignatureRequired: Boolean = true) {

  /**
   * Saves the CardTypeSignatureRequired to shared preferences.
   *
   * @param context the context
   */
  fun saveToPreferences(context: Context) {
    // These keys must match the ones read in loadFromPreferences, or saved settings will not be
    // found.
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    val editor = preferences.edit()
    editor.putBoolean("pref_is_visa_signature_required", isVisaSignatureRequired)
    editor.putBoolean("pref_is_mastercard_signature_required", isMastercardSignatureRequired)
    editor.putBoolean("pref_is_american_express_signature_required", isAmericanExpressSignatureRequired)
    editor.putBoolean("pref_is_discover_signature_required", isDiscoverSignatureRequired)
    editor.putBoolean("pref_is_jcb_signature_required", isJCBSignatureRequired)
    editor.putBoolean("pref_is_australian_signature_required", isAustralianSignatureRequired)
    editor.putBoolean("pref_is_diners_signature_required", isDinersSignatureRequired)
    editor.putBoolean("pref_is_en_route_signature_required", isEnRouteSignatureRequired)
    // commit() writes synchronously and blocks the caller until the values are stored; its success
    // flag is ignored.
    editor.commit()
  }

  /**
   * Loads the CardTypeSignatureRequired from shared preferences. If a setting
   * does not exist in the preferences, then a value of true will be assigned.
   *
   * @param context the context
   */
  fun loadFromPreferences(context: Context) {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    // The default of true matches the constructor defaults, so a missing key means a signature is
    // required.
    isVisaSignatureRequired = preferences.getBoolean("pref_is_visa_signature_required", true)
    isMastercardSignatureRequired = preferences.getBoolean("pref_is_mastercard_signature_required", true)
    isAmericanExpressSignatureRequired = preferences.getBoolean("pref_is_american_express_signature_required", true)
    isDiscoverSignatureRequired = preferences.getBoolean("pref_is_discover_signature_required", true)
    isJCBSignatureRequired = preferences.getBoolean("pref_is_jcb_signature_required", true)
    isAustralianSignatureRequired = preferences.getBoolean("pref_is_australian_signature_required", true)
    isDinersSignatureRequired = preferences.getBoolean("pref_is_diners_signature_required", true)
    isEnRouteSignatureRequired = preferences.getBoolean("pref_is_en_route_signature_required", true)
  }

  companion object {
    /**
     * Determines whether a signature has been waived for a particular card brand.
     *
     * @param cardBrand the card brand, may be null
     * @param cardTypeSignatureRequired the card type's signature requirements
     * @return true if the signature has been waived, false otherwise or when no card brand is given
     */
    fun isSignatureWaived(cardBrand: CardBrand?, cardTypeSignatureRequired: CardTypeSignatureRequired): Boolean {
      // Used as an expression over the enum, this when must cover every CardBrand, so adding a
      // brand fails to compile until it is mapped here. A brand is waived only when its flag says
      // no signature is required.
      return when (cardBrand) {
        // With no brand known, the signature is never waived.
        null -> false
        CardBrand.VISA -> !cardTypeSignatureRequired.isVisaSignatureRequired
        CardBrand.MASTERCARD -> !cardTypeSignatureRequired.isMastercardSignatureRequired
        CardBrand.AMERICAN_EXPRESS -> !cardTypeSignatureRequired.isAmericanExpressSignatureRequired
        CardBrand.AUSTRALIAN_BANKCARD -> !cardTypeSignatureRequired.isAustralianSignatureRequired
        CardBrand.DISCOVER -> !cardTypeSignatureRequired.isDiscoverSignatureRequired
        CardBrand.DINERS -> !cardTypeSignatureRequired.isDinersSignatureRequired
        CardBrand.ENROUTE -> !cardTypeSignatureRequired.isEnRouteSignatureRequired
        CardBrand.JAPANESE_CREDIT_BUREAU -> !cardTypeSignatureRequired.isJCBSignatureRequired
      }
    }
  }
}
