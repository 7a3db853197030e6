package com.netflix.sysutil;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Dispatcher which can be used to keep multiple threads of execution
 * waiting on a condition for dispatching.  Once the Dispatcher#dispatch()
 * method is called, all of the threads are released to continue execution.
 */
public class Dispatcher {

  private RWLock   _rw;
  private boolean  _dispatched;
  private boolean  _waiting;
  private boolean  _isConstructed = false;
  private long     _timeBlocked;
  private long     _timeUnblocked;
  private List     _subscribers;

  public Dispatcher() {
    this._rw = new RWLock();
    this._subscribers = new CopyOnWriteArrayList();
    this.reset();
    this._isConstructed = true;
  }

  /**
   * Waits until the Dispatcher is in the 'dispatched' state.  This method
   * is blocks so long as the Dispather's state isn't 'dispatched', regardless
   * of how long it takes for the condition to get 'dispatched'.
   *
   */
  public void waitUntilDispatched() {
    synchronized(this) {
      this._waiting = true;
    }
    this._timeBlocked = System.currentTimeMillis();
    this._rw.getWriteLock();
    this.runHooks();
    this._rw.releaseLock();
  }

  /**
   * Dispatches all waiting threads and causes all future waiters to fall thru.
   */
  public synchronized void dispatch() {
    if (!this._dispatched) {
      this._rw.releaseLock();
      this._timeUnblocked = System.currentTimeMillis();
      this._dispatched = true;
    }
  }

  public long millsecBlocked() {
    long    blocked_time = 0;
    if (this._dispatched) {
      blocked_time = (this._timeUnblocked - this._timeBlocked);
    }
    return blocked_time;
  }

  /**
   * Resets the Dispatcher to the originating state.  Currently blocked threads
   * are <i>not</i> released.
   */
  public synchronized void reset() {
    if ( this._dispatched || !this._isConstructed ) {
      this._dispatched = false;
      this._waiting = false;
      this._timeBlocked = 0;
      this._timeUnblocked = 0;
      this._rw.getReadLock();
    }
  }

  /**
   * Allows the caller to subscribe for notification when the Dispatcher
   * is dispatched.  The caller may not unsubscribe once subscribed.
   */
  public synchronized void subscribe(DispatcherSubscriber d) {
    this._subscribers.add(d);
  }

  private void runHooks() {
    Iterator i = this._subscribers.iterator();
    while (i.hasNext()) {
      try {
        DispatcherSubscriber sub = (DispatcherSubscriber) i.next();
        sub.dispatch();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
