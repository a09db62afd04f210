/*
 * Builds the CRS control web page on an InstrumentPage: the constructor registers each indicator
 * and button with its initial value, then calls addDone. Other code refreshes the page through the
 * public inc and set methods, which write new values into the stored indicators. Each button
 * callback writes an audit record and returns the page to show next. A null return means the
 * callback has already written an error page into the response. Restart, stop and XE
 * initialization act only when the IM7INIT_INPROGRESS setting is "0"; otherwise the user is sent
 * back to the control page.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.InstrumentPage;
import com.evnolia.ars.crs.ih.cim.CimIH;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.logging.AuditUser;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.SettingFile;
import com.evnolia.ars.settings.Settings;

import java.io.FileNotFoundException;
import java.util.Hashtable;

/** 
 This is the web page controlling the CRS. 
 It is built on class InstrumentPage in package com.evnolia.ars.
*/

public class CRScontrol{
  public CRScontrol() throws FileNotFoundException
  {
    InstrumentPage ip = new InstrumentPage("user/control", "html/control.htm");
      // Now add the indicators and control buttons:
      m_problems = ip.addCounterIndicator("PROBLEMS");
      m_trapRate = ip.addTextIndicator("TRAPRATE", getTrapRate());
      m_heartbeats = ip.addCounterIndicator("HEARTBEATS");
      m_reporting = ip.addTextIndicator("REPORTING",  getReportingStateString());
    m_xe = ip.addTextIndicator("XE_STATE", getXEstateString());
    m_xe_primed = ip.addTextIndicator("XE_PRIMED",getXEprimedString());
      m_newFiles = ip.addTextIndicator("NEW_FILES", getNewFileStateString());
      m_alerts = ip.addTextIndicator("ALERTS", getAlertCountString());
      m_im7init = ip.addTextIndicator("IM7INIT_INPROGRESS", getIm7Init());
      ip.addControlButton("RESTART_BUTTON", new RestartButton());
      ip.addControlButton("STOP_BUTTON", new StopButton());
      ip.addToggleButton("REPORTING_BUTTON", new ReportingButton(), "REPORTING_BUTTON");
      ip.addControlButton("USE_FILES_BUTTON", new UseFilesButton());
    ip.addControlButton("INIT_XE_BUTTON", new InitXEbutton());
      ip.addControlButton("CLEAR_BUTTON", new ClearButton());
      ip.addDone();
  }
  
    public String getIm7Init()
	{
	  // Reads the value through SettingFile, while the buttons check the same key through
	  // Settings.get.
	  return SettingFile.getProperty("IM7INIT_INPROGRESS");
	  }

     public void setIm7Init()
	{
	    m_im7init.change(getIm7Init());
	  }


    public void incProblems()					{ m_problems.incrementVal(); }
    public void incHeartbeats()					{ m_heartbeats.incrementVal(); }

    private class InitXEbutton implements InstrumentPage.CallBack
	{
		InitXEbutton(){}
		public String act(Hashtable vars , HttpResponse r)
		{
			try {
			// An absent plug-in (plugXE null) throws NullPointerException here, which the catch
			// turns into the failure page. If initialization is in progress, nothing runs and the
			// user is still redirected.
			if (CimIH.plugXE.exists() &&
			Settings.get("IM7INIT_INPROGRESS").getStringValue().equalsIgnoreCase("0")) {
				CimIH.plugXE.initXE();
				AuditUser.write(vars , "successfully pushed Initialize Insight Manager button");
				}
    			return "redirectControl.htm";
    		}
		catch (Exception e)
		{
		// Any failure is audited and produces an HTML error page in r. Returning null tells the
		// page not to redirect.
		AuditUser.write(vars , "failure when pushed Initialize Insight Manager button");
		String errMsg = "Insight Manager initialization failed";
			r.addLine("<HTML><HEAD>" +
				"<TITLE>" + errMsg +
			"</TITLE></HEAD>");
		r.addLine("<BODY><H1>" + errMsg + "</H1>");
			r.addLine(e.toString());
			return null;
			}
	    }

		public String getValue(){return null;}
   }

    private String getXEstateString()
    {
    	try
	{
		// When plugXE is null, the NullPointerException is caught and the unlocalized "no XE on
		// system" text is returned.
		if (CimIH.plugXE.exists())
    		{
        		return ("XE_EXISTS");
			}
		}
		catch (NullPointerException e)
		{
		// no plug-in XE on this system
		}
		    return ("no XE on system");
    }

    private String getAlertCountString()
    {
        return (Integer.toString(Outbound.getAlertCount()));
    }

    public void setAlertCount(int alertCount)
    {
        m_alerts.change(Integer.toString(alertCount));
    }

    private class ClearButton implements InstrumentPage.CallBack
    {
        ClearButton()	{}
  
        public String act( Hashtable vars ,HttpResponse r)
        { 
	AuditUser.write(vars, "pushed Clear Alerts button");
	Outbound.clearAlertCount();
    return "redirectControl.htm";

	}

	public String getValue() { return null; }
    }

    private String getXEprimedString()
    {
	try
	{
	    // There are three outcomes. With no plug-in, the result is an empty string. If primed()
	    // throws, the error is logged and the localized failure text is returned. Otherwise the
	    // result is the localized initialized or not-initialized text.
	    if (CimIH.plugXE.exists())
	    {
        	try
        	{
        	    if(CimIH.plugXE.primed())
        	    {
			    return (CRSmain.translator.localize("XE_INITIALIZED"));
        	    }
        	    else
        	    {
			    return (CRSmain.translator.localize("XE_NOT_INITIALIZED"));
        	    }
        	}
        	catch(Exception e)
        	{
        	    SystemLog.error(CRSmain.translator.localize1("XE_PRIMED_FAIL", e.toString()));
		    return (CRSmain.translator.localize("XE_PRIMED_FAIL_TEXT"));
        	}
	    }
	}
	catch (NullPointerException e)
	{
	    // no plug-in XE on this system
	}
	return ("");
    }

    /* refreshes the XE initialized text on the CRS web page. */
    public void setXEprimedText()
    {
        m_xe_primed.change(getXEprimedString());
	}

    private String getNewFileStateString()
    {
        try
        {
            return (Settings.get("NEW_FILES").getStringValue());
        }
        catch (ARSException e)
        {
	    // If the setting cannot be read, the exception text is shown in the indicator in place of
	    // the value.
	    return (e.toString());
        }
    }

    public void showNewFilesButton(boolean s)
    {
        m_newFiles.change(s ? "true" : "false");
    }

    private class RestartButton implements InstrumentPage.CallBack
    {
        RestartButton()	{}
  
        public String act( Hashtable vars ,HttpResponse r)
        { 
		try
		{
		// Any exception, including a failed settings lookup, is swallowed. The result is a
		// redirect with no audit record and no restart.
		if (Settings.get("IM7INIT_INPROGRESS").getStringValue().equals("0")) {
			    AuditUser.write(vars, "pushed restart button");
			    Inbound.stop();
			    return "restart.htm";
		}
		}
		catch(Exception e)
		{
		}

		return "redirectControl.htm";
		}

	public String getValue() { return null; }

    }

    private class StopButton implements InstrumentPage.CallBack
    {
        StopButton()	{}
        public String act( Hashtable vars , HttpResponse r)
        { 
		try
		{
		if (Settings.get("IM7INIT_INPROGRESS").getStringValue().equals("0")) {
			    // record who is stopping
			AuditUser.write(vars, "pushed stop button");
			// The stop is marked as service-initiated before shutDown runs. Exceptions fall
			// through to the control page without shutting down.
			ServiceManager.setStoppedByService();
			CRSmain.shutDown("User shutdown");

    		return "shutdown.htm";
    		}
		}
		catch(Exception e)
		{
		}
    	return "redirectControl.htm";
	}

	public String getValue() { return null; }

    }

    private class UseFilesButton implements InstrumentPage.CallBack
    {
	UseFilesButton(){}
	
	public String act(Hashtable vars , HttpResponse r)
	{

	    // The audit record is written before the attempt, so it appears even if installFiles
	    // fails. The failure is only logged to the system log.
	    AuditUser.write(vars, "pushed use new files button");
	    try
	    {
		CRSmain.fileManager.installFiles();
	    }
	    catch (Exception e)
	    {
		SystemLog.error(e);
	    }
	    return "redirectControl.htm";
	}

	public String getValue() {return null;}

    }

    /**
     * The initial trap rate is always "0". Real values arrive later through setTrapRate.
     */
    private String getTrapRate() { return ("0"); }

    public void setTrapRate(String trapRate)
    {
        m_trapRate.change(trapRate);
    }

    private class ReportingButton implements InstrumentPage.CallBack
    {
        ReportingButton()
        {
        }

        public String act( Hashtable vars ,HttpResponse r)
        {
	    
	    // toggle sending state
	    SenderThread.toggleEnabledState();
	    // The state is read after the toggle, so the indicator text, the audit word and the
	    // heartbeat all reflect the new state. For example, if reporting was enabled, it is now
	    // disabled and the audit says "disabled reporting".
	    boolean reportingOn = SenderThread.getEnabledState();

	    // update the state value on the web page and send a forced heartbeat
	    m_reporting.change(getReportingStateString());
	    CRSmain.hbSender.sendForcedHeartbeat();
		
	    String audit = reportingOn ? "enabled" : "disabled";
	    AuditUser.write(vars, audit + " reporting");

	    return "redirectControl.htm";
	}

	public String getValue() 
	{ 
	    // The button label names the action opposite to the current state: "Stop reporting" while
	    // reporting is enabled.
	    return (SenderThread.getEnabledState() ? "Stop reporting" : "Start reporting"); 
	}
    }

    private String getReportingStateString()
    {
        return (CRSmain.translator.localize(SenderThread.getEnabledState() ? "REPORTING_ENABLED" : "REPORTING_DISABLED" ));
    }

  
    /////////////////////////////////////////////////////  
    /////////////// member data
    /////////////////////////////////////////////////////
  private InstrumentPage.TextIndicator m_im7init;
  private InstrumentPage.CounterIndicator m_problems;
  private InstrumentPage.CounterIndicator m_heartbeats;
  private InstrumentPage.TextIndicator  m_xe;
  private InstrumentPage.TextIndicator  m_alerts;
  private InstrumentPage.TextIndicator m_xe_primed;
  private InstrumentPage.TextIndicator  m_newFiles;
  private InstrumentPage.TextIndicator   m_trapRate;
  private InstrumentPage.TextIndicator   m_reporting;
  
}
