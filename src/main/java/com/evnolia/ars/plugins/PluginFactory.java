package com.evnolia.ars.plugins;

/**
 * A plugin factory creates its related plugin. Loading a plugin class is expected to register its factory with the
 * Plugin Manager.
 */
public abstract class PluginFactory
{
    /**
     * Each createPlugin call builds a new instance, replacing any earlier one.
     */
    public abstract Plugin create() throws Exception;
}
