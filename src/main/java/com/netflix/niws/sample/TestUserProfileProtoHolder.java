/*
 * Builds a UserProfileProto (id 1 plus first and last name) with its builder, writes its protobuf
 * bytes to a buffer, prints them, then parses the same bytes back and prints the result. Any
 * IOException from writing or parsing is printed.
 */
package com.netflix.niws.sample;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TestUserProfileProtoHolder {

	public static void main(String[] args) {
		try {
				UserProfileHolder.UserProfileProto.Builder uppB = UserProfileHolder.UserProfileProto.newBuilder();
				uppB.setId(1);
				uppB.setFirstName("alex");
				uppB.setLastName("sample");
				UserProfileHolder.UserProfileProto upp = uppB.build();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				upp.writeTo(os);
				
				// toString decodes the binary wire bytes with the default charset, so the text
				// fields show up among unprintable bytes.
				System.out.println("GPBMarshalled UserProfileProto:" + os.toString());
				UserProfileHolder.UserProfileProto uppD = UserProfileHolder.UserProfileProto.parseFrom(os.toByteArray());
				
				System.out.println("GPB UnMarshalled UserProfileProto:" + uppD.toString());

		} catch (IOException e) {
			e.printStackTrace();
		}


	}

}
