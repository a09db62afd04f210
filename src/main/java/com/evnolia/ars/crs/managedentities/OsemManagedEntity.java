/*
 * Declares the settings and labels that these managed entities add to ManagedEntity. Each
 * enumerated setting has a variable name, an array of its stored texts, and int constants that are
 * positions in that array. The setters take those ints and store the matching text, while the
 * getters return the stored text. The business and device-id strings are fixed labels that
 * implementations return from getBusiness and getDeviceId.
 */
package com.evnolia.ars.crs.managedentities;

import com.hp.svctools.managedentities.ManagedEntity;
import com.hp.svctools.util.HashtableIgnoreCase;

public interface OsemManagedEntity extends ManagedEntity
{
    // These are the variable names used by OSEM:
    public static final String AUTO_AUTHORIZE = "AUTO_AUTHORIZE";
    /**
     * AUTO_AUTHORIZE_ON and AUTO_AUTHORIZE_OFF are positions in this array, so the two must stay
     * in step.
     */
    public static final String[] AUTHORIZATIONS = { "Automatic", "Manual" };
    public static final int AUTO_AUTHORIZE_ON = 0;
    public static final int AUTO_AUTHORIZE_OFF = 1;

    public static final String REPORT_FILTER = "REPORT_FILTER";
    /**
     * The four int constants below are positions in this array; reordering it changes what each
     * constant stores.
     */
    public static final String[] REPORT_FILTERS = { "Local and Remote", "Local Only", "Remote Only", "No Reporting" };
    public static final int LOCAL_REMOTE = 0;
    public static final int LOCAL_ONLY = 1;
    public static final int REMOTE_ONLY = 2;
    public static final int NO_REPORTING = 3;

    public static final String MODEL_THREE = "MODEL_THREE";
    /**
     * MODEL3_TRUE selects "true", the exact text that getModel3 compares against.
     */
    public static final String[] MODEL3_STATES = { "false", "true" };
    public static final int MODEL3_FALSE = 0;
    public static final int MODEL3_TRUE = 1;

    // Business categories:
    public static final String BUSINESS_LEGACY_ALPHA_VMS = "Legacy VAX/Alpha";
    public static final String BUSINESS_IA64 = "IA-64";
    public static final String BUSINESS_PROLIANT = "ProLiant";
    public static final String BUSINESS_PROLIANTNSK = "NSK_Servers";
    public static final String BUSINESS_STORAGE = "Storage";
    public static final String BUSINESS_EVA = "EVA";
    public static final String BUSINESS_SWITCH = "FCSwitch";
    public static final String BUSINESS_UNKNOWN = "Unknown";
    public static final String BUSINESS_IBM = "IBM";
    public static final String BUSINESS_DELL = "DELL";

    /**
     * The texts match the corresponding business labels.
     */
    public static final String DEVICEID_LEGACY_ALPHA_VMS = "Legacy VAX/Alpha";
    public static final String DEVICEID_IA64 = "IA-64";
    public static final String DEVICEID_PROLIANT = "ProLiant";
    public static final String DEVICEID_STORAGE = "Storage";
    public static final String DEVICEID_EVA = "EVA";
    public static final String DEVICEID_SWITCH = "FCSwitch";
    public static final String DEVICEID_UNKNOWN = "Unknown";
    public static final String DEVICEID_IBM = "IBM";
    public static final String DEVICEID_DELL = "DELL";

    String getAutoAuthorize();

    String getReportFilter();
    
    int getReportFilterInt();

    String getModelThree();

    void setAutoAuthorize(int state);

    void setReportFilter(int state);

    void setModelThree(int state);

    String getBusiness();

    String getDeviceId();
    
    boolean getModel3();
    
    /**
     * Returns each defined variable keyed by name, with enumerated settings as index strings.
     */
    HashtableIgnoreCase<String, String> getEnumIndexs();
}
