/*
 * Defines the two key-wrap strategies, each pairing a cipher transform string and a short ID with
 * its own padding rules and 8-byte AIV. getAIV joins a 4-byte high-order half and a 4-byte
 * low-order half, pad fills data to a multiple of 8 bytes, and unpad returns data only after
 * isPaddedCorrectly accepts the AIV and padded bytes. getKeyWrapStrategy maps a stored ID back to
 * its constant.
 */
package com.netflix.cryptexclient.keywrap.padding;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.bouncycastle.util.encoders.Hex;

public enum KeyWrapStrategy {
	RFC3394("AES/ECB/NoPadding",(short)3){
		@Override
		public byte[] getHighOrderMLI(int wrappedKeyLengthInBytes){
			return Arrays.copyOfRange(AIV_3394, 0, 4);
		}

		@Override
		public byte[] getLowOrderMLI(int wrappedKeyLengthInBytes){
			return Arrays.copyOfRange(AIV_3394, 4, 8);
		}

		@Override
		public byte[] pad(byte[] unpadded){
			// Nothing is padded here: a length that is not a multiple of 8 is rejected with
			// IllegalArgumentException, and accepted input comes back as an unchanged copy.
			Preconditions.checkArgument(unpadded.length % 8 == 0);
			return unpadded.clone();
		}

		@Override
		public byte[] unpad(byte[] aiv, byte[] padded){
			if(isPaddedCorrectly(aiv, padded)){
				return padded.clone();
			}else{
				throw new IllegalArgumentException("not padded correctly");
			}
		}

		@Override
		public boolean isPaddedCorrectly(byte[] aiv, byte[] padded){
			Preconditions.checkNotNull(padded);
			Preconditions.checkNotNull(aiv);
			// The AIV must match the fixed constant byte for byte, so this strategy carries no
			// length and unpad removes nothing.
			return (Arrays.equals(aiv, AIV_3394) && (padded.length % 8) == 0);
		}

		@Override
		public byte[] getAIV(int wrappedKeyLengthInBytes){
			// The length argument is ignored; every call returns a fresh copy of the same eight
			// bytes.
			return AIV_3394.clone();
		}

	},
	RFC5649("AES/ECB/NoPadding",(short)5){
		@Override
		public byte[] pad(byte[] unpadded){
			Preconditions.checkNotNull(unpadded);
			// Appends zero bytes up to the next multiple of 8: 13 bytes gives overage 5, so 3
			// zeros are added for a total of 16.
			int overage = unpadded.length % 8;
			if(overage!=0){
				byte[] paddingArray = new byte[8 - overage];
				return ArrayUtils.addAll(unpadded, paddingArray);
			}else{
				return unpadded.clone();
			}
		}

		@Override
		public byte[] getHighOrderMLI(int wrappedKeyLengthInBytes) {
			return Hex.decode("A65959A6");
		}

		@Override
		public byte[] getLowOrderMLI(int wrappedKeyLengthInBytes) {
			Preconditions.checkArgument(wrappedKeyLengthInBytes>0,"only values [1,2^31-1] supported.");
			// Writes the unpadded length as a 4-byte big-endian int, so 13 becomes 00 00 00 0D;
			// zero or negative lengths are rejected.
			return ByteBuffer.allocate(4).putInt(wrappedKeyLengthInBytes).array();
		}

		@Override
		public byte[] getAIV(int wrappedKeyLengthInBytes) {
			return ArrayUtils.addAll(this.getHighOrderMLI(wrappedKeyLengthInBytes),this.getLowOrderMLI(wrappedKeyLengthInBytes));
		}

		@Override
		public byte[] unpad(byte[] aiv, byte[] padded) {
			if(isPaddedCorrectly(aiv, padded)){
				// Bytes 4 to 7 of the AIV hold the original length, so the padding is cut off: 16
				// padded bytes with a declared length of 13 return the first 13.
				int length = ByteBuffer.wrap(aiv).getInt(4);
				return Arrays.copyOfRange(padded, 0, length);
			}else{
				throw new IllegalArgumentException("bad padding");
			}
		}

		@Override
		public boolean isPaddedCorrectly(byte[] aiv, byte[] padded) {
			Preconditions.checkNotNull(padded);
			Preconditions.checkNotNull(aiv);
			// An AIV that is not 8 bytes or data not aligned to 8 throws IllegalArgumentException
			// rather than returning false.
			Preconditions.checkArgument(aiv.length == 8 && padded.length % 8 == 0);
			//check aiv for the fixed high-order marker
			if(!Arrays.equals(Arrays.copyOfRange(aiv, 0, 4), this.getHighOrderMLI(0))){
				return false;
			}
			//check aiv for declared length
			int supposedLength = ByteBuffer.wrap(aiv).getInt(4);
			// A negative declared length also throws instead of returning false.
			Preconditions.checkArgument(supposedLength >= 0);
			//check bounds
			if(supposedLength > padded.length || supposedLength <= padded.length - 8){
				return false;
			}
			//padding bytes past the declared length must all be zero
			for(int i = supposedLength; i < padded.length; i++){
				if(padded[i] != (byte)0){
					return false;
				}
			}
			return true;
		}
	};

	/**
	 * Eight fixed bytes; RFC3394 returns its first and last four as the high- and low-order halves
	 * and requires an exact match on unwrap.
	 */
	public static final byte[] AIV_3394 = Hex.decode("A6A6A6A6A6A6A6A6");
	private String algorithm;
	private short id;
	//reverse lookup map
	private static Map<Short,KeyWrapStrategy> reverseLookup = new HashMap<Short,KeyWrapStrategy>();
	static {
		reverseLookup.put(KeyWrapStrategy.RFC3394.getID(), RFC3394);
		reverseLookup.put(KeyWrapStrategy.RFC5649.getID(), RFC5649);
	}
	//enum constructor
	private KeyWrapStrategy(String algorithm, short id){
		this.algorithm = algorithm;
		this.id = id;
	}

	///abstract methods
	public abstract byte[] getAIV(int wrappedKeyLengthInBytes);
	public abstract byte[] getHighOrderMLI(int wrappedKeyLengthInBytes);
	public abstract byte[] getLowOrderMLI(int wrappedKeyLengthInBytes);
	public abstract byte[] pad(byte[] unpadded);
	public abstract byte[] unpad(byte[] aiv, byte[] unUnpadded);
	public abstract boolean isPaddedCorrectly(byte[] aiv, byte[] possiblePadded);

	public String getAlgorithm() {
		return this.algorithm;
	}

	public short getID() {
		return this.id;
	}

	/**
	 * Returns null for an ID with no strategy, meaning any value other than 3 or 5.
	 */
	public static KeyWrapStrategy getKeyWrapStrategy(Short id){
		return KeyWrapStrategy.reverseLookup.get(id);
	}



}
