/*
 * Declares three native methods whose bodies come through JNI, so their library must be loaded
 * first.
 */
package com.evnolia.ars;

public class RegistryJNI {
    public native String  readRegistryString(String keyPath,String valueName);
    public native boolean isRegistryKey(String keyPath);
    public native boolean writeRegistryString(String keyPath,String valueName,String value);
}
