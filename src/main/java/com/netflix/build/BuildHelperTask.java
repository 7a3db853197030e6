/*
 * Ant task whose command attribute selects one action: reading manifest attributes or the highest
 * class-file major version from a jar through ManifestReader, or computing and comparing dotted
 * version strings. Ant sets attributes through the setters before execute runs. execute checks
 * that each attribute the chosen command needs is non-null, then writes the result into the
 * project property named by outputProperty. All version helpers expect two to four numeric
 * dot-separated segments.
 */
package com.netflix.build;

import java.util.Collections;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class BuildHelperTask extends Task {
	
	/**
	 * Accepted values of the command attribute, matched case-sensitively in execute; any other
	 * value makes execute do nothing after the null check.
	 */
	public static final String CMD_PRINT_ATTRS = "printAttributes";
	public static final String CMD_GET_ATTR = "getAttr";
	public static final String CMD_CURRENT_VERSION = "currentVersion";
	public static final String CMD_NEXT_VERSION = "nextVersion";
	public static final String CMD_NEXT_VERSION2 = "nextVersion2";
	public static final String CMD_GREATER_VERSION = "greaterVersion";
	public static final String CMD_GET_CLASS_VERSIONS = "getClassVersions";
	
	private static final String ATTR_VERSION = "Implementation-Version";
	
	private String command;
	
	private String outputProperty;
	
	private String inputJar;
	
	private String attributeName;
	
	/**
	 * For nextVersion and greaterVersion this is a literal version string; for nextVersion2 it and
	 * version2 are property names whose values are looked up in the project.
	 */
	private String version;
	
	private String version2;
	
	/**
	 * One-based index of the segment to increment, kept as text and parsed in computeNextVersion;
	 * null means 2, the minor segment.
	 */
	private String position;

	public String getInputJar() {
		return inputJar;
	}

	public void setInputJar(String jarFile) {
		this.inputJar = jarFile;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}	
	
	public String getOutputProperty() {
		return outputProperty;
	}

	public void setOutputProperty(String outputProperty) {
		this.outputProperty = outputProperty;
	}	
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getVersion2() {
		return version2;
	}

	public void setVersion2(String version2) {
		this.version2 = version2;
	}
	
	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	/**
	 * Given a version as 'major.minor[.patch[.build]]', computes
	 * the next version.
	 */
	public String computeNextVersion(String currentVersion) {		
		int pos = position != null ? Integer.parseInt(position) : 2;
		String[] versionTokens = currentVersion.split ("\\.");		
		if (versionTokens.length < 2 || versionTokens.length > 4) {
			throw new RuntimeException ("version must be of the form: major.minor[.patch[.build]]");
		}
		// Position cannot name a segment the input lacks, so position 3 is rejected for "1.4".
		if (pos < 1 || pos > versionTokens.length) {
			throw new RuntimeException ("position must be within the range [1..<version-segment-count>]");
		}
		int major = Integer.parseInt (versionTokens[0]);
		int minor = Integer.parseInt (versionTokens[1]);
		int patch = versionTokens.length >= 3 ? Integer.parseInt (versionTokens[2]) : 0;
		int build = versionTokens.length >= 4 ? Integer.parseInt (versionTokens[3]) : 0;
		
		// Bumping resets every lower segment to zero and the output keeps the input's segment
		// count: "1.4.7" with the default position 2 gives "1.5.0", with position 3 gives "1.4.8",
		// and "2.3" with position 1 gives "3.0".
		switch (pos) {
		case 1:
			major++;
			minor = build = patch = 0;
			break;
		case 2:
			minor++;
			patch = build = 0;
			break;
		case 3:
			patch++;
			build = 0;
			break;
		case 4:
			build++;
			break;
		}		
		switch (versionTokens.length) {
		case 2:			
			return major + "." + minor;
		case 3:
			return major + "." + minor + "." + patch;
		case 4:
			return major + "." + minor + "." + patch + "." + build;
		}		
		return null;
	}
	
	/**
	 * Compares numerically segment by segment, so "1.10" is greater than "1.9"; both versions must
	 * have the same segment count or a RuntimeException is thrown.
	 */
	private int compareVersions (String v1, String v2) {
		String[] v1Tokens = v1.split ("\\.");
		if (v1Tokens.length < 2 || v1Tokens.length > 4) {
			throw new RuntimeException ("version '" + version + "' must be of the form: major.minor[.patch[.build]]");
		}
		String[] v2Tokens = v2.split ("\\.");
		if (v2Tokens.length != v1Tokens.length) {
			throw new RuntimeException ("version2 '" + version2 + "' must be of the same form as version '" + version + "'");
		}
		int cmp = Integer.valueOf (v1Tokens[0]).compareTo (Integer.valueOf (v2Tokens[0]));
		if (cmp != 0) {
			return cmp;
		}
		cmp = Integer.valueOf (v1Tokens[1]).compareTo (Integer.valueOf (v2Tokens[1]));
		if (cmp != 0) {
			return cmp;
		}		
		if (v1Tokens.length >= 3) {
			cmp = Integer.valueOf (v1Tokens[2]).compareTo (Integer.valueOf (v2Tokens[2]));
			if (cmp != 0) {
				return cmp;
			}
		}
		if (v1Tokens.length >= 4) {
			cmp = Integer.valueOf (v1Tokens[3]).compareTo (Integer.valueOf (v2Tokens[3]));
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}
	
	/**
	 * Keeps intVersion only when it is strictly greater than relVersion, otherwise bumps
	 * relVersion: intVersion "1.5.0" against "1.4.2" returns "1.5.0", while against "1.6.0" it
	 * returns "1.7.0".
	 */
	public String computeNextVersion2 (String intVersion, String relVersion) {
		// The result may then be null, and execute leaves the output property unset.
		if (relVersion == null) {		// no reference version
			return intVersion;
		}
		if (intVersion != null) {
			int cmp = compareVersions (intVersion, relVersion);
			if (cmp > 0) {
				return intVersion;
			}
		}
		return computeNextVersion (relVersion);
	}
	
	public String greaterVersion (String v1, String v2) {
		int cmp = compareVersions (v1, v2);
		return cmp > 0 ? v1 : v2;
	}
	
	/**
	 * Reports a required attribute still null for the current command by throwing
	 * RuntimeException, not BuildException.
	 */
	private void ensureAttr (String attrName, String attrVal) {
		if (attrVal == null) {
			throw new RuntimeException (
					"The attribute '" + attrName + "'must be specified with command '" + command + "'");
		}
	}

	@Override
	public void execute() throws BuildException {
		if (getProject() == null)
			return;
		
		ensureAttr ("command", command);
		
		if (command.equals (CMD_PRINT_ATTRS)) {
			ensureAttr ("inputJar", inputJar);
			ManifestReader mf = new ManifestReader (inputJar);
			System.out.println ("Manifest Entries:\n");
			mf.printManifest();
		} else if (command.equals (CMD_GET_ATTR)) {
			ensureAttr ("inputJar", inputJar);
			ensureAttr ("attributeName", attributeName);
			ensureAttr ("outputProperty", outputProperty);
			
			ManifestReader mf = new ManifestReader (inputJar);
			String value = mf.getAttribute (attributeName);
			// A jar that cannot be opened, has no manifest or lacks the attribute yields null, so
			// the output property is left unset.
			if (value != null) {
				getProject().setProperty (outputProperty, value);
			}			
		} else if (command.equals (CMD_CURRENT_VERSION)) {
			ensureAttr ("inputJar", inputJar);
			ensureAttr ("outputProperty", outputProperty);
			
			ManifestReader mf = new ManifestReader (inputJar);
			String currentVersion = mf.getAttribute (ATTR_VERSION);
			if (currentVersion != null) {
				getProject().setProperty (outputProperty, currentVersion);
			}
		} else if (command.equals (CMD_NEXT_VERSION)) {			
			ensureAttr ("version", version);
			ensureAttr ("outputProperty", outputProperty);
			getProject().setProperty (outputProperty, computeNextVersion (version));
		} else if (command.equals (CMD_NEXT_VERSION2)) {
			ensureAttr ("version", version);
			ensureAttr ("version2", version2);			
			ensureAttr ("outputProperty", outputProperty);
			// An undefined property reads as null and is handled in computeNextVersion2.
			String nextVersion = computeNextVersion2 (getProject().getProperty (version), getProject().getProperty (version2));
			if (nextVersion != null) {				
				getProject().setProperty (outputProperty, nextVersion);
			}
		} else if (command.equals (CMD_GREATER_VERSION)) {
			ensureAttr ("version", version);
			ensureAttr ("version2", version2);			
			ensureAttr ("outputProperty", outputProperty);
			// Unlike nextVersion2, the attribute values are compared directly instead of being
			// looked up as properties.
			getProject().setProperty (outputProperty, greaterVersion (version, version2));			
		} else if (command.equals (CMD_GET_CLASS_VERSIONS)) {
			ensureAttr ("inputJar", inputJar);
			ensureAttr ("outputProperty", outputProperty);
			
			ManifestReader mf = new ManifestReader (inputJar);
			Set<Integer> versions = mf.getClassFileVersions();
			// Only one major version is stored, the highest when several exist. A jar without
			// classes leaves the output property untouched.
			if (!versions.isEmpty()) {
				getProject().setProperty (outputProperty, Collections.max (versions).toString());
			}
		}
	}

}
