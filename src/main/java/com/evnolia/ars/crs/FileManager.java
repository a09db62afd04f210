package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.crs.ih.cim.RevFolder;
import com.evnolia.ars.crs.ih.snmp.SnmpIH;
import com.evnolia.ars.http.HttpResponseLong;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.settings.Setting;
import com.evnolia.ars.settings.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Reads crs files and takes those sent from HQ (filter map files and messages) into the download directory for installation.
 */
public class FileManager
{	
	/**
	 * Downloaded files are staged in "download" under the working directory and only moved into
	 * place by installFiles.
	 */
	FileManager()
	{
		m_downloadDir = new File("download");
	} //FileManager
	
	/**
	 * Writes the filter map and message (properties) files of the current directory to the response.
	 * 
	 * <ul>
	 * <li>Return xml data using <crs:element>
	 * <li>Each is filter map or message definition (properties)
	 * </ul>
	 * 
	 * @param response
	 */
	synchronized void readFile(HttpResponseLong response)
	{
		// The file tags written here are the format that updateFile and streamToFile parse back
		// from a response.
		response.addLine(
			"\t<crs:element type=\"file\">"
		);
		
		// look for filter map and message (properties) files		
		String[] rootDir = (new File(".")).list();
		for (int index = 0; index < rootDir.length; index++)
		{
			String filename = rootDir[index].toLowerCase();
			if (filename.startsWith("filtermap.") 
				&& filename.endsWith(".xml"))
			{
				// Folder "." marks files for the root directory, which installFiles maps to
				// EnvironmentInfo.root.
				fileToStream(response, rootDir[index], ".");
			}
			else if ( filename.toLowerCase().endsWith("_snmpmsg.properties"))
			{
				fileToStream(response, rootDir[index], ".");
			}
		}
		
		response.addLine(
			"\t</crs:element>"
		);
	} //readFile
	
	/**
	 * Writes the *.rev files and the version file of the cimXE directory to the response.
	 * 
	 * <ul>
	 * <li>Return xml data using <crs:element>
	 * <li>Each is a rev file or the version file
	 * </ul>
	 * 
	 * @param response
	 */
	synchronized void readCimXEFile(HttpResponseLong response)
	{
		// Same element layout as readFile, but the files are tagged for the cimXE folder.
		response.addLine(
			"\t<crs:element type=\"file\">"
		);
		
		// look for rev and version files	
		String[] cimXEdir = (new File("cimXE")).list();
		for (int index = 0; index < cimXEdir.length; index++)
		{
			String filename = cimXEdir[index];
			if (filename.toLowerCase().endsWith(".rev")) 
			{
				// installFiles treats folder "cimXE" as rev files and then sets RevFolder's
				// new-rev-files flag.
				fileToStream(response, filename, "cimXE");
			}
			if (filename.toLowerCase().equals("version.txt")) 
			{
				fileToStream(response, filename, "cimXE");
			}
		}
		
		response.addLine(
			"\t</crs:element>"
		);
	} //readCimXEFile

	/**
	 * Stream out the file line by line putting <crs:file> start and end tags
	 * The foldername attribute tells what directory the file needs to go to
	 * 
	 * @param response
	 * @param filename
	 * @param foldername - This would be . or cimXE
	 */
	private void fileToStream(HttpResponseLong response, String filename, String foldername)
	{
		// Each line of the file becomes one response line. An IOException is only logged and the
		// closing tag is still written, so the element stays balanced.
		response.addLine(
			"\t\t<crs:file name=" 
			+ filename + " foldername=" + foldername + ">"
		);

		FileReader fr = null;
		BufferedReader br = null;
		try
		{
			if (foldername.length()>0) 
			{ 
				// The "/" separator joins folder and name, so "cimXE" and "x.rev" read
				// "cimXE/x.rev".
				foldername += "/"; 
			}
			
			fr = new FileReader(foldername + filename);
			br = new BufferedReader(fr);
			while(true)
			{
				String line = br.readLine();
				if(line == null)
				{
					break; //get out of while(true)
				} 
				else 
				{
					response.addLine(line);
				}
			}
		} 
		catch (IOException e) 
		{
			SystemLog.error(e); // non-crit
		}
		finally
		{
			try {br.close();}catch(Exception e){}
		}
		response.addLine("\t\t</crs:file>");	
	} //fileToStream

	/**
	 * Stream all the <crs:file> within <crs:element> to files in download directory
	 * 
	 * @param br
	 * @param m message whose response is being read
	 * @throws Exception
	 */
	public synchronized void updateFile(BufferedReader br, Message m) throws Exception
	{
		// The download directory must exist before streamToFile creates files in it.
		if ( !(m_downloadDir.isDirectory()) )
		{
			if ( !(m_downloadDir.mkdir()))
			{
				throw new ARSException("DOWNLOAD_DIR_CREATE_FAIL", m_downloadDir.getAbsolutePath());
			} //if mkdir fails, throw ARSException
		} //if download dir doesn't exist, create it

		// Reads file tags until "</crs:element>". A stream that ends first, or any other tag,
		// aborts with an ARSException carrying the message id.
		while (true) // while <crs:file...>
		{
			//grab a file starting tag
			String line = null;
			line = br.readLine();
			if (line == null) 
			{
				throw new ARSException("RESPONSE_INCOMPLETE", m.getValue("MESSAGE_ID"));
			} //if no more input
			line = line.trim();
			if (line.equals("</crs:element>")) 
			{
				//SUCCESS! Got all required filter map and message (properties) files
				m_newFiles = true;
				CRSmain.control.showNewFilesButton(true);
				return;
			} //if got element end tag				
			if (!line.startsWith("<crs:file name="))
			{	
				throw new ARSException("RESPONSE_TAG_UNKNOWN", m.getValue("MESSAGE_ID"), line);			
			} //if not file (or messages) tag, bail out
			streamToFile(line, br, m);
			m_tracer.finest( "FileManager creating " + line );
		} //while looking for file within element
	} //updateFile

	/*
	 * Daemon calls updateFiles after update, if any installaton is to happen
	 */
	public void updateFiles() throws Exception
	{
		if ( !(m_newFiles) )
		{
			SystemLog.logger.fine("No new files returned during heartbeat");
			return;
		}
		SystemLog.logger.fine("new files in download directory");
		
		//Record that new files are waiting in the download directory
		m_newFilesSetting.setValue("true");

		if(Settings.get ("AUTO_UPDATE").getStringValue().equalsIgnoreCase("Automatic"))
		{		
			SystemLog.logger.fine("Auto update allowing install of new files");
			installFiles(); //updates NEW_FILES
		}
		else //Notify manual update
		{
			Outbound.sendLocalAlert("NEW_FILES", CRSsettings.getSystemName());
		}
		// Cleared only after installFiles returns normally. If it throws, the next updateFiles
		// call tries again.
		m_newFiles = false;
	} //updateFiles

	/**
	 * Read a whole file from HTTP-stream, putting it in the download directory
	 * 
	 * @param filenameTag - filename and foldername tag chunk, but not the entire contents of the file
	 * @param br - stream across which to read
	 */
	private void streamToFile(String filenameTag, BufferedReader br, Message m)
	{		
		// 15 is the length of "<crs:file name=". The filename runs from there to the next space.
		// For "<crs:file name=a.xml foldername=.>" that gives "a.xml".
		int endFilename = filenameTag.indexOf(' ', 15);

		//Shouldn't need this, cause we wouldn't be here except for hunting for the tag, above, before call
		if (endFilename < 0)
		{
			//error reading
			SystemLog.error(new ARSException(
				m_loc.localize2("RESPONSE_TAG_UNKNOWN", 
				m.getValue("MESSAGE_ID"), filenameTag)));
			return;
		} //if couldn't find the space ending the filename

		String filename = filenameTag.substring(15, endFilename);
		// The folder is the text between the '=' after the filename and the '>', "." in the
		// example above.
		int startFoldername = filenameTag.indexOf('=',endFilename)+1;
		int endFoldername = filenameTag.indexOf('>',endFilename);
		if (startFoldername<0 || endFoldername<0)
		{
			SystemLog.error(new ARSException(
					m_loc.localize2("RESPONSE_TAG_UNKNOWN", 
					m.getValue("MESSAGE_ID"), filenameTag)));
			return;			
		}
		
		String folder = filenameTag.substring(startFoldername,endFoldername);
		
		File file = new File(m_downloadDir + "/" + filename);
		// Rejects names such as "..\x" that would leave the download directory.
		if (!isWithin(m_downloadDir, file))
		{
			SystemLog.error(new ARSException(
					m_loc.localize2("RESPONSE_TAG_UNKNOWN", 
					m.getValue("MESSAGE_ID"), filenameTag)));
			return;
		} //if filename does not stay inside the download directory
		// Recorded before the write, so installFiles later moves this name into the matching
		// folder.
		m_folders.put(filename, folder);
			
		// An existing copy is deleted first. If the delete fails, the file is skipped and the rest
		// of the stream stays unread here.
		if ( file.exists() && (!(file.delete())) )
		{
			SystemLog.error( new ARSException(
			 	m_loc.localize1("DOWNLOAD_OVERWRITE_FAIL", 
				file.getAbsolutePath())));
			return;
		} //if couldn't delete xisting file, throw exception
			
		boolean complete = false;
		FileWriter fw = null;
		try
		{
			fw = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(fw);			
				
			while(true)
			{
				String line = null;
				try
				{
					line = br.readLine();
				}
				catch (IOException e) 
				{
					SystemLog.error(e); // non-crit
					br.close();
					return;
				}
				
				if (line == null)
				{
					SystemLog.error ( new ARSException(
						m_loc.localize1("RESPONSE_INCOMPLETE", m.getValue("MESSAGE_ID"))));
					br.close();
					return;
				} //if reached end of file but not delcared end
				if (line.trim().equals("</crs:file>"))
				{
					break; //got file-end tag
				} //if end of file reached just delcare success and back out
				
				// Lines are rewritten with "\r\n" endings, whatever endings the sender used.
				bw.write(line + "\r\n");
			} //for each line in the incoming file
			bw.close();
			fw.close();
			complete = true;
		} 
		catch (IOException e) 
		{
			SystemLog.error(e); // non-crit
		}

		finally
		{
			if (!complete)
			{
				try { if (fw != null) { fw.close(); } } catch (IOException e) {}
				m_folders.remove(filename);
				file.delete();
			}
		}
	} //streamToFile

	/**
	 * takes newly downloaded map and message files from download directory and installs them
	 */
	synchronized void installFiles() throws Exception
	{
		SystemLog.info("Installing new filtermap files");
		try
		{
			//check to see there's something to install?
			if(!( m_newFilesSetting.getStringValue().equalsIgnoreCase("true"))) //otherwise it will explicitly say false
			{
				SystemLog.logger.fine("No new files to install");
				return;
			} //if no new files
		} //if couldn't figure out if it was appropriate to install files
		catch(ARSException e)
		{
			SystemLog.error(e);
		} 
			
		// move all from download to their target locations
		boolean newRevFiles = false;
		Enumeration e = m_folders.keys();
		while (e.hasMoreElements())
		{
			String filename = (String) e.nextElement();
			String folder = m_folders.get (filename);
			if (folder.equalsIgnoreCase("cimXE")) { newRevFiles = true; }
			String path ="";
			if (folder.equals(".")) { path += EnvironmentInfo.root; }
			else { path += (EnvironmentInfo.root + "/" + folder); }

			File source = new File(m_downloadDir + "/" + filename);
			File dest   = new File(path + "/" + filename);
			// Both ends must stay inside their base directories, or the entry is skipped.
			if (!isWithin(m_downloadDir, source) 
				|| !isWithin(new File(String.valueOf(EnvironmentInfo.root)), dest))
			{
				SystemLog.error(new ARSException(
		            m_loc.localize1("DOWNLOAD_MOVE_DST_FAIL", dest.getAbsolutePath())));
				continue;
			}
			if (!source.exists())
			{
				SystemLog.error(new ARSException(
		            m_loc.localize1("DOWNLOAD_MOVE_SRC_FAIL", source.getAbsolutePath())));
				continue;
			}
			// The old target is deleted first, since File.renameTo can fail when the destination
			// exists on some platforms.
			if (dest.exists() && !dest.delete())
			{
				SystemLog.error(new ARSException(
		            m_loc.localize1("DOWNLOAD_MOVE_DST_FAIL", dest.getAbsolutePath())));
				continue;
			}
			else
			{
				// root/cimXE is made on first use
				dest.getParentFile().mkdirs();
				if (!source.renameTo(dest))
				{
					SystemLog.error(new ARSException(
			            m_loc.localize1("DOWNLOAD_MOVE_DST_FAIL", dest.getAbsolutePath())));
				}
			}
		} //for each file
		m_folders.clear();
			
		// refresh filter map
		try {SnmpIH.getFilterMap().refresh();} 
		catch (ARSException e1) { SystemLog.error(e1);} 
		catch (Exception e1) { throw(e1); }
		
		SystemLog.logger.fine("files from download directory installed");

		// clear the new files flag
		try
		{
			m_newFilesSetting.setValue("false");
			if (newRevFiles) { RevFolder.setNewRevFiles(true); }
			CRSmain.control.showNewFilesButton(false);
		}
		catch(ARSException e1)
		{
			SystemLog.error(e1);
		} 
	} //installFiles
	
	/**
	 * Tells whether file lies below the base directory
	 */
	private static boolean isWithin(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			// The trailing separator keeps "C:\root\download2" from counting as inside
			// "C:\root\download".
			if (!basePath.endsWith(File.separator)) { basePath += File.separator; }
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	} //isWithin
	
	private LocalizedString m_loc = ARSException.getLocalizedHandler();
	private boolean m_newFiles = false;
	private Setting m_newFilesSetting = Settings.get("NEW_FILES");
	private File m_downloadDir;
	private Hashtable<String, String> m_folders = new Hashtable<String, String>(); //keep track of which dir each file is meant for 
	private Logger m_tracer = Trace.getTracer("TRACE_HB_RETURN");

} //FileManager
