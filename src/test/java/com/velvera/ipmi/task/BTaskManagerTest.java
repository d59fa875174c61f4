/*
 * Drives the shared BTaskManager singleton against a BMC on 127.0.0.1. Tasks go through execute,
 * are awaited by polling status, and are checked by exit code, output and their row in
 * getTaskStatusDisplay. The @After step removes every task so each test starts with an empty
 * manager, because the singleton keeps its state between tests. Other tests cover message cycling
 * order, refusing a pool resize while tasks are unfinished, time formatting and per-IP task
 * variables.
 */
package com.velvera.ipmi.task;

import static org.junit.Assert.*;

import com.velvera.ipmi.task.flow.TaskTarget;
import org.junit.After;
import org.junit.Test;

/**
 * Needs the stand-in BMC (stubs/bmc/start) answering on 127.0.0.1.
 */
public class BTaskManagerTest{
  static final String BMC = "127.0.0.1";
  BTaskManager manager = BTaskManager.getInstance();

  @After
  public void removeAllBTask(){
    for(Object bTask : manager.getAllBTask()){
      // The loop reads elements as Object, so each one is cast back to reach taskID.
      manager.removeBTask(((BTask)bTask).taskID);
    }
  }

  BTask run(BTask bTask) throws InterruptedException{
    manager.execute(bTask);
    // status is volatile, so this 20 ms polling loop sees the worker thread set it to 2.
    while(bTask.status != 2){
      Thread.sleep(20);
    }
    return bTask;
  }

  String row(BTask bTask){
    for(String line : manager.getTaskStatusDisplay().split("\n")){
      // Rows begin with the id right-aligned in six columns, so task 7 matches "     7 |".
      if(line.startsWith(String.format("%6s |", bTask.taskID))){
        return line;
      }
    }
    return "";
  }

  @Test
  public void taskRunsCommandOnBmc() throws Exception{
    BTask bTask = run(BTaskFactory.createBTask(BMC, "admin", "secret", new String[]{"chassis", "power", "status"}));
    assertEquals(0, bTask.exitCode);
    assertEquals("Chassis Power is off\n", bTask.getMessageDisplay(false));
    assertTrue(row(bTask), row(bTask).endsWith("| Done    |    0 | chassis power status"));
  }

  @Test
  public void taskKeepsRejectedCommandsExitAndComplaint() throws Exception{
    BTask bTask = run(BTaskFactory.createBTask(BMC, "admin", "secret", new String[]{"bogus"}));
    // ipmitool's exit 1 is kept as exitCode, and its complaint is in the output because stderr is
    // merged.
    assertTrue(row(bTask), row(bTask).contains("| Done    |    1 | bogus"));
    assertTrue(bTask.getMessageDisplay(false).startsWith("Invalid command: bogus"));
  }

  @Test
  public void flowRunsCommandsInOrder() throws Exception{
    BTask flow = run(BTaskFactory.createBTaskFlow(BMC, "admin", "secret", new String[][]{{"chassis", "power", "status"}, {"mc", "info"}}));
    assertEquals(0, flow.exitCode);
    // (?s) lets .* cross newlines, so anything may follow Device ID.
    assertTrue(flow.getMessageDisplay(false).matches("(?s)Chassis Power is off\nDevice ID.*"));
    assertTrue(row(flow), row(flow).contains("| chassis power status; mc info"));
  }

  @Test
  public void flowStopsAtFirstFailingCommand() throws Exception{
    BTask flow = run(BTaskFactory.createBTaskFlow(BMC, "admin", "secret", new String[][]{{"bogus"}, {"mc", "info"}}));
    assertEquals(1, flow.exitCode);
    // The second command never ran, so none of its output appears.
    assertFalse(flow.getMessageDisplay(false).contains("Device ID"));
  }

  @Test
  public void loopNextMessageCyclesInNumericIdOrder() throws Exception{
    // An empty manager answers "No message".
    assertEquals("No message", manager.loopNextMessage());
    // The ids are set by hand and added out of order to test the cycle's sorting.
    for(String taskID : new String[]{"10", "9", "2"}){
      BTask bTask = new BTask(BMC, "admin", "secret", new String[]{"chassis", "power", "status"});
      bTask.taskID = taskID;
      run(bTask);
    }
    // The order is numeric, 2, 9, 10, and then it wraps to 2; string order would put "10" before
    // "2".
    for(String taskID : new String[]{"2", "9", "10", "2"}){
      assertTrue(manager.loopNextMessage().startsWith("=== Task " + taskID + " 127.0.0.1 [chassis power status] Done ===\nChassis"));
    }
    manager.removeBTask("10");
    // After 10 is removed, the next call gives task 2 again, not 9.
    assertTrue(manager.loopNextMessage().startsWith("=== Task 2 "));
  }

  @Test
  public void setThreadPoolSizeRefusedUntilEveryTaskIsDone() throws Exception{
    BTask bTask = BTaskFactory.createBTask(BMC, "admin", "secret", new String[]{"mc", "info"});
    // Put straight into tasks without executing, so it stays at status 0 and counts as unfinished.
    manager.tasks.put(bTask.taskID, bTask);
    try{
      manager.setThreadPoolSize(2);
      fail();
    }catch(Exception e){
      assertEquals("There are tasks still running ", e.getMessage());
    }
    // Running it on the test thread sets status to 2, after which the resize goes through and the
    // old executor is shut down.
    bTask.run();
    java.util.concurrent.ExecutorService previous = manager.executor;
    manager.setThreadPoolSize(2);
    assertTrue(previous.isShutdown());
  }

  @Test
  public void printTimeStringDropsDays(){
    // 90061000 ms is one day (86400000) plus 3661000 ms, or 1 h 1 min 1 s, and the day is dropped.
    assertEquals("01:01:01", BTaskManager.printTimeString(90061000L));
  }

  @Test
  public void taskVariableKeepsOneTargetPerIp(){
    BTaskVariable bTaskVariable = new BTaskVariable();
    TaskTarget taskTarget = new TaskTarget(BMC);
    taskTarget.put("power", "off");
    bTaskVariable.putTaskTarget(BMC, taskTarget);
    manager.putBTaskVariable("7", bTaskVariable);
    assertEquals("off", manager.getBTaskVariable("7").getTaskTarget(BMC).gett("power"));
    // A new target under the same IP replaces the old one whole, so its power value is gone and
    // the IP list keeps one entry.
    bTaskVariable.putTaskTarget(BMC, new TaskTarget(BMC));
    // Read back through the manager after bTaskVariable was changed directly, so this expects the
    // manager to hand back that same object.
    assertNull(manager.getBTaskVariable("7").getTaskTarget(BMC).gett("power"));
    assertEquals(1, bTaskVariable.getIPList().length);
  }
}
