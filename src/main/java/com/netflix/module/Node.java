package com.netflix.module;

import java.util.HashSet;
import java.util.Set;

/** Class represent a Node in a {@link Graph}.  A Node represents a vertex in the graph , directed graph.  The direction point to where nodes
 * that depend on <b>this</b> node ..
 *    <p>
 *    For example if the in some graph a node , lets call it <b><code>A</code></b> whose edges are <code>{B,C}</code> , which <b><code>A</code></b> represents the aspect
 *     that  :the node represented by  <b><code>A</code></b> depends on {@link Node}(s) <b><code>B</code></b> and <b><code>C</code></b>.
 *    
 * @see {@link Graph}
 *  
 */
class Node {
	/**
	 * Constructor , very simple , just that this class wraps an {@link IModule} hence a name and an instance of {@link IModule} are required.
	 * 
	 * @param name
	 * @param module
	 */
	public Node(String name, IModule module) {
		// Both name and module are required. A null in either throws NullPointerException with
		// both values in the message.
		if (name != null && module != null) {
			myIdenity = name;
			myModule = module;
		}
		else {
			String nodeName = (name == null ? "'null'" : name);
			String moduleName = (module == null ? "'null'" : module.getName());
			StringBuilder sb = new StringBuilder();
			sb.append("name = ").append(nodeName);
			sb.append("module = ").append(moduleName);
			throw new NullPointerException(sb.toString());
		}
	}
	
	/**
	 * Add node dependency to this node. Semantically this will register <b>this</b> node to add <b><code>node</code></b> to it's list of edges.
	 * <p>
	 * An <b>important</b> option taken here is that is bi-directional.  For example calling <code>a.addNodeIDependOn(b)</code> will
	 *  result in <b><code>a</code></b> having it's edge list updated to have <b><code>b</code></b> included.  Then as a result of a callback
	 *  <b><code>b</code></b> will be updated to include <b><code>a</code></b>; in this case it is <b>inverted</b>.
	 *  <p>
	 *  The direction point to nodes <b>this</b> node depends on ...
	 *  
	 *  @param node
	 */
	public void addNodeIDependOn(Node node) {
		// Adding to the set before the callback is what ends the mutual recursion. When
		// registerNodeDependingOnMe calls back here, contains is already true and the call stops.
		// Reversing the two steps would recurse until StackOverflowError.
		if (node != null && ! nodesIdependOn.contains(node)) {
			nodesIdependOn.add(node);
			// the correct order is important here...
			node.registerNodeDependingOnMe(this);
		}

	}
	
	/**
	 * 
	 * This node  must have already be added via {@link #addNodeIDependOn(Node)}; in which case <b><code>node</code></b> added node here.
	 * 
	 * @param node
	 */
	public void registerNodeDependingOnMe(Node node) {
		// Mirrors addNodeIDependOn, so calling either method creates both directions of the edge.
		if (node != null && ! nodesDependingOnMe.contains(node)) {
			nodesDependingOnMe.add(node);
			node.addNodeIDependOn(this);
		}

	}
	
	/**
	 * Retriever for getting the set of nodes that <b>this</b> node depends on.
	 * 
	 * @return {@link Set<Node>} guaranteed to be <b>not null</b> but that <b>could</b> be empty ..;
	 */
	public Set<Node> getNodesYouDependOn() {
		// Returns the live internal set. Adding to it directly bypasses the two-way linking.
		return nodesIdependOn;
	}
	
	/**
	 * Retriever for getting the set of nodes that  depend on <b>this</b> node.
	 * 
	 * @return {@link Set<Node>} guaranteed to be <b>not null</b> but that <b>could</b> be empty ..;
	 */
	public Set<Node> getNodesDependingOnYou() {
		return nodesDependingOnMe;
	}
	/**
	 * Add node's <b><code>visited</code></b> state.
	 * <p>
	 * @param visited denotes a boolean , <b>true</b> if the node is considered <b><code>visited</code></b> else <b>false</b>.
	 */
	public void setVisited(boolean visited) {
		this.visited = visited;
	}
	
	/**
	 * return the <code>visited</code> state for thie mode.
	 * @return boolean, <b>true</b> implies that node is currently <b><code>visited</code></b> else <b>false</b>
	 */
	public boolean isVisited() {
		return visited;
	}
	
	/**
	 * Return non-null reference to the {@link IModule} associated with <b>this</b> node.
	 * @return {@link IModule}
	 */
	public IModule getMyModule() {
		return myModule;
	}
	
	/**
	 * equals as define by {@link Object#equals(Object)}.
	 * 
	 * @param obj
	 * @return  boolean
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality and hashCode use only the name. The HashSets and Graph's contains checks rely
		// on this to treat same-named nodes as one.
		boolean ret = obj != null;
		ret = obj instanceof Node;
		if (ret) {
			Node otherNode = (Node)obj;
			ret = myIdenity.equals(otherNode.myIdenity);
		}

		return ret;
		
	}
	
	@Override
	public int hashCode() {
		return myIdenity.hashCode();
	}
	
	@Override
	public String toString() {
		return toString(new StringBuffer(INIT_SIZE));
	}
	
	public String toString(StringBuffer stringBuffer) {
		StringBuffer sb = (stringBuffer != null ? stringBuffer : new StringBuffer(INIT_SIZE));
		sb.append(myIdenity);
		return sb.toString();
	}
	/**
	 * Internal represent for a <b><code>visit</code></b> temporary state that is used by the ordering operation 
	 * {@link Graph#getNodesInDependencyOrder()}
	 */
	private boolean visited = false;
	/**
	 * Identity for this node.
	 */
	private final String myIdenity;
	/**
	 * {@link IModule} encapsulated by <b><code>this<code></b> node.
	 */
	private final IModule myModule;
	/**
	 * {@link Set} holding representing the list of nodes that <b>this</b> node depends on.
	 */
	private final Set<Node> nodesIdependOn = new HashSet<Node>();
	/**
	 *  {@link Set} holding representing the list of nodes that depend on <b>this</b> node.
	 */
	private final Set<Node> nodesDependingOnMe = new HashSet<Node>();
	private static final int INIT_SIZE = 100;
	
}
