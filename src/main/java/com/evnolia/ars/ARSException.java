package com.evnolia.ars;

/** 
 * ARSException is for exceptions that have simple descriptive strings.
 * <p>
 *
 * @see Exception
 */
public class ARSException extends Exception
{

   /**
    * Kept fixed so serialized exceptions stay readable across builds of this class. The static
    * handler is not part of the serialized state; only the resolved text is.
    */
   private static final long serialVersionUID = -22906193839706616L;

   /** 
    * Constructor
    * @param s an error string
    */
   public ARSException( String s )
   {
      // The raw key goes to Exception, but getMessage and toString both return the localized text
      // resolved next. That text is fixed here, so setting a handler later does not change
      // exceptions that already exist.
      super( s );
      m_localized = getLocal( s );
      return;
   }


   /**
    * Constructor
    * @param s an error string
    * @param x something to print
    */
   public ARSException( String s, Object x )
   {
      super( s );
      m_localized = getLocal1( s, x );
      return;
   }


   /**
    * Constructor
    * @param s an error string
    * @param x something to print
    * @param y something to print
    */
   public ARSException( String s, Object x, Object y )
   {
      super( s );
      m_localized = getLocal2( s, x, y );
      return;
   }

   
   /**
    * Constructor
    * @param s an error string
    * @param x something to print
    * @param y something to print
    * @param z something to print
    */
   public ARSException( String s, Object x, Object y, Object z )
   {
      super( s );
      m_localized = getLocal3( s, x, y, z );
      return;
   }


   /**
    * Constructor
    * @param s an error string
    * @param x something to print
    * @param y something to print
    * @param z something to print
    * @param w something to print
    */
   public ARSException( String s, Object x, Object y, Object z, Object w )
   {
      super( s );
      m_localized = getLocal4( s, x, y, z, w );
      return;
   }


   /**
    * Set a LocalizedString as a static for use in all ARSException created.
    * @param s the string handler object.
    */
   public static void setLocalizedHandler( LocalizedString s ) { m_s  = s; }


   /**
    * Get a LocalizedString handler
    * @return the handler.
    */
   public static LocalizedString getLocalizedHandler( ) { return m_s; }


   /** 
    * Print the exceptions
    * @return a string representation of the exception
    */
   public String toString( ) { return m_localized; }


   /**
    * Return the message 
    */
   public String getMessage( )
   {
	   // Overridden so callers and log output see the localized text, not the key passed to super.
	   return m_localized;
   }
   /** 
    * get a localized string version of s.
    * @param s an error string
    *
    * @return a string representation of the string
    */
   public static String getLocal( String s )
   {
      // Without a handler the key is returned unchanged.
      if ( m_s != null )
         return m_s.localize( s );
      return s;
   }
   
   
   /**
    * get a localized string version of s.
    * Using x as the parameter
    * @param s an error string
    * @param x the parameter
    * @return a string representation of the string
    */
   private String getLocal1( String s, Object x )
   {
       // getLocal1 to getLocal4 only pack their arguments, in order, into an array for
       // getLocalArgs.
       Object [] obj =  new Object[1];
       obj[0] = x;
       
       return getLocalArgs( s, obj );
   }
   
   
   
   /**
    * get a localized string version of s.
    * Using x, y as arguments
    * @param s an error string
    * @param x the first argument
    * @param y the second argument
    * @return a string representation of the string
    */
   private String getLocal2( String s, Object x, Object y )
   {
       Object [] obj =  new Object[2];
       obj[0] = x;
       obj[1] = y;
       
       return getLocalArgs( s, obj );
   }
   
   
   
   /**
    * get a localized string version of s.
    * Using x, y, z as arguments
    * @param s an error string
    * @param x the first argument
    * @param y the second argument
    * @param z the third argument
    * @return a string representation of the string
    */
   private String getLocal3( String s, Object x, Object y, Object z )
   {
       Object [] obj =  new Object[3];
       obj[0] = x;
       obj[1] = y;
       obj[2] = z;
       
       return getLocalArgs( s, obj );
   }
   
   
   
   /**
    * get a localized string version of s.
    * Using x, y, z, w as arguments
    * @param s an error string
    * @param x the first argument
    * @param y the second argument
    * @param z the third argument
    * @param w the fourth
    * @return a string representation of the string
    */
   private String getLocal4( String s, Object x, Object y, Object z, Object w )
   {
       Object [] obj =  new Object[4];
       obj[0] = x;
       obj[1] = y;
       obj[2] = z;
       obj[3] = w;
       
       return getLocalArgs( s, obj );
   }
   
   
   
   /**
    * get a localized string version of s.
    * parse
    * @return a string representation of the string
    */
   private String getLocalArgs( String s, Object [] obj )
   {
       // With a handler, formatting the key and its arguments is left entirely to it.
       if( m_s != null )
          return m_s.getFormattedString( s, obj );
          
       // The fallback without a handler is the key followed by each argument, space separated. For
       // example, "ERR_OPEN" with 3 and "x" gives "ERR_OPEN 3 x". Here every argument must be
       // non-null, since toString is called on it.
       StringBuffer sb =  new StringBuffer( s );
                  
       for( int i=0; i < obj.length; i++ )
          sb.append( " " + obj[i].toString() );
       
       return sb.toString();
   }
   
   
   
   /**
    * One handler is shared by every ARSexception in the process. Set it before exceptions are
    * built, because the text is resolved in the constructor.
    */
   private static LocalizedString   m_s             = null;  /** the handler **/
   private String                   m_localized    = null;  /** the local string **/
}
