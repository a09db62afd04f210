package com.evnolia.ars.plugins;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.logging.SystemLog;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Static holder for plugin factories and created plugins, both keyed by fully qualified class
 * name.
 */
public class PluginManager
{
    /**
     * Factories are separated from plugins to allow late-loading plugins.
     */
    public static Hashtable<String, PluginFactory> pluginFactories = new Hashtable<String, PluginFactory>();

    /**
     * <code>registerPlugins</code> </br> This method creates all the known plugins. A plugin whose class or factory
     * cannot be found is skipped.
     * 
     * @exception Exception
     */
    public static void registerPlugins() throws Exception
    {
        SystemLog.logger.finest("Registering all plugins");

        // A class that cannot be loaded, or that registers no factory, yields null and is skipped.
        createPlugin("com.evnolia.ars.crs.ih.cim.CimIH");
        createPlugin("com.evnolia.ars.crs.ih.snmp.SnmpIH");
        createPlugin("com.evnolia.ars.crs.ih.webes.WebesIH");
        createPlugin("com.evnolia.ars.crs.ih.nimbus.NimbusIH");
    }

    /**
     * <code>removePlugins</code> Removes all plug-ins.
     * 
     * @exception ARSException
     */
    public static void removePlugins() throws ARSException
    {

        // Hashtable order is not creation order. The first plugin that throws stops the loop, and
        // plugins after it are left untouched.
        Enumeration e = plugins.keys();

        while (e.hasMoreElements())
        {
            String strKey = (String) e.nextElement();
            Plugin p = plugins.get(strKey);
            p.removePlugin();
            SystemLog.logger.finest("Removed plugin: " + strKey);
        }
    }

    /**
     * Returns the current number of threads of operation.
     * 
     * @return The sum of the number of threads of all plugins.
     */
    public static int getThreadCount()
    {
        int threadCount = 0;

        Enumeration e = plugins.keys();

        while (e.hasMoreElements())
        {
            String strKey = (String) e.nextElement();
            Plugin p = plugins.get(strKey);
            threadCount += p.getThreadCount();
            // Logs the running total so far, not this plugin's own count.
            SystemLog.logger.finest("Plugin " + strKey + "thread count: " + threadCount);
        }
        SystemLog.logger.finest("Plugin thread count: " + threadCount);
        return threadCount;
    }

    public static Object getPlugin(String strName) throws ARSException
    {
        SystemLog.logger.finest("Getting plugin: " + strName);
        // Null for a name never created or whose factory was never registered.
        return plugins.get(strName);
    }

    public static void insertPlugins() throws ARSException
    {

        Enumeration e = plugins.keys();

        while (e.hasMoreElements())
        {
            String strKey = (String) e.nextElement();
            Plugin p = plugins.get(strKey);
            p.insertPlugin();
            SystemLog.logger.finest("Inserted plugin: " + strKey);
        }
    }

    /**
     * <code>createPlugin</code> </br> Creates the plug-in, returns it, and adds the plug-in to the list of available plug-ins.
     * Loading the plug-in class is expected to register its factory in <code>pluginFactories</code>.
     * 
     * @param strPlugin the class name of the plugin
     * @return the plugin
     * @exception Exception
     */
    public static Plugin createPlugin(String strPlugin) throws Exception
    {
        SystemLog.logger.finest("Called createPlugin with: " + strPlugin);
        PluginFactory p = null;

        // The lock is held across the class load, so the factory registered by the class's static
        // initializer is visible to the second lookup.
        synchronized (pluginFactories)
        {
            p = pluginFactories.get(strPlugin);
            if (p == null)
            {
                try
                {
                    // Loading runs the class's static initializer, which must put its factory into
                    // pluginFactories under this exact name.
                    Class.forName(strPlugin);
                    p = pluginFactories.get(strPlugin);
                    if (p == null)
                    {
                        SystemLog.logger.finest("Plugin " + strPlugin + " not found");
                        return null;
                    }
                }
                catch (ClassNotFoundException e) // ClassNotFound is not fatal here
                {
                    SystemLog.logger.finest("Plugin " + strPlugin + " not found");
                    return null;
                }
            }
        }

        Plugin plugin = plugins.get(strPlugin);

        // create runs outside the lock. Creating the same name twice replaces the earlier plugin
        // in the map.
        plugin = p.create();
        plugins.put(strPlugin, plugin);

        return plugin;
    }

    private static Hashtable<String, Plugin> plugins = new Hashtable<String, Plugin>();

    public static PluginManager getInstance()
    {
        return m_this;
    }

    private PluginManager()
    {
    }

    private static PluginManager m_this = new PluginManager();

    public static void main(String args[])
    {
        System.loadLibrary("crsmJNI");
        try
        {
            EnvironmentInfo.setRoot();

            registerPlugins();

        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
    }
}
