/*
 * Round-trips an object whose alias and one field name contain underscores through XStream with
 * the XML-friendly Jettison driver, checking both the JSON text written and the values read back.
 */
package com.netflix.xstream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.thoughtworks.xstream.XStream;

public class XmlFriendlyJettisonMappedXmlDriverTest {

    public static class Item_Holder {
        String item_name;
        int count;
    }

    @Test
    public void namesAreEncodedAsInXmlAndReadBack() {
        XStream xs = new XStream(new XmlFriendlyJettisonMappedXmlDriver());
        // XStream refuses to deserialize types outside its allowed set, so fromXML would fail
        // without this.
        xs.allowTypes(new Class[] {Item_Holder.class});
        xs.alias("item_holder", Item_Holder.class);
        Item_Holder h = new Item_Holder();
        h.item_name = "a,b";
        h.count = 3;
        String json = xs.toXML(h);
        // As XStream's XML drivers write them: "_" becomes "__".
        assertEquals("{\"item__holder\":{\"item__name\":\"a,b\",\"count\":3}}", json);
        Item_Holder back = (Item_Holder) xs.fromXML(json);
        assertEquals("a,b", back.item_name);
        assertEquals(3, back.count);
    }
}
