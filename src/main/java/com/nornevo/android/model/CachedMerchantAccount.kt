/*
 * A merchant account that also keeps encrypted copies of its API key and API username, and can be
 * passed through a Parcel on its own or inside a List. encryptApiKey and encryptApiUsername fill
 * the encrypted fields from the base class's plain values through CipherHelper. decryptApiUsername
 * returns the plain username when it has text and decrypts the stored copy only when it doesn't.
 */
package com.nornevo.android.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import com.nornevo.android.crypto.CipherHelper

import org.springframework.util.StringUtils

import java.util.ArrayList

@JsonIgnoreProperties(ignoreUnknown = true)
class CachedMerchantAccount : MerchantAccount {
  var encryptedApiKey: String? = null
  var encryptedApiUsername: String? = null

  constructor()

  /**
   * Reads the superclass data first, then the key, then the username, in the same order
   * writeToParcel writes them. Changing either order would swap or misread the fields.
   */
  private constructor(`in`: Parcel) : super(`in`) {
    encryptedApiKey = `in`.readString()
    encryptedApiUsername = `in`.readString()
  }

  // Uses the plain API username when it has text, otherwise decrypts the stored one.
  fun decryptApiUsername(context: Context): String = if (StringUtils.hasText(super.getApi_username())) super.getApi_username() else CipherHelper.instance.decrypt(context, encryptedApiUsername!!)

  fun encryptApiKey(context: Context) {
    encryptedApiKey = CipherHelper.instance.encrypt(context, super.getApi_key())
  }

  fun encryptApiUsername(context: Context) {
    encryptedApiUsername = CipherHelper.instance.encrypt(context, super.getApi_username())
  }

  /**
   * Equality and hashCode use the base-class state plus encryptedApiUsername only, so two accounts
   * that differ just in encryptedApiKey are equal and hash alike.
   */
  override operator fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (!super.equals(other)) return false
    if (javaClass != other!!.javaClass) return false

    other as CachedMerchantAccount?

    if (encryptedApiUsername != other.encryptedApiUsername) return false

    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode()
    // A null encrypted username adds 0 to the hash.
    result = 31 * result + if (encryptedApiUsername != null) encryptedApiUsername!!.hashCode() else 0
    return result
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeString(encryptedApiKey)
    dest.writeString(encryptedApiUsername)
  }

  override fun describeContents(): Int {
    return 0
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  class List : Parcelable {
    var merchants: ArrayList<CachedMerchantAccount>? = null

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeList(merchants)
    }

    override fun describeContents() = 0

    constructor()
    /**
     * The list is created before readList fills it, so after unparceling merchants is non-null,
     * even when it holds no items.
     */
    private constructor(`in`: Parcel) {
      merchants = arrayListOf()
      `in`.readList(merchants, List::class.java.classLoader)
    }

    companion object {
      @JvmField val CREATOR: Parcelable.Creator<List> = object : Parcelable.Creator<List> {
        override fun createFromParcel(`in`: Parcel): List = List(`in`)

        override fun newArray(size: Int): Array<List?> = arrayOfNulls(size)
      }
    }
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<CachedMerchantAccount> = object : Parcelable.Creator<CachedMerchantAccount> {
      override fun createFromParcel(`in`: Parcel): CachedMerchantAccount = CachedMerchantAccount(`in`)

      override fun newArray(size: Int): Array<CachedMerchantAccount?> = arrayOfNulls(size)
    }
  }
}
