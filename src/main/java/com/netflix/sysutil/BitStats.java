/*
 * Holds a name plus a current and last count and a current and last time, all set once by the
 * public constructor.
 */
package com.netflix.sysutil;

class BitStats {



  private String _name ;
  private long _current_num;
  private long _last_num;
  private long _current_time;
  private long _last_time;

  private BitStats() { }

  public BitStats(String name, long currentTime, long lastTime, long currentNum, long lastNum) 
  {
    _name = name;
    _current_num = currentNum;
    _last_num = lastNum;
    _current_time = currentTime;
    _last_time = lastTime;
  }

}
