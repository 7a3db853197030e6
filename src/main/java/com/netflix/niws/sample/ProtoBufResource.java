/*
 * Keeps one user-profile protobuf message in a static field shared by every instance. GET returns
 * it with the x-protobuf media type and POST replaces it. The constructor seeds a default profile
 * once, and later instances keep whatever was set or posted.
 */
package com.netflix.niws.sample;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * Sample ProtoBuf Resource
 * 
 */
@Path("protobuf")
public class ProtoBufResource {

	/**
	 * Static and shared by all instances. The first instance sets it to the default profile;
	 * later instances keep whatever was set or posted before.
	 */
	static volatile UserProfileHolder.UserProfileProto upp = null;
	
	public ProtoBufResource() {
		// Checking for null while holding the class lock stops concurrent first constructions from
		// each building a default, and keeps a later construction from overwriting a posted
		// profile.
		synchronized (ProtoBufResource.class) {
			if (upp == null) {
		UserProfileHolder.UserProfileProto.Builder uppB = UserProfileHolder.UserProfileProto.newBuilder();
		uppB.setId(1);
		uppB.setFirstName("jordan");
		uppB.setLastName("sample");
		upp = uppB.build();
			}
		}
	}
	
	@GET
	@Produces("application/x-protobuf")
	public Response getUserProfile(@Context Request request, @Context HttpHeaders hh) {
		MultivaluedMap<String,String> headerParams = hh.getRequestHeaders();
		 String accept = headerParams.getFirst ("Accept");
		 System.out.println("Accept:" + accept);

		
		return obtainUserProfileProto();
	}
	
	@POST
	@Consumes({"application/x-protobuf" } )
	public void postUserProfile(@Context Request request, @Context HttpHeaders hh,UserProfileHolder.UserProfileProto upIn) {
		MultivaluedMap<String,String> headerParams = hh.getRequestHeaders();
		String accept = headerParams.getFirst ("Accept");
		System.out.println("Accept:" + accept);
	
		System.out.println("UserProfileProto sent to server:" + upIn);
		upp = upIn;
	
		
	
	}
	
	private Response obtainUserProfileProto() {
		// Returns whatever profile is current at call time, so a POST between two GETs changes the
		// second result.
		Response.ResponseBuilder resp = Response.ok(upp);
		return resp.build();
	}
}
