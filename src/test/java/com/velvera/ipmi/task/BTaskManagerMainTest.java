/*
 * Calls BTaskManager.main with a BMC address, user, password and two commands while System.out is
 * captured. It then checks that each command shows as a Done row with exit 0 and that the outputs
 * follow one another under their task headers.
 */
package com.velvera.ipmi.task;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/**
 * main shuts the singleton's pool down: surefire runs each test class in a JVM of its own.
 */
public class BTaskManagerMainTest{

  @Test
  public void mainRunsEachCommandAndPrintsTableAndOutputs() throws Exception{
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out));
    try{
      BTaskManager.main(new String[]{"127.0.0.1", "admin", "secret", "chassis power status", "mc info"});
    }finally{
      // Restoring in finally keeps later output on the console even if main throws.
      System.setOut(stdout);
    }
    String printed = out.toString();
    assertTrue(printed, printed.contains("| Done    |    0 | chassis power status\n"));
    assertTrue(printed, printed.contains("| Done    |    0 | mc info"));
    // The second command argument appears as task 2, right after the first task's output.
    assertTrue(printed, printed.contains("] Done ===\nChassis Power is off\n=== Task 2 127.0.0.1 [mc info] Done ===\nDevice ID"));
  }
}
