/*
 * Wraps the shared ManagedEntityFactory in static pass-through methods and serves as its callback
 * object. Loading the class registers a fixed list of system classes, sets the save directory "ms"
 * and the logger, and then loads entities from a template file. Each entity passed to added is
 * indexed in six sorted multimaps, keyed by name, IP, entered serial, entered product ID, loaded
 * type and serial-match state. removed takes entities out of those maps by UID, and reset clears
 * them. Callers read the maps through a sorted iterator or a filtered copy.
 */
package com.evnolia.ars.crs.managedentities;

import com.evnolia.ars.Util;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;
import com.hp.svctools.hpsim.HPSIMEndpoint;
import com.hp.svctools.managedentities.HPSIMManagedEntity;
import com.hp.svctools.managedentities.ManagedEntity;
import com.hp.svctools.managedentities.ManagedEntityFactory;
import com.hp.svctools.managedentities.ManagedEntityFactoryCallback;
import com.hp.svctools.util.HashtableIgnoreCase;
import com.objectspace.jgl.OrderedMap;
import com.objectspace.jgl.OrderedMapIterator;
import com.objectspace.jgl.Pair;
import com.objectspace.jgl.predicates.LessString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Static fields initialise in textual order, so the class list, store and sort maps exist before
 * the singleton constructor runs, and the static block runs after it; entities added during
 * initialize therefore land in maps that already exist.
 */
public class OsemManagedEntityFactory implements ManagedEntityFactoryCallback {

    // list of systems classes to include in factory    
    static final Class[] m_managedEntities = { 
    	OsemDefaultManagedEntity.class,
        ManagedPROLIANT.class,
        ManagedPROLIANTNSK.class,
        ManagedIA64.class,
        ManagedALPHA.class,
        ManagedEVA.class,
        ManagedVAX.class,
        ManagedBSERIESFCSWITCH.class,
        ManagedMSERIESFCSWITCH.class,
        ManagedCSERIESFCSWITCH.class,
        ManagedIBM.class,
        ManagedDELL.class,
        ManagedFCSWITCH.class
    };

    // managed systems store
    static final File m_store = new File("ms");

    // maps for sorts
    private static OrderedMap m_nameMap = new OrderedMap(new LessString(), true);
    /**
     * Each map is built with the LessString ordering and duplicates allowed, so several entities
     * with the same key (for example two of one type) are all kept, in key order.
     */
    private static OrderedMap m_ipMap = new OrderedMap(new LessString(), true);
    private static OrderedMap m_serialMap = new OrderedMap(new LessString(), true);
    private static OrderedMap m_productIDMap = new OrderedMap(new LessString(), true);
    private static OrderedMap m_typeMap = new OrderedMap(new LessString(), true);
    private static OrderedMap m_serialAlert = new OrderedMap(new LessString(), true);
    
	/**
	 * The one and only instance of this singleton. 
	 */
    private static OsemManagedEntityFactory theOnlyInstance = new OsemManagedEntityFactory();

    static {

        // set  logger
        ManagedEntityFactory.setLogger(SystemLog.logger, null);

        // register types and subtypes and make systems names available
        initialize();
    }

    /**
     * Registers every class in m_managedEntities with the factory, hands it the resulting type
     * names and points it at the "ms" store; this runs once, when theOnlyInstance is created
     * during class loading.
     */
    private OsemManagedEntityFactory(){

        // The array is sized to the class list, so a null entry leaves a null slot that is still
        // passed to setTypes.
        String[] SYSTEM_TYPES = new String[m_managedEntities.length];
        
        for(int i=0; i<m_managedEntities.length; i++){
            if(m_managedEntities[i] == null){
                System.out.println("class object missing at "+i);
            } else
                SYSTEM_TYPES[i] = registerClass(m_managedEntities[i]);
        }
        // Types are set before the save directory, and both happen before the static block calls
        // initialize.
        ManagedEntityFactory.setTypes(SYSTEM_TYPES);
        ManagedEntityFactory.setSaveDir(m_store);

    }

    public static String registerClass(Class c){
        return ManagedEntityFactory.registerClass(c);
    }
    public static String[] getTypes(){
        return ManagedEntityFactory.getTypes(true);
    }
    /**
     * Passes the singleton as the factory's callback and then reads the template file, so template
     * entities are indexed through added into the sort maps.
     */
    public static void initialize(){
        ManagedEntityFactory.initialize(theOnlyInstance, false);
        loadMarconiTemplate();
    }

/**
 * Sets the <code>HPSIMEndpoint</code> to be used to send/receive messages to/from HPSIM
 * @param hpsimEndpoint endpoint to be used
 */
public static void setHPSIMEndpoint(HPSIMEndpoint hpsimEndpoint) {
	// The endpoint is handed over together with the same "ms" store directory that the factory
	// saves to.
	HPSIMManagedEntity.setHpsimEndpoint(hpsimEndpoint, m_store);
}

    public static OsemManagedEntity newEntityName(String name) {
        return (OsemManagedEntity)ManagedEntityFactory.newEntityName(name);
    }
    
    public static void renameEntity(String oldName, String newName) {
        ManagedEntityFactory.renameEntity(oldName, newName);
    }   

    public static OsemManagedEntity loadEntityFromFile(File inFile) {
        return (OsemManagedEntity)ManagedEntityFactory.loadEntityFromFile(inFile);
    }

    public static OsemManagedEntity newEntity(String name, String type) {
        return (OsemManagedEntity)ManagedEntityFactory.newEntity(name, type);
    }
    
    public static boolean entityExists(String name) {
        return ManagedEntityFactory.entityExists(name);
    }

    public static Hashtable getEntityTypes(){
        return ManagedEntityFactory.getEntityTypes();
    }

    public static Hashtable getEntitySpecials(){
        return ManagedEntityFactory.getEntitySpecials();
    }
    public static Iterator entities(){
        return ManagedEntityFactory.entities();
    }

    /**
     * Loads entities from the template file when it changed since the last load.
     * Each line has the form host=entitlementType:entitlementID[:serial[:productNumber]].
     */
    public static void loadMarconiTemplate(){

        // Up to three attempts are made; only an IOException leads to another pass, since success
        // sets retry to 0 and a missing file returns.
        final int MAX_RETRY = 3;
        
        final String filespec = "ms/marconi_template.txt";
        int retry = MAX_RETRY;
        
        File file = new File(filespec);
        // lastModified is 0 for a missing file, so with a stored time of 0 the check 0 > 0 fails
        // and nothing is read or logged.
        long modified = file.lastModified();
        long iLastTime = 0;
        HashtableIgnoreCase<String,String> vars = new HashtableIgnoreCase();
        String line = null;
        String lastTime = "0";
        
        // Any failure reading or parsing the MARCONI_TEMPLATE setting leaves iLastTime at 0, so an
        // existing file is then always loaded.
        try {
            lastTime = Settings.get("MARCONI_TEMPLATE").getStringValue();
            iLastTime = Long.parseLong(lastTime);
        } catch (Exception e) {};

        // The file is read only when it is newer than the time saved after the last complete read;
        // an unchanged file is skipped.
        if (modified > iLastTime) {

            SystemLog.info("Loading " + filespec);
            
            while (retry-- > 0) {

                BufferedReader br = null;
                
                try {
                    br = new BufferedReader(new FileReader(filespec));
    
                    while ( (line = br.readLine()) != null) {
                        
                        line = line.trim();
                                
                        // Blank lines and lines whose first non-space character is '#' are
                        // skipped; a line with no '=' is also ignored without a message.
                        if ( line.length() != 0 && line.charAt(0) != '#' ) {
                            
                            System.out.println(line);
                            int t;
    
                            String host;
                            String entitlementType = null;
                            String entitlementID = null;
                            String serialNumber = null;
                            String productNumber = null;
    
                            /*
                             *  get name
                             */
                            if (-1 != (t = line.indexOf('='))) {
                                
                                // Host names are lowercased before use as the entity name, so
                                // "SRV1" and "srv1" give the same name.
                                host = line.substring(0, t).toLowerCase();
                                String entitlementSpec = line.substring(t + 1);
    
                                /*
                                 *  get entitlement type and rest
                                 */
                                if (-1 != (t = entitlementSpec.indexOf(':'))) {
                                
                                    // save ID
                                    entitlementID = entitlementSpec.substring(t + 1);                        
                                    // Example: "srv1=CP:123:SN9:PN7" gives type "CP", ID "123",
                                    // serial "SN9", product "PN7"; each later split works on the
                                    // rest of the line, so any further colons stay inside the
                                    // product number.
                                    entitlementType = entitlementSpec.substring(0, t);
                                    
                                    /* 
                                     *  get sn and rest 
                                     */
                                    if (-1 != (t = entitlementID.indexOf(':'))) {
                                        
                                        serialNumber = entitlementID.substring(t + 1);
                                        entitlementID = entitlementID.substring(0, t);
                                        
                                        /*
                                         * get rest
                                         */ 
                                        if (-1 != (t = serialNumber.indexOf(':'))) {
                                            
                                            productNumber = serialNumber.substring(t + 1);
                                            serialNumber = serialNumber.substring(0, t);
                                        }
                                    }
                                }
                                
                                // A spec with no ':' leaves the type null, and the line is dropped
                                // when Util.validString yields null for the type.
                                if (Util.validString(entitlementType) == null)
                                    continue;
                                
                                // One table is reused for every line, so it must be cleared or
                                // values from an earlier line would carry into this entity.
                                vars.clear();
                                vars.put(ManagedEntity.NAME, host);
                                vars.put(ManagedEntity.ENTITLEMENT_TYPE, entitlementType);
                                vars.put(ManagedEntity.ENTITLEMENT_ID, entitlementID);
                                // A product number is stored only alongside a valid serial;
                                // "h=CP:1::PN" keeps the type and ID but records neither serial
                                // nor product.
                                if (Util.validString(serialNumber) != null) {
                                    vars.put(ManagedEntity.ENTERED_SERIAL, serialNumber);
                                    if (Util.validString(productNumber) != null) {
                                        vars.put(ManagedEntity.ENTERED_PRODUCTID, productNumber);
                                    }
                                }
                                
                                // The factory is called directly, and the entity reaches the sort
                                // maps through the added callback.
                                ManagedEntityFactory.newEntity(vars);
                            } // host/value 
                        } // not a comment
                    } // while line != null

                    // remember the file time only after a complete read
                    try {
                        // Saving the file time here means that an IOException thrown part way
                        // through the file leaves the old time, so the next load reads the file
                        // again.
                        Settings.get( "MARCONI_TEMPLATE" ).setValue( Long.toString( modified ) );
                    } catch ( Exception e ) {
                        SystemLog.error(e);
                    }

                    retry = 0; // success - no more retries

                } catch (FileNotFoundException e) {
                    // A missing file ends the whole load with no retry and no update to the saved
                    // time.
                    SystemLog.error(e);
                    return;
                } catch ( IOException e ) {
                    SystemLog.error(e);
                } finally {
                    // The reader is closed on every path, including a retry, before the next
                    // attempt opens a fresh one.
                    try {
                        if (br != null) {
                            br.close();
                        }
                    }
                    catch ( Exception e ) {
                        SystemLog.error(e);
                    }
                }
            } // retry
        } // updated
    } 


    // passthrough from components to factory

    public static OsemManagedEntity getManagedEntityByName(String hostName){
         return (OsemManagedEntity) ManagedEntityFactory.getManagedEntityByName(hostName);
    }

    public static OsemManagedEntity getManagedEntityByUid(String uid){
         return (OsemManagedEntity) ManagedEntityFactory.getManagedEntityByUID(uid);
    }

    public static OsemManagedEntity newEntity(HashtableIgnoreCase<String,String> vars){
         return (OsemManagedEntity) ManagedEntityFactory.newEntity(vars);
    }

    public static OsemManagedEntity managedEntityLookup(HashtableIgnoreCase<String,String> ht){
        return (OsemManagedEntity) ManagedEntityFactory.getManagedEntity(ht);
    }

    public static OsemManagedEntity getManagedSystemByName(String name){
        return (OsemManagedEntity) ManagedEntityFactory.getManagedSystemByName(name);
    }

    public static OsemManagedEntity getManagedSystemBySid(String messageId, Element sid, String name, String ip, String mac, String sn, String pn, String dsn, String dpn){
        return (OsemManagedEntity) ManagedEntityFactory.getManagedSystemBySid(messageId, sid, name, ip, mac, sn, pn, dsn, dpn, null);
    }

    static synchronized ManagedEntity removeByName(String name) {
        return ManagedEntityFactory.removeByName(name);
    }
    
    static synchronized ManagedEntity removeByUID(String name) {
        return ManagedEntityFactory.removeByUID(name);
    }

    public static synchronized void remove(String name, String ip, String esn, String epn){
        ManagedEntityFactory.remove(name, ip, esn, epn);
    }

    public static synchronized void removeAcquired(String name, String ip, String esn, String epn){
        ManagedEntityFactory.removeAcquired(name, ip, esn, epn);
    }

    public static synchronized void removeAcquiredByUID(String uid){
        ManagedEntityFactory.removeAcquiredByUID(uid);
    }

    // passthrough from components to factory end



    
    public static String getSnMatch(ManagedEntity entity) {

        // Result is "??" when no serial was acquired, "OK" when the acquired and entered serials
        // match ignoring case, and "NO" otherwise; for example acquired "abc" with entered "ABC"
        // gives "OK", and a null entered serial gives "NO".
        String sn_match = "??";
        
        String aspn = entity.get(ManagedEntity.ACQUIRED_SERIAL);
        String espn = entity.get(ManagedEntity.ENTERED_SERIAL);
        
        if (aspn != null) {
            // only the serial number is compared
            if (aspn.equalsIgnoreCase(espn))
                sn_match = "OK";
            else
                sn_match = "NO";
        }
        
        return sn_match;
    }
    
    // data store methods
    
    // called by factory when an entity is added to collection
    protected static synchronized void addToDataStore(ManagedEntity entity){

        // The keys are read once when the entity is added, so later edits to these values do not
        // move it within the maps.
        String enteredSerialNumber = entity.gets(ManagedEntity.ENTERED_SERIAL);
        String enteredProductNumber = entity.gets(ManagedEntity.ENTERED_PRODUCTID);
        String ip = entity.gets("SYSTEM_IP");
        String name = entity.gets(ManagedEntity.NAME);

        m_nameMap.add(name, entity);
        m_typeMap.add(entity.getLoadedType(), entity);
        // The IP map is keyed by Util.zeroFillIp of the address rather than the raw string.
        m_ipMap.add(Util.zeroFillIp(ip), entity);
        m_serialMap.add(enteredSerialNumber, entity);    
        m_productIDMap.add(enteredProductNumber, entity);
        // The match state is computed at add time and stays as it is until the entity is removed
        // and added again.
        m_serialAlert.add(getSnMatch(entity), entity);
    }

    /**
     * Each map is searched by the UID of the stored entity rather than by key, because the keys
     * differ per map.
     */
    protected static synchronized void removeFromDataStore(String uid){

        removeKeyFromSortMap(m_nameMap, uid);
        removeKeyFromSortMap(m_serialMap, uid);
        removeKeyFromSortMap(m_productIDMap, uid);
        removeKeyFromSortMap(m_typeMap, uid);
        removeKeyFromSortMap(m_ipMap, uid);    
        removeKeyFromSortMap(m_serialAlert, uid);
    }

    /**
     * Performs a linear scan and removes only the first pair whose entity has this UID; it returns
     * whether one was found.
     */
    private static boolean removeKeyFromSortMap(OrderedMap om, String key){
    
        OrderedMapIterator omi  = om.begin();

        Pair p = null;

        while(omi.hasMoreElements()){
            p = (Pair)omi.get();
            // Every value stored in these maps must be an OsemDefaultManagedEntity, or the cast
            // throws.
            if (((OsemDefaultManagedEntity)p.second).getUID().equals(key)){
                // Returns straight after removal, so the iterator is not advanced past the removed
                // position.
                om.remove(omi);
                return true;
            }
            omi.advance();
        }
        return false;
    }
    
    /**
     * Iterator for sorted data store
     */
    public synchronized static OrderedMapIterator getOrderedMapIterator(String sort) {

        // Accepted sort keys match ignoring case; any other value leaves omi null and null is
        // returned.
        OrderedMapIterator omi = null;

        if (sort.equalsIgnoreCase("name"))
            omi = m_nameMap.begin();
        else if (sort.equalsIgnoreCase("ip"))
            omi = m_ipMap.begin();
        else if (sort.equalsIgnoreCase("serial"))
            omi = m_serialMap.begin();
        else if (sort.equalsIgnoreCase("type"))
            omi = m_typeMap.begin();
        else if (sort.equalsIgnoreCase("productid"))
            omi = m_productIDMap.begin();
        else if (sort.equalsIgnoreCase("snmatch"))
            omi = m_serialAlert.begin();

        return omi;
    }

    /**
     * Once filterState is false it is passed through unchanged, so the first failing filter
     * decides the result.
     */
    private static boolean filter(Hashtable<String,String> vars, String varkey, ManagedEntity entity, String entityKey, boolean filterState) {

        if (filterState) {
            String varValue = vars.get(varkey);
            // With a null entity, entityKey is itself the value compared, which lets a computed
            // value such as the match state be filtered.
            String entityValue = entity == null ? entityKey : entity.get(entityKey);
            filterState = Util.match(varValue, entityValue);
        }
        return filterState;
    }
    
    /**
     * All six filters are combined with AND; a null entity is never displayed.
     */
    private static boolean filterDisplay(ManagedEntity entity, Hashtable<String,String> vars ) { 

        boolean rval = true;
        
        if ( entity != null ) {
            
            rval = filter(vars,"nameFilter", entity, ManagedEntity.NAME, rval);
            rval = filter(vars,"ipFilter", entity, "SYSTEM_IP", rval);
            rval = filter(vars,"snFilter", entity, ManagedEntity.ENTERED_SERIAL, rval);
            rval = filter(vars,"pnFilter", entity, ManagedEntity.ENTERED_PRODUCTID, rval);
            rval = filter(vars,"typeFilter", entity, ManagedEntity.TYPE, rval);
            // The match filter is compared against the "??", "OK" or "NO" string from getSnMatch
            // instead of a stored field.
            rval = filter(vars,"matchFilter", null, getSnMatch(entity), rval);
        } else {
            rval = false;
        }
        
        return rval;
    } 
    
    /**
     * Returns true when at least one of the six filter fields is present and non-empty, which
     * tells whether filtering is in effect at all.
     */
    public static boolean filterDisplay(Hashtable<String,String> vars) { 

        String t;
        
        if ( ((t = vars.get("nameFilter")) != null && t.length() > 0) ||
             ((t = vars.get("ipFilter")) != null && t.length() > 0) ||
             ((t = vars.get("snFilter")) != null && t.length() > 0) ||
             ((t = vars.get("pnFilter")) != null && t.length() > 0) ||
             ((t = vars.get("typeFilter")) != null && t.length() > 0) ||
             ((t = vars.get("matchFilter")) != null && t.length() > 0) )
            return true;
        else
            return false;
    }        
    
    /**
     * Returns a new map of the pairs that pass the filters, in the chosen sort order; sort must be
     * one of the six accepted keys, or om stays null and om.begin() throws.
     */
    public synchronized static OrderedMap getFilteredMapIterator(String sort, Hashtable<String, String> vars) {
                
        // The result uses the same ordering and allows duplicates, so re-adding the pairs keeps
        // their sorted order and repeated keys.
        OrderedMap rval = new OrderedMap(new LessString(), true);          
        OrderedMap om = null;
        OrderedMapIterator omi = null;
        
        if (sort.equalsIgnoreCase("name"))
            om = m_nameMap;
        else if (sort.equalsIgnoreCase("ip"))
            om = m_ipMap;
        else if (sort.equalsIgnoreCase("serial"))
            om = m_serialMap;
        else if (sort.equalsIgnoreCase("type"))
            om = m_typeMap;
        else if (sort.equalsIgnoreCase("productid"))
            om = m_productIDMap;
        else if (sort.equalsIgnoreCase("snmatch"))
            om = m_serialAlert;

        omi = om.begin();

        /*
         *  put in sorted array and take filters
         */
        for (int i = 0; i < om.size(); i++) {
            // Each pair is fetched by its offset from the first position, walking the whole map
            // while the lock is held.
            Pair pair = (Pair)omi.get(i);
            if (pair != null) {
                ManagedEntity entity = (OsemDefaultManagedEntity)pair.second;
                if (filterDisplay(entity, vars))
                    rval.add(pair);
            }
        }

        return rval;
    }    
    
    /**
     * The count comes from the factory, not from the size of the sort maps.
     */
    public static int getSystemCount(){
        return ManagedEntityFactory.getSystemCount();
    }

  public static void removeAll() {
	ManagedEntityFactory.removeAll();

  }
  
/**
 * Clears the sort maps.  A callback routine from the ManagedEntityFactory
 */
public void reset() {
	m_nameMap.clear();
	m_ipMap.clear();
	m_serialMap.clear();
	m_typeMap.clear();
	m_productIDMap.clear();
	m_serialAlert.clear();
}

  // callback from the factory when an entity is added
  public void added(ManagedEntity entity) {
	addToDataStore(entity);
  }

   // callback from the factory when an entity is removed
   public void removed(String uid) {
	removeFromDataStore(uid);
   }
   
   /**
    * Maps the device type, subtype and model in ht to a registered type name, defaulting to
    * "Unknown"; deviceSubType and the model entry must be present, because they are lowercased
    * without a null check.
    */
   public String HPSIMTypeToTHISType(HashtableIgnoreCase<String, String> ht) {
   	String deviceType = (String) ht.get("deviceType");
	String deviceSubType = ((String) ht.get("deviceSubType")).toLowerCase();
	String model = ((String) ht.get(ManagedEntity.MODEL)).toLowerCase();
	String rval = "Unknown";	
	
	// In the server branch the later checks win, so a subtype containing both "proliant" and
	// "alpha" gives "ALPHA".
	if (deviceType.equalsIgnoreCase("Server")) {
		if (deviceSubType.contains("proliant")) {
			rval = "ProLiant";
		}
		if (deviceSubType.contains("integrity")) {
			rval = "IA64";
		}
		if (deviceSubType.contains("alpha")) {
			rval = "ALPHA";
		}
	}
	else if (deviceType.equalsIgnoreCase("switch")) {
    if (model.contains("cisco")) {
	    rval = "C-Series FC Switch";
    } else if (model.contains("brocade")) {
	    rval = "B-Series FC Switch";
    }
  	if(deviceSubType.equalsIgnoreCase("smi") || deviceSubType.equalsIgnoreCase("storage")) {
	  	rval = "B-Series FC Switch";
  	} else {
	    rval = "FC Switch";
    }
  }
	else if (deviceType.equalsIgnoreCase("storage")) {
		// Storage becomes "EVA" only for subtype "smi" or "storage"; any other subtype stays
		// "Unknown".
		if (deviceSubType.equalsIgnoreCase("smi") || deviceSubType.equalsIgnoreCase("storage")) {
			rval = "EVA";
		}
	}
	
	// The two device keys are removed from the caller's table, so a second call on the same table
	// would find deviceType missing.
	ht.remove("deviceType");
	ht.remove("deviceSubType");
	
      
   	return rval; 
   }
   
}
