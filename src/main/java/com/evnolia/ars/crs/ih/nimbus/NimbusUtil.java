package com.evnolia.ars.crs.ih.nimbus;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.crs.ProblemTable;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Utility functions for Nimbus protocols
 */
public class NimbusUtil {

	public static String getServiceCenterURL(ProblemTable problemTable) {
		String productData = problemTable.gets("PRODUCT_SUPPORTING_DATA");
		String centerURL = "";
		final String beforeText = "http://";
		int urlBegin = productData.indexOf(beforeText);
		if (-1 != urlBegin) {
			int urlEnd = urlBegin + beforeText.length();
			while (urlEnd < productData.length() 
					&& !Character.isWhitespace(productData.charAt(urlEnd))) {
				urlEnd++;
			}
			centerURL = productData.substring(urlBegin, urlEnd);
		}
		return centerURL;
	}
	
	/**
	 * With three chunks, about 765 characters are kept at most; anything beyond the third chunk is
	 * dropped.
	 */
	public static String[] getSNMPServiceAction(String problemText, boolean isLongSNMPServiceAction) {
		String[] chunks = new String[3];
		problemText = getSNMPServiceActionText(problemText, isLongSNMPServiceAction);
		fillStringArray(problemText, chunks);
		return chunks;
	}
	
	/**
	 * In long mode the text is cut at "Failing Part:" and then at "Failing Part Location:", so
	 * only the part before both labels survives; otherwise it is returned unchanged.
	 */
	public static String getSNMPServiceActionText(String problemText, boolean isLongSNMPServiceAction) {
		if (isLongSNMPServiceAction) {
			int firstCut = problemText.indexOf("Failing Part:");
			if (-1 != firstCut) problemText = problemText.substring(0, firstCut).trim();
			firstCut = problemText.indexOf("Failing Part Location:");
			if (-1 != firstCut) problemText = problemText.substring(0, firstCut).trim();
		}
		return problemText;
	}
	
	/**
	 * Fills the slots in order: text of 255 characters or fewer goes in whole, and longer text is
	 * cut back to its last space within the first 255. The next chunk starts at that space, so a
	 * 300-character text with its last early space at 250 gives a trimmed 250-character chunk,
	 * then a 50-character chunk that begins with the space, then "".
	 */
	private static void fillStringArray(String problemText, String[] chunks) {
		int chunkIndex = 0;
		int problemTextLength;
		while (0 < (problemTextLength = problemText.length()) && chunkIndex < chunks.length) {
			int chunkEnd = problemTextLength;
			String stringToAdd = problemText;
			if (problemTextLength > 255) {
				chunkEnd = 255;
				stringToAdd = problemText.substring(0, chunkEnd);
				int lastSpace = stringToAdd.lastIndexOf(' ');
				if (-1 != lastSpace) {
					stringToAdd = stringToAdd.substring(0, lastSpace).trim();
					chunkEnd = lastSpace;
				}
			}
			problemText = problemText.substring(chunkEnd);
			chunks[chunkIndex++] = stringToAdd;
			System.out.println("<"+stringToAdd+">");
		}
		// Slots that were not reached are set to "" rather than left null.
		for (int i = chunkIndex; i < chunks.length; ++i) chunks[i] = "";
	}

	/**
	 * Returns the text between "Service Action:" and the following "Supporting SNMP data:", cut
	 * before any "Service Notes:". It logs an error and returns "" when a label or the newline
	 * after "Service Action:" is missing.
	 */
	public static String getSNMPServiceData(ProblemTable problemTable) {
		String productData = problemTable.gets("PRODUCT_SUPPORTING_DATA");
		String serviceAction = "";
		final String beforeText = "Service Action:";
		final String afterText = "Supporting SNMP data:";
		int actionBegin = productData.indexOf(beforeText);
		int actionEnd = productData.indexOf(afterText, actionBegin);
		int postBeforeText = productData.indexOf('\n', actionBegin);
		if (-1 != actionBegin && -1 != postBeforeText && -1 != actionEnd) {
			int beginOffset = 0;
			// If a "Revision Date:" or "Revision:" label occurs before the end of the "Service
			// Action:" line, the rest of that line is skipped; otherwise the text starts right
			// after the label.
			int revisionEntryPos = productData.indexOf("Revision Date:");
			if (-1 == revisionEntryPos) revisionEntryPos = productData.indexOf("Revision:");
			if (-1 != revisionEntryPos && revisionEntryPos < postBeforeText) 
				beginOffset = postBeforeText;
			else beginOffset = actionBegin + beforeText.length();
			serviceAction = productData.substring(beginOffset, actionEnd).trim();

			final String afterText2 = "Service Notes:";			
			int serviceNotesBegin = serviceAction.indexOf(afterText2);
			if (-1 != serviceNotesBegin) serviceAction = serviceAction.substring(0, serviceNotesBegin).trim();
		} else {
			SystemLog.error("Failed to parse PRODUCT_SUPPORTING_DATA");
		}
		return serviceAction;	
	}
	
	/**
	 * Two chunks hold at most about 510 characters of the location.
	 */
	public static String[] getSNMPServiceLocation(String problemText) {
		String[] chunks = new String[2];
		problemText = getSNMPServiceLocationText(problemText);
		fillStringArray(problemText, chunks);
		return chunks;
	}
	
	/**
	 * Takes the text after "Failing Part Location:" up to a later "Failing Part:", or returns ""
	 * when the label is absent.
	 */
	public static String getSNMPServiceLocationText(String problemText) {
		String location = "";
		final String locationText = "Failing Part Location:";
		final String nextText = "Failing Part:";
		int locationPos = problemText.indexOf(locationText);
		if (-1 != locationPos) {
			location = problemText.substring(locationPos + locationText.length()).trim();
			int nextPartPos = location.indexOf(nextText);
			if (-1 != nextPartPos) location = location.substring(0, nextPartPos).trim();
		}
		return location;
	}
	
	public static String[] getSNMPServiceFRU(String problemText) {
		String[] chunks = new String[4];
		problemText = getSNMPServiceFRUText(problemText);
		fillStringArray(problemText, chunks);
		return chunks;
	}
	
	/**
	 * Takes the text after "Failing Part:" up to a later "Failing Part Location:", or returns ""
	 * when the label is absent.
	 */
	public static String getSNMPServiceFRUText(String problemText) {
		String fruName = "";
		final String fruText = "Failing Part:";
		final String nextText = "Failing Part Location:";
		int fruPos = problemText.indexOf(fruText);
		if (-1 != fruPos) {
			fruName = problemText.substring(fruPos + fruText.length()).trim();
			int nextPartPos = fruName.indexOf(nextText);
			if (-1 != nextPartPos) fruName = fruName.substring(0, nextPartPos).trim();
		}
		return fruName;
	}
	
	public static String getSystemIp(ProblemTable problemTable) {
		String systemIP = "0.0.0.0";
		String ipField = problemTable.gets("SYSTEM_IP");
		if (null != ipField) ipField = ipField.trim();
		try {
			if (null != ipField && (ipField = ipField.trim()).length() > 0) {
				InetAddress address = InetAddress.getByName(ipField);
				systemIP = address.getHostAddress();
			}
		} catch (Exception e) {
			SystemLog.error(e);
		}
		return systemIP;
	}
	
	/**
	 * Formats the time as day, month name, year and HH:mm:ss in the default time zone;
	 * milliseconds are not padded, so 5 ms prints as ".5".
	 */
	public static String getEventTime(long timestamp) {
		String[] monthNames = {
			"January",
			"Feburary",
			"March",
			"April",
			"May",
			"June",
			"July",
			"August",
			"September",
			"October",
			"November",
			"December"
		};
		Date eventDate = new Date(timestamp);
		Calendar cal = Calendar.getInstance();
		cal.setTime(eventDate);
		
		String outputDate = new String(zeroFill(cal.get(Calendar.DATE), 2)
			+" "+monthNames[cal.get(Calendar.MONTH)]+" "+cal.get(Calendar.YEAR)
			+" "+zeroFill(cal.get(Calendar.HOUR_OF_DAY), 2)
			+":"+zeroFill(cal.get(Calendar.MINUTE), 2)
			+":"+zeroFill(cal.get(Calendar.SECOND), 2)
			+"."+cal.get(Calendar.MILLISECOND));
		return outputDate;
	}
	
	/**
	 * Writes the lowest length digits from right to left: zeroFill(7,2) is "07" and
	 * zeroFill(123,2) is "23".
	 */
	public static String zeroFill(int data, int length) {
		char[] work = new char[length];
		for (; length-- > 0; data /= 10) work[length] = (char)('0' + data % 10);
		return String.copyValueOf(work);
	}
	
	/**
	 * A non-numeric severity is logged and treated as 1; a number outside 0 to 5 is also
	 * treated as 1. A 4 becomes 5, and every other number passes through.
	 */
	public static int translateSeverity(String severity) {
		int ciSeverity = 1;
		try {
			ciSeverity = Integer.parseInt(severity);
		} catch (Exception e) {
			SystemLog.error(e);
		}
		if (ciSeverity < 0 || ciSeverity > 5) ciSeverity = 1;
		if (ciSeverity == 4) ciSeverity = 5;
		return ciSeverity;
	}

	/**
	 * "Delivered" maps to 7 when OUTBOUND_PROTOCOL is 2 and to 3 otherwise, including when reading
	 * that setting fails; any other status maps to 1.
	 */
	public static int translateStatus(String cdlStatus) {
		int status = 1;
		if (cdlStatus.equals("Delivered")) {
			try {
				if (Settings.get("OUTBOUND_PROTOCOL").getIntValue() == 2) status = 7;
				else status = 3;				
			} catch (ARSException e) {
				status = 3;
				SystemLog.error(e);
			}
		}
		return status;
	}
	
	/**
	 * Consumes five tokens from the caller's tokenizer, using the third and the fifth: "a b 1.3 c
	 * 6" gives "#.1.3.6", and four or fewer tokens give "#.0".
	 */
	public static String getTrapOID(StringTokenizer tokenReader) {
		String trapOID = "#.0";
		if (tokenReader.countTokens() > 4) {
			tokenReader.nextToken();
			tokenReader.nextToken();
			String teOID = tokenReader.nextToken();
			tokenReader.nextToken();
			String tnum = tokenReader.nextToken();
			trapOID = new String("#."+teOID+"."+tnum);
		}
		return trapOID;
	}
}
