package com.netflix.module;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Registration container that facilitates the processing of a dependency graph.
 * 
 */
public class Registrar {
	public void register(Class<?> theClass) throws  ModuleException {
		IModule module = ModuleImpl.createModule(theClass);
		if (! isRegisterd(module)) {
			System.out.println("module " + module.getName());
			register(module);
			Class<?>[] componentClasses = ModuleHelper.assertAndGetModuleAnnotation(theClass).dependsOn();
			// A null or root dependsOn means there is nothing further to register.
			if (componentClasses != null && ! ModuleHelper.isRoot(componentClasses)) {
				for (int i = 0; i < componentClasses.length; i++) {
					register(componentClasses[i]);
				}
			}
		}
	}
	
	/**
	 * Parse the listOfComponentsClassesToRegister and invoke {@link #register(Class)] for each component.
	 * 
	 * @param listOfComponentsClassesToRegister comma delimited list of fully qualified classes from which to passed onto the {@link #register()} method.      
	 * @throws ModuleException
	 */
	public void initFromListOfComponentClassesToRegister(String listOfComponentsClassesToRegister)  throws ModuleException {
		// Comma-separated class names, trimmed, with blank entries skipped. For example, " a.B,
		// ,c.D " registers a.B then c.D. A null or empty string registers nothing.
		String[] classNames = assureNotNullString(listOfComponentsClassesToRegister).split(",");
		
		if (classNames != null) {
			for (String className : classNames) {
				try {
					String name = className.trim();
					if (! EMPTY_STRING.equals(name)) {
						Class<?> componentsClass =  Class.forName(name);
						register(componentsClass);
					}
				} catch (Exception e) {
					// The first failure stops processing; classes registered before it stay
					// registered.
					throw new ModuleException(e);
				}
			}
		}
	}
	
	
	/**
	 * Begin the process of initializing the contained modules by first getting the dependency order and then invoking 
	 * {@link IModule#configure()} in that order.
	 * 
	 * @throws ModuleException
	 */
	public void configure() throws ModuleException {
		// The order is recomputed on each call. The first module that throws stops the rest from
		// being configured.
		List<IModule> modules = getDependencyOrder();
		for (Iterator<IModule>  i = modules.iterator(); i.hasNext(); ) {
			IModule m = i.next();
			m.configure();		
		}
	}
	
	/**
	 * Begin the process of initializing the contained modules by first getting the dependency order and then invoking 
	 * {@link IModule#open()} in that order.
	 * 
	 * @throws ModuleException
	 */
	public void open() throws ModuleException {
		List<IModule> modules = getDependencyOrder();
		for (Iterator<IModule>  i = modules.iterator(); i.hasNext(); ) {
			IModule m = i.next();
			m.open();		
		}
	}
	
	/**
	 * Begin the process of uninitializing the contained modules by first getting the dependency order and then invoking 
	 * {@link IModule#close()} in the reverse order of the dependency graph.
	 * 
	 * @throws ModuleException
	 */
	public void close() throws ModuleException {
		List<IModule> modules = getDependencyOrder();
		// Walks the order backwards so dependents close before the modules they depend on.
		for (ListIterator<IModule>  i = modules.listIterator(modules.size()); i.hasPrevious(); ) {
			IModule m = i.previous();
			m.close();		
		}
	}
	
	@Override
	public String toString() {
		return toString(new StringBuffer(INITIAL_STRING_BUFFER_SIZE));
	}
	
	public String toString(StringBuffer sbuf) {
		StringBuffer sb = (sbuf == null ? new StringBuffer(INITIAL_STRING_BUFFER_SIZE) : sbuf);
		sb.append(this.getClass().getSimpleName()).append(" : ");
		sb.append(graph).append('\n');
		// toString runs the full ordering and cycle search, including setting and clearing visited
		// flags.
		sb.append("dependency order ").append(getDependencyOrder()).append('\n');
		sb.append("cycles ").append(getCycles()).append('\n');
		return sb.toString();
		
	}
	
	/**
	 * Convenience method to get {@link Node}(s) with cycles and return them as a list of {@link IModule} rather than {@link Node}
	 * instances.
	 * 
	 * @return List<List<IModule>> , guaranteed to be <b>not null</b> but that list <b>may</b> be empty.
	 * <p>
	 * Note that this method can be though of as returning List<List<Node>> with each {@link Node} instances being converted to it's
	 * {@link IModule}.
	 */
	public List<List<IModule>>  getCycles() {
		List<List<IModule>> ret = new ArrayList<List<IModule>>();
		
		for (List<Node> list : graph.getCycles()) {
			ret.add(listNode2IComponentConvertor(list));
		}
		
		return ret;
	}
	
	/**
	 * Convenience method to get {@link Node}s in the dependency graph managers by this {@link Registrar} , in the order based on the dependency graph in a simple
	 * {@link List} , rather than returning a {@link Graph} type instance.
	 * 
	 * @return List<IModule>  , guaranteed to be <b>not null</b> but that list <b>may</b> be empty.
	 * 
	 * 
	 * @see {@link Graph#getNodesInDependencyOrder()}
	 */
	public List<IModule> getDependencyOrder() {
		return listNode2IComponentConvertor(graph.getNodesInDependencyOrder());
	}
	
	
	/**
	 * Checks if a {@link IModule} is already registered in the backing {@link #graph} structure by simply trying to find it ...
	 * @param module
	 * @return boolean , <b>true</b> if the IModule , <code>module</code> is already registered else <b>false</b>
	 */
	protected boolean isRegisterd(IModule module) {
		return graph.containsNodeFor(module);
	}
	
	/**
	 * Lets a subclass register an IModule directly instead of a Class.
	 */
	protected void register(IModule module) throws ModuleException {
		assertNotNull("module", module);
		
		getNodeForComponent(module);
	}
	
	private List<IModule> listNode2IComponentConvertor(List<Node> list) {
		List<IModule> ret = new ArrayList<IModule>();
		for (Node n :  list) {
			ret.add(n.getMyModule());
		}
		return ret;
	}
	
	/**
	 * Retrieve the {@link Node} for the {@link IModule} , <code><b>component</b></code> in the underlying {@link #graph} instance.  
	 * <p>
	 * This method will iterate along the dependency graph and registers any dependencies for the passed {@link IModule} , <code><b>component</b></code;.
	 * <p>
	 * To mitigate the lack of storage of "components" in the actual {@link Graph} instance this method will simply instantiate a {@link Node}
	 * and simply see in collection using the end call , {@link Graph#getNodes()}'s {@link List#contains(Object)} operation which is semantically
	 * semantically driven via {@link Object#equals(Object)}, , {@link Node}'s one at that so it should be cheap. If the {@link Node} , that was created was 
	 * <b>not</b> found it is then added to the collection using {@link Graph#addNode(Node)} in which case this method will do some immediate
	 *  work though of registering the {@link IModule}'s <b>depends on</b> field return from {@link IModule#getDependencies()}.
	 *  
	 *  
	 * @param component to look for in the underling {@link Graph} instance.
	 *  
	 * @return {@link Node} the resident or newly made component. 
	 * @throws ModuleException in case an updated to a node fails usual due to an unknown dependency class.
	 */
	private Node getNodeForComponent(IModule component) throws ModuleException {
		// The node is added to the graph before its dependencies are walked. A dependency cycle
		// therefore stops at the contains check instead of recursing forever.
		String componentName = component.getName();
		Node node = new Node(componentName,component);
		if (! graph.getNodes().contains(node)) {
			graph.addNode(node);
			System.out.println("registering module " + componentName);
			
			Class<?>[] dep = component.getDependencies();
			// A null dependency array is treated as no dependencies.
			for (int i = 0; dep != null && i < dep.length ; i ++) {
				node.addNodeIDependOn(getNodeForComponent(ModuleImpl.createModule(dep[i])));			
			}
		}
		return node;
	}
	
	/**
	 * A simple assertion operation to check if the passed <code>nonNullObject</code> , <b><code>is not null</code></b> otherwise throw a {@link ModuleException}.
	 * 
	 * @param what , <b>not null</b> {@link Object} whose {@link Object#toString()} is inserted into the generated exception's message.
	 * @param nonNullObject
	 * 
	 * @throws ModuleException
	 */
	private void assertNotNull(String what, Object nonNullObject) throws ModuleException {
		if (nonNullObject == null) {
			throw new ModuleException(what+" is null");
		}
	}
	
	/**
	 * 
	 * @param s to check.
	 * @return <code>s</code> , or an empty string if <code>s</code> is null.
	 */
	private String assureNotNullString(String s) {
		return (s == null ? EMPTY_STRING : s);
	}
	
	private final Graph graph = new Graph();
	
	private static final int INITIAL_STRING_BUFFER_SIZE = 1500;
	private static final String EMPTY_STRING = "";
	

}
