/*
 * Keeps values grouped by key in a keyed stack. Each new key gets an Entry that is linked in as
 * the sentinel head's predecessor and indexed in a HashMap, and dequeue takes the head's
 * predecessor, so the most recently added new key comes out first. Enqueuing an existing key only
 * appends the value to that key's HashQueueItem and leaves its place unchanged. The map, the list
 * and _size must stay in step, which asserts check when run with -ea. The main method and static
 * helpers form a console self-test of these rules.
 */
package com.netflix.sysutil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

public class HashQueue {

  /**
   * Maps each key to its Entry; a key is present exactly while its entry is linked in the list.
   */
  private HashMap  _hmap;
  /**
   * Sentinel with no item; its _prev is always the next entry to dequeue, and it points to itself
   * when the queue is empty.
   */
  private Entry    _head;
  /**
   * Number of linked entries, that is distinct keys, not the number of stored values.
   */
  private int      _size;

  public HashQueue() {
    this._hmap = new HashMap();
    this._head = new Entry(null, null);
    // An empty circular list: the sentinel is its own neighbour, so linking and unlinking need no
    // null checks.
    this._head._next = this._head._prev = this._head;
    this._size = 0;
  }

  /**
   * For a new key, creates an entry and makes it the head's predecessor, so it is dequeued next;
   * for an existing key, appends o to that item's data list without moving it. Example:
   * enqueue(1,"a"), enqueue(2,"b"), enqueue(1,"c") gives size 2, then dequeue returns key 2 with
   * [b], then key 1 with [a, c].
   */
  public void enqueue(Object k, Object o) {
    Entry e = (Entry) this._hmap.get(k);
    if (e == null) {
      e = new Entry(k, o);
      e.connect_after(this._head);
      this._hmap.put(k, e);
      this._size++;
      assert (this._size == this._hmap.size()) :
        "Internal size inbalance " + _size + ", " + _hmap.size();
    } else {
      e.add(o);
    }
  }

  /**
   * Removes and returns the head's predecessor, the newest key still queued, with all values
   * gathered under it; on an empty queue it throws instead of returning null.
   */
  public HashQueueItem dequeue() throws NoSuchElementException {
    Entry   e = null;
    if (this._size == 0) {
      throw new NoSuchElementException();
    }

    e = this._head._prev;
    e.unlink();
    // Dropping the map entry as well keeps the counts in step, and a later enqueue of this key
    // starts a fresh item.
    this._hmap.remove(e._hqi._key);
    this._size--;
    assert (this._size >= 0) : "Size negative: " + _size;
    assert (this._size == this._hmap.size()) :
      "Internal size inbalance " + _size + ", " + _hmap.size();
    return e._hqi;
  }

  /**
   * Looks up an item by key without removing it or changing its position; returns null for an
   * unknown key.
   */
  public HashQueueItem get(Object k) {
    Object  o = this._hmap.get(k);
    // the map holds Entry objects wrapping the queue items
    if ((o != null) && (o instanceof Entry)) {
      return ((Entry) o)._hqi;
    } else {
      return null;
    }
  }

  public int size() {
    return this._size;
  }

  /**
   * Used by the self-tests to confirm the counter matches the map.
   */
  private boolean size_check() {
    return (this._size == this._hmap.size());
  }

  private class Entry {

    private HashQueueItem   _hqi;
    private Entry           _next;
    private Entry           _prev;

    private Entry() { /* do nothing */ }

    public Entry(Object k, Object o) {
      this._hqi = new HashQueueItem(k, o);
    }

    /**
     * Makes this entry e's predecessor and takes e's old predecessor as its own; enqueue always
     * passes the head, so the newest entry becomes _head._prev.
     */
    public void connect_after(Entry e) {
      this._next = e;
      this._prev = e._prev;
      e._prev = this;
    }

    /**
     * Joins the neighbours to each other, then clears this entry's links so it no longer
     * references the list.
     */
    public void unlink() {
      this._prev._next = this._next;
      this._next._prev = this._prev;
      this._prev = null;
      this._next = null;
    }

    /**
     * Shows the identity hash codes of the neighbours, or -1 for a link that is null after unlink.
     */
    public String toString() {
      int nh = (this._next == null)?-1:this._next.hashCode();
      int ph = (this._prev == null)?-1:this._prev.hashCode();
      return "n, p: " + nh + ", " + ph;
    }

    public void add(Object o) {
      this._hqi.add(o);
    }
  }

  /**
   * Inner class, so it can only be created through a HashQueue instance; holds one key and its
   * values in arrival order.
   */
  public class HashQueueItem implements QueueItem {

    Object   _key;
    List     _data;

    HashQueueItem(Object k, Object d) {
      this._key = k;
      this._data = new ArrayList();
      this._data.add(d);
    }

    public Object getKey() {
      return this._key;
    }

    /**
     * Returns the internal list itself, so changes made through it show up in the queued item.
     */
    public List getData() {
      return this._data;
    }

    public void add(Object d) {
      this._data.add(d);
    }
  }

  /**
   * Expects exactly two integer arguments; the tests run in this order, and the first failed
   * assertion, raised only with -ea, skips the rest.
   */
  public static void main(String args[]) {

    // get parameters
    if ((args == null) || (args.length != 2)) {
      System.out.println("Usage: java -Xmx400m -cp './sysutil.jar' "
        + "-ea com.netflix.sysutil.HashQueue max-fill-size num-iterations");
      System.exit(0);
    }

    int   n = Integer.parseInt(args[0]);
    int   l = Integer.parseInt(args[1]);

    try {
      emptyQueueTest(l);
      basicTest(n);
      retrievalTest(n, l);
      multiValueTest(n, l);
      performanceTest();
      enqueueDequeueTest(n, l);
    } catch (java.lang.AssertionError e) {
      printAssertionError(e);
    }
  }

  private static void basicTest(int n) {

    System.out.println("\nBasic Test");
    System.out.println("==========");

    HashQueue   h = new HashQueue();

    for (int i = 0; i < n; i++) {
      Integer    j = new Integer(i);
      h.enqueue(j, j);
    }
    int size = h.size();
    System.out.println("Written " + size + " items to queue");
    assert (size == n) :
      "size of HashQueue does not match number of records written"
      + size + ", " + n;
    assert (h.size_check()) :
      "Size difference between linked list and hashmap";

    // Keys come back in reverse order of insertion: with n = 3 the dequeues yield 2, 1, 0.
    int k = n;
    for (int i = 0; i < n; i++) {
      k--;
      Integer j = (Integer) h.dequeue().getKey();
      assert (j.intValue() == k) :
        "Invalid content returned for k = " + k + ", " + j.intValue();
    }
    System.out.println("Read " + size + " items from queue");
    System.out.println("Succeeded");
  }

  /**
   * Dequeues n times from an empty queue, where each call throws, then checks that a one-item
   * queue empties and throws on the next dequeue.
   */
  private static void emptyQueueTest(int n) {

    System.out.println("\nEmpty Queue Test");
    System.out.println("================");

    HashQueue h = new HashQueue();
    for (int i = 0; i < n; i++) {
      QueueItem   o = null;
      try {
        o = h.dequeue();
      } catch (java.util.NoSuchElementException e) {
        // ignore
      }
    }

    assert (h.size() == 0) : "The queue should have zero size: " + h.size();
    h = null;

    HashQueue g = new HashQueue();
    // The queue itself serves as both key and value.
    g.enqueue(g, g);
    QueueItem     p = g.dequeue();
    assert (p != null) : "Should have gotten a value back.";
    try {
      p = g.dequeue();
    } catch (java.util.NoSuchElementException e) {
      // ignore
    }
    assert (g.size() == 0) : "The queue should have zero size: " + g.size();

    System.out.println("Succeeded");
  }

  private static void enqueueDequeueTest(int max_fill_size,
                                         int num_iterations) {

    System.out.println("\nEnqueue-Dequeue Test");
    System.out.println("=====================");

    HashQueue h = new HashQueue();
    long enq_cnt = 0;
    long deq_cnt = 0;
    long no_ret = 0;

    for (int i = 0; i < num_iterations; i++) {

      int fill = (int) (Math.random() * max_fill_size);
      int deq = (int) (Math.random() * max_fill_size);


      int ssize = h.size();
      // Caps the fill so the queue never exceeds max_fill_size: with max 100 and 70 queued, a draw
      // of 50 becomes 30.
      if ((fill + h.size()) > max_fill_size) {
        fill = max_fill_size - h.size();
      }

      for (int j = 0; j < fill; j++) {
        String k = mkKeyString(40);
        h.enqueue(k, new Integer(j));
        enq_cnt++;
      }
      int fsize = h.size();
      assert (fsize <= max_fill_size) :
        "HashQueue size exceeds  maximum fill size " + fsize;

      int no_data = 0;
      for (int j = 0; j < deq; j++) {
        try {
          // dequeue throws rather than returning null, so no_ret stays zero; dequeues past empty
          // are caught and not counted in deq_cnt.
          if (h.dequeue() == null) { no_ret++; no_data++; }
          deq_cnt++;
        } catch (java.util.NoSuchElementException e) {
          // ignore
        }
      }
      int esize = h.size();
      assert (esize >= 0) :
        "HashQueue size zero or below " + esize;
      if (i % 10 == 0) {
        System.out.println("n, ssize, fsize, esize, enq, deq, no_deq, et, dt, no_ret: ");
      }
      System.out.println(""
        + i + ", "
        + ssize + ", "
        + fsize + ", "
        + esize + ", "
        + fill + ", "
        + deq + ", "
        + no_data + ", "
        + enq_cnt + ", "
        + deq_cnt + ", "
        + no_ret);
      assert ((enq_cnt - (deq_cnt - no_ret)) >= 0) :
        "In/Out not balanced";
    }
    System.out.println("Succeeded");
  }

  private static void retrievalTest(int max_fill_size,
                                    int num_iterations) {
    System.out.println("\nData Retrieval Test");
    System.out.println("====================");
    System.out.println("Using " + max_fill_size + " items");

    HashQueue h = new HashQueue();
    HashMap   m = new HashMap();

    for (int i = 0; i < max_fill_size; i++) {
      Integer k = new Integer(i);
      String d = mkKeyString(40);
      h.enqueue(k, d);
      m.put(k, d);
    }

    while (h.size() > 0) {
      QueueItem q = h.dequeue();
      Integer   k = (Integer) q.getKey();
      String    i = (String) m.get(k);
      String    o = (String) q.getData().get(0);

      // Reference comparison holds because the same String object was stored in both the queue and
      // the map.
      assert (i == o) :
        "Dequeued item  does not match input data "
        + k.intValue() + ": " + i + " != " + o;
    }

    m = null;
    System.out.println("Succeeded");
  }

  private static void multiValueTest(int max_fill_size,
                                     int num_iterations) {
    System.out.println("\nMultiple Input Values Test");
    System.out.println("===========================");
    System.out.println("Using " + max_fill_size + " items");

    HashQueue h = new HashQueue();
    HashMap   m = new HashMap();

    for (int i = 0; i < max_fill_size; i++) {
      // Random keys below max_fill_size make repeats likely, so several values collect under one
      // key and the queue holds one item per distinct key.
      Integer k = new Integer((int) (Math.random() * max_fill_size));
      String d = mkKeyString(40);
      h.enqueue(k, d);
      if (m.containsKey(k)) {
        List l = (List) m.get(k);
        l.add(d);
      } else {
        ArrayList a = new ArrayList();
        a.add(d);
        m.put(k, a);
      }
    }

    assert (h.size() == m.size()) :
      "Size of HashQueue incorrect";
    assert (h.size() <= max_fill_size) :
      "HashQueue too big";

    while (h.size() > 0) {
      QueueItem q = h.dequeue();
      Integer   k = (Integer) q.getKey();
      List      i = (List) m.get(k);
      List      o = q.getData();

      int       is = i.size();
      int       os = o.size();

      assert (is == os) :
        "Dequeued list different size compared to input size: "
        + is + " != " + os;

      // Values must come back in the order they were enqueued under their key.
      for (int j = 0; j < is; j++) {
        String  istr = (String) i.get(j);
        String  ostr = (String) o.get(j);
        assert (istr.equals(ostr)) :
          "Dequeued item  does not match input data "
          + j + ": " + istr + " != " + ostr;
      }
    }

    m = null;
    System.out.println("Succeeded");
  }

  private static void performanceTest() {

    System.out.println("\nPerformance Test");
    System.out.println("=================");

    long    start = 0;
    long    stop = 0;
    HashQueue   h = null;
    String d = mkKeyString(40);

    System.out.println("Enqueuing tests (single item):");
    // Times enqueues of 1, 10, and so on up to 1,000,000 distinct keys, each run on a fresh queue.
    for (int j = 1; j <= 1000000; j *= 10) {
      h = new HashQueue();
      start = System.currentTimeMillis();
      for (int k = 0; k < j; k++) {
        Integer i = new Integer(k);
        h.enqueue(i, d);
      }
      stop = System.currentTimeMillis();
      h = null;
      System.out.println("" + j + ", " + (stop - start));
    }

    System.out.println("Enqueuing tests (multiple (10) items):");
    for (int i = 1; i <= 10000; i *= 10) {
      h = new HashQueue();
      start = System.currentTimeMillis();
      // Each pass re-enqueues the same i keys, so after the first pass every enqueue appends to an
      // existing item, leaving i items of 10 values each.
      for (int j = 0; j < 10; j++) {
        for (int k = 0; k < i; k++) {
          Integer l = new Integer(k);
          h.enqueue(l, d);
        }
      }
      stop = System.currentTimeMillis();
      h = null;
      System.out.println("" + i + ", " + (stop - start));
    }

    System.out.println("Succeeded");
  }

    /**
     * Builds n random lowercase hexadecimal characters, used as data and as keys that rarely
     * collide.
     */
    private static String mkKeyString(int n) {
        StringBuffer sb = new StringBuffer();
        String lut = "0123456789abcdef";
    for (int i = 0; i < n; i++) {
      sb.append(lut.charAt((int) (Math.random() * lut.length())));
    }
    return sb.toString();
  }

  /**
   * Reports the class and method from the top stack frame, which is where the failing assert ran.
   */
  private static void printAssertionError(AssertionError ae) {
    StackTraceElement[] stackTraceElements = ae.getStackTrace();
    StackTraceElement stackTraceElement = stackTraceElements[0];

    System.err.println("AssertionError");
    System.err.println("   class:   " + stackTraceElement.getClassName());
    System.err.println("   method:  " + stackTraceElement.getMethodName());
    System.err.println("   message: " + ae.getMessage());
  }

}
