/*
 * Pairs a create or delete action with the record set it applies to. The XStream aliases make it
 * serialize as a Change element with Action and ResourceRecordSet children.
 */
package com.netflix.aws.route53;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Change")
public class Change {
    public static enum Action {
        CREATE, DELETE
    }

    @XStreamAlias("Action")
    private Action action;

    @XStreamAlias("ResourceRecordSet")
    private ResourceRecordSet changeSet;

    public final Action getAction() {
        return action;
    }

    public final void setAction(Action action) {
        this.action = action;
    }

    public final ResourceRecordSet getChangeSet() {
        return changeSet;
    }

    public final void setChangeSet(ResourceRecordSet changeSet) {
        this.changeSet = changeSet;
    }
    
    @Override
    public String toString() {
        return "Change [action=" + action + ", changeSet=" + changeSet + "]";
    }

    /**
     * Demo: builds a weighted A record, wraps it in a CREATE change and prints the resulting XML.
     * Annotation detection is switched on so the aliases take effect.
     */
    public static void main(String args[]) {
        ResourceRecordSet s = new ResourceRecordSet("www.test.com", ResourceRecordSet.Type.A, 600, "192.0.2.3");
        s.setSetIdentifier("platformservice");
        s.setWeight(2);
        Change c = new Change();
        c.setAction(Change.Action.CREATE);
        c.setChangeSet(s);
        
        XStream xstream = new XStream();
        xstream.autodetectAnnotations(true);
        System.out.println(xstream.toXML(c));
    }
}
