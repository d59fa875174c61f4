/*
 * Observable registry of TaskTarget objects keyed by IP address; putting a second target under the
 * same IP replaces the first.
 */
package com.velvera.ipmi.task.flow;

import java.util.HashMap;
import java.util.Observable;

public class TaskTargetWorkingList extends Observable{
  HashMap<String, TaskTarget> targets = new HashMap<String, TaskTarget>();
  
  public void putTaskTarget(String ip, TaskTarget taskTarget){
    targets.put(ip, taskTarget);
  }
  
  public TaskTarget getTaskTarget(String ip){
    return targets.get(ip);
  }
  
  public boolean isContainIP(String ip){
    return targets.containsKey(ip);
  }
  
  /**
   * Returns a fresh array of the IPs in HashMap iteration order, which follows no set sequence.
   */
  public String[] getIPList(){
    String ipList[] = new String[targets.keySet().size()];
    targets.keySet().toArray(ipList);
    return ipList;
  }

}
