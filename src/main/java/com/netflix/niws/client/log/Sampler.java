/*
 * Decides per call whether to sample, using a percentage read from a FastProperty whose key is
 * prefixed with the sampler name when one is given, with the constructor percentage as its
 * default.
 */
package com.netflix.niws.client.log;

import com.netflix.config.FastProperty;
import com.netflix.niws.client.NiwsClientConfig.NiwsClientConfigKey;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class Sampler {
	int percentage = 100;
	String name = "";
	String fpPercentageKey = name != "" ? name + "." + 
		NiwsClientConfigKey.PercentageNIWSEventLogged.key() : NiwsClientConfigKey.PercentageNIWSEventLogged.key();
	FastProperty.IntProperty fpPercentage = new FastProperty.IntProperty(fpPercentageKey, percentage);
	static Random r = new Random();
	public Sampler(int percentage) {
		this.percentage = percentage;
		// Rebuilt so the property default matches the percentage passed in.
		fpPercentage = new FastProperty.IntProperty(fpPercentageKey, percentage);

	}
	Sampler(String name, int percentage){
		this.name = name;
		this.percentage = percentage;
		// the key was computed before the name was set
		fpPercentageKey = name != null && !name.isEmpty() ? name + "." +
			NiwsClientConfigKey.PercentageNIWSEventLogged.key() : NiwsClientConfigKey.PercentageNIWSEventLogged.key();
		fpPercentage = new FastProperty.IntProperty(fpPercentageKey, percentage);
	}
	/**
	 * Returns the field only; sampleThis reads fpPercentage instead.
	 */
	public int getPercentage() {
		return percentage;
	}
	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}
	AtomicInteger logRequestCount = new AtomicInteger(0);
	/**
	 * d lies in [0,100). With the property at 30, this returns true when d is below 30, about 30%
	 * of calls; at 100 it is always true, at 0 never.
	 */
	public boolean sampleThis(){
		double d = r.nextDouble()*100;
		if(d < fpPercentage.get()){
			return true;
		}
		return false;
	}
}
