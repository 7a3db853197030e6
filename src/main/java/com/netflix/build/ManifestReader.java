/*
 * Reads a jar's main manifest attributes and the class-file versions of its entries. The jar is
 * opened once in the constructor and kept. A null, missing or unopenable path leaves it null, and
 * the reading methods then return null, print the no-entries message or return an empty set
 * instead of throwing. main drives the same methods from the command line.
 */
package com.netflix.build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ManifestReader {
	
	private final JarFile jarFile;
	public ManifestReader(String srcFile) {
		jarFile = newJarFile(srcFile);				
	}

	public void printManifest() {
		Map manifestEntries = getManifestEntries();
		if (manifestEntries == null) {
			System.out.println("No Manifest Entries");
			return;
		}
		Set<Map.Entry<?, ?>> entries = manifestEntries.entrySet();
		for(Map.Entry<?,?> entry: entries) {
			System.out.println(entry.getKey() + ": " + entry.getValue());
		}
	}  

	public String getAttribute (String attributeName) {
		Attributes manifestEntries = getManifestEntries();
		return manifestEntries != null ? manifestEntries.getValue (attributeName) : null;
	}
	
	public String getCurrentVersion() {
		return getAttribute (Attributes.Name.IMPLEMENTATION_VERSION.toString());
	}
	
	/**
	 * Each .class entry's first eight bytes are checked against the Java class-file magic number
	 * 0xCAFEBABE; entries without it are skipped, and each distinct major version is kept once.
	 */
	public Set<Integer> getClassFileVersions() {		
		final Set<Integer> versions = new HashSet<Integer>();		
		if (jarFile == null)
			return versions;
		final Enumeration<JarEntry> entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			if (!entry.getName().endsWith (".class"))
				continue;
			byte[] head = getInputBytes (entry.getName(), 8);
			if (((head[0] & 0xFF) == 0xCA) &&
					((head[1] & 0xFF) == 0xFE) &&
					((head[2] & 0xFF) == 0xBA) &&
					((head[3] & 0xFF) == 0xBE)) {
				// Minor and major are big-endian unsigned 16-bit values at offsets 4 and 6; bytes
				// 0x00 0x34 give major 52.
				int minor = ((head[4] & 0xFF) << 8) | (head[5] & 0xFF);
				int major = ((head[6] & 0xFF) << 8) | (head[7] & 0xFF);
				versions.add (major);
			}
		}		
		return versions;
	}
		
	private JarFile newJarFile(String filename) {
		if (filename != null) {
			File file = new File(filename);
			if (file.exists()) {
				try {
					return new JarFile(file);
				} catch (IOException e) {
					;
				}
			}
		}

		return null;
	}

	private Attributes getManifestEntries () {
		try {		
			// A null jar or a jar without a manifest ends in an exception caught below and
			// reported as null.
			Manifest manifest = jarFile.getManifest();
			return manifest.getMainAttributes();
		} catch (Exception e) {
			return null;
		}
	}
	
	public InputStream getInputStream (String zipEntryName) {
		try {
			return jarFile.getInputStream (jarFile.getEntry (zipEntryName));
		} catch (Exception e) {
			return null;
		}
	}
	
	public byte[] getInputBytes (String zipEntryName, int size) {
		try {
			InputStream is = jarFile.getInputStream (jarFile.getEntry (zipEntryName));
			byte[] bytes = new byte[size];
			// A single read may fill fewer than size bytes; unfilled slots stay zero.
			is.read (bytes);
			is.close();
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static void main(String args[]) throws Exception { 
		String filename;
		if (args.length > 0) {
			filename = args[0];
		} else {
			// With no arguments, reads the location this class was loaded from.
			File jarFile = new File(ManifestReader.class
					.getProtectionDomain()
					.getCodeSource()
					.getLocation()
					.toURI());
			filename = jarFile.getAbsoluteFile().toString();	
		}
		ManifestReader mfReader = new ManifestReader(filename);
		if (args.length > 1) {
			for (int i=1; i<args.length; i++) {
				System.out.println (mfReader.getAttribute (args[i]));
			}
		} else {
			mfReader.printManifest();
		}
		
		final Set<Integer> versions = mfReader.getClassFileVersions();
		for (Integer v : versions) {
			System.out.println ("Class-Version: " + v);
		}
	}
}
