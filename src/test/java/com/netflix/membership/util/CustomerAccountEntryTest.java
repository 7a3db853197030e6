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
import com.netflix.custeng.subscriber.model.TermsOfUse;
import com.netflix.library.NFLibraryManager;
import com.netflix.membership.handler.EncryptedXmlHandler;
import com.netflix.membership.handler.XmlHandler;
import com.netflix.membership.model.CustomerKey;
import com.netflix.server.context.ContextSerializationException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The membership client context: the account entry as fingerprinted JSON, customer keys, and the
 * XML and encrypted XML handlers, with keys from the crypto client in local mode.
 */
public class CustomerAccountEntryTest {

    @BeforeClass
    public static void startCrypto() throws Exception {
        // jaxb-impl 2.2 on JDK 17 cannot inject its optimized accessors
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        NetflixConfiguration.getConfigInstance().setProperty("netflix.cryptexclient.localMode", "true");
        NFLibraryManager.shutdownLibrary(CryptexClientManager.class);
        NFLibraryManager.initLibrary(CryptexClientManager.class);
        InMemoryKeyManagerImpl keys = InMemoryKeyManagerImpl.getInstance();
        keys.addKeyInfoUsingB64KeySpec(KeyType.MAC_KEY, MacKeySet.MEMBERSHIP_CLIENT_MAC_KEY.getKeyName(), 501, 1, b64(64, 5), KeySensitivity.Low);
        keys.addKeyInfoUsingB64KeySpec(KeyType.ENCRYPTION_KEY, KeySet.CRYPTEX_TEST_ENC_KEY_L.getKeyName(), 502, 1, b64(32, 6), KeySensitivity.Low);
    }

    static String b64(int len, int seed) {
        byte[] b = new byte[len];
        new Random(seed).nextBytes(b);
        return CryptexB64.encode(b);
    }

    static Account account() {
        Customer owner = new Customer();
        owner.setCustomerID(10L);
        owner.setAccountOwnerID(10L);
        owner.setGUID("OWNERGUID");
        owner.setFirstName("Ann");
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
    public void entryTravelsAsFingerprintedJson() throws Exception {
        TermsOfUse tou = new TermsOfUse();
        tou.setStatus("ACCEPTED");
        CustomerAccountEntrySerializer serializer = new CustomerAccountEntrySerializer();
        String json = serializer.serialize(new CustomerAccountEntry(account(), tou));
        assertTrue(json, json.contains("\"fingerprint\""));

        CustomerAccountEntry read = serializer.deserialize(json, 0);
        assertEquals("95032", read.getCustomerAccount().getPostalCode());
        assertEquals("Ann", read.getCustomerAccount().getCustomerById(10L).getFirstName());
        assertEquals("ACCEPTED", read.getTermsOfUse().getStatus());

        // a changed customer no longer matches the fingerprint
        try {
            serializer.deserialize(json.replace("Ann", "Bob"), 0);
            fail("tampered entry accepted");
        } catch (ContextSerializationException e) {
            assertTrue(e.getCause() instanceof CustomerAccountException);
        }
    }

    @Test(expected = CustomerAccountException.class)
    public void anEntryWithoutAccountCannotBeWritten() throws Exception {
        new CustomerAccountEntry().getCustomerAccountEntryValue();
    }

    @Test
    public void customerKeyEncodesAndDecodes() {
        CustomerKey key = new CustomerKey(11L, account());
        assertEquals("KIDGUID", key.getCustomerGUID());
        assertEquals("OWNERGUID", key.getAccountGUID());
        String text = key.toUrlSafeBase64();
        assertFalse(text, text.matches(".*[+/=].*"));
        CustomerKey back = new CustomerKey(text);
        assertEquals(key, back);
        assertEquals(Long.valueOf(10), back.getAccountId());

        CustomerKey numeric = new CustomerKey("-123");
        assertEquals(Long.valueOf(-123), numeric.getCustomerId());
        assertNull(numeric.getAccountId());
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
        assertFalse(cipher, cipher.contains("95032"));
        Account read = sealed.unmarshalXML(new ByteArrayInputStream(cipher.getBytes("UTF-8")));
        assertEquals("KIDGUID", read.getCustomerById(11L).getGUID());
    }
}
