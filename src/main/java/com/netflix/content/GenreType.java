/*
 * Pairs the genre and collection kinds with fixed numeric type ids, exposed as an int or a boxed
 * Integer.
 */
package com.netflix.content;

public enum GenreType {

    GENRE(1),
    COLLECTION(368);
    
    private final int _typeID;
    
    GenreType(int typeID) {
        _typeID = typeID;
    }
    
    public int getTypeID() {
        return _typeID;
    }
    
    public Integer getTypeIDObject() {
        return _typeID;
    }
}
