/*
 * Decodes form-encoded text: '+' becomes a space and each %XX becomes the character with that byte
 * value, one char per byte with no multi-byte grouping.
 */
package com.evnolia.ars.http;

public class URLDecoder
{
	public static String decode( String inStr )
	{
		int pos = 0;
		int start = 0;
		StringBuffer ret = new StringBuffer( inStr.length( ));
		String tmpStr = inStr;
		Short tmpByte = null;

		tmpStr = tmpStr.replace( '+', ' ');
		
		// A short or bad escape gives '?' and skips up to two following characters. For example, a
		// trailing %4 yields ?, and start is clamped to the length.
		for( pos = tmpStr.indexOf( "%" ); pos > -1; pos = tmpStr.indexOf( "%", start ))
		{
			ret.append( tmpStr.substring( start, pos ));
			start = pos + 1;

			// Get the two hex digits after the %
			char tmp = 0;

			try
			{
				String tmpVal = tmpStr.substring( start, start + 2 );
				tmpByte = Short.valueOf( tmpVal, 16 );
				tmp = (char) ( tmpByte.byteValue( ) & 0xFF );
			}
			catch( Exception e )
			{
				tmp = '?';
			}

				ret.append( Character.valueOf( tmp ));
			start = Math.min( start + 2, tmpStr.length( ));
		}

		ret.append( tmpStr.substring( start ));
		return( ret.toString( ));
	}
}
