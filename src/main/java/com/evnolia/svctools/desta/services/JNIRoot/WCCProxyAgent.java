package com.evnolia.svctools.desta.services.JNIRoot;

/**
 * Base class to be extended by client agents and the agent's proxy.
 *
 */
public abstract class WCCProxyAgent
    extends PrivInterface
    implements WCCServiceNumbers {

    protected WCCProxyAgent(){
    };

    /**
     * The machine where the agent resides.
     */
    protected String m_node = null;

    /**
     *  Request code: KChildDone
     */
    public static final short KChildDone = 101;

    /**
     *  Request code: KGetAgents
     */
    public static final short KGetAgents = 102;

   /**
    * Constructor for creating a proxy.
    * @param       port Port number to connect to.
    * @param       node Node address where the proxied WCC resides.
    * @param       maxTry Maximum number of attempts.
    */
    public WCCProxyAgent(int port, String node, int maxTry) {
       // The node is passed unchanged to the superclass, even when it is null.
       super(KConsumer, port, null, node, maxTry); // interface type 2: proxy
       // With a null node, m_node keeps its null default.
       if (node != null) // Make sure no null string is passed.
          m_node = node;
    }

   /**
    * Constructor for creating a proxy without a maximum number of attempts.
    * @param       port Port number to connect to.
    * @param       node Node address where the proxied WCC resides.
    */
    public WCCProxyAgent(int port, String node) {
        super(KConsumer, port, null, node); // interface type 2: proxy
        if (node != null) // Make sure no null string is passed.
            m_node = node;
    }

    /**
     * Method to return the port at which an agent resides.
     *
     * @return port number. or -1 for failure.
     */
    protected int getAgentPort() {
        // Stays -1 if the exchange reports failure, no integer buffer is present, or anything
        // throws. Exceptions are printed, not rethrown.
        int rval = -1;
        try {
            if (GetPckAndIntData() == true) {
                // The port is taken from the first received integer.
                if (m_ribuf != null)
                    rval = m_ribuf[0];
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return rval;
    }

    public abstract boolean unitTest( String[] args );
}
