/*
 * Sends incident reports to an ISEE client connection from a worker thread, while the calling
 * thread enforces a timeout. A caller builds a sender and then calls postFormTimed or isV5Client.
 * Either call stores the message in m_msg, starts this thread and waits up to MAX_WAIT; run then
 * calls postForm, which opens a connection in init, adds partner data and picks a submit call by
 * the proxied flag and the client version. In central-server mode the static s_cisee holds one
 * connection that is shared across instances and reused while it stays connected; otherwise each
 * send opens and closes its own connection. For proxied incidents on the older path, marker files
 * under the knownSystems directory record registration and entitlement, so those submissions are
 * made only when a marker is missing or its contract data differs. Each instance is a Thread and
 * can be started only once, so it serves a single timed operation.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.Util;
import com.evnolia.ars.crs.managedentities.OsemDefaultManagedEntity;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.settings.Settings;
import com.hp.svctools.WCCProxyClient.DefaultISEE;
import com.hp.svctools.WCCProxyClient.ISEE;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;

public class ISEESender extends Thread {
	// these are here to turn off old callout
	private boolean m_iseeV3Only = false;
	private static Logger m_tracer = Trace.getTracer("TRACE_ISEE");

	/**
	 * Connection shared by every instance built with centralServer true. init sets it, and it is
	 * cleared after a failure, a timeout, a null submit result or cleanup, so the next central
	 * init reconnects.
	 */
	private static ISEE s_cisee = null;
	/**
	 * Connection for the current send: either the same object as s_cisee, or a private connection
	 * that postForm closes after the send.
	 */
	private ISEE m_isee = null;
	/**
	 * new String() gives each instance its own lock object. The worker thread and the timing
	 * thread both lock it before they close or clear m_isee.
	 */
	private String m_iseeLock = new String();
	/**
	 * Result of postForm, written by the worker thread and returned by doTimedOperation after the
	 * wait ends.
	 */
	private String m_results = null;
	private String m_hostName = null;
	private ISEEmessage m_msg = null;
	/**
	 * Exception from the worker thread, rethrown on the calling thread. run wraps any other
	 * Throwable so this is always an Exception.
	 */
	private Exception m_timedException = null;

	/**
	 * Set under this object's monitor in run's finally block. If it is still false when liteWait
	 * returns, doTimedOperation treats the worker as hung.
	 */
	private boolean m_timedDone = false;
	/**
	 * Root of the marker tree. Each marker path is this root, an encoded directory name, "/", and
	 * an encoded file name.
	 */
	private static String msDirectory = EnvironmentInfo.root
			+ "/knownSystems/";
	/**
	 * Milliseconds: 180000 is three minutes, polled in 2000 ms slices, so liteWait waits at most
	 * 90 times.
	 */
	private static final int MAX_WAIT = 180000;

	private boolean m_centralServer;
	private boolean m_keepOption = true;

	/**
	 * Reads two settings. If either read fails, the error is logged and the default stays: keep
	 * option true, V3-only false.
	 */
	public ISEESender(String hostName, boolean centralServer) {
		m_hostName = hostName;
		m_centralServer = centralServer;
		setName("ISEESender");
		try {
			m_keepOption = Settings.get("ISEE_KEEPOPTION").getIntValue() == 1;
		} catch (Exception e) {
			SystemLog.error(e);
		}
		// If 1, use V3 only
		try {
			m_iseeV3Only = Settings.get("ISEE_CONNECTION_TYPE").getIntValue() == 1;
		} catch (Exception e) {
			SystemLog.error(e);
		}
	}

	@Override
	public void run() {
		boolean cleanup = false;
		if (TimerThread.registerThread(this, 360000)) {
			try {
				m_results = postForm(m_msg);
			} catch (Exception e) {
				m_timedException = e;
				cleanup = true;
			} catch (Throwable e) {
				m_timedException = new Exception(e);
				cleanup = true;
			} finally {
				// Thread.interrupted() also clears the interrupt flag. After an interrupt or a
				// failed send, the connection is closed and the shared slot is cleared, so the
				// next init builds a new connection.
				if (Thread.interrupted() || cleanup) {
					synchronized (m_iseeLock) {
						if (m_isee != null) {
							SystemLog
									.error("Closing abnormal ISEE connection");
							m_isee.close();
							// The shared connection is closed separately only when it is a
							// different object, which avoids closing the same client twice.
							if (s_cisee != null && s_cisee != m_isee) {
								s_cisee.close();
							}
							m_isee = null;
							s_cisee = null;
						}
					}
				}
				// liteWait waits on this monitor, so notify wakes the caller as soon as the worker
				// finishes.
				synchronized (this) {
					m_timedDone = true;
					notify();
				}
				TimerThread.removeThread(this);
			}
		}
	}

	// tests of known systems
	private static String encodeSpecialChar(String fileName) {
		StringTokenizer st = new StringTokenizer(fileName, "/<>:|\"\\", true);
		StringBuffer out = new StringBuffer();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.length() == 1) {
				switch (token.charAt(0)) {
				case '/':
					out.append("&FWACK");
					break;
				case '\\':
					out.append("&BWACK");
					break;
				case '<':
					out.append("&LT");
					break;
				case '>':
					out.append("&GT");
					break;
				case ':':
					out.append("&CLN");
					break;
				case '|':
					out.append("&VTL");
					break;
				case '"':
					out.append("&QUOTE");
					break;
				default:
					out.append(token);
				}
			} else {
				out.append(token);
			}
		}
		return out.toString();
	}

	/**
	 * Builds 3 directories × 2 files × 2 = 12 slots. Index (d*2+f)*2 holds the plain marker and
	 * the next index holds the same path plus ".entitled". For product "P1" and serial "S1", slot
	 * 0 is root+"P1/S1" and slot 1 is root+"P1/S1.entitled". A pair whose directory or file is
	 * null or empty is left as two nulls.
	 */
	private static File[] getPathNames(ISEEmessage msg) {
		String[] directoryNames = getDirectoryNames(msg);
		String[] fileNames = getFileNames(msg);
		File[] pathNames = new File[directoryNames.length * fileNames.length
				* 2];
		int p = 0;
		for (int d = 0; d < directoryNames.length; d++) {
			String directory = directoryNames[d];
			for (int f = 0; f < fileNames.length; f++) {
				String file = fileNames[f];
				if (directory != null && directory.length() > 0 && file != null
						&& file.length() > 0) {
					pathNames[p++] = new File(msDirectory
							+ encodeSpecialChar(directory) + "/"
							+ encodeSpecialChar(file));
					pathNames[p++] = new File(msDirectory
							+ encodeSpecialChar(directory) + "/"
							+ encodeSpecialChar(file) + ".entitled");
				} else {
					pathNames[p++] = null;
					pathNames[p++] = null;
				}
			}
		}
		return pathNames;
	}

	/**
	 * Returns the directory names for a message. If two adjacent names are
	 * identical, then the latter is marked as null.
	 */
	private static String[] getDirectoryNames(ISEEmessage msg) {
		String[] directoryNames = new String[3];
		directoryNames[0] = msg.productNumber;
		directoryNames[1] = msg.hardwareType;
		directoryNames[2] = msg.ip;
		// Going from the top down compares original values. If all three names are equal, index 2
		// is cleared against index 1 before index 1 is cleared against index 0. Going upward would
		// leave index 2 to be compared with a null and kept.
		for (int i = 2; i >= 1; i--) {
			if (directoryNames[i] != null && directoryNames[i - 1] != null
					&& directoryNames[i].equalsIgnoreCase(directoryNames[i - 1])) {
				directoryNames[i] = null;
			}
		}
		return directoryNames;
	}

	/**
	 * Returns the file names for a message. If the two names are identical
	 * then the latter is marked with null.
	 */
	private static String[] getFileNames(ISEEmessage msg) {
		String[] fileNames = new String[2];
		fileNames[0] = msg.serialNumber;
		fileNames[1] = msg.hostName;
		if (fileNames[0] != null && fileNames[1] != null
				&& fileNames[0].equalsIgnoreCase(fileNames[1])) {
			fileNames[1] = null;
		}
		return fileNames;
	}

	/**
	 * The parent is the text up to the last '/'. A non-directory already at that path is deleted
	 * before mkdirs. createNewFile leaves an existing file untouched.
	 */
	private static void createPath(File msPath) throws IOException {
		String path = msPath.toString();
		int d = path.lastIndexOf('/');
		File directoryPath = new File(path.substring(0, d + 1));
		if (!directoryPath.exists()) {
			directoryPath.mkdirs();
		} else if (!directoryPath.isDirectory()) {
			directoryPath.delete();
			directoryPath.mkdirs();
		}
		msPath.createNewFile();
	}

	/**
	 * File.delete on a directory succeeds only when it is empty, so the directory stays while
	 * other markers remain in it.
	 */
	private static void removePath(File msPath) {
		String path = msPath.toString();
		int d = path.lastIndexOf('/');
		File directoryPath = new File(path.substring(0, d + 1));
		msPath.delete();
		directoryPath.delete();
	}

	/**
	 * Returns true if any candidate pair already had a plain or .entitled marker. In the first
	 * pass, makeKnown creates a plain marker at the first absent pair. After that pair, or after
	 * the first pair found present, any later present pair is removed together with its .entitled
	 * file. Only one marker location is kept.
	 */
	public static boolean isKnownSystem(ISEEmessage msg, boolean makeKnown) {
		boolean status = false;
		File[] msPaths = getPathNames(msg);
		boolean created = false;
		System.out.println("makeKnown = " + makeKnown);
		for (int p = 0; p < msPaths.length; p += 2) {
			if (msPaths[p] != null) {
				if (!msPaths[p].exists() && !msPaths[p + 1].exists()) {
					if (makeKnown && !created) {
						try {
							createPath(msPaths[p]);
							created = true;
							System.out.println("Created " + msPaths[p]);
						} catch (IOException e) {
							SystemLog.error(e);
						}
					}
				} else {
					// keep only the first entry, remove later duplicates
					if (status || created) {
						System.out.println("Deleted " + msPaths[p]);
						removePath(msPaths[p]);
						System.out.println("Deleted " + msPaths[p + 1]);
						removePath(msPaths[p + 1]);
					}
					status = true;
				}
			}
		}
		// When only verifying, the surviving marker moves to the first candidate slot. For
		// example, with a marker only at ip/hostName, this pass creates P1/S1 and then deletes the
		// ip/hostName pair, including its .entitled file. If the first pair found is already
		// present, the method returns true at once.
		if (!makeKnown && status) { // just verify and delete existing
			for (int p = 0; p < msPaths.length; p += 2) {
				if (msPaths[p] != null) {
					if (!msPaths[p].exists() && !msPaths[p + 1].exists()) {
						if (!created) { // insert first
							try {
								createPath(msPaths[p]);
								System.out.println("Created " + msPaths[p]);
								created = true;
							} catch (IOException e) {
								SystemLog.error(e);
							}
						}
					} else {
						if (!created) {
							return status;
						}
						System.out.println("Deleted " + msPaths[p]);
						removePath(msPaths[p]);
						System.out.println("Deleted " + msPaths[p + 1]);
						removePath(msPaths[p + 1]);
					}
				}
			}
		}
		return status;
	}

	/**
	 * Deletes every existing plain and .entitled marker for all candidates. The directories are
	 * left in place.
	 */
	public static void removeKnownSystem(ISEEmessage msg) throws ARSException {
		File[] msPaths = getPathNames(msg);
		for (int p = 0; p < msPaths.length; p++) {
			if (msPaths[p] != null) {
				if (msPaths[p].exists()) {
					msPaths[p].delete();
					System.out.println("Removed " + msPaths[p]);
				}
			}
		}
	}

	private String getContractData(ISEEmessage msg) {
		// companyName + companyCountry + entitlement_type + entitlement_id +
		// obligation_id + productNumber + serialNumber
		StringBuffer rval = new StringBuffer();
		if (Util.isValidString(msg.companyName)) {
			rval.append(msg.companyName);
		}
		if (msg.companyCountry != null) {
			rval.append(msg.companyCountry);
		}
		if (Util.isValidString(msg.entitlement_type)) {
			rval.append(msg.entitlement_type);
			if (!OsemDefaultManagedEntity
					.isEntitlementTypeWARRANTY(msg.entitlement_type)) {
				if (Util.isValidString(msg.entitlement_id)) {
					rval.append(msg.entitlement_id);
				}
				if (Util.isValidString(msg.obligation_id)) {
					rval.append(msg.obligation_id);
				}
			}
		}
		if (Util.isValidString(msg.productNumber)) {
			rval.append(msg.productNumber);
		}
		if (Util.isValidString(msg.serialNumber)) {
			rval.append(msg.serialNumber);
		}
		return rval.toString();
	}

	/**
	 * Reads the file with one read call into a buffer sized to its length, and matches only if the
	 * text is exactly the same. A read error is logged and gives false. If the reader was never
	 * opened, the null close is swallowed.
	 */
	private boolean compareContractData(ISEEmessage msg, File mspath) {
		boolean status = false;
		String cData = getContractData(msg);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(mspath));
			char[] buffer = new char[(int) mspath.length()];
			int read = br.read(buffer);
			// Math.max keeps the length at zero when read reports end of stream with -1.
			String sbuffer = String.valueOf(buffer, 0, Math.max(read, 0));
			status = cData.compareTo(sbuffer) == 0;
			if (!status) {
				System.out.println("compare Contract expected " + cData
						+ " len=" + cData.length());
				System.out.println("compare Contract found " + sbuffer
						+ " len=" + sbuffer.length());
			}
		} catch (Exception e) {
			SystemLog.error(e);
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
		return status;
	}

	/**
	 * Overwrites the marker with the current contract string. Errors are logged and not thrown.
	 */
	private void writeContractData(ISEEmessage msg, File mspath) {
		String cData = getContractData(msg);
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(mspath));
			bw.write(cData);
		} catch (Exception e) {
			SystemLog.error(e);
		} finally {
			try {
				bw.close();
			} catch (Exception e) {
				SystemLog.error(e);
			}
		}
	}

	/**
	 * Acts only on the first non-null pair, then stops at the break. An existing .entitled file is
	 * compared and, with makeEntitled, rewritten on a mismatch. A plain marker is renamed to
	 * .entitled and filled in. The result is true only when the stored data already matched, so a
	 * rewrite still returns false.
	 */
	private boolean isEntitled(ISEEmessage msg, boolean makeEntitled)
			throws ARSException {
		boolean status = false;
		File[] msPaths = getPathNames(msg);
		for (int p = 1; p < msPaths.length;) {
			if (msPaths[p] == null) {
				p += 2;
				continue;
			}
			if (msPaths[p].exists()) { // has contract data added
				status = compareContractData(msg, msPaths[p]);
				if (!status && makeEntitled) {
					writeContractData(msg, msPaths[p]);
				}
			} // does not have contract data, maybe rename
			else if (!msPaths[p - 1].exists()) {
				System.out.println("Unexpected missing " + msPaths[p - 1]);
			} else if (makeEntitled) {
				if (!msPaths[p - 1].renameTo(msPaths[p])) {
					SystemLog.error("Failed to rename " + msPaths[p - 1]);
				} else {
					writeContractData(msg, msPaths[p]);
				}
			}
			break;
		}
		return status;
	}

	/**
	 * Runs only when a central connection exists and the event data lacks the entitlement type or
	 * id. It copies both values from s_cisee's core values, plus the obligation id when one is
	 * present.
	 */
	private void addISEECredentials(ISEE isee, ISEEmessage msg) {
		if (isee != null && s_cisee != null
				&& (!msg.eventInformationFile.containsKey("entitlementType") || !msg.eventInformationFile
						.containsKey("entitlementId"))) {
			String csEntitlementType = s_cisee.getCoreValue("entitlementType");
			String csEntitlementId = s_cisee.getCoreValue("entitlementId");
			String csObligationId = s_cisee.getCoreValue("obligationId");
			if (csEntitlementType != null && csEntitlementId != null) {
				msg.eventInformationFile.put("entitlementType",
						csEntitlementType);
				msg.eventInformationFile.put("entitlementId", csEntitlementId);
				if (csObligationId != null) {
					msg.eventInformationFile.put("obligationId", csObligationId);
				}
				SystemLog.info("addISEECredentials " + csEntitlementType + " "
						+ csEntitlementId + " " + csObligationId);
			}

		}
	}

	/**
	 * Copies one partner value into the table under the same key and reports whether a value was
	 * found.
	 */
	private boolean addFromISEEPartnerData(
			Hashtable<String, String> ISEEPropertiesFile, ISEE isee, String name) {
		boolean rval = false;
		if (isee != null && name != null) {
			String value = isee.getPartnerValue(name);
			if (value != null) {
				ISEEPropertiesFile.put(name, value);
				rval = true;
			}
		}
		return rval;
	}

	/**
	 * Applies only to messages whose m_ms business is "NSK_Servers". Any exception is logged, so
	 * the send goes on without the extra data.
	 */
	private void addGenisisData(ISEE isee, ISEEmessage msg) {
		System.out.println("Entered addGenisisData");
		try {
			// Add Genisis data
			if (msg.m_ms != null
					&& "NSK_Servers".equals(msg.m_ms.getBusiness())) {
				addFromISEEPartnerData(msg.eventInformationFile, isee,
						"SYSTEM_NUMBER");
				addFromISEEPartnerData(msg.eventInformationFile, isee,
						"SYSTEM_NAME");
				addFromISEEPartnerData(msg.eventInformationFile, isee,
						"SA_NAME");
				addFromISEEPartnerData(msg.eventInformationFile, isee,
						"CONTACTFIRSTNAME");
				addFromISEEPartnerData(msg.eventInformationFile, isee,
						"CONTACTLASTNAME");
				addFromISEEPartnerData(msg.eventInformationFile, isee,
						"CONTACTPHONENUMBER");
				addISEECredentials(isee, msg);
				msg.problemArea = "neo Incident";
				msg.eventInformationFile.put("business", "NSK_Servers");
			}
		} catch (Exception e) {
			SystemLog.error(e);
		}
	}

	/**
	 * Runs a timed postForm with no message. That path returns "true" for a V5 client and null
	 * otherwise, and it throws on a timeout like a normal send.
	 */
	public boolean isV5Client() throws Exception {
		if (doTimedOperation(null) != null) {
			return true;
		}
		return false;
	}

	public String postForm(ISEEmessage msg) throws Exception {
		String status = null;
		boolean knownSystem = false;
		String id = msg != null ? msg.messageID : "isV5Client";
		init(m_hostName, id);
		// init throws ConnectException when no client is obtained, so a failed connection does not
		// reach this point as null.
		if (m_isee != null) {
			if (msg != null) {
				addGenisisData(m_isee, msg);
				// If incident is proxied
				if (msg.proxiedIncident) {
					Hashtable contactInformationFile = msg.contactInformationFile;
					Hashtable deviceInformationFile = msg.deviceInformationFile;
					// V5 path: markers are created before the XML form is built. An invalid form
					// records its error in EXTENDED_STATUS and leaves status null.
					if (!m_iseeV3Only && m_isee.isV5Client()) {
						isKnownSystem(msg, true);
						isEntitled(msg, true);
						ISEEMessageXML iseeXML = new ISEEMessageXML(msg);
						Document v5xml = iseeXML.getDocument();
						logISEEData(msg, iseeXML);
						// Clearing EXTENDED_STATUS here means a value from an earlier attempt does
						// not remain after a valid send.
						msg.m_mt.remove("EXTENDED_STATUS");
						if (iseeXML.isValid()) {
							SystemLog.info(msg.messageID,
									"Calling submitProxiedIncidentExt");
							status = m_isee.submitProxiedIncidentExt(
									msg.business, msg.problemArea,
									msg.problemDescription, v5xml,
									new Object[] { msg.dataFile, msg.dataType });
							SystemLog
									.info(msg.messageID,
											"Returned from submitProxiedIncidentExt. IncidentId="
													+ status);
						} else {
							String error = iseeXML.getError();
							SystemLog.error(msg.messageID, "ISEE callout"
									+ error);
							msg.m_mt.put("EXTENDED_STATUS", error);
						}
					} else {
						// Older path, in order: register if unknown, send an entitlement incident
						// if the contract markers differ, then send the incident. Each call
						// overwrites status. If registration returns null, knownSystem stays
						// false, no later call is made, and null is returned.
						if (!(knownSystem = isKnownSystem(msg, false))) { // knownSystem false
							System.out.println("name = " + msg.hostName);
							logISEEData(msg, null);
							SystemLog.info(msg.messageID,
									"Calling submitProxiedNewInstallation");
							status = m_isee
									.submitProxiedNewInstallation(
											msg.eventInformationFile,
											deviceInformationFile,
											contactInformationFile,
											m_keepOption,
											msg.dataFile,
											msg.dataType);
							SystemLog
									.info(msg.messageID,
											"Returned from submitProxiedNewInstallation. IncidentId="
													+ status);
							// The system is marked known only after a non-null result, so a failed
							// registration is tried again on the next send.
							if (status != null) {
								isKnownSystem(msg, true);
								knownSystem = true;
							}
						}
						if (knownSystem && !isEntitled(msg, false)) { // knownSystem true, isEntitled false
							SystemLog.info(msg.messageID,
									"Calling submitProxiedEntitlementIncident");
							status = m_isee
									.submitProxiedEntitlementIncident(
											msg.eventInformationFile,
											deviceInformationFile,
											contactInformationFile,
											m_keepOption,
											msg.dataFile,
											msg.dataType);
							SystemLog
									.info(msg.messageID,
											"Returned from submitProxiedEntitlementIncident. IncidentId="
													+ status);
							// The entitlement marker is written only after the entitlement
							// incident succeeds.
							if (status != null) {
								isEntitled(msg, true);
							}
						}
						if (knownSystem) {
							SystemLog.info(msg.messageID,
									"Calling submitProxiedIncident");
							status = m_isee
									.submitProxiedIncident(
											msg.eventInformationFile,
											msg.problemArea,
											msg.problemDescription,
											deviceInformationFile,
											contactInformationFile,
											m_keepOption,
											msg.dataFile,
											msg.dataType);
							SystemLog
									.info(msg.messageID,
											"Returned from submitProxiedIncident. IncidentId="
													+ status);
						}
					}
				} else { // If incident is non-proxied
					if (!m_iseeV3Only && m_isee.isV5Client()) {
						ISEEMessageXML iseeXML = new ISEEMessageXML(msg);
						Document v5xml = iseeXML.getDocument();
						logISEEData(msg, iseeXML);
						if (iseeXML.isValid()) {
							SystemLog.info(msg.messageID,
									"Calling submitIncidentExt");
							status = m_isee.submitIncidentExt(msg.business,
									msg.problemArea, msg.problemDescription,
									v5xml, new Object[] { msg.dataFile,
											msg.dataType });
							SystemLog.info(msg.messageID,
									"Returning from submitIncidentExt. IncidentId="
											+ status);
						} else {
							String error = iseeXML.getError();
							SystemLog.error(msg.messageID, "ISEE callout "
									+ error);
							msg.m_mt.put("EXTENDED_STATUS", error);
						}
					} else {
						logISEEData(msg, null);
						SystemLog.info(msg.messageID, "Calling submitIncident");
						status = m_isee.submitIncident(
								msg.eventInformationFile, msg.problemArea,
								msg.problemDescription, msg.dataFile,
								msg.dataType);
						SystemLog.info(msg.messageID,
								"Returning from submitIncident. IncidentId="
										+ status);
					}
				}
				// A private connection is always closed here. The shared one is kept for reuse,
				// unless the send returned null; then it is closed and cleared so the next init
				// reconnects.
				synchronized (m_iseeLock) {
					if (m_isee != null) {
						if (m_isee != s_cisee) { // release local connection
							m_isee.close();
							m_isee = null;
						} else if (status == null) {
							m_isee.close();
							m_isee = null;
							s_cisee = null;
						}
					}
				}
			} else { // Compatibility
				// Compatibility check for isV5Client: "true" signals a V5 client, and null means
				// any other client.
				if (m_isee.isV5Client()) {
					status = "true";
				}
				synchronized (m_iseeLock) {
					if (m_isee != null && m_isee != s_cisee) { // release local connection
						m_isee.close();
						m_isee = null;
					}
				}
			}
		}
		return status;
	}

	/**
	 * Writes the three information tables, key event fields and, when present, the XML form, but
	 * only when the ISEE tracer's level is not OFF.
	 */
	private void logISEEData(ISEEmessage msg, ISEEMessageXML v5xml) {
		if (m_tracer.getLevel().equals(Level.OFF) == false) {
			informationFileLog(msg.messageID, msg.eventInformationFile,
					"Event");
			informationFileLog(msg.messageID, msg.deviceInformationFile,
					"Device");
			informationFileLog(msg.messageID, msg.contactInformationFile,
					"Contact");
			m_tracer.info(msg.messageID + " Business = "
					+ msg.eventInformationFile.get("business")
					+ " Problem area = " + msg.problemArea
					+ " deviceSerialNumber = "
					+ msg.eventInformationFile.get("deviceSerialNumber")
					+ " deviceProductNumber = "
					+ msg.eventInformationFile.get("deviceProductNumber")
					+ " Entitlement OK? " + msg.model3entitlementOK);
			if (v5xml != null) {
				m_tracer.info(v5xml.toString());
			}
		}
	}

	/**
	 * Logs a non-empty table under its title. A null or empty table produces no log line, and an
	 * empty table is returned as null.
	 */
	private Hashtable<String, String> informationFileLog(String messageId,
			Hashtable<String, String> informationFile, String title) {
		if (informationFile != null) {
			if (informationFile.isEmpty()) {
				informationFile = null;
			} else {
				m_tracer.info(messageId + " " + title + " Information File "
						+ informationFile.toString());
			}
		}
		return informationFile;
	}

	public String postFormTimed(ISEEmessage msg) throws Exception {
		return doTimedOperation(msg);
	}

	/**
	 * Holds this object's monitor, and liteWait releases it while waiting. A worker exception is
	 * rethrown before the timeout check. On a hang, the worker is interrupted and given 200 ms.
	 * Then the connections are closed, or CRSmain.shutDown is called if m_isee is already null,
	 * and a timeout exception is thrown.
	 */
	private synchronized String doTimedOperation(ISEEmessage msg)
			throws Exception {
		m_msg = msg;
		start();
		liteWait();
		if (m_timedException != null) {
			throw m_timedException;
		}
		if (m_timedDone == false) { // the worker thread is hung
			interrupt();
			sleep(200);
			synchronized (m_iseeLock) {
				if (m_isee == null) {
					CRSmain
							.shutDown("ISEE interface hung");
				} else {
					SystemLog.error("ISEE Timeout close");
					m_isee.close();
					if (s_cisee != null && s_cisee != m_isee) {
						s_cisee.close();
					}
					s_cisee = null;
					m_isee = null;
				}
			}
			throw new Exception("ISEESender timed out");
		}
		return m_results;
	}

	/**
	 * Waits in 2000 ms slices until m_timedDone is set, MAX_WAIT is used up, or Outbound stops
	 * running. An interrupt or an early wakeup just ends the current slice.
	 */
	private synchronized void liteWait() {
		for (int wa = 0; wa < MAX_WAIT && !m_timedDone
				&& Outbound.isRunning() == true; wa += 2000) {
			try {
				wait(2000);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The port defaults to 7920 and is replaced by WCCP_PORT when that value parses as a number. A
	 * non-zero WCCP_DEBUG_KEEP_TEMP turns on keep-temp. Central mode reuses s_cisee while
	 * IsConnected() is true and otherwise replaces it; non-central mode always opens a private
	 * connection.
	 */
	private void init(String hostName, String messageID)
			throws ConnectException {
		int port = 7920;
		int debugKeepTemp = 0;
		try {
			String s_port = Settings.get("WCCP_PORT").getStringValue();
			port = Integer.parseInt(s_port);
		} catch (Exception e) {
		}
		try {
			debugKeepTemp = Settings.get("WCCP_DEBUG_KEEP_TEMP").getIntValue();
		} catch (Exception e) {
		}

		if (m_centralServer) {
			if (s_cisee != null) {
				if (s_cisee.IsConnected() == true) {
					SystemLog.info(messageID,
							"Using central ISEE client connection");
					m_isee = s_cisee;
				} else {
					s_cisee.close();
					s_cisee = null;
					m_isee = null;
					SystemLog.info(messageID, "Calling getISEE " + hostName
							+ " port = " + port);
					s_cisee = m_isee = DefaultISEE.getISEE(hostName, port, 1);
					SystemLog.info(messageID, "Returned from getISEE");
				}
			} else {
				m_isee = null;
				SystemLog.info(messageID, "Calling getISEE " + hostName
						+ " port = " + port);
				s_cisee = m_isee = DefaultISEE.getISEE(hostName, port, 1);
				SystemLog.info(messageID, "Returned from getISEE");
			}
		} else {
			SystemLog.info(messageID, "Calling getISEE " + hostName + " port = "
					+ port);
			m_isee = DefaultISEE.getISEE(hostName, port, 1);
			SystemLog.info(messageID, "Returned from getISEE");
		}
		if (m_isee == null) {
			throw new ConnectException();
		} else {
			String version = String.valueOf(m_isee.getPeerPIVersion());
			// A peer version of -1 is logged as "localConnection" rather than as a number.
			if (version.equals("-1")) {
				version = "localConnection";
			}
			SystemLog.info(messageID, "WCCProxy version=" + version);
			m_isee.setKeepTemp(debugKeepTemp != 0);
		}
	}

	/**
	 * Closes and clears the shared central connection, so the next central init opens a new one.
	 */
	protected void cleanup() {
		if (s_cisee != null) {
			System.out.println("ISEE Central Client release");
			s_cisee.close();
			s_cisee = null;
		}
	}
}
