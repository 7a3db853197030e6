package com.netflix.hermes.subscriber;

import com.netflix.hermes.exception.DecodeException;

/**
 * Turns content bytes, already passed through any filters, into a value of type T.
 */
public interface Decoder<T>
{
	/**
	 * decode data content to expected data entity
	 * 
	 * @param contentBytes
	 * @throws DecodeException
	 */
	public T decode(byte[] contentBytes) throws DecodeException;
}
