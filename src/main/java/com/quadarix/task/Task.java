/*
 * Base for the units of work the scheduler submits to its executor. call runs doWork and returns
 * the task itself, and the key identifies the task for lookup by id.
 */
package com.quadarix.task;

import java.util.concurrent.Callable;

public abstract class Task
  implements Callable
{
  TaskState state = TaskState.isReady;
  private String key = "";

  public abstract void doWork();

  public void setState(TaskState taskState)
  {
    this.state = taskState;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public abstract void cancel();

  public abstract void reset();

  public Object call()
  {
    return runWork();
  }
  public abstract boolean isDone();
  public String getKey() {
    return this.key;
  }

  public TaskState getState() {
    return this.state;
  }

  public Task runWork() {
    doWork();
    return this;
  }
}
