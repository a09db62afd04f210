/*
 * Wraps one registry root path and sends reads and writes under it through a single native
 * registry helper shared by all instances. Each constructor checks whether the root key exists and
 * records the answer in m_registered. Every read and write tests that flag first, so a missing or
 * closed root yields null on reads and a logged error on writes, without reaching the registry.
 * The getAppRegistry methods let callers of the interface get new instances.
 */
package com.evnolia.ars.platform;

import com.evnolia.ars.RegistryJNI;
import com.evnolia.ars.logging.SystemLog;

public class AppRegistry implements com.hp.svctools.WCCProxyClient.AppRegistryInterface
{
    /**
     * The caller supplies the full path; there is no fallback location here, unlike the
     * three-argument constructor.
     */
    public AppRegistry(String regRoot)
    {
        m_regRoot = regRoot;

        if (registry.isRegistryKey(m_regRoot))
        {
            m_registered = true;
            SystemLog.logger.fine("Opened registry key " + m_regRoot);
        }
        else
        {
            SystemLog.logger.fine("Failed to open registry key " + m_regRoot);
        }

    }

    public AppRegistry(String industryName, String appName, String ver)
    {
        String strVer = "";

        // A null ver throws NullPointerException here; an empty ver omits the version level, so
        // "Ind", "App", "" gives Software\Ind\App and "Ind", "App", "2" gives Software\Ind\App\2.
        if (!ver.equals(""))
        {
            strVer = "\\" + ver;
        }


        m_regRoot = "Software\\" + industryName + "\\" + appName + strVer;

        // first try OS native location
        if (registry.isRegistryKey(m_regRoot))
        {
            m_registered = true;
            SystemLog.logger.fine("Opened registry key " + m_regRoot);
        }
        else
        {
            // If the native path is absent, the same path is tried under Wow6432Node; when both
            // fail, m_regRoot keeps this second path for later log messages.
            m_regRoot = "Software\\Wow6432Node\\" + industryName + "\\" + appName + strVer;
            if (registry.isRegistryKey(m_regRoot))
            {
                m_registered = true;
                SystemLog.logger.fine("Opened registry key " + m_regRoot);
            }
            else
            {
                SystemLog.logger.info(appName + " is not installed");
                m_registered = false;
            }
        }

    }

    /**
     * Only clears the flag, so later reads return null and writes log an error; nothing in this
     * class reopens the root.
     */
    public void closeAppRegistry()
    {
        m_registered = false;
    }

    public boolean exists()
    {
        return m_registered;
    }

    public void writeRegistry(String key, String val)
    {
        if (m_registered)
        {
            if (!registry.writeRegistryString(m_regRoot, key, val))
            {
                SystemLog.logger.warning("Failed to write Registry value " + m_regRoot + ": " + key);
            }
        }
        else
        {
            SystemLog.error("Failed to write Registry value " + m_regRoot + ": " + key + "Registry root not open");
        }
    }

    public String readRegistry(String key)
    {
        String value = null;
        if (m_registered)
        {
            value = registry.readRegistryString(m_regRoot, key);
        }

        return value;
    }

    public String readRegistry(String subkey, String key)
    {
        String value = null;
        if (m_registered)
        {
            // A null subkey reads directly under the root; otherwise the value is read from
            // root\subkey.
            if (subkey == null)
            {
                value = readRegistry(key);
            }
            else
            {
                value = registry.readRegistryString(m_regRoot + "\\" + subkey, key);
            }
        }

        return value;
    }

    public int getNumberSubkeys()
    {
        return 0;
    }

    public String regEnumKey(int item)
    {
        return null;
    }

    public com.hp.svctools.WCCProxyClient.AppRegistryInterface getAppRegistry(String industryName, String appName, String ver)
    {
        return new AppRegistry(industryName, appName, ver);
    }

    public com.hp.svctools.WCCProxyClient.AppRegistryInterface getAppRegistry(String regRoot)
    {
        return new AppRegistry(regRoot);
    }


    private boolean m_registered = false;
    private String m_regRoot;

    /**
     * Static, so every instance shares one native helper.
     */
    private static RegistryJNI registry = new RegistryJNI();


}
