/*
 * Groups a comment with a list of Change objects. The aliases make XStream write a ChangeBatch
 * element with Comment and Changes children.
 */
package com.netflix.aws.route53;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("ChangeBatch")
public class ChangeBatch {

    @XStreamAlias("Comment")
    private String comment;

    @XStreamAlias("Changes")
    private List<Change> changes;
    
    /**
     * The no-argument form leaves changes null, so a list must be set before changes can be added.
     */
    public ChangeBatch() {
    }

    /**
     * Creates a mutable list holding the one change. getChanges returns that same list, so further
     * changes can be added through it.
     */
    public ChangeBatch(String comment, Change change) {
        this.comment = comment;
        this.changes = new ArrayList<Change>();
        this.changes.add(change);
    }

    public final String getComment() {
        return comment;
    }

    public final void setComment(String comment) {
        this.comment = comment;
    }

    public final List<Change> getChanges() {
        return changes;
    }

    public final void setChanges(List<Change> changes) {
        this.changes = changes;
    }

    /**
     * Demo: prints the XML for a batch holding a single CREATE of a weighted A record.
     */
    public static void main(String[] args) {
        ResourceRecordSet set = new ResourceRecordSet("www.test.com", ResourceRecordSet.Type.A, 600, "192.0.2.3");
        set.setSetIdentifier("platformservice");
        set.setWeight(2);
        Change c = new Change();
        c.setAction(Change.Action.CREATE);
        c.setChangeSet(set);
        
        ChangeBatch cb = new ChangeBatch("some change", c);
        XStream xstream = new XStream();
        xstream.autodetectAnnotations(true);
        System.out.println(xstream.toXML(cb));
    }
}
