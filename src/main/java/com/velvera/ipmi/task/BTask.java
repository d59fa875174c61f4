/*
 * Wraps one or more ipmitool invocations against a single BMC as a Runnable. run walks
 * cmdStringArray in order, and runCommand prefixes each command's words with the host, user and
 * password, then appends the merged stdout and stderr to the shared message buffer. The running
 * thread writes status, startTime, endTime and exitCode, and the display methods getStateString,
 * getCommandString and getMessageDisplay read them, along with the output collected so far.
 */
package com.velvera.ipmi.task;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One IPMI command, or several in order, run on a BMC through ipmitool.
 */
public class BTask implements Runnable{
  public String taskID;
  /** 0 waiting, 1 running, 2 done. */
  public volatile int status = 0;
  public long startTime;
  public long endTime;
  /**
   * Starts at 0, so run's loop condition lets the first command go; -1 means the process could not
   * be started, read or waited on.
   */
  public int exitCode;

  String ip;
  String id;
  String pw;
  String[][] cmdStringArray;
  /**
   * StringBuffer's synchronized appends let a display be built on another thread while run is
   * still writing.
   */
  volatile StringBuffer message = new StringBuffer();

  public BTask(String ip, String id, String pw, String[] cmdString){
    // Wraps the single command as a one-row array, so run's loop handles both cases alike.
    this(ip, id, pw, new String[][]{cmdString});
  }

  BTask(String ip, String id, String pw, String[][] cmdStringArray){
    this.ip = ip;
    this.id = id;
    this.pw = pw;
    this.cmdStringArray = cmdStringArray;
  }

  /**
   * Runs the commands in order and stops at the first that exits non-zero; exitCode is that of the
   * last command run.
   */
  public void run(){
    startTime = System.currentTimeMillis();
    status = 1;
    // With {{"bogus"},{"mc","info"}}, exit 1 from the first command ends the loop, and mc info
    // never starts.
    for(int i = 0 ; i < cmdStringArray.length && exitCode == 0 ; i ++){
      exitCode = runCommand(cmdStringArray[i]);
    }
    endTime = System.currentTimeMillis();
    status = 2;
  }

  int runCommand(String[] cmdString){
    // Every command gets the same connection prefix, so {"chassis","power","status"} becomes
    // ipmitool -H ip -U id -P pw chassis power status.
    ArrayList<String> command = new ArrayList<String>(Arrays.asList("ipmitool", "-H", ip, "-U", id, "-P", pw));
    command.addAll(Arrays.asList(cmdString));
    try{
      // Merging stderr into stdout lets one reader drain everything, so error text also lands in
      // message.
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      for(String line = reader.readLine(); line != null; line = reader.readLine()){
        message.append(line).append("\n");
      }
      // waitFor comes only after the stream reaches end of file, so the exit code follows the
      // complete output.
      return process.waitFor();
    }catch(Exception e){
      message.append(e.getMessage()).append("\n");
      return -1;
    }
  }

  public String getStateString(){
    // status indexes the names directly, so it must stay 0, 1 or 2.
    return new String[]{"Waiting", "Running", "Done"}[status];
  }

  /**
   * The IPMI commands' words joined by spaces, the commands joined by "; ". The password is left out.
   */
  public String getCommandString(){
    String[] commands = new String[cmdStringArray.length];
    for(int i = 0 ; i < commands.length ; i ++){
      // {{"chassis","power","status"},{"mc","info"}} gives "chassis power status; mc info".
      commands[i] = String.join(" ", cmdStringArray[i]);
    }
    return String.join("; ", commands);
  }

  public String getMessageDisplay(boolean withHeader){
    String header = "=== Task " + taskID + " " + ip + " [" + getCommandString() + "] " + getStateString() + " ===\n";
    return (withHeader ? header : "") + message;
  }

  /**
   * Drops the link to the output kept so far; a task still running goes on into a new, empty one.
   */
  public void clearMessageLinkForGC(){
    message = new StringBuffer();
  }
}
