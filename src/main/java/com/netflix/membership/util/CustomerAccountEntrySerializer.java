/*
 * Plugs CustomerAccountEntry into context serialization: serialize returns the entry's JSON value,
 * and deserialize rebuilds the entry from that string, which also checks its fingerprint against
 * the customers.
 */
package com.netflix.membership.util;

import com.netflix.server.context.ContextSerializationException;
import com.netflix.server.context.ContextSerializer;

public class CustomerAccountEntrySerializer implements ContextSerializer<CustomerAccountEntry>{
	
	public static final String MEM_CL_CTX = "MemClCtx_v2";
	
	public int getVersion() {
		return 0;
	}

	@Override
	public String serialize(CustomerAccountEntry toSerialize) throws ContextSerializationException{
		try {
			return toSerialize.getCustomerAccountEntryValue();
		} catch (CustomerAccountException mx){
			throw new ContextSerializationException(mx);
		}
	}

	@Override
	public CustomerAccountEntry deserialize(String serialized, int version) throws ContextSerializationException{
		try {
			// The version argument is not used; a fingerprint mismatch or a JSON read error comes
			// back as ContextSerializationException.
			return new CustomerAccountEntry(serialized);
		} catch (CustomerAccountException mx){
			throw new ContextSerializationException(mx);
		}
	}

}
