/*
 * An IOException that carries a numeric problem id, which getProblemString turns into text. The
 * ids share a high prefix, and masking that prefix off leaves an index into the message table.
 */
package com.netflix.sysutil.sockets;

import java.io.IOException;

public class TOSocketException extends IOException {
    
    public static final int TIMED_OUT = 0x7FFF0001;
    private static final int MAX_PROBLEM_ID = 0x7FFF0001;
    private static final int LUT_MASK = 0x7FFF0000;
    private static final int DEFAULT_PROBLEM_ID = 0x7FFF0000; 
    private static String __problemString[] = new String[] {
        /* 0 */ "Unknown problem",
        /* 1 */ "Socket connect timed out"
    };
    
    private int _problemId;
    
    private static final long serialVersionUID = 1L;

    public TOSocketException() {
        _problemId = DEFAULT_PROBLEM_ID;
    }
    
    public TOSocketException(int problemId) {
        _problemId = problemId;
    }
    
    /**
     * Uses only its argument, not the stored id; TIMED_OUT masks to index 1, and any id outside
     * the two known ones falls back to index 0.
     */
    public String getProblemString(int problemId) {
        if (problemId < DEFAULT_PROBLEM_ID || problemId > MAX_PROBLEM_ID) problemId = DEFAULT_PROBLEM_ID;
        // strip the id prefix to get the table index
        return __problemString[problemId & ~LUT_MASK];
    }

}
