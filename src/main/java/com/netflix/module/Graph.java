package com.netflix.module;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a dependency graph of {@link Node}(s).  It is a directed graph with multiple selection as well as cycle detection. 
 *
 */
class Graph {
	
	/**
	 * Node equality uses only the name, so this matches any node whose module reports the same
	 * name, whatever the module instance. A null name makes the Node constructor throw
	 * NullPointerException.
	 */
	public boolean containsNodeFor(IModule component) {
		return nodes.contains(new Node(component.getName(), component));
	}
	
	public void addNode(Node node) {
		if (node != null && ! nodes.contains(node)) {
			nodes.add(node);
		}
	}
	
	public List<Node> getNodes() {
		return nodes;
	}
	
	/**
	 * Order nodes in dependency order.    
	 * <p>
	 * If node A depends on node B , then node B comes before node A in the ordered list.
	 * @return List<Node>  in the correct order for initialization.  Order for uninitialization would be the reverse of the return. 
	 */
	public List<Node> getNodesInDependencyOrder() {
		
		List<Node> orderedListOfNodes = new SmartList<Node>();
		
		for (Node n: nodes) {
			// Each node is visited and then each of its dependents. The visited flag stops a node
			// that is reachable by several routes from being expanded twice.
			visitNode(orderedListOfNodes, n);
			for (Node dependingOnNode: n.getNodesDependingOnYou()) {
				visitNode(orderedListOfNodes, dependingOnNode);
			}
		}
		// The visited flags live on the shared Node objects. Clearing them here lets the next
		// ordering call start fresh.
		for (Node n: orderedListOfNodes) {
			n.setVisited(false);
		}
			
		return orderedListOfNodes;
	}
	
	/**
	 * Get any cycles in the graph.
	 * 
	 * @return List<Node> representing the cycle.
	 */
	public List<List<Node>> getCycles() {
		List<List<Node>> cycles = new java.util.ArrayList<List<Node>>();
		for (Node n : nodes) {
			List<Node> cycle = new java.util.ArrayList<Node>();
			boolean cycleFound =  findCycleForNode(cycle, n);
			if (cycleFound) {
				cycles.add(cycle);
			}
		}
		return cycles;
	}

	/**
	 * This is a depth-first walk along "depends on" edges, with the list holding the current path.
	 * Reaching a node already on the path reports a cycle and leaves the path in the list. For
	 * example, A->B->C->B yields [A, B, C], so the entry node is included.
	 */
	private boolean findCycleForNode(List<Node> cycle, Node n) {
		boolean cycleFound = false;
		if (! cycle.contains(n)) {
			cycle.add(n);
			for (Node dependNode : n.getNodesYouDependOn()) {
				cycleFound = findCycleForNode(cycle, dependNode);
				if (cycleFound) {
					break;
				}
				else {
					// no cycle found remove node we do not want to keep it.
					cycle.remove(dependNode);
				}		
			}
		}
		else {
			cycleFound = true;
		}
			
		return cycleFound;
	}
	
	private void visitNode(List<Node> orderedListOfNodes, Node n) {
			
		if (! n.isVisited()) {
			n.setVisited(true);
			addToOrderedListOfNodes(orderedListOfNodes, n);
			
				
			for (Node dependingOnNode: n.getNodesDependingOnYou()) {
				addToOrderedListOfNodes(orderedListOfNodes, dependingOnNode);
			}
			
			for (Node dependingOnNode: n.getNodesDependingOnYou()) {
				visitNode(orderedListOfNodes, dependingOnNode);
			}	
		}
	
		
	}
	
	/**
	 * Inserts n just before the first listed node that depends on it, directly or through other
	 * nodes, otherwise appends it. For example, [A] where A depends on B becomes [B, A].
	 */
	private void addToOrderedListOfNodes(List<Node> orderedListOfNodes, Node n) {
		boolean added = false;
		int index = 0;
		for (Iterator<Node> i = orderedListOfNodes.iterator(); i.hasNext(); index ++) {
			Node other = i.next();
			if ( dependsOn(other, n, new ArrayList<Node>())) {
				orderedListOfNodes.add(index, n);
				added = true;
				break;
			}
		} 
		if ( ! added) {
			orderedListOfNodes.add(n);
		}
	}
	
	private static boolean dependsOn(Node from, Node target, List<Node> seen) {
		for (Node d : from.getNodesYouDependOn()) {
			if (d.equals(target)) {
				return true;
			}
			if (! seen.contains(d)) {
				seen.add(d);
				if (dependsOn(d, target, seen)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		return toString(new StringBuffer(INIT_SIZE));
	}
	
	public String toString(StringBuffer stringBuffer) {
		StringBuffer sb = (stringBuffer != null ? stringBuffer : new StringBuffer(INIT_SIZE));
		sb.append(nodes);
		return sb.toString();
	}
	
	private final List<Node> nodes = new SmartList<Node>();
	private static final int INIT_SIZE = 1000;
}
