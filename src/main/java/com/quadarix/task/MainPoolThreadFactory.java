/*
 * Creates the threads of the scheduler's loop executor, naming each with a fixed prefix and the
 * runnable's string form.
 */
package com.quadarix.task;

import java.util.concurrent.ThreadFactory;

class MainPoolThreadFactory
  implements ThreadFactory
{
  final WorkScheduler scheduler;

  MainPoolThreadFactory(WorkScheduler s)
  {
    this.scheduler = s; }

  public Thread newThread(Runnable r) {
    return new Thread(r, "Thread_core.Core_mainPool_" + r);
  }
}
