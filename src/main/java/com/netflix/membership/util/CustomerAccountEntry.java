package com.netflix.membership.util;

import com.netflix.cryptexclient.CryptexClientFactory;
import com.netflix.cryptexclient.mac.IMacContext;
import com.netflix.cryptexclient.mac.MacException;
import com.netflix.cryptexclient.mac.MacKeySet;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.custeng.subscriber.model.Account;
import com.netflix.custeng.subscriber.model.TermsOfUse;
import com.netflix.membership.handler.JsonHandler;

import java.io.UnsupportedEncodingException;

import javax.persistence.Transient;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wraps a customer account, its terms of use and a fingerprint
 * of the account's customers, and is serialized/deserialized
 * to JSON.  
 * 
 *
 */
@XmlRootElement(name="customerAccountEntry")
public class CustomerAccountEntry {

	@Transient
	private static String CUST_ACCOUNT_ENTRY_KEY = "SUB_CUST_ENTRY";
	@Transient
	private static JsonHandler<CustomerAccountEntry> jsonHandler = new JsonHandler<CustomerAccountEntry>(
			CustomerAccountEntry.class);

	@XmlElement(name = "customerAccount")
	private Account customerAccount;

	@XmlElement(name = "tou")
	private TermsOfUse tou;

	@XmlElement(name = "fingerprint")
	private String fingerprint;
	
	/**
	 * Default constructor used for JSON deserialization.
	 */
	public CustomerAccountEntry(){
		super();
	}
	
	/**
	 * Rebuilds an entry from JSON and rejects it unless its fingerprint matches a fresh MAC of the
	 * customers.
	 */
	public CustomerAccountEntry(String serializedCustomerAccountEntry) throws CustomerAccountException{
		super();
		CustomerAccountEntry entry = null;
		try{
			entry = jsonHandler.unmarshalJSON(serializedCustomerAccountEntry);
		} catch (JAXBException jaxb){
			throw new CustomerAccountException("Error reading CustomerAccountEntry", jaxb);
		}
		// The customers' toString form must equal the one fingerprinted; any difference fails
		// here. Lowercasing lets case-only differences pass.
		if (!verifyMAC(entry.getCustomerAccount().getCustomers().toString(), entry.getFingerprint())){
			throw new CustomerAccountException("Fingerprint does not match.");
		}
		// Fields are taken from the parsed entry only after verification succeeds.
		this.customerAccount = entry.getCustomerAccount();
		this.tou = entry.getTermsOfUse();
		this.fingerprint = entry.fingerprint;
	}

	public Account getCustomerAccount() {
		return customerAccount;
	}

	public TermsOfUse getTermsOfUse() {
		return tou;
	}
	
	/**
	 * The fingerprint is fixed here; if the customers' string form changes later, reading the
	 * serialized entry back fails verification. A null account throws.
	 */
	public CustomerAccountEntry(Account data, TermsOfUse tou) throws CustomerAccountException {
		this.customerAccount = data;
		this.tou = tou;
		this.fingerprint = generateFingerprint();
	}

	private String getFingerprint() {
		return fingerprint;
	}
	
	private String generateFingerprint() throws CustomerAccountException {
		if (customerAccount != null) {
			return hash(customerAccount.getCustomers().toString());
		} else {
			throw new CustomerAccountException("Can't create Fingerprint with NULL CustomerAccount");
		}
	}

	/**
	 * The constant string used as the key for a CustomerAccountEntry
	 *  
	 * @return the key string for this item
	 */
	public static String getCustomerAccountEntryKey() {
		return CUST_ACCOUNT_ENTRY_KEY;
	}

	/**
	 * Computes the HMAC-SHA512 of the lowercased, UTF-8 encoded data.
	 * 
	 * @param data
	 *            the string to fingerprint
	 * @return the Base64 HMAC-SHA512 fingerprint
	 * @throws CustomerAccountException on mac or encoding errors
	 */
	private String hash(String data) throws CustomerAccountException {
		// hash and verifyMAC must lowercase and encode identically, or every entry fails
		// verification.
		try {
			IMacContext mcx = CryptexClientFactory.getMacContext(
					MacSpec.HMAC_SHA_512,
					MacKeySet.MEMBERSHIP_CLIENT_MAC_KEY);
			mcx.update(data.toLowerCase().getBytes("UTF-8"));
			return mcx.doFinalB64();
		} catch (MacException mx) {
			throw new CustomerAccountException(mx);
		} catch (UnsupportedEncodingException ux){
			throw new CustomerAccountException(ux);
		}
	}

	private boolean verifyMAC(String data, String hash) throws CustomerAccountException{
		try {
			IMacContext mcx = CryptexClientFactory.getMacContext(
					MacSpec.HMAC_SHA_512,
					MacKeySet.MEMBERSHIP_CLIENT_MAC_KEY);
			mcx.update(data.toLowerCase().getBytes("UTF-8"));
			// Checks against the Base64 value produced by hash.
			return mcx.verifyFinalB64(hash);
		} catch (MacException mx) {
			throw new CustomerAccountException(mx);
		} catch (UnsupportedEncodingException ux){
			throw new CustomerAccountException(ux);
		}
	}
	
	/**
	 * This method is used by the CustomerAccountEntrySerializer to serialize this entry.
	 * It throws an exception if no CustomerAccount is set.
	 * 
	 * @return a JSON string containing the data and the fingerprint
	 * @throws CustomerAccountException on missing data or JSON writing problems
	 */
	public String getCustomerAccountEntryValue() throws CustomerAccountException{
		// An entry built with the no-arg constructor has no account and cannot be written.
		if (this.customerAccount == null){
			throw new CustomerAccountException("No CustomerAccount Entry available.");
		}
		String jsonString = "";
		try {
			// Writes the fingerprint along with the account and tou; only the customers are
			// covered by it.
			jsonString = jsonHandler.marshalJSON(this);
		} catch (JAXBException jaxb) {
			throw new CustomerAccountException("Error writing CustomerAccount",
					jaxb);
		}
		return jsonString;
	}

}
