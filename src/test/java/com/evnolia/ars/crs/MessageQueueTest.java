package com.evnolia.ars.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.logging.SystemLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.Test;

/** J19 rules: the .msf files of a queue reload in creation order, and msfview prints one. */
public class MessageQueueTest
{
  private static Message message(String id)
  {
    MessageTable t = new MessageTable();
    t.put("MESSAGE_ID", id);
    Message m = new Message(t, "/ms/event", null);
    m.getCreationTime();
    return m;
  }

  @Test
  public void reloadKeepsCreationOrderAndViewerPrintsAFile() throws Exception
  {
    String root = EnvironmentInfo.root;
    Logger logger = SystemLog.logger;
    EnvironmentInfo.root = Files.createTempDirectory("queue").toString();
    SystemLog.logger = Logger.getLogger("queuetest");
    try
    {
      Message[] m = new Message[8];
      for (int i = 0; i < m.length; i++)
      {
        m[i] = message("id" + i);
      }
      MessageQueue q = new MessageQueue("remote", "TEST");
      for (int i : new int[] {0, 4, 6, 2, 7, 1, 5, 3})
      {
        q.put(m[i]);
      }
      MessageQueue reloaded = new MessageQueue("remote", "TEST");
      assertEquals(8, reloaded.size());

      File[] files = new File(EnvironmentInfo.root, "messages/remote").listFiles();
      assertEquals(8, files.length);
      PrintStream out = System.out;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      System.setOut(new PrintStream(b));
      try
      {
        Message.main(new String[] {files[0].getPath()});
      }
      finally
      {
        System.setOut(out);
      }
      assertTrue(b.toString(), b.toString().contains("Destination URL:\t/ms/event"));
      assertTrue(b.toString(), b.toString().contains("MESSAGE_ID=id"));
      for (int i = 0; i < m.length; i++)
      {
        assertEquals("id" + i, reloaded.pop().getValue("MESSAGE_ID"));
      }
    }
    finally
    {
      EnvironmentInfo.root = root;
      SystemLog.logger = logger;
    }
  }
}
