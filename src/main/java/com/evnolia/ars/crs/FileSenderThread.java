/*
 * Reads the file name, source path and destination path from each queued message's payload and
 * passes them to FileTransferClient, which copies the file to the destination.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;

public class FileSenderThread extends SenderThread
{
	
	public FileSenderThread(String folder) throws ARSException
	{
		m_queue = new MessageQueue(folder, "FileSender");
		m_client = new FileTransferClient();
		setName("FileSenderThread");
	}
	
	protected boolean send(Message m) throws Exception
	{
		MessageTable t = m.getPayload();
		String fileName = t.gets(FileTransferTable.FILE_NAME);
		String source = t.gets(FileTransferTable.SOURCE_PATH);
		String dest = t.gets(FileTransferTable.DESTINATION_PATH);
		// Returns only once the source file is gone; FileTransferClient logs IOException and
		// ARSException failures itself instead of throwing them here.
		m_client.send(fileName, source, dest);
		return false;
	}
	
	private FileTransferClient m_client = null;
	
}
