/*
 * Plugs CIM status reporting into the plugin system: a static initializer registers a factory
 * under the class's full name, and the plugin manager then creates the instance and calls
 * insertPlugin. insertPlugin stores the SnmpIH plugin in a static field that EventReceiverXML
 * reads when forwarding traps and creates the inbound XML event receiver. Only when isCimEnabled
 * holds does it also start a CimStatusSenderThread and subscribe to outbound call updates. From
 * then on statusUpdate pushes each updated message that carries a notice or a NOTICE_ID onto the
 * sender's queue.
 */
package com.evnolia.ars.crs.ih.cim;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.crs.IcallStatusUpdate;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.Outbound;
import com.evnolia.ars.crs.ih.snmp.SnmpIH;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.plugins.Plugin;
import com.evnolia.ars.plugins.PluginFactory;
import com.evnolia.ars.plugins.PluginManager;
import com.evnolia.ars.settings.StringSetting;

public class CimIH  implements  Plugin, IcallStatusUpdate 
{    
    static class CimIHfactory extends PluginFactory{
        public Plugin create() throws Exception{
        	return new CimIH();
        }
    }

    static {
            // The put is made while holding the map's monitor, so it is serialized with any other
            // code that locks the same map.
            synchronized(PluginManager.pluginFactories){
                PluginManager.pluginFactories.put(
                        "com.evnolia.ars.crs.ih.cim.CimIH",
                        new CimIHfactory()
                );
            }                          
    }
    
    public CimIH() throws Exception{
        // plugXE is static, so each construction replaces the instance that every CimIH sees;
        // XE_SEND defaults to "yes", the one value isCimEnabled treats as on.
        plugXE = new PlugXE( EnvironmentInfo.root );
        m_xeSend = new StringSetting( "XE_SEND", false, "yes" );
    }
    
    public static PlugXE plugXE = null;

    public void insertPlugin() throws ARSException{
        SystemLog.logger.fine( "initializing CimIH" );
        m_SnmpIH = (SnmpIH)PluginManager.getPlugin( "com.evnolia.ars.crs.ih.snmp.SnmpIH" );
        if ( m_SnmpIH != null ){
            SystemLog.logger.fine( "CimIH found SnmpIH" );
        }
        else
        {
            SystemLog.logger.fine( "CimIH didn't find SnmpIH" ) ;
        }
        // The receiver registers its URL in its constructor, so inbound events are accepted even
        // when status sending stays off.
        m_eventReceiver = new EventReceiverXML();
        
        if ( isCimEnabled() ){
            // The thread is started before the subscription, so statusUpdate always finds a
            // running sender to push to.
            m_statusThread = new CimStatusSenderThread( "http://localhost:280/cpqevent", "cimStatus" );
            m_statusThread.start();
            Outbound.subscribeForCallUpdates( this );
        }
    }
    
    public void removePlugin() throws ARSException
    {
        SystemLog.logger.fine( "removing CimIH" ) ;
    }
        
    public Object getInfo( Object info ) throws ARSException{
        return isCimEnabled() ? this : null;
    }
    
    public int getThreadCount(){ return 0; }
    
    private StringSetting m_xeSend = null;
    
    /**
     * SnmpIH must be loaded, plugXE must report that it exists, and XE_SEND must equal "yes"
     * exactly, so "Yes" counts as off; any exception is logged and yields false.
     */
    public boolean isCimEnabled(){
        try{
            if ( PluginManager.getPlugin( "com.evnolia.ars.crs.ih.snmp.SnmpIH" ) == null ){ return( false ); }
            // check for plugXE
            if ( plugXE.exists()){
                if ( m_xeSend.getStringValue().equals( "yes" )){ return( true ); }
                else { return( false ); }
            }
            else { return( false ); }
        }
        catch( Exception e ){ SystemLog.error(e); }
        return( false ); // not connected to the Compaq Management Agents environment
    }
    
    private CimStatusSenderThread m_statusThread = null;
    private EventReceiverXML m_eventReceiver = null;

    public  static SnmpIH m_SnmpIH=null;
    
    // messages that carry a notice or a NOTICE_ID are queued for sending to CIM
    public void statusUpdate( Message message ){
        
        String n=  message.readNotice();
        
        if (n==null)
        {
            // not a notice and no notice ID: nothing to send
            if (! message.getPayload().containsKey("NOTICE_ID") )
            {
                return;
            }
            else System.out.println("Found Notice_ID");
        }
        else System.out.println("Found Notice");
        // add to queue
        m_statusThread.push( message );
    }    
}
