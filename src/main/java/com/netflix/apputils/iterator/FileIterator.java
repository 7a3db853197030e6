/*
 * Yields a text source one line at a time, trimmed, and reads one line ahead so hasNext only
 * checks whether a buffered line remains. The reader stays open until closeSilent is called.
 */
package com.netflix.apputils.iterator;

import com.netflix.logging.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class FileIterator extends AbstractIterator<String> {
    
    private String text = null;

    private BufferedReader reader = null;
    
    public FileIterator(String filePath) throws IOException {
        this(new File(filePath));
    }
    
    public FileIterator(File file) throws IOException {
        this(new FileReader(file));
    }
    
    public FileIterator(Reader rd) throws IOException {
        if (rd instanceof BufferedReader) {
            reader = (BufferedReader)rd;
        } else {
            reader = new BufferedReader(rd);
        }
        // Reading ahead here means an empty source makes hasNext false at once; hasNext tests this
        // buffered line, not the one last returned.
        text = reader.readLine();
    }
    
    /**
     * O(1) average behavior.
     */
    public boolean hasNext() {
        return text != null;
    }
    
    /**
     * O(1) average behavior.
     */
    @Override
    protected String getNext() {
        try {
            // Returns a trimmed copy, so "  a b " becomes "a b"; blank lines come back as empty
            // strings and are not skipped.
            final String retVal = text == null ? null : text.trim();
            text = reader.readLine();
            return retVal;
        } catch (IOException e) {
            LogManager.debug(e);
            // Wrapped as unchecked because getNext declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }
    
    public void closeSilent() {
        try {
            if (reader != null) {
                reader.close();
                // Nulling the reader makes a second closeSilent do nothing.
                reader = null;
            }
        } catch (IOException e) {
            LogManager.debug(e);
        }
    }

}
