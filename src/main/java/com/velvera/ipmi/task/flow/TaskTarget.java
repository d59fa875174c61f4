/*
 * Describes one target host: its IP, MAC, start and end time strings, a start flag, and named
 * string variables kept in a Hashtable, which rejects null keys and values.
 */
package com.velvera.ipmi.task.flow;

import java.util.Hashtable;

public class TaskTarget {
  public String ip;
  public String mac;
  public String startTime;
  public String endTime;
  
  public Hashtable<String, String> htVars = new Hashtable<String, String>();
  
  public boolean isStart;
  public TaskTarget(String ip){
    this.ip = ip;
  }
  public void put(String key, String value){
    htVars.put(key, value);
  }
  
  public String gett(String key){
    return htVars.get(key);
  }
}
