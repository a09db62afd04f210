/*
 * Reads a whole text file into memory as a list of its lines, in file order, leaving out lines
 * that are completely empty; the file is fixed at construction and read afresh on each getLines
 * call.
 */
package com.evnolia.ars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/** generic functions for reading flatfiles without delimited columns */

public class TextFile
{
    /** Creates a new instance of TextFile */
    public TextFile(File file)
    {
        m_file = file;
    }


    public TextFile(String filespec)
    {
        m_file = new File(filespec);
    }


    public Vector<String> getLines()
    throws FileNotFoundException, IOException
    {
        Vector<String> lines = new Vector<String>();
        BufferedReader br = new BufferedReader(new FileReader(m_file));
        try
        {
            while (true)
            {
                String line = br.readLine();
                if (line == null)
                    break;
                // Only zero-length lines are dropped; a line holding only spaces is kept as it is.
                if (line.length() == 0)
                    continue;
                lines.addElement(line);
            }
        }
        finally
        {
            br.close();
        }
        return (lines);
    }


    private File m_file;
}
