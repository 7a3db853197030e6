/*
 * Finds class-level annotations whose type name contains DependencyCommandInfo in one jar and
 * turns each into a DependencyCommandInfo record. getAnnotationsForResource first asks
 * scannotation's AnnotationDB which classes carry such an annotation. It then reopens the jar as a
 * stream, copies the bytes of each matching class entry, and parses them with javassist to read
 * the annotation's members. If no matching annotation type is found, the jar is never opened and
 * the result is an empty list.
 */
package com.netflix.platform.dependencycommand;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.EnumMemberValue;
import javassist.bytecode.annotation.StringMemberValue;

import org.scannotation.AnnotationDB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NFDependencyCommandInfoUtils {
    private static final Logger logger = LoggerFactory.getLogger(NFDependencyCommandInfoUtils.class);
    
    /**
     * Immutable record of one annotated command; instances sort by their cleaned-up name, so two
     * commands with the same simple name compare as equal.
     */
    public static class DependencyCommandInfo implements Comparable<DependencyCommandInfo>{
    	public final String name;
    	public final String commandDetails;
    	public final NFDependencyCommandInfo.FallbackStyle fallbackStyle;
    	public final String fallbackDetails;
    	public final NFDependencyCommandInfo.CustomerImpact customerImpact;
    	    	
    	/**
    	 * Each of the four members must be present in the stored annotation; enum members are
    	 * mapped by constant name, so a name missing from the local enum makes valueOf throw
    	 * IllegalArgumentException.
    	 */
    	public DependencyCommandInfo(final String commandName, final Annotation ann) {
    		name = cleanupName(commandName);
			commandDetails = ((StringMemberValue)ann.getMemberValue("commandDetails")).getValue();
			fallbackStyle = NFDependencyCommandInfo.FallbackStyle.valueOf(((EnumMemberValue)ann.getMemberValue("fallbackStyle")).getValue());
			fallbackDetails = ((StringMemberValue)ann.getMemberValue("fallbackDetails")).getValue();
			customerImpact = NFDependencyCommandInfo.CustomerImpact.valueOf(((EnumMemberValue)ann.getMemberValue("customerImpact")).getValue());
    	}
    	
    	public DependencyCommandInfo(final String commandName, final String cmdDetails, final NFDependencyCommandInfo.FallbackStyle fbStyle, final String fbDetails, final NFDependencyCommandInfo.CustomerImpact custImpact) {
    		name = cleanupName(commandName);
    		commandDetails = cmdDetails;
    		fallbackStyle = fbStyle;
    		fallbackDetails = fbDetails;
    		customerImpact = custImpact;
    	}

		/**
		 * Example: com.a.ADCGetUser becomes ADCGetUser after the last dot, then GetUser once the
		 * leading ADC is cut; a name with neither a dot nor the prefix is returned unchanged.
		 */
		private String cleanupName(String name) {
			int index = name.lastIndexOf(".");
			if(index != -1) {
    			name = name.substring(index + 1);
    		}
    		if(name.startsWith("ADC")) {
    			name = name.substring("ADC".length());
    		}
			return name;
		}

		@Override
		public String toString() {
			return "DependencyCommandInfo [name=" + name
					+ ", commandDetails=" + commandDetails
					+ ", fallbackStyle=" + fallbackStyle
					+ ", fallbackDetails=" + fallbackDetails
					+ ", customerImpact=" + customerImpact + "]";
		}

		@Override
		public int compareTo(DependencyCommandInfo other) {
			return this.name.compareTo(other.name);
		}
    }

	public static List<DependencyCommandInfo> getAnnotationsForResource(URL resourceUrl) throws IOException {
		logger.info("Scalling url for annotation: " + resourceUrl);
		List<DependencyCommandInfo> list = new ArrayList<DependencyCommandInfo>();
        // A null result means no annotation type with the wanted name was indexed.
        Set<String> matchingClasses = scanAnnotations(resourceUrl);
        if(matchingClasses == null) {
            return list;
        }
        String jarFile;
        // Going through the URI decodes escapes such as %20 in the path; the raw URL path is used
        // only when the URL is not a valid URI.
        try {
            jarFile = new File(resourceUrl.toURI()).getPath();
        } catch (URISyntaxException e) {
            jarFile = resourceUrl.getPath();
        }
        logger.info("Opening jar file: " + jarFile);
        // The scan above yields only class names, so the annotation values have to be read from
        // the class bytes in this second pass.
        JarInputStream jarIn = new JarInputStream(new FileInputStream(jarFile));
        try {
        while(true) {
            JarEntry jarEntry = jarIn.getNextJarEntry();
            if(jarEntry == null){
                break;
            }
            else if(jarEntry.isDirectory()) {
                continue;
            }
            String name = jarEntry.getName();
            // Turns an entry path such as com/a/ADCGetUser.class into com.a.ADCGetUser, the dotted
            // form held in matchingClasses, so the lookup can match.
            name = name.replace("/", ".").replaceAll("\\.class$", "");
            if(matchingClasses.contains(name)) {
            	logger.info("Scanning jar entry for annotations: " + name);
                byte[] bits = extract(jarIn, jarEntry);                
                list.addAll(getClassAnnotations(bits));
            }
        }
        } finally {
            jarIn.close();
        }
        return list;
	}

	private static Set<String> scanAnnotations(URL url) throws IOException {
		AnnotationDB db = new AnnotationDB();
		db.setScanClassAnnotations(true);
		db.setScanFieldAnnotations(false);
		db.setScanMethodAnnotations(false);
		db.setScanParameterAnnotations(false);
		db.scanArchives(url);
		
		Map<String, Set<String>> classIndex = db.getClassIndex();
		logger.info("Total Classes scanned by scannotation: " + classIndex.size());
		
		Map<String, Set<String>> annotationIndex = db.getAnnotationIndex();
		// Matching is by substring of the full annotation name, so NFDependencyCommandInfo
		// matches; only the first matching annotation type seen in the index is used.
		for (String annotation : annotationIndex.keySet()) {
			if(annotation.contains(DependencyCommandInfo.class.getSimpleName())) {
				Set<String> matchingClasses = annotationIndex.get(annotation);
				logger.info("Found: " + matchingClasses.size() + " classes that match @NFDependencyCommandInfo");
				logger.info("Classes: " + matchingClasses);
				return matchingClasses;
			}
        }
		return null;
	}
    	
    /**
     * Reads the current entry in 4096-byte chunks until read returns -1 at the entry's end. It
     * then closes the entry so the caller's next getNextJarEntry starts cleanly.
     */
    private static byte[] extract(JarInputStream jarIn, JarEntry jarEntry) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while((len = jarIn.read(buffer, 0, buffer.length)) != -1){
            output.write(buffer, 0, len);
        }
        jarIn.closeEntry();
        output.close();
        return output.toByteArray();
    }

	private static Collection<DependencyCommandInfo> getClassAnnotations(byte[] bits) throws IOException {
        List<DependencyCommandInfo> list = new ArrayList<DependencyCommandInfo>();
        DataInputStream dstream = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(bits)));
        ClassFile cf = new ClassFile(dstream);
        // This attribute holds annotations with CLASS retention; annotations kept at RUNTIME are
        // stored in a different attribute and are not seen here.
        AnnotationsAttribute invisible = (AnnotationsAttribute)cf.getAttribute("RuntimeInvisibleAnnotations");
        for(Annotation ann : invisible.getAnnotations()) {
            if(ann.getTypeName().contains(DependencyCommandInfo.class.getSimpleName())) {
                list.add(new DependencyCommandInfo(cf.getName(), ann));
            }
        }
        dstream.close();
        return list;
    }
}
