package com.evnolia.ars.crs;

import com.evnolia.ars.SubstitutionEngine;
import com.evnolia.ars.SubstitutionProvider;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SupportingData extends SubstitutionEngine
   implements SubstitutionProvider
{
   public SupportingData( Notifications notifications )
      throws FileNotFoundException
   {
      super( "supportingData", "html/supportingData.htm", false );

      // The object is its own provider. m_notifications is assigned only after registerProvider
      // returns.
      registerProvider( this );

      m_notifications = notifications;

   } // end of SupportingData()


   /***************************************************************************
   * Returns an enumeration of the placeholders which this Provider provides
   */
   public Enumeration placeholders()
   {
      Vector vec = new Vector();
      // The only placeholder, under the same name passed to the superclass.
      vec.addElement( new String( "supportingData" ) );
      return vec.elements();
   } // end of placeholders()

   /***************************************************************************
    * Called from the engine when a placeholder has been encountered in the
    * data stream.  It is called once for each instance of a particular
    * placeholder.
    */
    public String substitutePlaceholder(String placeholder, Hashtable vars)
    {
       // Missing id or type entries are passed on as null.
       return m_notifications.displaySupportingData(
                                           (String)vars.get( "id" ),
                                           (String)vars.get( "type" ) );
    } // end of substitutePlaceholder

    /***************************************************************************
    * Returns an enumeration of the anchors which this Provider provides
    */
    public Enumeration anchors()
    {
       // There are no anchors: this returns null rather than an empty enumeration, and
       // substituteAnchor likewise returns null.
       return null;
    } // end of anchors()

    /***************************************************************************
    * Called from the engine when an anchor has been encountered in the data
    * stream.  It is called once for each instance of a particular anchor.
    * The implementer needs to call activateHref(...) to provide the specific
    * HREF.
    */
    public String substituteAnchor(String anchor, Hashtable vars)
    {
       return null;
    } // end of substituteAnchor()


   private Notifications  m_notifications;
}
