/*
 * Walks the attributes of a DOM node by index; a null node, or a node whose getAttributes returns
 * null (the DOM does this for non-element nodes), yields nothing.
 */
package com.netflix.apputils.iterator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NamedNodeMapIterator extends IndexBasedIterator<NamedNodeMap, Node> {

    public NamedNodeMapIterator(Node parentNode) {
        this(parentNode != null ? parentNode.getAttributes() : null);
    }
    
    public NamedNodeMapIterator(NamedNodeMap dataObj) {
        super(dataObj);
    }

    @Override
    protected int size(NamedNodeMap dataObj) {
        return dataObj.getLength();
    }

    @Override
    protected Node get(NamedNodeMap dataObj, int elementAtIndex) {
        return dataObj.item(elementAtIndex);
    }

}
