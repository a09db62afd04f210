package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;

public class FileTransferTable extends MessageTable
{
	/**
	 * Kept fixed so serialized tables stay compatible with this class.
	 */
	private static final long serialVersionUID = -5250709287623032997L;

	/**
	 * create message to send file to remote location
	 * Assumption File is relative to both source and destination
	 * 
	 * @param sourcePath
	 * @param destinationPath
	 * @param fileName
	 * @return the message carrying this table
	 * @throws ARSException
	 */
	public Message createFileTransferMessage(String sourcePath, String destinationPath, String fileName) throws ARSException
	{
		// Stores the transfer details in this table itself, then wraps it in a new Message.
		put(SOURCE_PATH, sourcePath);
		put(DESTINATION_PATH, destinationPath);
		put(FILE_NAME, fileName);
		return new Message(this, null, null);
	} //createFileTransferMessage

	public static String SOURCE_PATH = "SOURCE_PATH";
	public static String DESTINATION_PATH = "DESTINATION_PATH";
	public static String FILE_NAME = "FILE_NAME";
} //class FileTransferTable
