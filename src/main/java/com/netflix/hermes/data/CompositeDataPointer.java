/*
 * A pointer whose location is an ordered list of other locations, which may belong to different
 * repositories, under one topic, version and flag set. Location serializes as "repo" set to the
 * composite type name, plus a "compositeList" array holding each member's own JSON. Parsing passes
 * each array element to DataPointerManager to rebuild a location. getDataPointerList expands the
 * composite into one pointer per member by handing this pointer and each location to that
 * location's RepositoryType.
 */
package com.netflix.hermes.data;

import com.netflix.hermes.repository.RepositoryType;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CompositeDataPointer extends AbstractDataPointer {
	
	public static class Location implements DataPointer.Location {
		
		private final List<DataPointer.Location> compositeList;
		
		private Location(CompositeDataPointer.Builder builder) {
			// Only a null list is rejected; an empty list gives a composite with no members.
			if (builder.compositeList == null) {
				throw new IllegalStateException("locationList is not set");
			}
			
			// The builder's list is kept by reference, so later changes to it show through this
			// location.
			this.compositeList = builder.compositeList;
		}
		
		public Location(JSONObject jsonObj ) {
			try {
				JSONArray jsonArr = jsonObj.getJSONArray("compositeList");
				// Pre-sized to the array length and filled in array order, so member order
				// survives a round trip.
				compositeList= new ArrayList<DataPointer.Location>(jsonArr.length());
				
				for (int index = 0; index<jsonArr.length(); index++) {
					JSONObject locJsonObj = jsonArr.getJSONObject(index);
					// Each element is built into a location by DataPointerManager, so members can
					// be of any type it handles.
					DataPointer.Location location = DataPointerManager.getInstance().createLocation(locJsonObj);
					compositeList.add(location);
				}
				
			} catch (JSONException je) {
				throw new IllegalArgumentException("cannot get mandatory json fields", je);
			}
		}
		
		@Override
		public RepositoryType getRepositoryType() {
			return RepositoryType.composite;
		}

		@Override
		public JSONObject toJSONObject() throws JSONException {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("repo", RepositoryType.composite.name());
			JSONArray jsonArr = new JSONArray();

			// Each member writes its own object, so the array keeps both member order and each
			// member's fields.
			for (DataPointer.Location location:compositeList) {
				jsonArr.put(location.toJSONObject());
			}

			jsonObj.put("compositeList", jsonArr);

			return jsonObj;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Location other = (Location) obj;
			// List equality: same size, and pairwise equal locations in the same order; hashCode
			// is derived from the same list.
			if (compositeList.equals(other.compositeList))
				return true;

			return false;
		}

		@Override
		public int hashCode() {
			return compositeList.hashCode();
		}
	
		public List<DataPointer.Location> getCompositeList() {
			return compositeList;
		}
		
	}		
		
	public static class Builder extends AbstractDataPointer.Builder {
		private List<DataPointer.Location> compositeList = null;
		
		public CompositeDataPointer.Builder topic(String value) {
			this.topic = value;
			return this;
		}
		
		public CompositeDataPointer.Builder version(String value) {
			this.version = value;
			return this;
		}
		
		public CompositeDataPointer.Builder hasMetaData(boolean value) {
			this.hasMetaData = value;
			return this;
		}
	
		public CompositeDataPointer.Builder hasContent(boolean value) {
			this.hasContent = value;
			return this;
		}
		
		public CompositeDataPointer.Builder compositeList(List<DataPointer.Location> value) {
			this.compositeList = value;
			return this;
		}
		
		public CompositeDataPointer build() {
			return new CompositeDataPointer(this);
		}
	}
	
	private final CompositeDataPointer.Location location;
	
	public CompositeDataPointer(CompositeDataPointer.Builder builder) {
		super(builder);
		location = new CompositeDataPointer.Location(builder);
	}
	
	public CompositeDataPointer(JSONObject jsonObj ) {
		super(jsonObj);
		location = new CompositeDataPointer.Location(jsonObj);
	}
	
	public CompositeDataPointer(DataPointer dataPointer, CompositeDataPointer.Location location) {
		super(dataPointer);
		this.location = location;
	}
	
	@Override
	public DataPointer.Location getLocation() {
		return location;
	}
	
	public List<DataPointer.Location> getLocationList() {
		return location.getCompositeList();
	}
	
	/**
	 * Returns one pointer per member location, in list order; each is built by the location's
	 * RepositoryType from this composite pointer and that location.
	 */
	public List<DataPointer> getDataPointerList() {
		List<DataPointer.Location> locationList = this.getLocationList();
		List<DataPointer> dataPointerList = new ArrayList<DataPointer>(locationList.size());
		
		for (DataPointer.Location loc:locationList) {
			RepositoryType repo = loc.getRepositoryType();
			DataPointer dataPointer = repo.newDataPointer(this, loc);
			dataPointerList.add(dataPointer);
		}
		
		return dataPointerList;
	}
	
}
