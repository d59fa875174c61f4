/*
 * Single shared manager that runs BTasks on an executor and tracks them by task ID. execute
 * registers a task and submits it. Callers poll isThereTaskStillRunning until every task reports
 * status 2. They then read a status table and step through each task's messages with
 * loopNextMessage, whose cursor removeBTask resets. Per-task BTaskVariable objects live in a
 * separate map that task removal leaves untouched.
 */
package com.velvera.ipmi.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BTaskManager{

  ExecutorService executor;
  /**
   * Keys are ordered numerically by IntegerComparator, so "10" follows "9"; every key must parse
   * as an int or inserting it throws NumberFormatException.
   */
  SortedMap<String, BTask> tasks = new TreeMap<String, BTask>(new IntegerComparator());
  SortedMap<String, BTaskVariable> vars = new TreeMap<String, BTaskVariable>();
  
  private static BTaskManager instance = new BTaskManager();
  
  /**
   * Cursor for loopNextMessage; null means the next call starts at the lowest ID.
   */
  BTask bTaskIndex;

  private BTaskManager(){
    executor = Executors.newCachedThreadPool();
  }
  
  /**
   * Swaps the cached pool for a fixed pool, allowed only when every registered task has status 2;
   * the old executor stops accepting work.
   */
  public void setThreadPoolSize(int size) throws Exception{
    if(isThereTaskStillRunning()){
      throw new Exception("There are tasks still running ");
    }else{
      executor.shutdown();
      executor = Executors.newFixedThreadPool(size);
    }
  }
  
  public static BTaskManager getInstance(){
    
    return instance;
  }
  
  public synchronized void execute(BTask bTask){
    // Registered before submission so lookups and status checks see the task as soon as it can
    // run; a repeated ID replaces the earlier entry.
    tasks.put(bTask.taskID, bTask);
    executor.execute(bTask);
  }

  public BTask getBTask(String taskID){
    return tasks.get(taskID);
    
  }
  
  public boolean removeBTask(String taskID){
    if(tasks.containsKey(taskID)){
      (tasks.get(taskID)).clearMessageLinkForGC();
      tasks.remove(taskID);
      // The cursor may point at the removed task, so it restarts from the first task.
      bTaskIndex = null;
      return true;
    }else{
      return false;
    }
  }
  
  public ArrayList getAllBTask(){
    ArrayList<BTask> bTasks = new ArrayList<BTask>();
    String key;
    // Keys come in numeric order, so the list is sorted by task ID.
    for(Iterator iterator = tasks.keySet().iterator(); iterator.hasNext();){
      key = (String)iterator.next();
      bTasks.add(tasks.get(key));
    }
    return bTasks;
  }
  
  public boolean isThereTaskStillRunning(){
    BTask bTask;
    boolean isThereTaskStillRunningBoolean = false;
    for(Iterator iterator = tasks.values().iterator(); iterator.hasNext();){
      bTask = (BTask)iterator.next();
      // any status other than 2 counts as still running
      if(bTask.status != 2){
        isThereTaskStillRunningBoolean = true;
      }
    }
    return isThereTaskStillRunningBoolean;
  }
  
  /**
   * Round robin: each call shows the task after the cursor and wraps to the lowest ID, so with IDs
   * 1, 2, 3 successive calls show 1, 2, 3, 1.
   */
  public String loopNextMessage(){
    
    String result;
    
    BTask taskToPrint = null;
    
    if(tasks.size() == 0){
      return "No message";
    }
    
    BTask bTask;
    for(Iterator iterator = tasks.values().iterator(); iterator.hasNext();){
      bTask = (BTask)iterator.next();
      if(bTaskIndex == null){
        bTaskIndex = bTask;
        taskToPrint = bTaskIndex; 
        break;
      }else{
        // After advancing, the loop keeps running, but the new cursor was already taken from the
        // iterator and is not matched again.
        if(bTask.equals(bTaskIndex)){
          if(iterator.hasNext()){
            taskToPrint = (BTask) iterator.next();
            bTaskIndex = taskToPrint;
          }else{
            bTaskIndex = tasks.get(tasks.firstKey());
            taskToPrint = bTaskIndex;
          }
        }
      }
    }
    
    // Empty when the cursor no longer matches any registered task.
    if(taskToPrint == null){
      return "";
    }else{
      result =  taskToPrint.getMessageDisplay(true);
    }
    
    return result;
    
  }
  
  public String getTaskStatusDisplay(){
    ArrayList<BTask> bTasks = getInstance().getAllBTask();
    BTask bTask;
    String startTime;
    String endTime;
    String elapse;
    if(bTasks.size() == 0){
      return "Empty Task";
    }else{
      StringBuffer formatedString = new StringBuffer();
      String formatTemplate = "%6s | %-15s | %-15s | %-9s | %-7s | %4s | %-15s\n";
      formatedString.append(String.format(formatTemplate, "TaskID", "Start Time","End Time","Elapsed", "State", "Exit", "Command"));
      formatedString.append(String.format(formatTemplate, "------", "----------","--------", "-------", "------", "----", "-------"));
      for(int i = 0 ; i < bTasks.size() ; i ++){
        bTask = bTasks.get(i);
        SimpleDateFormat f = new SimpleDateFormat("MM/dd HH:mm:ss");
        startTime = (bTask.startTime == 0) ? "":f.format(new Date(bTask.startTime));
        endTime = (bTask.endTime == 0) ? "":f.format(new Date(bTask.endTime));
        // Finished tasks use end minus start, unstarted tasks show nothing, and running tasks
        // measure up to now.
        if(bTask.endTime != 0){
           elapse = printTimeString(bTask.endTime - bTask.startTime);
        }else if(bTask.startTime == 0){
           elapse = "";
        }else{
           elapse = printTimeString(Calendar.getInstance().getTime().getTime() - bTask.startTime);
        }
        // The exit code column is filled only for tasks with status 2.
        formatedString.append(String.format(formatTemplate, bTask.taskID, startTime ,endTime, elapse, bTask.getStateString(), (bTask.status == 2 ? bTask.exitCode : ""),bTask.getCommandString()) ); 
        
      }
      return formatedString.toString();
    }
  }
  
  /**
   * Whole days are dropped: 90061000 ms (1 day, 1 h, 1 min, 1 s) gives "01:01:01".
   */
  public static String printTimeString(long diffMillis){
    long leftHours = (diffMillis % (24 * 60 * 60 * 1000) ) / (60 * 60 * 1000);
    long leftMins = ((diffMillis % (24 * 60 * 60 * 1000) ) % (60 * 60 * 1000) )/ (60 * 1000);
    long leftSecs = (((diffMillis % (24 * 60 * 60 * 1000) ) % (60 * 60 * 1000) ) % (60 * 1000)) / 1000;
    return ""+ (leftHours >= 10 ? leftHours : "0"+leftHours) + ":" + 
           (leftMins >= 10 ? leftMins : "0"+leftMins) + ":" +
           (leftSecs >= 10 ? leftSecs : "0"+leftSecs); 
    
  }
  
  /**
   * Compares keys by their int values, so both must be numeric strings.
   */
  class IntegerComparator implements Comparator{
    public int compare(Object o1, Object o2){
      int x = Integer.parseInt((String)o1);
      int y = Integer.parseInt((String)o2);
      return (x - y);
    }
  }
  
  /**
   * Uses natural String order, so "10" sorts before "2" here, unlike tasks.
   */
  public void putBTaskVariable(String taskID, BTaskVariable bTaskVariable){
    vars.put(taskID, bTaskVariable);
  }
  
  public BTaskVariable getBTaskVariable(String taskID){
    return vars.get(taskID);
  }
  
  /**
   * Usage: BTaskManager <ip> <user> <password> "<ipmi command>" ["<ipmi command>" ...]
   */
  public static void main(String args[]) throws InterruptedException{ 
    // Arguments 0 to 2 name the target and credentials; each later argument is one command split
    // on spaces.
    BTaskManager manager = getInstance();
    for(int i = 3 ; i < args.length ; i ++){
      manager.execute(BTaskFactory.createBTask(args[0], args[1], args[2], args[i].split(" ")));
    }
    // Polls every 100 ms until all tasks report status 2.
    while(manager.isThereTaskStillRunning()){
      Thread.sleep(100);
    }
    System.out.println(manager.getTaskStatusDisplay());
    // One call per task, so each task's messages print once, in ID order.
    for(int i = 0 ; i < manager.tasks.size() ; i ++){
      System.out.print(manager.loopNextMessage());
    }
    manager.executor.shutdown();
  }
}
