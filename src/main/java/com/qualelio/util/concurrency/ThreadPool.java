package com.qualelio.util.concurrency;

import com.qualelio.util.ds.Queue;

class ThreadPool {
  /**
   * Changed only by ThreadResource: raised when a thread starts, lowered when a non-reusing thread
   * exits.
   */
  int threadCount;
  int maxThreads;
  /**
   * Starts with 10 slots and grows by 10, so a backlog never rejects work.
   */
  Queue queue = new Queue(10, 10);
  int priority;
  String name;
  
  /**
   *
   * @param   name         the name of the pool
   * @param   maxThreads   the maximum number of threads the pool may contain
   * @param   priority     the priority of the pool's threads
   */
  ThreadPool(final String name, final int maxThreads,final int priority) {
    this.name = name;
    this.maxThreads = maxThreads;
    this.priority = priority;
  }
}
