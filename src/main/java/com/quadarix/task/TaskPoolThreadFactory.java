/*
 * Creates the threads of the scheduler's task executor, naming each with a fixed prefix and the
 * runnable's string form.
 */
package com.quadarix.task;

import java.util.concurrent.ThreadFactory;

class TaskPoolThreadFactory
  implements ThreadFactory
{
  final WorkScheduler scheduler;

  TaskPoolThreadFactory(WorkScheduler s)
  {
    this.scheduler = s; }

  public Thread newThread(Runnable r) {
    return new Thread(r, "Thread_core.Core_taskPool_" + r);
  }
}
