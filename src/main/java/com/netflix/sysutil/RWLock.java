/*
 * Counting lock with no owner tracking: _lockCount holds the number of readers, or -1 while one
 * writer holds it. A writer first counts itself pending, which stops new readers, then waits until
 * the count reaches zero, so writers are preferred. Any thread may release, which lets Dispatcher
 * take a read lock in one thread and free it from another. Interrupts never abort a wait; they are
 * recorded and restored once the lock is held.
 */
package com.netflix.sysutil;

public class RWLock {

  private static final int NO_LOCKS = 0;
  private static final int WRITE_LOCK = -1;

  private int      _lockCount;
  private int      _pendingWrites;
  private Object   _mutex = new Object();

  public RWLock() {
    this._lockCount = NO_LOCKS;
    this._pendingWrites = 0;
  }

  public void getReadLock() {
    synchronized(this._mutex) {
      boolean interrupted = false;
      // New readers wait while a writer holds the lock or is queued for it.
      while( (this._lockCount == WRITE_LOCK) ||
             (this._pendingWrites != NO_LOCKS) ) {
        try {
          this._mutex.wait();
        } catch (InterruptedException e) {
          /* keep waiting, restore the interrupt status afterwards */
          interrupted = true;
        }
      }
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
      this._lockCount++;
    }
  }

  public void getWriteLock() {
    synchronized(this._mutex) {
      // Counting itself pending before waiting keeps new readers out while existing ones drain.
      this._pendingWrites++;
      boolean interrupted = false;
      while( this._lockCount != NO_LOCKS ) {
        try {
          this._mutex.wait();
        } catch (InterruptedException e) {
          /* keep waiting, restore the interrupt status afterwards */
          interrupted = true;
        }
      }
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
      this._pendingWrites--;
      this._lockCount = WRITE_LOCK;
    }
  }

  public void releaseLock() {
    synchronized(this._mutex) {
      // Releasing when nothing is held does nothing and wakes no one.
      if (this._lockCount == NO_LOCKS) {
        return;
      } else if (this._lockCount == WRITE_LOCK) {
        this._lockCount = NO_LOCKS;
      } else {
        this._lockCount--;
      }
      // notifyAll wakes both readers and writers, since either may now proceed.
      this._mutex.notifyAll();
    }
  }
}
