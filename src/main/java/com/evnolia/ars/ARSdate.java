package com.evnolia.ars;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.util.DateParser;
import org.w3c.util.InvalidDateException;

/** 
 *  This class contains the details needed to mnipulate dates for ARS.
 *   The CIM host sends and recieves ARS dates which are time in ms since
 *   the epoch.  Other programs (including Java) use string based date
 *   representations.  These methods translate the dates between the two
 *   formats.  In each case, a new date object must be creted using the 
 *   base constructor, and then methods are used to acquire or set the 
 *   time.
 *   In cases where date validity is in question, you should call 
 *   theDate to see of there is a valid date.
 */ 
public class ARSdate
{
    /**
     * Base constructor.
     */
    public ARSdate( Date dt )
    {
	// If dt is null or setTime throws, the calendar keeps the current time from its creation. Only
	// theDate shows whether a real date was set.
	try
	    {
		m_calendar.setTime( dt );
		m_dateSet = true;
	    }
	catch( Exception e )
	    {
	    }
    }
    
    /**
     * Another constructor.
     */
    public ARSdate( String dt )
    {
	// attempt int to ms translation
	try {
	    // Three forms are tried in turn: milliseconds since the epoch, then an ISO 8601 string,
	    // then MM/dd/yyyy with and without seconds. A string that parses as a long is always taken
	    // as milliseconds.
	    long timeInMS = Long.parseLong( dt );
	    m_calendar.setTime( new Date( timeInMS ) );
	    m_dateSet = true;
	} catch (NumberFormatException nfe) {
        // it was not an integer
        // so try an parse of the string
        try {
            Date internalDate = DateParser.parse(dt);
            m_calendar.setTime(internalDate);
            m_dateSet = true;
        } catch (InvalidDateException ide) {
            // attempt a mm/dd/yy format with seconds and then no seconds
            SimpleDateFormat secondsFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            SimpleDateFormat minutesFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            // work with a movable pointer in the string
            ParsePosition pos = new ParsePosition(0);
            Date formattedDate = new Date();
            // try with seconds first
            try {
                formattedDate = secondsFormatter.parse(dt,pos);
            } catch (NumberFormatException nfe2) {
                // ignore
                return;
            }
            // A failed parse returns null and leaves pos at 0, so the minutes pattern starts again
            // from the beginning.
            if (formattedDate == null) {
                try {
                    formattedDate = minutesFormatter.parse(dt,pos);   
                } catch (NumberFormatException nfe2) {
                    // ignore
                    return;
                }
            }
            // When no format matches, the calendar keeps the current time.
            if (formattedDate == null) {
                // still no date
                return;
            }
            // still here ... try to set    
            try {
                m_calendar.setTime(formattedDate);
                m_dateSet = true;
            } catch (Exception e2) {
                return;
            }
        }
	}
    }
    
    /**
     * Get a formatted date string.  In this case, we expect the date to be
     * in the form MM/DD/YYYY HH:MM:SS.
     */
    public String toFormatted( )
    {
	
	// Calendar.MONTH is zero based, hence the +1. For example, 5 March 2009 14:07:02 gives
	// "03/05/2009 14:07:02".
	return formatNumberForDates( m_calendar.get( Calendar.MONTH ) + 1 ) + "/" +
				    formatNumberForDates( m_calendar.get( Calendar.DATE ) ) + "/" +
				    formatNumberForDates( m_calendar.get( Calendar.YEAR ) ) + " " +
				    formatNumberForDates( m_calendar.get( Calendar.HOUR_OF_DAY ) ) + ":" +
				    formatNumberForDates( m_calendar.get( Calendar.MINUTE ) ) + ":" + 
				    formatNumberForDates( m_calendar.get( Calendar.SECOND ) );
    }
    
    
    
    /**
     * Return the ARS compatible version of time.  alwasy returns the long.
     */
    public String toInternal( )
    {
	final String MAX_PADDING = "0000000000000";
	
	String theTime  =  Long.toString( m_calendar.getTime().getTime() );
	// Left pads to 13 digits, so a time of "98765" gets 8 zeros. A value of 13 or more digits gets
	// no padding.
	int    padLength =  Math.min( MAX_PADDING.length(), theTime.length() );
	String padding   =  MAX_PADDING.substring( padLength );
	
	theTime = padding + theTime;

	return theTime;	
    }

    
    
    /**
     * Return iso 8601
     */	
    public String toISO8601string( )
    {
		return DateParser.getIsoDate( m_calendar.getTime() );
    }

    
    
    /**
     * Get a valid date to be used (or not) elsewhere.  Check value to see that is valid: null
     * when no date was set.
     */
    public Date theDate()
    {		
	return m_dateSet ? m_calendar.getTime() : null;
    }
    
    
    
    /**
     * Private content
     */
    private String formatNumberForDates( int theNum )
    {
	// Pads single digits to two. Larger values, such as the year, are left as they are.
	String str = "";
	
	if ( theNum < 10 )
	    {
		str = "0" + new Integer( theNum ).toString();
	    }
	else
	    str = new Integer( theNum ).toString();
	
	return str;
    }
    
    
    
    /**
     * Private content
     */
    private Calendar m_calendar     	= Calendar.getInstance(); /** used for date/time stuff. */
    private boolean  m_dateSet      	= false; /** true once a date was set. */
}
