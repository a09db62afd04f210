/*
 * Backs a settings page: the constructor records which setting names the page may change and
 * registers the object as its own substitution provider. processHttp stores submitted values for
 * those names before handing the request to SubstitutionEngine, and each placeholder is filled
 * with the setting's current string value. No anchors are ever added, so anchors() is empty and
 * substituteAnchor returns null.
 */
package com.evnolia.ars;

import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Setting;
import com.evnolia.ars.settings.Settings;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class ConfigWizard
	extends SubstitutionEngine
	implements SubstitutionProvider
{
	//
	//  protected member data
	protected Vector<String> m_placeholders = new Vector<String>();
	protected Vector m_anchors = new Vector();
	
	//
	//  public constructor
	public ConfigWizard( String url, String htmlFileName, String settings[] )
       throws FileNotFoundException
    {
       super( url, htmlFileName, true );
       for( int i=0; i < settings.length; i++ )
       {
          m_placeholders.addElement( settings[i] );
       }
       registerProvider( this );
    }

    //
    //  interface overrides
	public HttpResponse processHttp(Hashtable<String, String> vars) 
			throws Exception
	{
       Enumeration e = vars.keys();
       while( e.hasMoreElements() )
       {
          String settingName = (String)e.nextElement();
          // Form fields not named in the constructor are ignored here.
          if( !m_placeholders.contains( settingName ) )
          {
             continue;
          }
          Setting setting = Settings.get( settingName );
          if( setting != null )
          {
             String newValue = vars.get( settingName );
             // Case-insensitive, so changing only letter case neither stores the value nor sets
             // RESTART_REQUIRED.
             if( !setting.getStringValue().equalsIgnoreCase( newValue ) )
             {
                setting.setValue( newValue );
                Settings.get( ARSdefs.RESTART_REQUIRED ).setValue( 1 ); 
             }
          }
       }
  	   return super.processHttp(vars);
	}

	public Enumeration placeholders()
	{
		return m_placeholders.elements();
	}
    
	public Enumeration anchors()
	{
	    return m_anchors.elements();
    }
	
	public String substitutePlaceholder( String placeholder, Hashtable vars )
	{
       try
       {
          return Settings.get( placeholder ).getStringValue();
       }
       catch( Exception e )
       {
          SystemLog.error( e );
       }
       // Any exception reading the setting is logged and this marker text is inserted instead.
       return "??subst failed";
	}
    
	public String substituteAnchor( String anchor, Hashtable vars )
	{
		return null;
	}
}
