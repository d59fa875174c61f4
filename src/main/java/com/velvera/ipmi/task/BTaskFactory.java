/*
 * Builds BTask and BTaskFlow objects and stamps each with an ID from one counter shared by both
 * kinds, so IDs are decimal strings rising from "1" in creation order.
 */
package com.velvera.ipmi.task;

public class BTaskFactory {

  public synchronized static BTask createBTask(String ip, String id, String pw, String[] cmdString) {
    String taskID = BTaskFactory.generateTaskID();
    BTask bTask = new BTask(ip, id, pw, cmdString);
    bTask.taskID = taskID;
    return bTask;
    
  }
  
  public synchronized static BTaskFlow createBTaskFlow(String ip, String id, String pw, String[][] cmdStringArray){
    String taskID = BTaskFactory.generateTaskID();
    BTaskFlow bTaskFlow = new BTaskFlow(ip, id, pw, cmdStringArray);
    bTaskFlow.taskID = taskID;
    return bTaskFlow;
  }

  /**
   * Incremented before use, so the first ID handed out is "1" and no ID is "0".
   */
  static int keyCount = 0;
  
  public static String generateTaskID(){
    keyCount++;
    return ""+(keyCount);
  }
  
 
}
