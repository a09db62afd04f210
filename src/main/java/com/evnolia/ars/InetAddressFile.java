/*
 * Keeps an in-memory copy of a text file of host entries, each line being host, optional "/mask"
 * and optional ",value", and resolves each host to InetAddress objects indexed by address, mask
 * and value. The constructor and loadHostsFile feed each line through processHost into
 * addHostData, which fills the shared collections. setHost and delete edit the sorted host map,
 * rewrite the whole file from it, then clear every collection and reload from disk. The isActive,
 * errorFlag and found flags report the outcome of the latest load.
 */
package com.evnolia.ars;

import com.evnolia.ars.logging.SystemLog;
import com.objectspace.jgl.OrderedMap;
import com.objectspace.jgl.OrderedMapIterator;
import com.objectspace.jgl.Pair;
import com.objectspace.jgl.predicates.LessString;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

public class InetAddressFile {

    public InetAddressFile(String hostsfile) {
        m_hostsfile = hostsfile;
        loadHostsFile( hostsfile );
    }

    public boolean isActive() {
        return m_active;
    }

    public boolean errorFlag()  {
        return m_error;
    }

    public boolean found() {
        return m_found;
    }

    public OrderedMap hosts() {
        return m_hostMap;
    }

    public OrderedMap values() {
        return m_valueMap;
    }

    /**
     * Resolving first means an unknown name throws UnknownHostException before any collection or
     * the file changes.
     */
    public void setHost( String host, String mask, String value ) throws Exception {
        assert host != null;
        InetAddress inetAddress = InetAddress.getByName( host );
        addHostData(host,mask,value,inetAddress);
        writeHostsFile();
        // Clearing before the reload is required because loadHostsFile only adds; without it every
        // entry would be stored twice.
        clearMaps();
        loadHostsFile(m_hostsfile);
    }

    /**
     * Removes the first equal resolved address and the first sorted-map entry whose host() equals
     * the name, then rewrites and reloads, so masks and values left in other maps are rebuilt from
     * the file.
     */
    public void delete( String host ) throws Exception {
        assert host != null;
        m_hosts.remove(InetAddress.getByName(host));
        removeKeyFromSortMap(m_hostMap,host);
        writeHostsFile();
        clearMaps();
        loadHostsFile(m_hostsfile);
    }

    /**
     * Linear scan in key order that compares each entry's host() with the key, not the map key
     * itself; it returns right after removing, so the iterator is never advanced from a removed
     * position.
     */
    private boolean removeKeyFromSortMap(OrderedMap om, String key) {
        OrderedMapIterator omi = om.begin();
        Pair p = null;
        while (omi.hasMoreElements()) {
            p = (Pair) omi.get();
            HostAddress address = (HostAddress)p.second;
            String host = address.host();
            if (host.equals(key)) {
                om.remove(omi);
                return true;
            }
            omi.advance();
        }
        return false;
    }

    public void deleteAll() throws Exception {
        clearMaps();
        writeHostsFile();
    }

    private void clearMaps() throws Exception{
        m_hosts.clear();
        m_hostMap.clear();
        m_masks.clear();
        m_values.clear();
        m_valueMap.clear();
    }

    /**
     * A missing file stops at once with found false; a read error sets the error flag and tries
     * again, up to three attempts; only a complete read sets active. Entries are added to the
     * existing collections without clearing them.
     */
    public void loadHostsFile(String hostsfile)  {
        int retry = 3;
        m_active = false;
        String host = null;
        while(( ! m_active ) && ( retry-- != 0 )) {
            SystemLog.logger.info( "Loading " + hostsfile );
            m_found = false;
            m_error = false;
            try {
                BufferedReader br = new BufferedReader(new FileReader(hostsfile));
                m_found = true;
                try {
                    while ( (host=br.readLine()) != null )
                        processHost( host );
                    m_active = true;
                } catch (IOException e) {
                    SystemLog.error( "Reading hostfile "+hostsfile+" "+e );
                    m_error = true;
                }
                finally{ br.close(); }
            } catch (FileNotFoundException e) { break;
            } catch(IOException e) { continue; }
        }
    }

    /**
     * Writes the sorted host map to the path plus "~", one CRLF-terminated line per entry in the
     * same host/mask,value layout that processHost parses. The original is deleted and replaced by
     * the temporary file only when a write pass succeeded, so a failed write leaves the old file
     * in place.
     */
    public void writeHostsFile() throws Exception {
        int retry = 3;
        boolean success = false;
        String tempFileName = m_hostsfile + "~";
        SystemLog.logger.info( "Writing " + m_hostsfile );
        while(( retry-- != 0 )) {
            try {
                FileWriter fw = new FileWriter(tempFileName);
                BufferedWriter bw = new BufferedWriter(fw);
                OrderedMapIterator omi = m_hostMap.begin();
                Pair p = null;
                try {
                    while(omi.hasMoreElements()){
                        p = (Pair) omi.get();
                        HostAddress address = (HostAddress)p.second;
                        String line = address.host();
                        if (address.mask() != null)
                            line += "/" +address.mask() ;
                        if ( address.value() != null)
                            line += "," + address.value() ;
                        line += "\r\n";
                        bw.write(line);
                        omi.advance();
                    }
                    success = true;
                } catch (Exception IO) {
                    SystemLog.error( "Writing hosts file "+m_hostsfile+" "+IO );
                }
                finally{ bw.close(); }
            } catch (FileNotFoundException e) { SystemLog.error("Writing hosts file "+m_hostsfile+" "+e); }
        }
        if (success) {
            File tf = new File (tempFileName);
            File nf = new File (m_hostsfile);
            nf.delete();
            tf.renameTo(nf);
        }
    }


    private void processHost( String host ) {
        if ( host.length() > 0 ) {
            String mask = null;
            String value = null;
            int commaPos = host.indexOf(',');
            if ( commaPos != -1 ) {
                value = host.substring(commaPos+1).trim();
                host = host.substring(0,commaPos).trim();
            }
            int slashPos = host.indexOf('/');
            if ( slashPos != -1 ) {
                mask = host.substring(slashPos+1);
                host = host.substring(0,slashPos);
            }
            try {
                addHostData(host,mask,value, InetAddress.getByName(host));
            }
            catch (UnknownHostException e) {
                // An unresolvable host sets the error flag, but the remaining lines still load.
                m_error = true;
                SystemLog.error(e);
            }
        }
    }

    /**
     * Without a mask, every address the name resolves to goes into the address list and value
     * table, keyed in the host map by the bare name. With a mask, only hostAddress is used, mapped
     * to the resolved mask and the value, under the key "host/mask".
     */
    private void addHostData(String host, String mask, String value, InetAddress hostAddress) throws UnknownHostException {
        HostAddress addr = new HostAddress(host,mask,value);
        if ( mask == null ) {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            if ( value != null ) {
                m_valueMap.add( value, addr );
            }
            m_hostMap.put(host,addr);
            for (int address = 0; address < addresses.length; address++) {
                m_hosts.addElement( addresses[address] );
                if ( value != null )
                    m_values.put( addresses[address].getHostAddress(), value );
            }
        }
        else {
            InetAddress maskAddress = InetAddress.getByName( mask );
            m_masks.put( hostAddress, maskAddress );
            if ( value != null ) {
                m_values.put( hostAddress.getHostAddress(), value );
                m_valueMap.add( value, addr );
            }
            m_hostMap.put(host+"/"+mask,addr);
        }
    }

    /**
     * Holds resolved addresses of unmasked entries only; masked entries are tracked in m_masks
     * instead.
     */
    protected Vector<InetAddress> m_hosts = new Vector<InetAddress>();
    /**
     * Host address to mask address, for entries written with a slash.
     */
    protected Hashtable<InetAddress,InetAddress> m_masks = new Hashtable<InetAddress,InetAddress>();
    /**
     * Dotted address text from getHostAddress to the entry's value.
     */
    protected Hashtable<String,String> m_values = new Hashtable<String,String>();
    /**
     * Entry key (host or host/mask) to its HostAddress, ordered by LessString; writeHostsFile
     * writes in this order.
     */
    private OrderedMap m_hostMap = new OrderedMap(new LessString());
    private OrderedMap m_valueMap = new OrderedMap(new LessString(), true);

    protected boolean m_active = false;
    protected boolean m_error = false;
    protected boolean m_found = true;
    private String m_hostsfile = null;

    public static String HOST = "HOST";
    public static String MASK = "MASK";
    public static String VALUE = "VALUE";

}
