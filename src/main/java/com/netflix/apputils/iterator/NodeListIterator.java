/*
 * Walks the child nodes of a DOM node, or a given NodeList, in index order; a null node or list
 * gives an empty walk through the base class's zero size.
 */
package com.netflix.apputils.iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListIterator extends IndexBasedIterator<NodeList, Node> {

    public NodeListIterator(Node parentNode) {
        this(parentNode != null ? parentNode.getChildNodes() : null);
    }
    
    public NodeListIterator(NodeList dataObj) {
        super(dataObj);
    }

    @Override
    protected int size(NodeList dataObj) {
        return dataObj.getLength();
    }

    @Override
    protected Node get(NodeList dataObj, int elementAtIndex) {
        return dataObj.item(elementAtIndex);
    }

}
