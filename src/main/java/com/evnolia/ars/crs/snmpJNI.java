/*
 * Wraps a native SNMP trap listener behind a single instance whose state lives in static fields.
 * start reads the MONITOR_SNMP setting and, once subscribe has supplied a receiver, launches a
 * monitor thread. That thread runs a native thread blocked in registerListener, starts it again
 * each time it ends until a stop is pending, and every second pushes getTrapRate to
 * CRSmain.control. receiveTrap logs each trap and forwards it to the receiver only while the
 * listener is started and no stop is pending. stop tells the receiver, marks the stop as pending
 * and calls releaseListener.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.crs.ih.snmp.SnmpIH;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.plugins.PluginManager;
import com.evnolia.ars.settings.DWORDSetting;

import java.util.logging.Logger;

public class snmpJNI {

    /**
     * The outer loop starts a new native thread whenever the previous one has ended, until a stop
     * is requested.
     */
    private class SNMPMonitorThread extends Thread {
        SNMPMonitorThread() {
            // nothing to initialize yet
        }

        @Override
        public void run() {
			this.setName("SNMPMonitorThread");

			while(!m_stopPending) {
				SystemLog.logger.info("Native SNMP trap Monitor thread starting");
				m_listenerStarted = true;

                m_nativeThread = snmpJNI.this.new NativeThread();
	            m_nativeThread.start();

                // The one-second sleep sets both how often the rate is updated and how quickly a
                // requested stop is noticed.
                while(m_nativeThread.isAlive() && !m_stopPending){
                    CRSmain.control.setTrapRate(Integer.toString(snmpJNI.this.getTrapRate()));
                    try{
                        Thread.sleep(1000);
                    }
                    catch(Exception e){}
                }
			}

            // These flags are cleared on exit, so a later start finds no listener running and can
            // launch a new monitor.
            m_stopPending = false;
			m_listenerStarted = false;
            m_ready = false;
        }
    }

    private class NativeThread extends Thread {
        NativeThread() {}

        @Override
        public void run() {
			this.setName("SNMPNativeThread");
			SystemLog.logger.info("Native SNMP trap listener thread starting");
			// This is set again because the monitor may have restarted this thread after a
			// previous listener returned.
			m_listenerStarted = true;

			// The filter is set up before registering, because registerListener does not return
			// while the listener runs.
			m_SnmpIH.initJNIFilter();
			snmpJNI.this.registerListener(false);

			// we get here when the native listener returns
			m_listenerStarted = false;

			SystemLog.logger.info("Native SNMP trap listener released");
		}
    }

	public boolean isListening(){
		return m_listenerStarted;
	}

    private snmpJNI(){
        // nothing to initialize yet
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static snmpJNI getInstance(){
		if (m_this == null) {
			m_this = new snmpJNI();
		}
		return m_this;
	}

	public synchronized void start() throws ARSException {
        // This is set before anything else, so a subscribe that comes later can trigger the
        // launch.
        m_ready = true;
		m_SnmpIH = (SnmpIH) PluginManager.getPlugin("com.evnolia.ars.crs.ih.snmp.SnmpIH");

		m_monitorSNMP = new DWORDSetting("MONITOR_SNMP", false, 1, 0, 1);
		m_monitorFlag = m_monitorSNMP.getIntValue() > 0;

		if(m_monitorFlag){
			// Nothing is launched until subscribe() has set a receiver. A MONITOR_SNMP value of 0
			// stops the listener instead.
			// A monitor told to stop ends within a second; it is awaited, so a start right after a
			// stop still launches the listener.
			if (m_stopPending && m_listenerThread != null)
				try { m_listenerThread.join(); } catch (InterruptedException e) {}
			// Launches only when no listener is marked started, no monitor is alive and a receiver
			// exists.
			if(!m_listenerStarted && (m_listenerThread == null || !m_listenerThread.isAlive()) && (m_listener != null)){
				// Clearing the stop flag first prevents the new monitor from exiting on its first
				// check.
				m_stopPending = false;
				// Marking the listener started before the thread runs makes a repeated start,
				// which is synchronized, skip the launch.
				m_listenerStarted = true;
				m_listenerThread = new SNMPMonitorThread();
				m_listenerThread.start();
			}
		}
        else
            stop();
    }

    /**
     * Does nothing unless a listener is marked started. When the monitor is still alive, it clears
     * the started flag itself once it exits.
     */
    public synchronized void stop(){
        if(this.m_listenerStarted){
            this.m_listener.listenerStopped();
			if(!m_listenerThread.isAlive())
				m_listenerStarted = false;

            this.m_stopPending = true;

            releaseListener();
    	}
    }

    /**
     * These are implemented in native code, which must be loaded before any of them is called.
     */
    protected native void registerListener(boolean trapOkFlag);
    protected native void releaseListener();
    public native String gethostbyaddr(String ipAddress);
    public native void registerTrap(String trapOid);
    public native void freeOidTree();
    public native int getTrapRate();

    /**
     * The log line mentions a relay when the sending address differs from the trap's own address.
     */
    protected void receiveTrap( String srcip, String host, String ip, String communityName, String enterpriseOID, int genericType, int specificType, int timeStamp, String[] varBinds ) throws Exception {
		if (srcip.equalsIgnoreCase(ip))
        m_tracer.fine( "Received trap from " + host
                           + " community: " + communityName
                           + " Generic: " + Integer.toString(genericType)
                           + " Specific: " + Integer.toString(specificType));
		else
	        m_tracer.fine( "Received trap from " + srcip + " on behalf of " + host
		                   + " community: " + communityName
		                   + " Generic: " + Integer.toString(genericType)
		                   + " Specific: " + Integer.toString(specificType));

        // Traps that arrive with no receiver, or while stopping, are logged and dropped.
        if (m_listener != null && this.m_listenerStarted && !this.m_stopPending)
            m_listener.receiveTrap( srcip, host, ip, communityName, enterpriseOID, genericType, specificType, timeStamp, varBinds );
		else
			SystemLog.logger.info("No trap subscriber or listener stopped or stop pending when trap received.");
    }

	/**
	 * Replaces any earlier receiver, and if start has already run without launching, it launches
	 * now.
	 */
	public synchronized void subscribe(SnmpTrapReceiver receiver) throws ARSException {
		m_listener = receiver;
		if (m_ready && !m_listenerStarted)
			start();
	}

	/**
	 * All state is static, so it is shared by the single instance and by both inner threads.
	 */
	private static SNMPMonitorThread m_listenerThread = null;
	private static SnmpTrapReceiver m_listener;
	private static DWORDSetting m_monitorSNMP;

	private static Logger m_tracer = Trace.getTracer("TRACE_SNMP");

	private static boolean m_ready = false;
	/**
	 * The two volatile flags are read by the monitor and native threads outside any synchronized
	 * block.
	 */
	private static volatile boolean m_listenerStarted = false;
	private static boolean m_monitorFlag = true;
    private static volatile boolean m_stopPending = false;

	private static snmpJNI m_this = null;
    private static NativeThread m_nativeThread = null;

    private static SnmpIH m_SnmpIH = null;
}
