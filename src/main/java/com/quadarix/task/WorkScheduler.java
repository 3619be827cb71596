/*
 * Runs a list of tasks one at a time on a dedicated loop thread. run takes the head of a queue,
 * submits it to a cached thread pool and blocks on its Future. It then marks the task isStop, or
 * isCancle and resets it if it was cancelled. activeTask is how callers choose what runs next: it
 * stops current work where needed and refills the queue, optionally with a prefetch window of
 * following tasks. All shared fields are guarded by this object's monitor, which run waits on and
 * which initTasks, enqueue and release notify. initTasks must be called first, since it creates
 * the executors and starts the loop.
 */
package com.quadarix.task;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WorkScheduler
  implements Runnable
{
  private boolean running = true;
  private ExecutorService mainExecutor = null;
  private ExecutorService taskExecutor = null;
  private ArrayList tasks = new ArrayList();
  private HashMap tasksById = new HashMap();

  /**
   * Holds the tasks waiting for the loop, in run order; enqueue rebuilds it rather than appending
   * to it.
   */
  private ArrayList queue = new ArrayList();

  private Task currentTask = null;

  private Future currentFuture = null;

  /**
   * Number of tasks, starting at the requested one, that are queued together; 0 queues only the
   * requested task.
   */
  private int prefetchCount = 0;

    public WorkScheduler()
    {
        Log.i("core.Core", "Core =======>");
    }
  /**
   * For tasks A, B and C, B gives C, while C, or a task not in the list, gives null.
   */
  private synchronized Task nextTask(Task task) {
    int idx = this.tasks.indexOf(task);
    if ((idx == -1) || (idx + 1 > this.tasks.size() - 1)) {
      return null;
    }
    return ((Task)this.tasks.get(idx + 1));
   }

  private void removeAllTasks()
  {
    Log.i("core.Core", "removeAllTask =======>");
    synchronized (this) {
      this.tasksById.clear();
      this.tasks.clear();
      // Cancelling the task first lets it stop its own work. cancel(true) then interrupts its
      // thread and ends run's wait on Future.get.
      if (null != this.currentTask)
        this.currentTask.cancel();
      if (null != this.currentFuture)
        this.currentFuture.cancel(true);
      this.queue.clear();
    }
  }

  /**
   * Callers must hold the monitor, because notify otherwise throws IllegalMonitorStateException.
   * The shown callers call it inside the synchronized block of activeTask.
   */
  private void enqueue(Task task) {
    int index = this.tasks.indexOf(task);
    if ((index >= 0) && (index < this.tasks.size() - 1)) {
      this.queue.clear();
      if (this.prefetchCount > 0) {
        // With prefetchCount 3, index 4 and 10 tasks, this queues tasks 4 to 6, skipping any that
        // are already done.
        int count = index + this.prefetchCount - 1;
        int last = this.tasks.size() - 1;
        if (last < count) {
          count = last;
        }
        for (int i = index; i <= count; ++i) {
          Task t = (Task)this.tasks.get(i);
          if (t.isDone())
            continue;
          this.queue.add(t);
        }
      }
      else if (!task.isDone()) {
        this.queue.add(task);
      }
    } else if (index == this.tasks.size() - 1) {
      this.queue.clear();
      if (!task.isDone())
        this.queue.add(task);
    }
    notify();
  }

  private void stopCurrent()
  {
    synchronized (this) {
      if (this.currentTask != null) {
        // A task that has already finished is not cancelled. Its Future is still cancelled, which
        // has no effect if the Future has already completed.
        if (false == this.currentTask.isDone()) {
          Log.i("core.Core", "stop a work =======>");
          this.currentTask.cancel();
          Log.i("core.Core", "stop end a work =======>");
        }
        if (null != this.currentFuture) {
          Log.i("core.Core", "cancel a work =======>");
          this.currentFuture.cancel(true);
          Log.i("core.Core", "cancel end a work =======>");
        }
      }
    }
  }

  /**
   * Resets every task before idx or after idx + prefetchCount, except the running one, discarding
   * their download state; the running one is stopped by stopCurrent where the switch needs it.
   */
  private void cancelOutsideWindow(Task task) {
    int idx = this.tasks.indexOf(task);
    if (idx >= 0) {
      int count = this.tasks.size();
      for (int i = 0; i < count; ++i) {
        // With prefetchCount 0 and idx 2, every task except index 2 and the running one is reset.
        if (((i < idx) || (i > idx + this.prefetchCount)) && (this.tasks.get(i) != this.currentTask)) {
          ((Task)this.tasks.get(i)).reset();
        }
      }
    }
  }

  public synchronized Task findTask(String id)
  {
    return ((Task)this.tasksById.get(id));
  }

  public void release()
  {
    Log.i("core.Core", "unInit =======>");
    // removeAllTasks runs inside the same reentrant lock, so no task can be queued between
    // clearing and shutdown.
    synchronized (this) {
      removeAllTasks();
      if ((null != this.taskExecutor) && (!this.taskExecutor.isShutdown())) {
        Log.i("core.Core", "shutdown =======>");
        this.taskExecutor.shutdown();
        Log.i("core.Core", "shutdown end =======>");
      }
      this.taskExecutor = null;
      // Clearing running and then notifying lets a waiting run loop wake, see the flag and return.
      this.running = false;
      if (null != this.mainExecutor) {
        this.mainExecutor.shutdown();
      }

      this.mainExecutor = null;
      notify();
    }
    Log.i("core.Core", "unInit end=======>");
  }

  public void activeTask(Task task) {
    Log.i("core.Core", "activeWork =======>");
    synchronized (this) {
      // Runs before the state switch, so tasks far from the requested one lose their downloads
      // even when nothing new is queued.
      cancelOutsideWindow(task);
      TaskState state = task.getState();
      switch (state)
      {
      case isReady:
        Log.i("core.Core", "------------------------------Work isReady");
        stopCurrent();
        enqueue(task);
        break;
      case isRunning:
        Log.i("core.Core", "------------------------------Work isRunning");
        stopCurrent();
        enqueue(task);
        break;
      case isStop:
        Log.i("core.Core", "------------------------------Work isStop");
        // A finished task hands over to its successor. If the successor is already running,
        // nothing changes; if the task is the last one, only the current work is stopped.
        if (task.isDone()) {
          Task next = nextTask(task);
          if (null == next) {
            stopCurrent();
            Log.i("core.Core", "------------------------------next task is null(self is last one) then do only stop curTask");
          }
          else if (next != this.currentTask) {
            stopCurrent();
            enqueue(next);
          }
          else {
            Log.i("core.Core", "------------------------------next task is  curTask then do nothing");
          }
        }
        else {
          // A stopped task that did not finish is queued again to restart.
          stopCurrent();
          enqueue(task);
        }
        break;
      case isCancle:
        Log.i("core.Core", "------------------------------Work isCancle");
        stopCurrent();
        enqueue(task);
      }
    }
    Log.i("core.Core", "activeWork end=======>");
  }

  public void initTasks(ArrayList array) {
    Log.i("core.Core", "init =======>" + array.size());
    synchronized (this) {
      if (null == this.mainExecutor)
      {
        // One thread runs this object's loop, so a repeated execute only starts once an earlier
        // run has returned.
        this.mainExecutor = Executors.newSingleThreadExecutor(new MainPoolThreadFactory(this));
      }

      this.running = true;
      this.mainExecutor.execute(this);
      // Previous tasks are dropped and running work is cancelled before the new list is installed.
      removeAllTasks();
      for (int i = 0; i < array.size(); ++i) {
        Task t = (Task)array.get(i);
        t.setState(TaskState.isReady);
        this.tasks.add(t);
        this.tasksById.put(t.getKey(), t);
      }

      // With prefetchCount 2 and 5 tasks, tasks 0 and 1 are queued at once.
      if (this.prefetchCount > 0) {
        int first = 0;
        int count = first + this.prefetchCount - 1;
        int last = this.tasks.size() - 1;
        if (last < count) {
          count = last;
        }
        for (int i = first; i <= count; ++i) {
          Task t = (Task)this.tasks.get(i);
          if (null == t) {
            Log.i("core.Core", "------------------------------Work is null: " + i);
          }
          this.queue.add(t);
        }
      }
      if (null == this.taskExecutor) {
        this.taskExecutor = Executors.newCachedThreadPool(new TaskPoolThreadFactory(this));
      }
      // Wakes run if it is already waiting on an empty queue.
      notify();
    }
    Log.i("core.Core", "init end=======>");
  }
    //  main looper
  public void run() {
    while (this.running) {
      synchronized (this) {
        if ((null == this.queue) || (this.queue.isEmpty())) {
          try {
            Log.i("core.Core", "wait =======>");
            // wait releases the monitor, so activeTask and the other synchronized methods can run
            // in the meantime.
            wait();
            Log.i("core.Core", "wait end =======>");
            // re-check the running flag and the queue after being woken up
            continue;
          }
          catch (InterruptedException ex) {
            ex.printStackTrace();
          }
        }

        // Reached after an interrupted wait or once release has torn down the executor; nothing is
        // started in that case.
        if ((!this.running) || (null == this.taskExecutor) || (this.queue.isEmpty()) || (null == this.queue)) {
          Log.i("core.Core", "may be main thread is shutdown  =======>");
        }
        else {
          this.currentTask = ((Task)this.queue.remove(0));
          Log.i("core.Core", "running a work =======>" + this.queue.size() + ", " + (this.tasks.indexOf(this.currentTask) + 1) + "/" + this.tasks.size());
          this.currentTask.setState(TaskState.isRunning);
          // Resetting right before submission gives the task a fresh start, whatever an earlier
          // run left behind.
          this.currentTask.reset();
          Log.i("core.Core", "submit a work =======>");
          this.currentFuture = this.taskExecutor.submit(this.currentTask);
          Log.i("core.Core", "submit a work end  =======>");
        }

      }

      // The Future is awaited outside the lock so that activeTask can still stop the task. A
      // cancellation shows up here as CancellationException and falls through to the state update.
      if (null != this.currentTask) {
        try {
          Log.i("core.Core", "waiting a work =======>");
          this.currentFuture.get();
          Log.i("core.Core", "waiting a work end  =======>");
        }
        catch (InterruptedException ex) {
          Log.i("core.Core", "we catch a InterruptedException=======>");
        }
        catch (ExecutionException ex) {
          Log.i("core.Core", "we catch a ExecutionException=======>");
        }
        catch (CancellationException ex) {
          Log.i("core.Core", "we catch a CancellationException=======>");
        }
      }
      synchronized (this) {
        if ((null != this.currentFuture) && (null != this.currentTask)) {
          // isCancelled is true when stopCurrent or removeAllTasks cancelled the Future; such a
          // task is reset, dropping its partial work.
          if (this.currentFuture.isCancelled()) {
            this.currentTask.setState(TaskState.isCancle);
            this.currentTask.reset();
          }
          else {
            this.currentTask.setState(TaskState.isStop);
          }
        }
        // Clearing these tells stopCurrent and cancelOutsideWindow that nothing is running.
        this.currentTask = null;
        this.currentFuture = null;
      }
    }
  }
}
