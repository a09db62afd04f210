package com.qualelio.util.concurrency;

import com.qualelio.util.log.SysInfo;

import java.util.Hashtable;

/**
 *
 * @see     ThreadPool
 */
public class ThreadResource extends Thread {
  /**
   * Maps pool key to ThreadPool; entries are never removed, so a key keeps its first settings.
   */
  protected static Hashtable c_mapPools = new Hashtable();
  
  protected ThreadPool m_pool;
  
  protected static boolean c_holdThreads = true;
  
  /**
   *  Construct a new ThreadResource. To construct a new ThreadResource,
   *  use the <code>allocateResource</code> method of this class.
   *
   * @param  tpPool    the ThreadPool this thread belongs to
   * @see              #allocateResource
   */
  protected ThreadResource(ThreadPool tpPool) {
    super("ThreadResource (" + tpPool.name + ") : "
    + (tpPool.threadCount +1) + "/" + tpPool.maxThreads);
    // Reread on every construction and stored in a static, so the newest thread decides reuse for
    // all pools.
    c_holdThreads = !(Boolean.getBoolean("outback.noReuseThreads"));
    
    SysInfo.getLog().trace("ThreadResource creation. "
    + tpPool.name
    + " Bound Resources:" + (tpPool.threadCount +1)
    + " outback.reuseThreads: " + c_holdThreads);
    
    m_pool = tpPool;
    setPriority(m_pool.priority);
  }
  
  /**
   *  <p>Defines a pool of Runnables which are associated with
   *   a particular key.</p>
   *
   * <p>Returns false if a pool with the same key, max threads and priority
   *    already exists; throws if one exists with different settings.</p>
   */
  public static synchronized boolean allocatePool(final String key, final int maxthreads,final int priority) {
    // Creation and lookup are both under the class lock, so two callers cannot create the same key
    // twice.
    ThreadPool tpPool = (ThreadPool)c_mapPools.get(key);
    
    /* an existing pool must match the requested settings */
    if (tpPool != null) {
      if (maxthreads == tpPool.maxThreads) {
        if(priority == tpPool.priority) {
          // Repeat allocation with identical settings is harmless and reports false, so callers
          // may allocate on every use.
          return false;
        } else {
          throw new IllegalArgumentException("ThreadPool already exists with different thread priority");
        }
      } else {
        throw new IllegalArgumentException("ThreadPool already exists with different max threads");
      }
    }
    
    tpPool = new ThreadPool(key, maxthreads,priority);
    c_mapPools.put(key, tpPool);
    return true;
  }
  
  /**
   *  Hands a Runnable to the named ThreadPool. The Runnable is placed into the
   *  pool's queue, which each of the allocated threads will look for when it is
   *  finished with a given Runnable. If the limit has not been met in the
   *  ThreadPool, a new thread is allocated and started as well.
   *
   *  @param    key      name of the ThreadPool of Runnables
   *  @param    r        incoming Runnable
   */
  public static void allocateResource(final String key, final Runnable r) {
    // Pools must be allocated first; an unknown key throws rather than creating one.
    ThreadPool tpPool = (ThreadPool)c_mapPools.get(key);
    
    if (null == tpPool) {
      throw new IllegalArgumentException("ThreadPool named " + key + " does not exist");
    }
    
    // Queue first, so the thread about to start finds work immediately.
    tpPool.queue.insert(r);
    // Once threadCount reaches maxThreads, new work waits in the queue for an existing thread.
    synchronized (tpPool) {
      if (tpPool.maxThreads != tpPool.threadCount) {
        Thread tResource = new ThreadResource(tpPool);
        tpPool.threadCount++;
        tResource.start();
      }
    }
  }
  
  /**
   *
   * @param    tResource        the current thread which has finished a given Runnable
   */
  protected static Runnable nextTask(ThreadResource tResource) {
    synchronized (tResource.m_pool) {
      // Without reuse, a thread exits when the queue is empty and gives up its slot so
      // allocateResource can start a new one.
      if (!c_holdThreads) {
        if (tResource.m_pool.queue.size() > 0) {
          return (Runnable)tResource.m_pool.queue.remove();
        }
        
        tResource.m_pool.threadCount--;
        
        return null;
      }
    }
    
    /* The remove makes nextTask a blocking method */
    return (Runnable)tResource.m_pool.queue.remove();
  }
  
  /**
   * Start must be called after construction. Can only pull the next
   * Runnable object after the current one (if any) is finished
   */
  public void run() {
    Runnable crt = nextTask(this);
    
    // A null task ends the loop and thus the thread.
    for (;null != crt;crt = nextTask(this)) {
      try {
        crt.run();
      }
      catch (Exception e) {
        SysInfo.getLog().printStackTrace(e);
        SysInfo.getLog().error("ThreadResource.run() : "
        + "Caught Exception and aborting current execution");
      }
    }
  }
}
