/*
 * Wraps one nullable account owner ID for JAXB. It is mapped through the field to the
 * accuntOwnerId element, while the getter stays transient.
 */
package com.netflix.custeng.subscriber.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "serializedAccountId")
public class SerializedAccountId {
	@XmlElement(name = "accuntOwnerId")
	private Long accountOwnerId;
	
	
	@XmlTransient
	public Long getAccountOwnerId() {
		return accountOwnerId;
	}
	public void setAccountOwnerId(Long accountOwnerId) {
		this.accountOwnerId = accountOwnerId;
	}
}
