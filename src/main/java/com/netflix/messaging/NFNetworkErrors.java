package com.netflix.messaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The goal of this class is to provide place where network errors from various messaging provider can be tracked.
 * The errors are read from a resource named after the naming factory's vendor prefix, e.g. <vendor>.errors in this package.
 */
 class NFNetworkErrors {

		private static ArrayList<String> errors = new ArrayList<String>();
		
		/**
		 * The naming factory must already be set in allProps and contain a dot, or the substring
		 * call throws. Entries are appended, so each call adds the file's lines again.
		 */
		protected static void init() {
			synchronized(errors) {
				String namingFactory = NFMessagingPreferences.getProperty(NFMessagingPreferences.PROP_NAMING_FACTORY);
				// "vendor.jndi.Factory" gives "vendor", so the resource read is
				// com/netflix/messaging/vendor.errors.
				String vendorPrefix = namingFactory.substring(0, namingFactory.indexOf("."));
				ClassLoader loader = NFNetworkErrors.class.getClassLoader();
				String name = NFNetworkErrors.class.getPackage().getName().replace('.', '/') + '/' + vendorPrefix + ".errors";
				InputStream input = loader.getResourceAsStream(name);
			    BufferedReader br = null;
			    // If there is no such resource the list stays empty, and no message is treated as
			    // a network error.
			    if(input != null) {
					try {
						 br = new BufferedReader(new InputStreamReader(input));
						String line;
						while((line = br.readLine()) != null) {
							// Blank lines are skipped, since an empty entry would match every message.
							if(!line.startsWith("#") && line.trim().length() > 0) {
								errors.add(line.trim().toLowerCase());
							}
						}
					} catch (IOException ioe) {
							
					} finally {
					    try {
							br.close();
							input.close();
						} catch (IOException e) {
							
						}  
				    	
			        }
			   }
			}
		}
		
			
			/**
			 * A case-insensitive substring match against the throwable's own message only; causes
			 * are not examined. Returns false for a null throwable or a null message.
			 */
			protected static boolean isNetworkException(Throwable e) {
				if(e == null || e.getMessage() == null)
						return false;
			 String errMsg = e.getMessage().toLowerCase();
			 for(String error : errors) {
				 if(errMsg.indexOf(error) != -1) {
					 return true;
				 }
			 }
			 return false;
			}
}
