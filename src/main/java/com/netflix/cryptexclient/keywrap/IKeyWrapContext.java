package com.netflix.cryptexclient.keywrap;

/**
 * Wrapping contextual to the KEK and underlying DEK.
 */
public interface IKeyWrapContext {
	
  /**
   * Wrap the DEK contextual to this class.
   * 
   * @param dekToWrap the DEK to wrap
   * @return the wrapped DEK.
   */
  byte[] wrap(byte[] dekToWrap);

  /**
   * Wrap the byte array passed in. Not to be coupled to the DEK contextual to this class.
   * 
   * @param dekToWrap the DEK to wrap
   * @return the wrapped DEK.
   */
	byte[] wrapRaw(byte[] dekToWrap);

	/**
	 * Counterpart of wrap for a DEK wrapped contextual to this class.
	 */
	byte[] unwrap(byte[] dekToUnwrap);

	/**
	 * Counterpart of wrapRaw, not coupled to the contextual DEK.
	 */
	byte[] unwrapRaw(byte[] dekToUnwrap);
}
