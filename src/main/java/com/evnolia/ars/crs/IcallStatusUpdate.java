package com.evnolia.ars.crs;

/**
 * Implemented by handlers that act on the status carried in a message.
 */
public interface IcallStatusUpdate {
    /**
     * do something with status in a message
     */
    void statusUpdate(Message m);
}
