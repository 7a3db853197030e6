/*
 * Converts between numeric maturity values and the four maturity levels, in both directions.
 */
package com.netflix.membership.util;

import com.netflix.membership.MaturityLevel;

public class MaturityLevelMapper {
	
	public static MaturityLevel getMaturityLevel(Integer maturity) {
		// Bands are inclusive upper bounds: 40 maps to LITTLE_KIDS, 41 to OLDER_KIDS, and 97 or
		// more to ADULTS.
		if (maturity <= 40) {
			return MaturityLevel.LITTLE_KIDS;
		}
		else if (maturity <= 70) {
			return MaturityLevel.OLDER_KIDS;
		}
		else if (maturity <= 96) {
			return MaturityLevel.TEENS;
		}
		else 
			return MaturityLevel.ADULTS;
	}
	
	public static Integer getMaturityValue(MaturityLevel maturityLevel) {
		
		// Returns each band's upper bound, so mapping the value back yields the same level; a null
		// level throws.
		if(maturityLevel == MaturityLevel.LITTLE_KIDS){
			return 40;
		}
		else if (maturityLevel == MaturityLevel.OLDER_KIDS) {
			return 70;
		}
		else if (maturityLevel == MaturityLevel.TEENS) {
			return 96;
		}
		else if (maturityLevel == MaturityLevel.ADULTS) {
			return 1000000;
		}
		throw new IllegalArgumentException("Invalid Enum for Maturity Level");
	}
}
