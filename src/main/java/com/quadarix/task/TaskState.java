/*
 * Lifecycle states WorkScheduler assigns: queued, running, finished normally, or cancelled.
 */
package com.quadarix.task;

public enum TaskState
{
  isReady, isRunning, isStop, isCancle;
}
