package com.netflix.sysutil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * A hash table supporting full concurrency of retrievals and
 * high expected concurrency for updates. This class obeys the
 * same functional specification as {@link Hashtable}, and
 * includes versions of methods corresponding to each method of
 * <tt>Hashtable</tt>. However, even though all operations are
 * thread-safe, retrieval operations do <em>not</em> entail locking,
 * and there is <em>not</em> any support for locking the entire table
 * in a way that prevents all access.  This class is fully
 * interoperable with <tt>Hashtable</tt> in programs that rely on its
 * thread safety but not on its synchronization details.
 *
 * <p> Retrieval operations (including <tt>get</tt>) generally do not
 * block, so may overlap with update operations (including
 * <tt>put</tt> and <tt>remove</tt>). Retrievals reflect the results
 * of the most recently <em>completed</em> update operations holding
 * upon their onset.  (More formally, an update operation for a given
 * key bears a <em>happens-before</em> relation with any (non
 * <tt>null</tt>) retrieval for that key reporting the updated value.)
 * For aggregate operations such as <tt>putAll</tt> and <tt>clear</tt>,
 * concurrent retrievals may reflect insertion or removal of only some
 * entries.  Similarly, Iterators return elements reflecting the state
 * of the hash table at some point at or since the creation of the
 * iterator/enumeration.  They do <em>not</em> throw
 * ConcurrentModificationException.  However, iterators are designed to
 * be used by only one thread at a time.
 *
 * <p> The allowed concurrency among update operations is guided by
 * the optional <tt>concurrencyLevel</tt> constructor argument
 * (default <tt>16</tt>), which is used as a hint for internal sizing.
 * The table is internally partitioned to try to permit the indicated
 * number of concurrent updates without contention. Because placement
 * in hash tables is essentially random, the actual concurrency will
 * vary.  Ideally, you should choose a value to accommodate as many
 * threads as will ever concurrently modify the table. Using a
 * significantly higher value than you need can waste space and time,
 * and a significantly lower value can lead to thread contention. But
 * overestimates and underestimates within an order of magnitude do
 * not usually have much noticeable impact. A value of one is
 * appropriate when it is known that only one thread will modify and
 * all others will only read.
 *
 * <p>This class implements keys as primitive ints.
 *
 * <p>
 * This class and its views and iterators implement all of the
 * <em>optional</em> methods of the {@link Map} and {@link Iterator} interfaces.
 *
 * <p> Like {@link Hashtable} but unlike {@link HashMap}, this class
 * does <em>not</em> allow <tt>null</tt> to be used as a value.
 *
 */

public class ConcurrentIntToShortHashMap extends ConcurrentIntHashMap<Short>
{
  /**
   * Changing this value makes previously written streams unreadable.
   */
  private static final long serialVersionUID = 1L;

   /** Creates a new, empty map with default initial capacity,
    *  load factor, and concurrencyLevel. 
    */
    public ConcurrentIntToShortHashMap() 
    {
      super();
    }

   /** Creates a new, empty map with the specified initial
    * capacity, and with default load factor and concurrencyLevel.
    *
    * @param initialCapacity the initial number of entries.
    * @throws IllegalArgumentException if the initial capacity of
    * elements is negative.
    */
    public ConcurrentIntToShortHashMap(int initialCapacity) 
    {
       super(initialCapacity);
    }


   /** Creates a new, empty map with the specified initial
    * capacity and load factor, and with default concurrencyLevel.
    *
    * @param initialCapacity the initial number of entries.
    * @param loadFactor  the load factor threshold, used to control resizing.
    * @throws IllegalArgumentException if the initial capacity of
    * elements is negative or the load factor is nonpositive.
    */

    public ConcurrentIntToShortHashMap(int initialCapacity, float loadFactor) 
    {
       super(initialCapacity, loadFactor);
    }

   /**
    * Copies all of the mappings from the specified map to the receiver.
    */
    public ConcurrentIntToShortHashMap(Map<? extends Integer, ? extends Short> t)
    {
      super(t);
    }

   /**
    * Save the state of the receiver to a stream (i.e., serialize it).
    *
    * @serialData  A value of <tt>boolean true</tt> indicates
    * that the next item returned by the iterator is a key.
    * A value of <tt>boolean false</tt> indicates
    * that the end of the map has been reached.
    */
    protected void writeMapEntries(ObjectOutputStream s) throws IOException {
       // For each segment, for each entry, save key
       for (int k = 0; k < segments.length; ++k) {
         // Each segment is locked while its entries are written, so no update through that segment
         // interleaves with them.
         Segment seg = segments[k];
         synchronized (seg) {
            // The table is read once into a local for this segment's pass.
            Entry<Short>[] tab = table;
            // Segment k covers buckets k, k + n, k + 2n, ..., where n is segments.length. With 4
            // segments, segment 1 writes buckets 1, 5, 9 and so on.
            for (int i = k; i < tab.length; i+= segments.length) {
               for (Entry<Short> e = tab[i]; e != null; e = e.next) {
                  // Each entry is a true marker, the int key, then a short value: 1 + 4 + 2 = 7
                  // bytes. Three entries plus the closing false take 22 bytes. Entries come out in
                  // bucket order, not insertion order.
                  s.writeBoolean(true);
                  s.writeInt(e.key);
                  s.writeShort(e.value.shortValue());
               }
            }
         }
      }
      // readMapEntries stops only on this false. Without it the reader runs past the map's data.
      s.writeBoolean(false); // end of iterator marker
    }

   /**
    * Reconstitute the receiver from a stream (i.e., deserialize it).
    */
    protected void readMapEntries(ObjectInputStream s)
      throws IOException, ClassNotFoundException {

      // Read the keys & values, and populate using put
      while (s.readBoolean()) {
         // Must read in the same order and widths that writeMapEntries writes. Changing one side
         // alone breaks the stream format.
         int key =  s.readInt();
         Short value = new Short(s.readShort());
         // Entries are re-added through put rather than restored by bucket position.
         put(key, value); 
      }
    }

}
