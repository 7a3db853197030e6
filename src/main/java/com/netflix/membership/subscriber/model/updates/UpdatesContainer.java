/*
 * Collects field updates as a list of typed name-value variants that callers append through the
 * mutate and delete methods, and that XML binding writes as elements tagged by value type.
 * Subclasses add only key constants. checkForDuplicates sorts the list by name and reports the
 * first name that appears twice.
 */
package com.netflix.membership.subscriber.model.updates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

public class UpdatesContainer {
	
		/**
		 * Each element name selects its variant class, so a list that mixes value types still
		 * binds as one ordered sequence.
		 */
		@XmlElements({
		    @XmlElement(name = "str_up", type=StringField.class),
		    @XmlElement(name = "int_up", type=IntegerField.class),
		    @XmlElement(name = "long_up", type=LongField.class),
		    @XmlElement(name = "dbl_up", type=DoubleField.class),
		    @XmlElement(name = "bool_up", type=BooleanField.class),
			@XmlElement(name = "del_up", type=DeleteField.class),
		  })
		private List<VisitableVariant> upds;

		public UpdatesContainer() {
			upds = new ArrayList<VisitableVariant>();
		}

		/**
		 * Keeps the caller's list rather than a copy, so appends show up there too; hasUpdates
		 * treats a null list as empty.
		 */
		public UpdatesContainer(List<VisitableVariant> l) {
			upds = l;
		}
		
		public boolean hasUpdates() {
			return (upds != null && !upds.isEmpty());
		}
		
		public List<VisitableVariant> getFields() {
			return upds;
		}

		public void mutateStringField(String f, String val) {
			upds.add(new StringField(f,val));
		}

		public void mutateIntField(String f, Integer val) {
			upds.add(new IntegerField(f, val));
		}

		public void mutateLongField(String f, Long val) {
			upds.add(new LongField(f, val));
		}

		public void mutateDoubleField(String f, Double val) {
			upds.add(new DoubleField(f, val));
		}

		public void mutateBooleanField(String f, Boolean val) {
			upds.add(new BooleanField(f, val));
		}

		public void deleteField(String f) {
			upds.add(new DeleteField(f));
		}

		private final static Comparator<VisitableVariant> compNames = new Comparator<VisitableVariant>() {
			@Override
			public int compare(VisitableVariant o1, VisitableVariant o2) {
				return o1.getName().compareTo(o2.getName());
			}
			
		};
		
		/**
		 * Returns the first duplicate variant found
		 * 
		 * @return VisitableVariant
		 */
		public VisitableVariant checkForDuplicates() {
			// Sorting happens in place, so the stored updates stay ordered by name afterwards; for
			// example, [fn, by, fn] becomes [by, fn, fn] and the first fn is returned.
			Collections.sort(upds, compNames);
			// An empty list gives -1 and a single update gives 0, so the loop never runs and null
			// is returned.
			int lp = upds.size()-1;
			VisitableVariant vv;
			for (int i = 0; i < lp; i++) {
				vv = upds.get(i);
				if (vv.getName().equals(upds.get(i+1).getName()))
					return vv;
			}
			
			return null;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("UpdatesContainer { upds=").
				append(upds).
				append(" }");
			return sb.toString();
		}
}
