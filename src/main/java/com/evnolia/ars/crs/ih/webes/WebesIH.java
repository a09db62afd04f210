/*
 * Makes the WEBES receiver available as a plugin: loading the class stores a factory under its
 * class name in the plugin manager's shared factory table, and inserting a created plugin
 * constructs EventReceiverWebes, whose constructor registers the /ms/eventWebesXML handler.
 */
package com.evnolia.ars.crs.ih.webes;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.plugins.Plugin;
import com.evnolia.ars.plugins.PluginFactory;
import com.evnolia.ars.plugins.PluginManager;

/**
 * WebesIH
 *
 * Registers itself with the PluginManager; inserting it joins the WEBES XML receiver
 * (/ms/eventWebesXML).
 * 
 */
public class WebesIH implements Plugin
{
  

  static
  {
    // Holds the table's lock while adding, so other code that locks the same table never sees a
    // half-done update.
    synchronized(PluginManager.pluginFactories)
    {
      PluginManager.pluginFactories.put("com.evnolia.ars.crs.ih.webes.WebesIH", new WebesIHfactory());
    }//end sync
  }

  public void insertPlugin() throws ARSException
  {
    SystemLog.logger.fine("initializing WebesIH");
    m_eventReceiver = new EventReceiverWebes();
  }

  public void removePlugin() throws ARSException
  {
    SystemLog.logger.fine("removing WebesIH");
  }

  public Object getInfo(Object key) throws ARSException
  {
    return null;
  }

  public int getThreadCount()
  {
    return(0);
  }

  private EventReceiverWebes m_eventReceiver = null;

  static class WebesIHfactory extends PluginFactory
  {
      public Plugin create() {return new WebesIH();}
  }

}
