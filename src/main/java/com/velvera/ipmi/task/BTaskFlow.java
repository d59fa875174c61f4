/*
 * Makes BTask's package-private multi-command constructor public; running and output are inherited
 * unchanged.
 */
package com.velvera.ipmi.task;

/**
 * Several IPMI commands run in order on one BMC, all output in one message. BTask's run stops at
 * the first command that exits non-zero.
 */
public class BTaskFlow extends BTask{

  public BTaskFlow(String ip, String id, String pw, String[][] cmdStringArray){
    super(ip, id, pw, cmdStringArray);
  }
}
