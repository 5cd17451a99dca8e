/*
 * Holds one merchant account read from JSON by Jackson, with unknown keys ignored, and carries it
 * between Android components as a Parcelable. Jackson takes property names from the
 * underscore-style accessors, so getCc_industry_type maps to cc_industry_type. setAuthorities
 * derives five permission flags, which also have their own setters, so whichever setter runs last
 * decides each flag. equals and hashCode rest on the API username alone. The parcel constructor
 * must read fields in exactly the order writeToParcel writes them.
 */
package com.nornevo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.util.StringUtils;

import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MerchantAccount implements Parcelable {

	/**
	 * Rebuilds accounts through the protected Parcel constructor; newArray only allocates an array
	 * of nulls.
	 */
	public static final Creator<MerchantAccount> CREATOR = new Creator<MerchantAccount>() {
		@Override
		public MerchantAccount createFromParcel(Parcel in) {
			return new MerchantAccount(in);
		}

		@Override
		public MerchantAccount[] newArray(int size) {
			return new MerchantAccount[size];
		}
	};

	/**
	 * Authority paths checked by setAuthorities; each one turns on exactly one permission flag,
	 * matched by exact string equality through List.contains.
	 */
	private static String authVirtualTerminalCreate = "controller-hobo/transactions/virtual_terminal-create";
	private static String authTransactionIndex = "controller-hobo/transactions/trans-index";
	private static String authEmailReceipt = "controller-hobo/transactions/trans-email_receipt";
	private static String authVoid = "controller-hobo/transactions/trans-void";
	private static String authRefund = "controller-hobo/transactions/trans-refund";

	private String address;
	private String apiKey;
	private String apiUsername;
	private String[] authorities;
	private String ccIndustryType;
	private String ccProcessingNetwork;
	private String city;
	private String name;
	private String state;
	private String zip;
	private String emvCapable;
	private String payfacAccount;
	private String product;
	private String resellerName;
	/**
	 * Every permission flag starts true, so an account whose authorities are never set, or are set
	 * to an empty array, is allowed all five actions.
	 */
	private Boolean runningTransaction = true;
	private Boolean viewingTransactionHistory = true;
	private Boolean resendingReceipts = true;
	private Boolean voidingTransactions = true;
	private Boolean refundingTransactions = true;

	/**
	 * Two accounts are equal when their API usernames are equal or both null; name, address and
	 * every other field are ignored, which keeps equals consistent with hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MerchantAccount other = (MerchantAccount) obj;
		if (apiUsername == null) {
			if (other.apiUsername != null)
				return false;
		} else if (!apiUsername.equals(other.apiUsername))
			return false;
		return true;
	}

	public String getAddress() {
		return address;
	}

	@JsonIgnore
	public String getApi_key() {
		return apiKey;
	}

	@JsonIgnore
	public String getApi_username() {
		return apiUsername;
	}

	public String[] getAuthorities() {
		return authorities;
	}

	public String getCc_industry_type() {
		return ccIndustryType;
	}

	public String getCc_processing_network() {
		return ccProcessingNetwork;
	}

	public String getCity() {
		return city;
	}

    public String getEmv_capable() {
        return emvCapable;
    }

	/**
	 * Puts the street line first, then a newline and the city, state and zip parts that have
	 * non-whitespace text, each of the first two followed by a space. Address "A", city "C", no
	 * state and zip "Z" give "A\nC Z". City and state with no zip leave a trailing space, a blank
	 * address with a city starts with a newline, and all parts blank give an empty string.
	 */
	@JsonIgnore
	public String getFormattedAddress() {
		StringBuilder sb = new StringBuilder();

		if (StringUtils.hasText(address)) {
			sb.append(address);
		}
		if (StringUtils.hasText(city) || StringUtils.hasText(state) || StringUtils.hasText(zip)) {
			sb.append("\n");
			if (StringUtils.hasText(city)) {
				sb.append(city);
				sb.append(" ");
			}
			if (StringUtils.hasText(state)) {
				sb.append(state);
				sb.append(" ");
			}

			if (StringUtils.hasText(zip)) {
				sb.append(zip);
			}
		}
		return sb.toString();
	}

	public Boolean getIs_refunding_transactions() {
		return refundingTransactions;
	}

	public Boolean getIs_resending_receipts() {
		return resendingReceipts;
	}

	public Boolean getIs_running_transaction() {
		return runningTransaction;
	}

	public Boolean getIs_viewing_transaction_history() {
		return viewingTransactionHistory;
	}

	public Boolean getIs_voiding_transactions() {
		return voidingTransactions;
	}

    public String getName() {
        return name;
    }

	public String getPayfac_account(){
		return payfacAccount;
	}

	public String getProduct() {
		return product;
	}

	public String getReseller_name() {
		return resellerName;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	/**
	 * Hashes only apiUsername, matching equals: 31 * 1 plus its hash, or 31 when it is null.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((apiUsername == null) ? 0 : apiUsername.hashCode());
		return result;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@JsonProperty
	public void setApi_key(String apiKey) {
		this.apiKey = apiKey;
	}

	@JsonProperty
	public void setApi_username(String apiUsername) {
		this.apiUsername = apiUsername;
	}

	/**
	 * Stores the array and recomputes all five flags from it, overwriting any earlier setIs_
	 * calls; the array must be non-null because Arrays.asList is called on it. An empty array sets
	 * every flag true. Otherwise a flag is true only if its exact path is present, so
	 * ["controller-hobo/transactions/trans-void"] leaves only voidingTransactions true.
	 */
	public void setAuthorities(String[] authorities) {
		this.authorities = authorities;

		List<String> authoritiesList = Arrays.asList(authorities);

		if (authoritiesList.isEmpty()) {
			runningTransaction = true;
			viewingTransactionHistory = true;
			resendingReceipts = true;
			voidingTransactions = true;
			refundingTransactions = true;
		} else {
			runningTransaction = authoritiesList.contains(authVirtualTerminalCreate);
			viewingTransactionHistory = authoritiesList.contains(authTransactionIndex);
			resendingReceipts = authoritiesList.contains(authEmailReceipt);
			voidingTransactions = authoritiesList.contains(authVoid);
			refundingTransactions = authoritiesList.contains(authRefund);
		}
	}

	public void setCc_industry_type(String ccIndustryType) {
		this.ccIndustryType = ccIndustryType;
	}

	public void setCc_processing_network(String ccProcessingNetwork) {
		this.ccProcessingNetwork = ccProcessingNetwork;
	}

	public void setCity(String city) {
		this.city = city;
	}

    public void setEmv_capable(String emvCapable) {
        this.emvCapable = emvCapable;
    }

	/**
	 * Each of these sets one flag without touching the authorities array; a later setAuthorities
	 * call recomputes and replaces the flag.
	 */
	public void setIs_refunding_transactions(Boolean refundingTransactions) {
		this.refundingTransactions = refundingTransactions;
	}

	public void setIs_resending_receipts(Boolean resendingReceipts) {
		this.resendingReceipts = resendingReceipts;
	}

	public void setIs_running_transaction(Boolean runningTransaction) {
		this.runningTransaction = runningTransaction;
	}

	public void setIs_viewing_transaction_history(
			Boolean viewingTransactionHistory) {
		this.viewingTransactionHistory = viewingTransactionHistory;
	}

	public void setIs_voiding_transactions(Boolean voidingTransactions) {
		this.voidingTransactions = voidingTransactions;
	}

    public void setName(String name) {
        this.name = name;
    }

	public void setPayfac_account(String payfacAccount){
		this.payfacAccount = payfacAccount;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setReseller_name(String resellerName) {
		this.resellerName = resellerName;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	/**
	 * Returns the account name as it is, so this is null when no name was set.
	 */
	@Override
	public String toString() {
		return getName();
	}

	// -------------------------------------------
	// Parcel
	// -------------------------------------------

	public MerchantAccount() {
	}

	/**
	 * Reads eleven strings, then five ints, in the order writeToParcel writes them; a change on
	 * one side must be mirrored on the other or every later field shifts. API key, username and
	 * authorities are not in the parcel, so they come back null.
	 */
	protected MerchantAccount(Parcel in) {
		address = in.readString();
		ccIndustryType = in.readString();
		ccProcessingNetwork = in.readString();
		city = in.readString();
		name = in.readString();
		state = in.readString();
		zip = in.readString();
        emvCapable = in.readString();
		payfacAccount = in.readString();
		product = in.readString();
		resellerName = in.readString();
		// Each flag was written as 1 or 0, so only the value 1 restores true.
		runningTransaction = in.readInt() == 1;
		viewingTransactionHistory = in.readInt() == 1;
		resendingReceipts = in.readInt() == 1;
		voidingTransactions = in.readInt() == 1;
		refundingTransactions = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the layout the protected constructor reads; each Boolean flag is unboxed to 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(address);
		dest.writeString(ccIndustryType);
		dest.writeString(ccProcessingNetwork);
		dest.writeString(city);
		dest.writeString(name);
		dest.writeString(state);
		dest.writeString(zip);
		dest.writeString(emvCapable);
		dest.writeString(payfacAccount);
		dest.writeString(product);
		dest.writeString(resellerName);
		dest.writeInt(runningTransaction ? 1 : 0);
		dest.writeInt(viewingTransactionHistory ? 1 : 0);
		dest.writeInt(resendingReceipts ? 1 : 0);
		dest.writeInt(voidingTransactions ? 1 : 0);
		dest.writeInt(refundingTransactions ? 1 : 0);
	}
}
