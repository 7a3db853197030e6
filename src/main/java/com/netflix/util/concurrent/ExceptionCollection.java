/*
 * An exception that is also a List of exceptions, so bulk operations can collect several failures
 * and throw them as one. The List methods delegate to content. Every add goes through add(int,
 * Exception), which flattens a nested ExceptionCollection into its members and makes the first
 * plain exception added the cause. throwAll picks what to throw by size, and getMessage builds its
 * text from the members.
 */
package com.netflix.util.concurrent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/** A class that can group up multiple exceptions into a single
 * exception.
 *
 */
public class ExceptionCollection extends Exception implements List<Exception>
{
    private static final long serialVersionUID = 4705784917131770179L;

    private final List<Exception> content;

    /** Throws the collection if it contains an exception, or the only
     * exception in the collection if it contains only one exception.
     *
     * This serves two purposes:
     * <ul>
     * <li>It simplifies working with various bulk operations
     * <li>It prevents one from having to necessarily handle different
     * types of Exception classes because one may or may not end up
     * with an ExceptionCollection.
     * </ul>
     *
     * @param pCollection may be null.
     */
    public static void throwAll( Collection<Exception> pCollection ) throws Exception {
        if ( pCollection != null ) {
            // A null or empty collection throws nothing. A single exception is thrown as itself,
            // unwrapped. Two or more are wrapped in a new collection.
            switch ( pCollection.size() ) {
            case 0 :
                break;
            case 1 :
                throw pCollection.iterator().next();
            default:
                throw new ExceptionCollection( pCollection );
            }
        }
    }

    public ExceptionCollection( Collection<? extends Exception> pCollection ) {
        // content must exist before addAll runs, because each add writes into it.
        content = new ArrayList<Exception>( pCollection.size() );
        addAll( pCollection );
    }

    @Override
    public String getMessage() {
        switch ( content.size() ) {
        case 0:
            // The superclass was built without a message, so an empty collection reports null
            // here.
            return super.getMessage();
        case 1:
            return content.get( 0 ).getMessage();
        default: {
            StringWriter message = new StringWriter();
            PrintWriter w = new PrintWriter( message );
            w.println( "multiple exceptions:" );
            for ( Exception e : content ) {
                // Each member's message goes on its own line, indented by three spaces: members
                // with messages "a" and "b" give "multiple exceptions:" followed by "   a" and "
                // b".
                w.println( "   " + e.getMessage() );
            }
            w.close();
            return message.toString();
        }
        }
    }

    // Implement List:

    public boolean add( Exception pException ) {
        // Appends at the end and reports true even when the added value is an empty collection
        // that adds nothing.
        add( size(), pException );
        return true;
    }

    public void add( int pIndex, Exception pException ) {
        if ( pException instanceof ExceptionCollection ) {
            // Nested collections are flattened, so content only ever holds non-collection
            // exceptions from this path.
            addAll( pIndex, ((ExceptionCollection)pException).content );
        }
        else {
            this.content.add( pIndex, pException );
            Throwable cause = getCause();
            // getCause is null until a cause is set, so only the first plain exception added
            // becomes the cause; later adds keep it.
            if ( cause == null || cause == this ) {
                initCause( pException );
            }
        }
    }

    public boolean addAll( Collection<? extends Exception> pCollection ) {
        boolean modified = false;
        for ( Exception e : pCollection ) {
            modified |= add( e );
        }
        return modified;
    }

    public boolean addAll( int pIndex, Collection<? extends Exception> pCollection ) {
        // Keeps the insertion point as a distance from the end so the members keep their order.
        // For example, with size 5 and pIndex 2, where is 3: the first element goes to 2, the next
        // to 3, and so on.
        int where = size() - pIndex;
        boolean modified = false;
        for ( Exception e : pCollection ) {
            add( size() - where, e );
            modified = true;
        }
        return modified;
    }

    public void clear() {
        // The cause set by earlier adds stays in place after clearing.
        content.clear();
    }

    public boolean contains(Object o) {
        return content.contains(o);
    }

    public boolean containsAll(Collection<?> c) {
        return content.containsAll(c);
    }

    public boolean equals(Object pOther) {
        // Equality and hashCode follow the member list, so this equals any List holding the same
        // exceptions in the same order.
        return content.equals(pOther);
    }

    public Exception get(int i) {
        return content.get(i);
    }

    public int hashCode() {
        return content.hashCode();
    }

    public int indexOf(Object o) {
        return content.indexOf(o);
    }

    public boolean isEmpty() {
        return content.isEmpty();
    }

    public Iterator<Exception> iterator() {
        return content.iterator();
    }

    public int lastIndexOf(Object o) {
        return content.lastIndexOf(o);
    }

    public ListIterator<Exception> listIterator() {
        return content.listIterator();
    }

    public ListIterator<Exception> listIterator(int index) {
        return content.listIterator(index);
    }

    public Exception remove(int index) {
        return content.remove(index);
    }

    public boolean remove(Object o) {
        return content.remove(o);
    }

    public boolean removeAll(Collection<?> c) {
        return content.removeAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        return content.retainAll(c);
    }

    /**
     * set, the iterators and subList change content directly, without flattening or setting the
     * cause.
     */
    public Exception set(int index, Exception element) {
        return content.set(index, element);
    }

    public int size() {
        return content.size();
    }

    public List<Exception> subList(int fromIndex, int toIndex) {
        return content.subList(fromIndex, toIndex);
    }

    public Object[] toArray() {
        return content.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return content.toArray(a);
    }

}
