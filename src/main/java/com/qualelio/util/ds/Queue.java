package com.qualelio.util.ds;

import com.qualelio.util.Assert;

/**
 * This is the synchronized Queue class. Methods "peek()", "remove()" and
 * "removeAll()" block until an element is available and return null if
 * the waiting thread is interrupted. The queue grows automatically when full.
 *
 *
 */
public class Queue {
  /**
   * Circular buffer: head == tail means empty, so insert expands as soon as the buffer fills.
   */
  protected Object m_elements[];
  protected int m_iHead;
  protected int m_iTail;
  protected int m_iCapacity;
  protected int m_iExpansion;
  
  public Queue(final int iCapacity, final int iExpansion) {
    Assert.notFalse(iCapacity > 0);
    Assert.notFalse(iExpansion > 0);
    
    m_elements = new Object[iCapacity];
    m_iHead = 0;
    m_iTail = 0;
    m_iCapacity = iCapacity;
    m_iExpansion = iExpansion;
  }
  
  /**
   * Clears the Queue for reuse
   */
  public synchronized void clear() {
    m_elements = new Object[m_iCapacity];
    m_iHead = 0;
    m_iTail = 0;
  }
  
  /**
   * Only called when the array is completely full.
   */
  protected void expand() {
    // Make new array
    Object newElements[] = new Object[m_iCapacity + m_iExpansion];
    
    // Copy data out of old array into new one
    System.arraycopy(m_elements, m_iHead, newElements, 0, m_iCapacity - m_iHead);
    // Unwraps the ring so the oldest element lands at index 0, e.g. capacity 3, head 1: slots
    // 1,2,0 become 0,1,2.
    System.arraycopy(m_elements, 0, newElements, m_iCapacity - m_iHead, m_iHead);
    
    // Switch to new array
    m_elements = newElements;
    m_iHead = 0;
    // Tail equals the old capacity because every old slot held an element.
    m_iTail = m_iCapacity;
    m_iCapacity += m_iExpansion;
  }
  
  public synchronized Object insert(final Object _o) {
    // place item on TAIL
    m_elements[m_iTail] = _o;
    
    // increment TAIL
    m_iTail++;	// ensure in range
    // E.g. capacity 10, tail 9 becomes 0.
    m_iTail %= m_iCapacity;
    
    // expand if wrapped
    if (m_iHead == m_iTail)
      expand();
    
    // Wakes one thread blocked in peek, remove or removeAll.
    notify();
    return _o;
  }
  
  public synchronized void insertFront(final Object _o) {
    // decrement HEAD
    m_iHead--;
    // Adding capacity keeps the value non-negative before the modulo, since Java's % keeps the
    // sign: head 0, capacity 10 gives 9.
    m_iHead += m_iCapacity;
    m_iHead %= m_iCapacity;
    
    // insert on NEW HEAD
    m_elements[m_iHead] = _o;
    
    if (m_iHead == m_iTail)
      expand();
    
    notify();
  }
  
  public synchronized Object peek() {
    // wait for elements
    while (m_iHead == m_iTail)
      try { 
        wait();
      } catch (InterruptedException e) {
        // Null on interrupt cannot be told apart from a stored null element.
        return null;
      }  
    
    // get element at head
    return m_elements[m_iHead];
  }
  
  public synchronized Object remove() {
    // wait for elements
    while (m_iHead == m_iTail)
      try { 
        wait();
      } catch (InterruptedException e) {
        return null;
      }  
    
    // get element at head
    Object o = m_elements[m_iHead];
    m_iHead += 1;
    m_iHead %= m_iCapacity;
    
    return o;
  }
  
  public synchronized Object[] removeAll() {
    // wait for elements
    while (m_iHead == m_iTail)
      try { 
        wait(); 
      } catch (InterruptedException e) {
        return null;
      }  
    
    // get elements at head
    Object o[] = null;
    // Contiguous case; otherwise the elements wrap past the array end.
    if (m_iHead < m_iTail) {
      o = new Object[m_iTail - m_iHead];
      System.arraycopy(m_elements, m_iHead, o, 0, m_iTail - m_iHead);
    } else {
      o = new Object[(m_iCapacity - m_iHead) + m_iTail];
      System.arraycopy(m_elements, m_iHead, o, 0, m_iCapacity - m_iHead);
      System.arraycopy(m_elements, 0, o, m_iCapacity - m_iHead, m_iTail);
    }
    
    // clear elements
    m_elements = new Object[m_iCapacity];
    m_iHead = 0;
    m_iTail = 0;
    
    return o;
  }
  
  /**
   * E.g. capacity 10, head 8, tail 2 gives 4.
   */
  public synchronized int size() {
    if (m_iHead < m_iTail)
      return m_iTail - m_iHead;
    else if (m_iHead > m_iTail)
      return (m_iCapacity - m_iHead) + m_iTail;
    else
      return 0;
  }
}
