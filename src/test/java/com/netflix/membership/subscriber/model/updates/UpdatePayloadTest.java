/*
 * Tests account update payloads. AccountUpdates holds per-customer CustomerUpdates, and each of
 * these holds a list of typed variant fields plus nested groups such as I18N, FB and Apple TV. One
 * test sends the updates through XmlHandler to XML and back, then runs the Recorder visitor over
 * the fields it read, showing that each value keeps its Java type and that a delete arrives as
 * DeleteType. The other tests check checkForDuplicates, which returns a field whose name was set
 * twice within one group, or null when there is none.
 */
package com.netflix.membership.subscriber.model.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netflix.membership.handler.XmlHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The second design of update payloads: lists of typed variants, sent as XML and merged by a visitor.
 */
public class UpdatePayloadTest {

    @org.junit.BeforeClass
    public static void plainJaxbAccessors() {
        // jaxb-impl 2.2 on JDK 17 cannot inject its optimized accessors
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
    }

    /**
     * Writes each visit as name:Type=value, or as name:DELETE for a deletion, so the overload the
     * variant picked shows in one string.
     */
    static class Recorder implements VariantVisitor {
        final List<String> seen = new ArrayList<String>();
        public void visit(String name, String v) { seen.add(name + ":String=" + v); }
        public void visit(String name, Integer v) { seen.add(name + ":Integer=" + v); }
        public void visit(String name, Long v) { seen.add(name + ":Long=" + v); }
        public void visit(String name, Double v) { seen.add(name + ":Double=" + v); }
        public void visit(String name, Boolean v) { seen.add(name + ":Boolean=" + v); }
        public void visit(String name, DeleteType t) { seen.add(name + ":" + t); }
    }

    @Test
    public void updatesTravelAsXmlAndReachTheVisitorWithTheirTypes() throws Exception {
        AccountUpdates au = new AccountUpdates("acct-1", true);
        CustomerUpdates cu = au.getOrCreateCustomerUpdates("cust-9");
        cu.mutateIntField(CustomerUpdates.MATURITY_LEVEL, 70);
        cu.mutateStringField(CustomerUpdates.FIRST_NAME, "Ann");
        cu.mutateLongField(CustomerUpdates.BIRTH_YEAR, 1990L);
        cu.mutateDoubleField("score", 1.5);
        cu.mutateBooleanField(CustomerUpdates.IN_FREE_TRIAL, true);
        cu.deleteField(CustomerUpdates.COMMUNITY_NICKNAME);
        cu.getOrCreateI18N().mutateStringField(I18NUpdates.PRIM_LANG, "fr");

        XmlHandler<AccountUpdates> xml = new XmlHandler<AccountUpdates>(AccountUpdates.class);
        // The payload goes out as a string and comes back from its UTF-8 bytes, so the object that
        // is read comes only from the XML.
        AccountUpdates read = xml.unmarshall(xml.getMarshalledString(au).getBytes("UTF-8"));

        assertEquals("acct-1", read.getAccountID());
        assertTrue(read.isNewAccount());
        CustomerUpdates readCu = read.getUpdates().get(0);
        assertEquals("cust-9", readCu.getCustid());
        assertTrue(readCu.hasI18NUpdates());
        Recorder r = new Recorder();
        // Customer fields come back in the order they were set; the I18N group's field is visited
        // separately afterwards.
        for (VisitableVariant v : readCu.getFields()) {
            v.accept(r);
        }
        readCu.getOrCreateI18N().getFields().get(0).accept(r);
        // The field constants appear here under their values, such as ml, fn, by, intrial and cnn.
        assertEquals("[ml:Integer=70, fn:String=Ann, by:Long=1990, score:Double=1.5, intrial:Boolean=true,"
                + " cnn:DELETE, primLang:String=fr]", r.seen.toString());
        assertNull(read.checkForDuplicates());
    }

    @Test
    public void aNameSetTwiceInOneGroupIsReported() {
        AccountUpdates au = new AccountUpdates("acct-2");
        au.getOrCreateCustomerUpdates("c").getOrCreateFB().mutateStringField("fn", "a");
        // The same name "fn" in the FB group and at customer level is not a duplicate, because
        // they are different groups.
        au.getOrCreateCustomerUpdates("c").mutateStringField("fn", "b");
        assertNull(au.checkForDuplicates());
        // Deleting fn in FB, where it was already set, counts as setting the name a second time in
        // that group.
        au.getOrCreateCustomerUpdates("c").getOrCreateFB().deleteField("fn");
        assertEquals("fn", au.checkForDuplicates().getName());
    }

    @Test
    public void anAppleTvKeySetTwiceIsReported() {
        AccountUpdates au = new AccountUpdates("acct-3");
        AppleTvUpdates atv = au.getOrCreateCustomerUpdates("c").getOrCreateAppleTvUpdates();
        atv.mutateStringField(AppleTvUpdates.CONN_STATUS, "ENABLED");
        // Setting one key twice within a group is reported even though the two values differ.
        atv.mutateStringField(AppleTvUpdates.CONN_STATUS, "DISABLED");
        assertEquals(AppleTvUpdates.CONN_STATUS, au.checkForDuplicates().getName());
    }
}
