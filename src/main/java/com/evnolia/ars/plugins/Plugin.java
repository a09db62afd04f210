package com.evnolia.ars.plugins;

import com.evnolia.ars.ARSException;

/**
 * Provides a set of common services that can be implemented by plug-ins.
 */
public interface Plugin
{
    /**
     * <code>insertPlugin</code> loads any necessary resources for the plug-in.
     * 
     * @exception ARSException
     */
    public void insertPlugin() throws ARSException;

    /**
     * <code>removePlugin</code> unloads any resources used by the plugin.
     * 
     * @exception ARSException
     */
    public void removePlugin() throws ARSException;

    /**
     * <code>getInfo</code> returns a plug-in specific data object
     * 
     * @param info A plug-in specific data object
     *            
     * @return A plug-in specific data object
     * @exception ARSException
     */
    public Object getInfo(Object info) throws ARSException;

    /**
     * <code>getThreadCount</code> returns the number of threads in the plugin
     * 
     * 
     * @return The number of threads associated with the plugin
     */
    public int getThreadCount();

}
