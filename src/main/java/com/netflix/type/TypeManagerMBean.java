/*
 * Publishes each registered object manager as a JMX DynamicMBean on the platform MBean server,
 * exposing its ID type and base type as read-only attributes and its hit and miss counts as
 * writable Long attributes. initialize() hooks a callback into TypeManager: when a manager
 * registers, the callback builds a bean, registers it under a name derived from the wrapped
 * manager, and caches it in a static concurrent map keyed by manager. When the manager
 * unregisters, the bean is removed from that map and then from the server. Every attribute read or
 * write is routed by name to a Field, which calls the manager at that moment, so reads reflect its
 * current state.
 */
package com.netflix.type;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/*
 * Helper class that constructs JMX monitoring objects for TypeManager instances.
 */

public final class TypeManagerMBean implements DynamicMBean
{
	/*
	 * Helper class for implementing the individual MBean attributes.
	 */

	protected static abstract class Field<T>
	{
		/**
		 * Attribute name; findField matches on it and makeInfo reports it.
		 */
		private String name;
		/**
		 * Runtime type a written value must have, because setAttribute casts to it.
		 */
		private Class<T> valueType;
		private String descr;
		private boolean isWritable;

		/**
		 * Shorthand for a read-only attribute.
		 */
		protected Field(String name, Class<T> valueType, String descr)
		{
			this(name, valueType, false, descr);
		}

		protected Field(String name, Class<T> valueType, boolean isWritable, String descr)
		{
			this.name = name;
			this.valueType = valueType;
			this.descr = descr;
			this.isWritable = isWritable;
		}

		/**
		 * Renders the attribute as a String by querying the manager on every call.
		 */
		abstract String getValue();

		public void setAttribute(Attribute attr) throws InvalidAttributeValueException
		{
			// A value of another type throws ClassCastException here, and the bean turns it into
			// InvalidAttributeValueException; for example, an Integer 5 sent to a Long field
			// fails.
			setValue(valueType.cast(attr.getValue()));
		}

		/**
		 * Only subclasses that override this accept writes, so this override and the isWritable
		 * flag reported by makeInfo must agree.
		 */
		protected void setValue(T value) throws InvalidAttributeValueException
		{
			throw new InvalidAttributeValueException("Attribute " + name + " cannot be set");
		}

		protected MBeanAttributeInfo makeInfo()
		{
			// Always readable, writable per isWritable, and never an "is" getter.
			return new MBeanAttributeInfo(name, valueType.getName(), descr, true, isWritable, false);
		}
	}

	/*
	 * Begin TypeManagerMBean implementation.
	 */

	// Cache of all registered TypeManagers and their MBeans.
	private static final Map<RegisteredIdObjectManager<?, ?>, TypeManagerMBean> ALL_MANAGERS =
		new ConcurrentHashMap<RegisteredIdObjectManager<?, ?>, TypeManagerMBean>();

	// Associated objects
	private final RegisteredIdObjectManager<?, ?> manager;
	private final Collection<Field<?>> fields;

	/**
	 * Each bean wraps one manager, and its field list is built once here.
	 */
	protected TypeManagerMBean(RegisteredIdObjectManager<?, ?> manager)
	{
		this.manager = manager;
		this.fields = makeFieldList();
	}

	/**
	 * Defines four attributes whose order is also the order of the MBeanInfo array; names must be
	 * unique because findField returns the first match.
	 */
	protected Collection<Field<?>> makeFieldList()
	{
		Collection<Field<?>> list = new ArrayList<Field<?>>();

		list.add(new Field<Class>("ID type", Class.class, "Type of ID used to name objects")
			{
				String getValue()
				{
					return manager.getIdType().getName();
				}
			});

		list.add(new Field<Class>("Base type", Class.class, "Basic type of object managed")
			{
				String getValue()
				{
					return manager.getBaseType().getName();
				}
			});

		// Writable: a JMX write passes the Long straight to the manager's setNumHits.
		list.add(new Field<Long>("# objects found", Long.class, true, "Number of objects of desired type that were found")
			{
				String getValue()
				{
					return Long.toString(manager.getNumHits());
				}

				protected void setValue(Long value)
				{
					manager.setNumHits(value);
				}
			});

		list.add(new Field<Long>("# objects missed", Long.class, true, "Number of objects of desired type that were not found")
			{
				String getValue()
				{
					return Long.toString(manager.getNumMisses());
				}

				protected void setValue(Long value)
				{
					manager.setNumMisses(value);
				}
			});

		return list;
	}

	/**
	 * Linear scan that returns null for an unknown name; callers either throw
	 * AttributeNotFoundException or skip the name.
	 */
	private Field<?> findField(String name)
	{
		for (Field<?> field : fields)
		{
			if (field.name.equals(name))
			{
				return field;
			}
		}
		return null;
	}

	/**
	 * Installs the callback through which this class creates and registers a bean per registered
	 * manager.
	 */
	public static void initialize()
	{
		TypeManager.addRegistrationCallback(new TypeManagerCallback());
	}

	protected void register() throws InstanceAlreadyExistsException, MalformedObjectNameException, MBeanRegistrationException, NotCompliantMBeanException
	{ 
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// Throws InstanceAlreadyExistsException if the name is taken, for example by two managers
		// with the same class and base type.
		mbs.registerMBean(this, new ObjectName(getMBeanName()));
	}

	/**
	 * Uses the manager returned by getManager(), not the registered wrapper: base type
	 * com.netflix.type.VRole gives
	 * "com.netflix.type.TypeManager:class=com.netflix.type.VRole,name=" followed by that manager's
	 * class name.
	 */
	protected String getMBeanName()
	{
		IdObjectManager<?, ?> m = manager.getManager();
		return "com.netflix.type.TypeManager:class=" + m.getBaseType().getName() +
			"," + "name=" + m.getClass().getName();
	}

	/**
	 * Recomputes the name, which must equal the one used at registration for the lookup to
	 * succeed.
	 */
	protected void unregister() throws InstanceNotFoundException, MalformedObjectNameException, MBeanRegistrationException
	{
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		mbs.unregisterMBean(new ObjectName(getMBeanName()));
	}

	private static class TypeManagerCallback implements TypeManager.RegistrationCallback
	{
		TypeManagerCallback()
		{
		}

		public void managerRegistered(RegisteredIdObjectManager manager)
		{
			try
			{
				TypeManagerMBean bean = new TypeManagerMBean(manager);
				bean.register();
				// Cached only after register succeeds, so a bean that failed to register has no
				// entry and later unregistration does nothing for it.
				ALL_MANAGERS.put(manager, bean);
			}
			catch (MalformedObjectNameException e)
			{
				// These failures are printed to standard error and swallowed, so they do not
				// propagate out of managerRegistered.
				System.err.println("TypeManagerMBean initialization: " + e.toString());
			}
			catch (InstanceAlreadyExistsException e)
			{
				System.err.println("TypeManagerMBean initialization: " + e.toString());
			}
			catch (MBeanRegistrationException e)
			{
				System.err.println("TypeManagerMBean initialization: " + e.toString());
			}
			catch (NotCompliantMBeanException e)
			{
				System.err.println("TypeManagerMBean initialization: " + e.toString());
			}
		}

		public void managerUnregistered(RegisteredIdObjectManager manager)
		{
			try
			{
				// Removing first means the entry is gone even if the server-side unregister below
				// fails.
				TypeManagerMBean bean = ALL_MANAGERS.remove(manager);
				if (bean != null)
				{
					bean.unregister();
				}
			}
			catch (MalformedObjectNameException e)
			{
				// ignore
			}
			catch (InstanceNotFoundException e)
			{
				// ignore
			}
			catch (MBeanRegistrationException e)
			{
				// ignore
			}
		}
	}

	//
	// DynamicMBean interface
	//

	public String getAttribute(String name) throws AttributeNotFoundException
	{
		Field<?> field = findField(name);
		if (field == null)
		{
			// Any name outside the four field names, compared case-sensitively.
			throw new AttributeNotFoundException("Unknown attribute: " + name);
		}

		return field.getValue();
	}

	/**
	 * Suppresses a static-analysis warning that the caught exception's stack trace is not carried
	 * into the rethrown one.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("LEST_LOST_EXCEPTION_STACK_TRACE")
	public void setAttribute(Attribute attribute) throws InvalidAttributeValueException, MBeanException, AttributeNotFoundException
	{
		String name = attribute.getName();

		Field<?> field = findField(name);
		if (field == null)
		{
			throw new AttributeNotFoundException("Unknown attribute: " + name);
		}

		try
		{
			// A read-only field rejects the write through the default setValue, for example when
			// writing "ID type".
			field.setAttribute(attribute);
		}
		catch (ClassCastException e)
		{
			throw new InvalidAttributeValueException("Invalid type for field " + name + ": " + e.toString());
		}
	}

	public AttributeList getAttributes(String[] names)
	{
		AttributeList list = new AttributeList();

		// Unknown names are skipped, so the result can be shorter than names; its order follows
		// names.
		for (String name : names)
		{
			Field<?> field = findField(name);
			if (field != null)
			{
				list.add(new Attribute(name, field.getValue()));
			}
		}

		return list;
	}

	public AttributeList setAttributes(AttributeList list)
	{
		AttributeList result = new AttributeList();

		for (Object x : list)
		{
			// Every element is assumed to be an Attribute; anything else throws ClassCastException
			// out of this method.
			Attribute attribute = (Attribute)x;
			String name = attribute.getName();

			Field<?> field = findField(name);
			if (field != null)
			{
				// Rejected writes, whether read-only or of the wrong type, are left out of the
				// result, so it lists only the applied attributes.
				try
				{
					field.setAttribute(attribute);
					// Echoes the requested value rather than re-reading the field.
					result.add(new Attribute(name, attribute.getValue()));
				}
				catch (InvalidAttributeValueException e)
				{
					// ignore
				}
				catch (ClassCastException e)
				{
					// ignore
				}
			}
		}

		return result;
	}

	public Object invoke(String name, Object[] args, String[] sig) throws MBeanException, ReflectionException
	{
		// The bean defines no operations, so every invoke fails.
		throw new ReflectionException(new NoSuchMethodException(name));
	}

	public MBeanInfo getMBeanInfo()
	{
		MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[fields.size()];
		int i = 0;
		for (Field<?> field : fields)
		{
			attrs[i++] = field.makeInfo();
		}
		// Describes no constructors, operations or notifications.
		return new MBeanInfo(getClass().getName(), "TypeManager MBean", attrs, null, null, null);
	}
}
