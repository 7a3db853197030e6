/*
 * Tests the membership client context with the crypto client in local mode, where setup registers
 * a MAC key and an encryption key made from seeded random bytes. A CustomerAccountEntry is added
 * to the outgoing RequestContext and turned into header values. It is then read back through a
 * proxy servlet request and checked to carry a fingerprint that rejects edited JSON. Other tests
 * cover CustomerKey in URL-safe base64 and as a plain number, and an Account marshalled as plain
 * and as encrypted XML. The account() fixture supplies an owner with I18N and Facebook data plus a
 * child customer.
 */
package com.netflix.membership.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.CryptexClientManager;
import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.localclient.InMemoryKeyManagerImpl;
import com.netflix.cryptexclient.mac.MacKeySet;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.custeng.subscriber.model.Account;
import com.netflix.custeng.subscriber.model.Customer;
import com.netflix.custeng.subscriber.model.FBProfileImage;
import com.netflix.custeng.subscriber.model.Facebook;
import com.netflix.custeng.subscriber.model.I18N;
import com.netflix.membership.HoldType;
import com.netflix.custeng.subscriber.model.TermsOfUse;
import com.netflix.library.NFLibraryManager;
import com.netflix.membership.handler.EncryptedXmlHandler;
import com.netflix.membership.handler.XmlHandler;
import com.netflix.membership.model.CustomerKey;
import com.netflix.server.context.ContextSerializationException;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.server.context.RequestContext;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The membership client context: the account entry as fingerprinted JSON, customer keys, and the
 * XML and encrypted XML handlers, with keys from the crypto client in local mode.
 */
public class CustomerAccountEntryTest {

    /**
     * Runs once before any test: it sets local mode, restarts the crypto library, then registers
     * the keys that the serializer and the encrypted handler use.
     */
    @BeforeClass
    public static void startCrypto() throws Exception {
        // jaxb-impl 2.2 on JDK 17 cannot inject its optimized accessors
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        NetflixConfiguration.getConfigInstance().setProperty("netflix.cryptexclient.localMode", "true");
        // Shutting down and then initialising makes the library start fresh with the local-mode
        // property that was just set.
        NFLibraryManager.shutdownLibrary(CryptexClientManager.class);
        NFLibraryManager.initLibrary(CryptexClientManager.class);
        InMemoryKeyManagerImpl keys = InMemoryKeyManagerImpl.getInstance();
        // The MAC key is 64 bytes from seed 5 and the encryption key 32 bytes from seed 6, so
        // every run gets the same keys.
        keys.addKeyInfoUsingB64KeySpec(KeyType.MAC_KEY, MacKeySet.MEMBERSHIP_CLIENT_MAC_KEY.getKeyName(), 501, 1, b64(64, 5), KeySensitivity.Low);
        keys.addKeyInfoUsingB64KeySpec(KeyType.ENCRYPTION_KEY, KeySet.CRYPTEX_TEST_ENC_KEY_L.getKeyName(), 502, 1, b64(32, 6), KeySensitivity.Low);
    }

    /**
     * A fixed seed gives the same bytes on every run; len is the key length in bytes before Base64
     * encoding.
     */
    static String b64(int len, int seed) {
        byte[] b = new byte[len];
        new Random(seed).nextBytes(b);
        return CryptexB64.encode(b);
    }

    /**
     * Customers 10 and 11 share account owner 10, so a CustomerKey built for customer 11 can find
     * the owner's guid as its account guid.
     */
    static Account account() {
        Customer owner = new Customer();
        owner.setCustomerID(10L);
        owner.setAccountOwnerID(10L);
        owner.setGUID("OWNERGUID");
        owner.setFirstName("Ann");
        owner.setHoldTypes(Arrays.asList(HoldType.PAYMENT.intValue()));
        owner.setTesterTypeFlags(Arrays.asList("employee"));
        I18N i18n = new I18N();
        i18n.setPrimaryLang("en");
        owner.setI18N(i18n);
        Facebook fb = new Facebook();
        FBProfileImage img = new FBProfileImage();
        img.setImgType("pr");
        img.setImgValue("http://127.0.0.1/p.png");
        fb.addToProfImgUrlList(img);
        owner.setFacebook(fb);
        Customer kid = new Customer();
        kid.setCustomerID(11L);
        kid.setAccountOwnerID(10L);
        kid.setGUID("KIDGUID");
        Account a = new Account();
        a.setMembershipStatus(1);
        a.setPostalCode("95032");
        a.setCustomers(new ArrayList<Customer>(Arrays.asList(owner, kid)));
        return a;
    }

    @Test
    public void entryRidesTheRequestContextAsFingerprintedJson() throws Exception {
        TermsOfUse tou = new TermsOfUse();
        tou.setStatus("ACCEPTED");
        // The current thread's context; the entry is removed in finally so that it does not ride
        // on later requests made by this thread.
        RequestContext outbound = CurrentRequestContext.get();
        outbound.addContext(CustomerAccountEntrySerializer.MEM_CL_CTX, new CustomerAccountEntry(account(), tou),
                new CustomerAccountEntrySerializer());
        final Map<String, String> headers;
        try {
            // Header name-to-value pairs that a caller would put on its outgoing request.
            headers = outbound.getSerializedContexts();
        } finally {
            outbound.removeContext(CustomerAccountEntrySerializer.MEM_CL_CTX);
        }

        // the next service reads the entry from the headers of its incoming request
        CustomerAccountEntry read = new RequestContext(request(headers)).getContext(CustomerAccountEntrySerializer.MEM_CL_CTX);
        assertEquals("95032", read.getCustomerAccount().getPostalCode());
        assertEquals("Ann", read.getCustomerAccount().getCustomerById(10L).getFirstName());
        assertEquals("ACCEPTED", read.getTermsOfUse().getStatus());

        // a changed customer no longer matches the fingerprint
        CustomerAccountEntrySerializer serializer = new CustomerAccountEntrySerializer();
        String json = serializer.serialize(read);
        assertTrue(json, json.contains("\"fingerprint\""));
        try {
            // Changing the first name alters the JSON but not its fingerprint, so deserialize
            // fails with the CustomerAccountException as the cause.
            serializer.deserialize(json.replace("Ann", "Bob"), 0);
            fail("tampered entry accepted");
        } catch (ContextSerializationException e) {
            assertTrue(e.getCause() instanceof CustomerAccountException);
        }
    }

    /**
     * A minimal request: only getHeader and getHeaders answer from the map, and every other method
     * returns null.
     */
    private static HttpServletRequest request(final Map<String, String> headers) {
        return (HttpServletRequest) Proxy.newProxyInstance(CustomerAccountEntryTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("getHeader")) {
                            return headers.get(args[0]);
                        }
                        if (m.getName().equals("getHeaders")) {
                            String v = headers.get(args[0]);
                            // A missing header gives an empty enumeration; a present one gives a
                            // single element.
                            return Collections.enumeration(v == null ? Collections.<String>emptyList() : Collections.singletonList(v));
                        }
                        return null;
                    }
                });
    }

    @Test(expected = CustomerAccountException.class)
    public void anEntryWithoutAccountCannotBeWritten() throws Exception {
        // Without an account, producing the entry value throws CustomerAccountException.
        new CustomerAccountEntry().getCustomerAccountEntryValue();
    }

    @Test
    public void customerKeyEncodesAndDecodes() {
        // Takes customer 11's guid as the customer guid and owner 10's guid as the account guid.
        CustomerKey key = new CustomerKey(11L, account());
        assertEquals("KIDGUID", key.getCustomerGUID());
        assertEquals("OWNERGUID", key.getAccountGUID());
        String text = key.toUrlSafeBase64();
        // The URL-safe form must contain none of the +, / or = characters.
        assertFalse(text, text.matches(".*[+/=].*"));
        CustomerKey back = new CustomerKey(text);
        assertEquals(key, back);
        assertEquals(Long.valueOf(10), back.getAccountId());

        // A plain number string is parsed as the customer id, negative here, with no account id.
        CustomerKey numeric = new CustomerKey("-123");
        assertEquals(Long.valueOf(-123), numeric.getCustomerId());
        assertNull(numeric.getAccountId());
        // A key with the same customer id but other fields that differ still counts as the same
        // customer.
        assertTrue(new CustomerKey(11L, null, 99L, null).isSameCustomer(key));
    }

    @Test
    public void accountTravelsAsPlainAndEncryptedXml() throws Exception {
        XmlHandler<Account> plain = new XmlHandler<Account>(Account.class);
        String xml = plain.getMarshalledString(account());
        assertTrue(xml, xml.contains("<postalCode>95032</postalCode>"));
        assertEquals("95032", plain.unmarshalXML(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getPostalCode());

        EncryptedXmlHandler<Account> sealed = new EncryptedXmlHandler<Account>(KeySet.CRYPTEX_TEST_ENC_KEY_L, Account.class);
        String cipher = sealed.getMarshalledString(account());
        // The ciphertext must not show the postal code in clear text.
        assertFalse(cipher, cipher.contains("95032"));
        Account read = sealed.unmarshalXML(new ByteArrayInputStream(cipher.getBytes("UTF-8")));
        assertEquals("KIDGUID", read.getCustomerById(11L).getGUID());
    }
}
