/*
 * Runs the same XStream round trip on ten threads at once. Each TestXStreamRunner builds a
 * SampleObject with two items, converts it to XML, parses that XML back, converts the result to
 * XML again, and then produces JSON with a second XStream using a Jettison-based driver. Each
 * thread creates its own XStream instances, so none is shared across threads. runClients starts
 * every thread before joining any, so their printed output can interleave.
 */
package com.netflix.niws.sample;

import com.netflix.niws.IPayload;
import com.netflix.xstream.XmlFriendlyJettisonMappedXmlDriver;
import com.thoughtworks.xstream.XStream;

import java.util.HashSet;
import java.util.Set;

public class TestXStream {
    private class TestXStreamRunner implements Runnable {
        @Override
        public void run() {
        XStream xstream = new XStream();
        // Under XStream's type permissions, fromXML below may only rebuild classes that are
        // allowed, so the object and its item class are registered before parsing.
        xstream.allowTypes(new Class[] {SampleObject.class, SampleObjectItem.class});
        SampleObject so = new SampleObject();
        so.setName("My Sample Object");
        Set<SampleObjectItem> sois = new HashSet<SampleObjectItem>();
        for (int i=0;i<2;i++) {
            SampleObjectItem soi = new SampleObjectItem();
            soi.setItemName("Sample Object Item:"+i);
            sois.add(soi);
        }
        so.setSampleObjectItems(sois);
        xstream.processAnnotations(IPayload.class);

        String xml = xstream.toXML(so);
        System.out.println("SampleObject as an XML:");
        System.out.println(xml);
        // Parses the XML just produced, so the second toXML shows whether the round trip kept the
        // object's content.
        SampleObject soResp = (SampleObject) xstream.fromXML(xml);
        xml = xstream.toXML(soResp);
        System.out.println("SampleObject as an XML (from response):");
        System.out.println(xml);

        // A new instance with the mapped driver, so the toXML call below emits JSON instead of
        // XML.
        xstream = new XStream(new XmlFriendlyJettisonMappedXmlDriver());
        xstream.processAnnotations(SampleObject.class);

        String json = xstream.toXML(so);
        System.out.println("SampleObject as an JSON (from response):");
        System.out.println(json);
        }
    }
    
    public void runClients() {
        try {
            int numberOfConcurrentThreads = 10;
            Thread[] threadPool = new Thread[numberOfConcurrentThreads];
    
            for (int i=0;i<numberOfConcurrentThreads;i++) {
                // TestXStreamRunner is an inner class, so it is created from this instance method.
                threadPool[i] = new Thread(new TestXStreamRunner());
                threadPool[i].start();
            }
            
            // Joins only after every thread has started, so all ten run together; an interrupt
            // stops the waiting and is printed.
            for (int i=0;i<numberOfConcurrentThreads;i++) {
                threadPool[i].join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

	public static void main(String[] args) {
            TestXStream t = new TestXStream();
            t.runClients();

	}

}
