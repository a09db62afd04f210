package com.evnolia.ars.settings;

import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.Util;
import com.evnolia.ars.logging.SystemLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

/**
 * Static store over working.props and default.props. Reads come only from the working set. The
 * default set is consulted only by setDefault.
 */
public class SettingFile
{
    private static Object sync = new Object();

    /**
     * Default resources
     */
    private static Properties s_defaults = null;
    /**
     * Resources that represent user defined data
     */
    private static Properties s_working = null;

    /**
     * Resources to store user settings
     */
    private static File s_workingFile = null;
    private static File s_tempWorkingFile = null;

    private static File s_defaultFile = null;

    private static Settings s_settings = null;

    /**
     * Set when the last loadProperties call found its file present but could not read it
     */
    private static boolean s_loadFailed;
    /**
     * Set when the working set in memory did not come from an existing working file
     */
    private static boolean s_workingUnread;

    private final static String s_workingName = "working.props";
    private final static String s_defaultName = "default.props";

    static
    {
        // Paths are resolved once at class load, so EnvironmentInfo.root must be set before this
        // class is first used.
        s_defaultFile = new File(EnvironmentInfo.root, s_defaultName);
        s_workingFile = new File(EnvironmentInfo.root, s_workingName);
        s_tempWorkingFile = new File(EnvironmentInfo.root, s_workingName + '~');

        loadProps();
    }

    /**
     * reset
     * 
     * Reload persistent resources.
     */
    public static void reset()
    {
        // Drops in-memory values and rereads both files. A missing or unreadable file becomes an
        // empty set.
        loadProps();
    }

    /**
     * getProperty
     * 
     * @param key
     * @return the trimmed working value, or null if not set
     */
    public static String getProperty(String key)
    {
        // Runs without the sync lock. Properties is a Hashtable, so a single get is synchronized
        // on its own.
        String r = s_working.getProperty(key);

        if (r != null)
            r = r.trim();

        return r;
    }

    /**
     * Set a property, saving the file only if the value changed.
     * @param key Property key
     * @param val Value
     * @throws IOException
     */
    public static void setProperty(String key, String val) throws IOException
    {
        synchronized (sync)
        {
            if (key == null || val == null)
            {
                SystemLog.error("Unexpected null key = " + key + " Val = " + val);
                throw new IOException();
            }

            reloadIfUnread();

            // Trimmed before comparing, so " 5" and "5" count as equal and cause no rewrite.
            val = val.trim();
            
            String cval = (String) s_working.get(key);
            // An unchanged value skips the disk write. Any change rewrites the whole file.
            if (cval == null || ! cval.equals(val))
            {
	            s_working.put(key, val);
	            saveProperties(s_working);
            }
        }
    }
    /**
     * Set a default property if it has no previous value.
     * @param key Property key
     * @param def Value
     * @throws IOException
     */
    public static void setDefault(String key, String def) throws IOException
    {
        synchronized (sync)
        {
        	// A key present in default.props is never copied to working.props, so getProperty
        	// keeps returning null for it. Re-entering sync in setProperty is allowed because the
        	// lock is reentrant.
        	reloadIfUnread();
        	if (s_working.getProperty(key) == null && s_defaults.getProperty(key) == null)
        		setProperty(key, def);
        }
    }

    private static void loadProps()
    {
        s_defaults = loadProperties(s_defaultFile);
        s_working = loadProperties(s_workingFile);
        s_workingUnread = s_loadFailed;
    }

    private static void reloadIfUnread() throws IOException
    {
        if (!s_workingUnread)
            return;
        Properties p = loadProperties(s_workingFile);
        if (s_loadFailed)
            throw new IOException("Cannot read " + s_workingFile.getAbsolutePath());
        s_working = p;
        s_workingUnread = false;
    }

    private static Properties loadProperties(File path)
    {
        Properties p = new Properties();

        // Three attempts with no delay between them. After all fail, an empty set is returned,
        // never null.
        int retry = 3;

        while (retry-- != 0)
        {
            FileInputStream in = null;

            try
            {
                in = new FileInputStream(path);
            }
            catch (Exception e)
            {
                continue;
            }

            try
            {
                p.load(in);

                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                } // ignore

                s_loadFailed = false;
                return p;
            }
            catch (Throwable e)
            {
                System.out.println(e); // file is not loadable
                SystemLog.info("Failed to load " + path.getAbsolutePath());
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                } // ignore
            }

            // if the load fails, clear the properties just in case something
            // was loaded before the failure
            // and possibly leaves out important properties
            p = new Properties();
        }

        s_loadFailed = path.exists();
        return p;
    }

    private static void saveProperties(Properties p) throws IOException
    {
        // Writes go to the "~" temp file and replace working.props only after a clean store, so a
        // failed store never truncates it.
        int retry = 3;

        IOException error = null;

        // trace saves of a property set lacking this key
        if (! p.containsKey("BURST_SUPPRESSION_MINUTES"))
        	Thread.dumpStack();
        while (retry-- != 0)
        {
            FileOutputStream out = null;
            error = null;

            try
            {
                out = new FileOutputStream(s_tempWorkingFile);
            }
            catch (IOException e)
            {
                // On the last attempt, the open failure itself is rethrown.
                if (retry == 0)
                {
                    throw e;
                }
                // yield it up
                continue; // otherwise just retry
            }

            try
            {
                p.store(out, "File created by CRSM");
            }
            catch (IOException e)
            {
                error = e;
            }
            finally
            {
                // be sure to flush before we try closing in all cases
                try
                {
                    // out is non-null here, since a failed open skips to the next attempt.
                    out.flush();
                    out.close();
                }
                catch (IOException e)
                {
                    if (error == null)
                    {
                        error = e;
                    }
                }
            }

            // if store was successful, replace the working file with temp file

            if (error == null)
            {
                s_workingFile.delete(); // if delete fails, rename will fail
                s_tempWorkingFile.renameTo(s_workingFile);
                break;
            }

            // if all retrys have expired, throw out error
            if (retry == 0)
            {
                // Only the last failure is thrown. Earlier ones are only logged as retries.
                throw error;
            }

            SystemLog.logger.info("Retry writing properties " + s_workingFile.getAbsolutePath());
        }
    }

    private SettingFile()
    {
        // Insure that the working properties file is in Unicode
        translateProps();
    }

    /**
     * translateProps
     * 
     * Insure that the persistent properties are in Unicode, prior to reference.
     */
    private void translateProps()
    {
        // Copies every non-empty line as read in ISO 8859-1, except CUSTOMER_NAME, which is taken
        // from the platform-default reading and escaped by Util.saveConvert. Blank lines are
        // dropped.
        int retry = 3;

        BufferedReader inDefault = null;
        BufferedReader in8859 = null;
        BufferedWriter out = null;

        Exception error = null;

        while (retry-- != 0)
        {
            error = null;

            try
            {
                // Read the working file in both the default encoding and ISO 8859-1
                inDefault = new BufferedReader(new InputStreamReader(new FileInputStream(s_workingFile)));

                // Both readers walk the same file line by line, so lineDefault stays paired with
                // line8859.
                in8859 = new BufferedReader(new InputStreamReader(new FileInputStream(s_workingFile), "8859_1"));

                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(s_tempWorkingFile), "8859_1"));

                for (;;)
                {
                    String lineDefault = inDefault.readLine();
                    String line8859 = in8859.readLine();

                    if (line8859 == null)
                    {
                        break;
                    }
                    if (line8859.length() > 0)
                    {

                        // substring(14) skips the 14 characters of "CUSTOMER_NAME=", so the key is
                        // expected at the start of the line.
                        if (-1 != line8859.indexOf("CUSTOMER_NAME="))
                        {

                            String outval = Util.saveConvert(lineDefault.substring(14), false);
                            out.write("CUSTOMER_NAME=" + outval);
                            out.newLine();
                        }
                        else
                        {
                            out.write(line8859);
                            out.newLine();
                        }
                    }
                }

                out.flush();
            }
            catch (Exception e)
            {
                error = e;
            }
            finally
            {
                try
                {
                    if (inDefault != null)
                    {
                        inDefault.close();
                    }
                }
                catch (Exception e)
                {
                }
                try
                {
                    if (in8859 != null)
                    {
                        in8859.close();
                    }
                }
                catch (Exception e)
                {
                }
                try
                {
                    if (out != null)
                    {
                        out.close();
                    }
                }
                catch (Exception e)
                {
                    if (error == null)
                    {
                        error = e;
                    }
                }

                // This break inside finally ends the retry loop on success. A retry reopens all
                // three streams and rewrites the temp file from the start.
                if (error == null)
                {
                    break;
                }

                if (retry == 0)
                {
                    SystemLog.error("Property file translation error");
                    SystemLog.error(error);
                }
                else
                {
                    SystemLog.warn("Retrying Property file translation");
                }
            }
        }

        // if translation was successful, replace the working file with temp file
        if (error == null)
        {
            // working.props is replaced only after a full, error-free copy.
            s_workingFile.delete(); // if delete fails, rename will fail
            s_tempWorkingFile.renameTo(s_workingFile);
        }
        else
        {
            SystemLog.error(error);
        }
    }
}
