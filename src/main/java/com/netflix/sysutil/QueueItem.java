/*
 * Key plus the list of values stored under it, as HashQueue returns them.
 */
package com.netflix.sysutil;

import java.util.List;

public interface QueueItem {

  public Object   getKey();

  public List     getData();
}
