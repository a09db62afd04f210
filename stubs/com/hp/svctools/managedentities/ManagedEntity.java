/*
 * Stand-in for the maker's library interface com.hp.svctools.managedentities.ManagedEntity
 * (not available): a managed system as a set of named text values. The String constants are
 * both the form field names of the managed-system page and the keys of the entity files.
 */
package com.hp.svctools.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

public interface ManagedEntity
{
  String NAME = "SYSTEM_NAME";
  String TYPE = "TYPE";
  String MODEL = "MODEL";
  String ENTERED_SERIAL = "ENTERED_SERIAL";
  String ACQUIRED_SERIAL = "ACQUIRED_SERIAL";
  String ENTERED_PRODUCTID = "ENTERED_PRODUCTID";
  String ENTITLEMENT_TYPE = "ENTITLEMENT_TYPE";
  String ENTITLEMENT_ID = "ENTITLEMENT_ID";
  String OBLIGATION_ID = "OBLIGATION_ID";
  String TIMEZONE = "TIMEZONE";

  String CONTACT = "CONTACT";
  String PHONE = "PHONE";
  String EMAIL = "EMAIL";
  String FAX = "FAX";
  String TITLE = "TITLE";
  String SALUTATION = "SALUTATION";
  String LANGUAGE = "LANGUAGE";
  String AVAILABILITY = "AVAILABILITY";
  String CUSTOMER_NAME = "CUSTOMER_NAME";
  String CUSTOMER_STREET = "CUSTOMER_STREET";
  String CUSTOMER_CITY = "CUSTOMER_CITY";
  String CUSTOMER_STATE = "CUSTOMER_STATE";
  String CUSTOMER_POSTALCODE = "CUSTOMER_POSTALCODE";
  String CUSTOMER_COUNTRY = "CUSTOMER_COUNTRY";

  String SAID = "SAID";
  String WARRANTY = "WARRANTY";
  /** Same list and order as the customer entitlement type setting; the first entry means none. */
  String[] ENTITLEMENT_TYPES = { "Unspecified", "SystemHandle", SAID, WARRANTY, "CarePackID", "CompaqID" };

  /** null when absent */
  String get(String key);

  /** never null */
  String gets(String key);

  String getUID();

  /** the TYPE text as stored */
  String getLoadedType();

  /** the type of the entity's class */
  String getType();

  /** null when the entity has no name */
  String getName();

  String getCustomerName();

  boolean isHPSIMCacheStale();

  /** merges the known variables of vars and saves */
  void set(HashtableIgnoreCase<String,String> vars);

  /** sets one value (null removes it) and saves */
  void set(String key, String value);
}
