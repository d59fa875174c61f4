package com.velvera.ipmi.task;

import com.velvera.ipmi.task.flow.TaskTargetWorkingList;

/**
 * A task's variables: its targets by IP, each with its own variables.
 */
public class BTaskVariable extends TaskTargetWorkingList{
}
