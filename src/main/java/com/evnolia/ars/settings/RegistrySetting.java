/*
 * Abstract base for settings that holds a shared registry path constant.
 */
package com.evnolia.ars.settings;

public abstract class RegistrySetting extends Setting
{
    protected static final String strCRS = "SOFTWARE\\Compaq\\Compaq Remote Service\\CRS\\Settings";

}
