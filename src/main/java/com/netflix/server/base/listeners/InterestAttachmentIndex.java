package com.netflix.server.base.listeners;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tree of listeners under a fixed ROOT: entity external name, then mutation type name, then filter
 * name "prop<->value" (lowercased). Each listener hangs on the deepest node its interest names.
 * Lookups collect listeners along the path, so a listener on an entity node matches every mutation
 * and filter of that entity.
 */
class InterestAttachmentIndex {

    private Node root;

    InterestAttachmentIndex() {
        root = new Node("ROOT");
    }

    /**
     * Adds the passed listener to the index. If the listener is already added, no action is performed.
     *
     * @param listener The listener to add.
     */
    void addListener(ResponseChangeListener listener) {
        // Each interest is indexed on its own; nodes are shared, and listener sets ignore
        // duplicates, so adding the same listener again changes nothing.
        for (Interest interest : listener.getInterests()) {

            MutatedEntity mutatedEntity = interest.getMutatedEntity();
            Set<MutationType> mutationTypes = interest.getMutationTypes();

            Node entityNode;

            // No types and no filter: attach at the entity node itself so every mutation of the
            // entity matches.
            if (mutationTypes.isEmpty() && !interest.hasFilter()) {
                entityNode = root.addChild(NodeNameVisitor.getName(mutatedEntity), listener);
            } else {
                entityNode = root.addChild(NodeNameVisitor.getName(mutatedEntity));
                // Filter nodes only exist below a mutation node, so a filter with no types is
                // spread over every mutation the entity supports.
                if (mutationTypes.isEmpty()) {
                    // User might not have specified the mutation types but filter is added
                    mutationTypes = mutatedEntity.getSupportedMutations();
                }
            }

            for (MutationType mutationType : mutationTypes) {
                if (interest.hasFilter()) {
                    Node mutationNode = entityNode.addChild(NodeNameVisitor.getName(mutationType));
                    mutationNode.addChild(NodeNameVisitor.getName(interest.getFilter()), listener);
                } else {
                    entityNode.addChild(NodeNameVisitor.getName(mutationType), listener);
                }
            }
        }
    }

    /**
     * If this listener was registered, then removes it and all children which get empty due to this removal.
     * If the listener was not registered, then no action is performed.
     *
     * @param listener The listener to remove.
     */
    void removeListener(ResponseChangeListener listener) {
        for (Interest interest : listener.getInterests()) {
            removeListenerForInterest(listener, interest);
        }
    }

    /**
     * If this listener was registered for the passed interests, then removes the association of the listener and
     * removes all children node that get empty due to this removal.
     * If the listener was not registered for any of these interests,
     * then no action is performed for that interest.
     * <p/>
     * If "interests" is null or empty, no action is performed.
     *
     * @param listener  The listener to remove.
     * @param interests The interests for which the listener is to be removed.
     */
    void removeListenerForInterests(ResponseChangeListener listener, Interest... interests) {
        // An empty varargs array simply skips the loop.
        if (null == interests) {
            return;
        }
        for (Interest interest : interests) {
            removeListenerForInterest(listener, interest);
        }
    }

    /**
     * Gets all the listeners that match the passed arguments. The returned set is independent of the index.
     *
     * @param entity       Entity that needs to be matched against.
     * @param type         Type of mutation on the entity.
     * @param propName     Property name in the entity that match the filter.
     * @param propValue    Property value on the entity, for the given property name.
     *
     * @return All the listeners that match the passed argument. Empty set if no listeners.
     */
    Set<ResponseChangeListener> getListeners(MutatedEntity entity, MutationType type, String propName,
                                             String propValue) {

        // A fresh set per call, so callers may modify it without touching the index.
        Set<ResponseChangeListener> toReturn = new HashSet<ResponseChangeListener>();

        String[] traversalPath = createTraversalPath(entity, type, propName, propValue);
        // Example: path {"header", "Add", "name<->x-foo"} gathers listeners from ROOT, header,
        // header/Add and header/Add/name<->x-foo.
        populateListeners(root, toReturn, traversalPath, 0);

        return toReturn;
    }

    /**
     * Returns whether there is at least one listener for any of the supplied entities or not.
     *
     * @param entities The entities to check.
     *
     * @return If there is at least one listener for any of the passed entities.
     */
    boolean hasAtleastOneListener(MutatedEntity... entities) {

        for (MutatedEntity entity : entities) {
            Node child = root.getChild(NodeNameVisitor.getName(entity));
            if (null != child) {
                if (hasAtleastOneListener(child)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns whether there is at least one listener which can be invoked for the passed argument values.
     *
     * @param entity    Entity that needs to be matched against.
     * @param type      Type of mutation on the entity.
     * @param propName  Property name in the entity that match the filter.
     * @param propValue Property value on the entity, for the given property name.
     *
     * @return Whether there is at least one listener which can be invoked for the passed argument values.
     */
    boolean hasClosestMatchListener(MutatedEntity entity, MutationType type, String propName,
                                    String propValue) {

        String[] traversalPath = createTraversalPath(entity, type, propName, propValue);
        return hasClosestMatchListener(null, root, traversalPath, 0);
    }

    /**
     * Replaces the whole tree; a traversal already holding the old root finishes on the old tree.
     */
    void reset() {
        root = new Node("ROOT");
    }

    private void populateListeners(Node startNode, Set<ResponseChangeListener> listeners, String[] traversalPath,
                                   int pathStartIndex) {

        if (null != startNode && pathStartIndex < traversalPath.length) {
            String pathElement = traversalPath[pathStartIndex];

            listeners.addAll(startNode.attachedListeners);

            // A null element (e.g. null type) ends the walk after this node's listeners are taken.
            if (null != pathElement) {
                Node child = startNode.getChild(pathElement);
                populateListeners(child, listeners, traversalPath, pathStartIndex + 1);
            }

        } else if (null != startNode){
            listeners.addAll(startNode.attachedListeners);
        }

    }

    private boolean hasClosestMatchListener(Node parentNode, Node nodeToProcess, String[] traversalPath,
                                         int startIndex) {

        boolean returnVal = false;

        if (null != nodeToProcess && startIndex < traversalPath.length) {
            String pathElement = traversalPath[startIndex];

            // A wildcard element (property value was null) answers whether some child name starts
            // with the property name; listeners on this node are not consulted (higher ones were).
            if (NodeNameVisitor.isWildCardName(pathElement)) {
                return nodeToProcess.hasChildWithName(pathElement);
            }

            if (null != pathElement) {
                // Listeners on this node match every deeper path, as in getListeners.
                Node child = nodeToProcess.getChild(pathElement);
                returnVal = !nodeToProcess.attachedListeners.isEmpty()
                            || hasClosestMatchListener(nodeToProcess, child, traversalPath, startIndex + 1);
            } else {
                // A null element answers with the listeners of nodeToProcess itself.
                returnVal = !nodeToProcess.attachedListeners.isEmpty();
            }
        } else {
            // Past the end of the path, the node reached counts; its ancestors were checked on the
            // way down.
            returnVal = (null != nodeToProcess && !nodeToProcess.attachedListeners.isEmpty());
        }
        return returnVal;
    }

    /**
     * Depth-first; stops at the first node in the subtree that has any listener.
     */
    private boolean hasAtleastOneListener(Node node) {

        if (!node.attachedListeners.isEmpty()) {
            return true;
        } else {
            for (Node child : node.children.values()) {
                if (hasAtleastOneListener(child)) {
                    return true;
                }
            }
        }

        return false;
    }

    private String[] createTraversalPath(MutatedEntity entity, MutationType type, String propName,
                                         String propValue) {

        // Always three elements. Example: (Header, Add, "Name", null) gives {"header", "Add",
        // "name<->*"}; a null propName gives a null third element.
        return new String[]{NodeNameVisitor.getName(entity), NodeNameVisitor.getName(type),
                            NodeNameVisitor.getTraversalName(propName, propValue)};
    }

    private void removeListenerForInterest(ResponseChangeListener listener, Interest interest) {

        MutatedEntity mutatedEntity = interest.getMutatedEntity();

        Node entityNode = root.getChild(NodeNameVisitor.getName(mutatedEntity));
        if (null != entityNode) {

            Set<MutationType> mutationTypes = interest.getMutationTypes();

            // Mirrors the layout chosen in addListener, so removal looks in the same node the
            // listener was attached to.
            if (mutationTypes.isEmpty() && !interest.hasFilter()) {
                detachAndRemoveIfEmpty(listener, root, entityNode);
            } else {

                if (mutationTypes.isEmpty()) {
                    /* The user did not specify mutations types but filter. */
                    mutationTypes = mutatedEntity.getSupportedMutations();
                }

                for (MutationType mutationType : mutationTypes) {

                    Node mutationNode = entityNode.getChild(NodeNameVisitor.getName(mutationType));

                    if (null != mutationNode) {
                        if (!interest.hasFilter()) {
                            detachAndRemoveIfEmpty(listener, entityNode, mutationNode);
                        } else {
                            Node interestNode = mutationNode.getChild(NodeNameVisitor.getName(interest.getFilter()));

                            // Prunes bottom-up: filter node, then its mutation node, then (below)
                            // the entity node, each only if it became empty.
                            detachAndRemoveIfEmpty(listener, mutationNode, interestNode);
                            entityNode.removeChildIfEmpty(mutationNode);
                        }
                    }
                }

                root.removeChildIfEmpty(entityNode);
            }
        }
    }

    /**
     * Returns false when the node does not exist; otherwise whether it was also removed from
     * parent.
     */
    private boolean detachAndRemoveIfEmpty(ResponseChangeListener listener, Node parent, Node toRemove) {
        if (null == toRemove) {
            return false;
        } else {
            toRemove.detachListener(listener);
            return parent.removeChildIfEmpty(toRemove);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(root);
        return sb.toString();
    }

    private class Node {

        private final String name;
        /**
         * Copy-on-write set and concurrent map let lookups run while listeners are added or
         * removed.
         */
        private CopyOnWriteArraySet<ResponseChangeListener> attachedListeners;
        private ConcurrentHashMap<String, Node> children;

        private Node(String name, ResponseChangeListener... listeners) {
            this.name = name;

            // The varargs array is empty rather than null when no listeners are passed.
            if (null != listeners) {
                attachedListeners = new CopyOnWriteArraySet<ResponseChangeListener>(Arrays.asList(listeners));
            } else {
                attachedListeners = new CopyOnWriteArraySet<ResponseChangeListener>();
            }

            children = new ConcurrentHashMap<String, Node>();
        }

        private Node addChild(String name, ResponseChangeListener... listeners) {
            Node child = new Node(name, listeners);
            // putIfAbsent keeps an existing node and merges the new listeners into it, so
            // concurrent adds of one name share a single node.
            Node node = children.putIfAbsent(child.name, child);
            if (null != node) {
                node.attachListeners(child.attachedListeners);
            } else {
                node = child;
            }
            return node;
        }

        private Node getChild(String name) {
            if (null == name) {
                return null;
            }
            return children.get(name);
        }

        private boolean hasChildWithName(String name) {

            if (null == name) {
                return false;
            }

            // Example: "name<->*" gives prefix "name<->", which matches a child "name<->x-foo".
            if (NodeNameVisitor.isWildCardName(name)) {
                String prefix = NodeNameVisitor.getPrefixFromWildCardName(name);

                for (String childName : children.keySet()) {
                    if (childName.startsWith(prefix)) {
                        return true;
                    }
                }

                return false;
            } else {
                return children.containsKey(name);
            }
        }

        private boolean removeChild(Node child) {
            // Two-argument remove uses equals, so the stored node goes only if it still equals the
            // passed one.
            return children.remove(child.name, child);
        }

        private boolean isEmpty() {
            return (null == attachedListeners || attachedListeners.isEmpty()) && children.isEmpty();
        }

        private boolean removeChildIfEmpty(Node child) {
            // Compares against a fresh empty node of the same name: if the stored node gained a
            // listener or child since the isEmpty check, equals fails and it stays.
            return child.isEmpty() && removeChild(child.getEmptyNode());
        }

        private Node getEmptyNode() {
            return new Node(name);
        }

        private boolean attachListeners(Set<ResponseChangeListener> listeners) {
            return attachedListeners.addAll(listeners);
        }

        private boolean detachListener(ResponseChangeListener listener) {
            return attachedListeners.remove(listener);
        }

        /**
         * Structural equality over name, listeners and children; removeChild relies on it. Nodes
         * are only map values, never keys, so a hash that changes with contents is harmless.
         */
        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Node node = (Node) o;

            if (attachedListeners != null ? !attachedListeners.equals(node.attachedListeners)
                                          : node.attachedListeners != null) {
                return false;
            }
            if (children != null ? !children.equals(node.children) : node.children != null) {
                return false;
            }
            if (name != null ? !name.equals(node.name) : node.name != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (attachedListeners != null ? attachedListeners.hashCode() : 0);
            result = 31 * result + (children != null ? children.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return String.format("<%s, listeners.size %d , children-> \n %s /%s>", name,
                                 attachedListeners.size(), children.values(), name);
        }
    }

    private static class NodeNameVisitor {

        public static final String PROP_NAME_DELIMITER = "<->";
        public static final String WILD_CARD_PROP_VALUE = "*";

        private static String getName(MutatedEntity entity) {
            if (null == entity) {
                return null;
            }
            return entity.externalName();
        }

        private static String getName(MutationType type) {
            if (null == type) {
                return null;
            }
            return type.name();
        }

        private static String getName(InterestFilter filter) {
            // Node names for filters come from the compiled form, not the expression text.
            CompiledFilter compiledFilter = CompiledFilter.compile(filter);
            return getName(compiledFilter.getPropName(), compiledFilter.getPropValue());
        }

        private static String getName(String propertyName, String propertyValue) {
            // Both parts are lowercased, so matching is case-insensitive; a null part gives a null
            // name.
            if (null != propertyName && null != propertyValue) {
                return propertyName.toLowerCase() + PROP_NAME_DELIMITER + propertyValue.toLowerCase();
            }
            return null;
        }

        private static String getTraversalName(String propertyName, String propertyValue) {
            if (null == propertyName) {
                return null;
            }

            // A null value becomes "*", turning the name into a wildcard for
            // hasClosestMatchListener.
            return propertyName.toLowerCase() + PROP_NAME_DELIMITER + (null == propertyValue
                                                                       ? WILD_CARD_PROP_VALUE
                                                                       : propertyValue.toLowerCase());
        }

        private static boolean isWildCardName(String name) {
            // Any name ending in "*" counts, including a filter value that itself ends with "*".
            return null != name && name.endsWith(WILD_CARD_PROP_VALUE);
        }

        public static String getPrefixFromWildCardName(String name) {
            if (null == name) {
                return null;
            }
            // Without the delimiter the whole name is the prefix.
            int indexOfDelimiter = name.indexOf(PROP_NAME_DELIMITER);
            if (-1 == indexOfDelimiter) {
                return name;
            }
            return name.substring(0, indexOfDelimiter + PROP_NAME_DELIMITER.length());
        }
    }
}
