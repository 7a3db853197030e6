/*
 * Reads a class's EventType, Table and Resource annotations, plus its Column-annotated public
 * methods and StaticColumn-annotated public fields, and caches the result per class. Callers get
 * the single processor from getInstance and ask it for a class through getAnnotation. The first
 * request for a class builds a ScaleAnnotation, which does all the reflection in its constructor,
 * and stores it in a shared concurrent map. Later requests return the stored object.
 */
package com.netflix.logging.annotations;

import com.netflix.logging.messaging.ConsumerStorageType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cached annotation processor 
 *
 */
public class AnnotationProcessor {
	
	private static AnnotationProcessor instance = new AnnotationProcessor();
	
	/**
	 * Keyed by the inspected class. The shown code never removes an entry, so each class's
	 * snapshot lives as long as the processor.
	 */
	private Map<Class, ScaleAnnotation> annotationMap = new ConcurrentHashMap<Class, ScaleAnnotation>();
	private AnnotationProcessor() {
		
	}
	
	public static AnnotationProcessor getInstance(){
		return instance;
	}
	
	/**
	 * A cache hit returns the stored snapshot. On a miss, the class is scanned through the
	 * ScaleAnnotation constructor and the result is put in the map before it is returned.
	 */
	public ScaleAnnotation getAnnotation(Class clazz){
		ScaleAnnotation annotation = annotationMap.get(clazz);
		if ( annotation == null) {
			annotation = new ScaleAnnotation(clazz);
			
			synchronized(annotationMap){
				annotationMap.put(clazz, annotation);
			}
		}
		
		return annotation;
	}
	
	
	/**
	 * Immutable-by-convention snapshot of one class's annotations, taken once at construction;
	 * only the storage type can be changed afterwards.
	 */
	public static class ScaleAnnotation {
		private String eventTypeName;
		private String tableName;
		private String resourceName;
		/**
		 * DB is kept only when the class carries no Resource annotation.
		 */
		private ConsumerStorageType consumerStorageType = ConsumerStorageType.DB;
		
		private Map<Method, Column> methodAnnotationMap = new HashMap<Method, Column>();
		private Map<Field, StaticColumn> fieldAnnotationMap = new HashMap<Field, StaticColumn>();
		
		@SuppressWarnings("unchecked")
		private ScaleAnnotation(Class clazz){
			Annotation annotation = clazz.getAnnotation(EventType.class);
			eventTypeName = annotation != null? 
									((EventType)annotation).value() : null;
			//get table, could be null
			annotation = clazz.getAnnotation(Table.class);
			tableName = annotation != null? 
									((Table)annotation).value() : null;
			annotation = clazz.getAnnotation(Resource.class);
			// Without a Resource annotation, the resource name falls back to the table name. For
			// example, a class with only @Table("events") gets resourceName "events"; with neither
			// annotation, both are null.
			resourceName = annotation != null? 
									((Resource)annotation).name() : tableName;
			consumerStorageType = annotation != null? 
			   						((Resource)annotation).type() : consumerStorageType;
			
										
			//get the method annotations												
			Method[] methods = clazz.getMethods();
			// getMethods returns public methods only, including inherited ones, so a Column on a
			// private or protected method is not picked up.
			for ( Method method : methods ) {
				annotation = method.getAnnotation(Column.class);
				if ( annotation != null ) {
					methodAnnotationMap.put(method, (Column)annotation);
					// Access checks are turned off now so later reflective calls through this map
					// do not fail on accessibility.
					method.setAccessible(true);
				}
			}
			
			//get field annotation
			Field[] fields = clazz.getFields();
			// getFields likewise covers only public fields, inherited ones included.
			for ( Field field : fields ) {
				annotation = field.getAnnotation(StaticColumn.class);
				if ( annotation != null ) {
					fieldAnnotationMap.put(field, (StaticColumn)annotation);
					field.setAccessible(true);
				}
			}
		}
		
		public String getEventTypeName() {
			return eventTypeName;
		}
		
		public String getResourceName() {
			return resourceName;
		}

		public Map<Field, StaticColumn> getFieldAnnotationMap(){
			return fieldAnnotationMap;
		}
		
		public Map<Method, Column> getMethodAnnotationMap(){
			return methodAnnotationMap;
		}

		public ConsumerStorageType getConsumerStorageType() {
			return consumerStorageType;
		}

		public void setConsumerStorageType(ConsumerStorageType consumerStorageType) {
			this.consumerStorageType = consumerStorageType;
		}
	}
}
