package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.logging.SystemLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;

public class FileTransferClient extends OutboundClient
{
	/**
	 * Performs actual file transfer, retrying until the file is gone from the source.
	 * Transfer failures are logged.
	 * 
	 * @param fileName name of file to send
	 * @param source source directory
	 * @param destination destination location
	 * @throws Exception
	 */
	public void send(String fileName, String source, String destination) throws Exception
	{
		File f = new File(source, fileName);
		String sourcePath = f.getCanonicalPath();
		// With "/verbose/delete" the copy removes the source, so a successful transfer is judged
		// by the source file being gone.
		String[] cmd = { "dsn", "copy", sourcePath, destination + "/verbose/delete" };
		try
		{
			while (true)
			{
				String out = exec(cmd);

				// verifySuccess either returns true or throws an ARSException, which the catch
				// below logs as a non-critical failure.
				if ( verifySuccess(f, out) )
				{
					SystemLog.logger.fine("File " + fileName + " successfully sent to remote location");
					return;
				} //if can verify file got sent to new location
				nextRetry("sending " + fileName + " to " + destination);
			} //while we haven't had an exception
		}
		catch (IOException e)
		{
			SystemLog.error(e); // file not sent so non-critical failure
		}
		catch (ARSException c)
		{
			SystemLog.error(c); // file not sent so non-critical failure
		}
		
	} //send

	private String exec(String[] cmd) throws IOException
	{
		StringBuffer output = new StringBuffer();

		try
		{
			// Standard error is merged into standard output, and all of it is read before waitFor,
			// so the child process cannot stall on a full output pipe. Every line is logged at fine level.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();

			InputStreamReader r = new InputStreamReader(p.getInputStream());
			BufferedReader br = new BufferedReader(r);
			if (br != null)
			{
				String line = null;
				while ((line = br.readLine()) != null)
				{
					SystemLog.logger.fine("File xfer: " + line);
					output.append(line + "\n");
				} //while still lines to read
				br.close();
			} //if reader created ok

			p.waitFor();
		}
		catch (InterruptedException ie)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for file transfer");
		}

		return output.toString();
	} //exec

	private boolean verifySuccess ( File file, String commandOutput) throws ARSException
	{
		if ( !file.exists() )
		{
			return true;
		} //if can verify file got sent to new location
				 
		//reject anything else as failure
		throw (new ARSException( "FILE_TRANSER_FAILED", file.getName(), commandOutput));
	} //verifySuccess
}
