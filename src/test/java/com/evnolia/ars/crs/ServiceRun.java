package com.evnolia.ars.crs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test helper: runs CRSmain in its own process, as the start command does, from a temporary
 * copy of the root folder (the shipped files of crsm/ and the compiled classes). Settings given
 * as "KEY=VALUE" are written into working.props before the start.
 */
public class ServiceRun
{
  public final File m_root;
  public final int m_port;
  /** Environment variables added for the launched process. */
  public final java.util.Map<String, String> m_env = new java.util.HashMap<String, String>();
  private Process m_process;

  static
  {
    // the service closes the connection after a POST without saying so
    System.setProperty("http.keepAlive", "false");
  }

  public ServiceRun(String... settings) throws Exception
  {
    // a '+' in the folder name must survive the root lookup
    m_root = Files.createTempDirectory("crsm+").toFile();
    m_port = freePort();
    File project = new File(System.getProperty("basedir", "."));
    copy(new File(project, "crsm").toPath(), m_root.toPath());
    copy(new File(project, "target/classes").toPath(), new File(m_root, "classes").toPath());
    try (FileWriter w = new FileWriter(new File(m_root, "working.props")))
    {
      w.write("INBOUND_PORT=" + m_port + "\n");
      for (String s : settings)
      {
        w.write(s + "\n");
      }
    }
  }

  public static int freePort() throws IOException
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  private static void copy(Path from, Path to) throws IOException
  {
    try (Stream<Path> paths = Files.walk(from))
    {
      for (Path p : (Iterable<Path>)paths::iterator)
      {
        String rel = from.relativize(p).toString();
        if (rel.matches("(lib|logs|messages|Notifications|ms|download|isee|knownSystems|Attachments)(/.*)?"
            + "|crsm\\.jar|working\\.props.*|health\\..*|out\\.txt"))
        {
          continue;
        }
        Path t = to.resolve(rel);
        if (Files.isDirectory(p))
        {
          Files.createDirectories(t);
        }
        else
        {
          Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /** Starts the main class with args in the root folder and waits until "/" answers. */
  public ServiceRun start(String mainClass, String... args) throws Exception
  {
    m_process = launch(mainClass, args);
    long end = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < end)
    {
      try
      {
        if (get("/").length() > 0)
        {
          return this;
        }
      }
      catch (IOException e)
      {
        Thread.sleep(300);
      }
    }
    throw new IOException("service did not answer on port " + m_port + ":\n" + log());
  }

  public ServiceRun start() throws Exception
  {
    return start("com.evnolia.ars.crs.CRSmain");
  }

  /** Launches a main class of the program in the root folder (class path: root/classes and the libraries). */
  public Process launch(String mainClass, String... args) throws IOException
  {
    StringBuilder cp = new StringBuilder(new File(m_root, "classes").getPath());
    for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
    {
      if (e.endsWith(".jar") && !e.contains("junit") && !e.contains("hamcrest") && !e.contains("surefire"))
      {
        cp.append(File.pathSeparator).append(e);
      }
    }
    List<String> cmd = new ArrayList<String>(List.of(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.library.path=" + m_root.getPath(), "-cp", cp.toString(), mainClass));
    cmd.addAll(List.of(args));
    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.environment().putAll(m_env);
    return pb.directory(m_root).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(m_root, "out.txt"))).start();
  }

  public String get(String path) throws IOException
  {
    return request("GET", path, null, null);
  }

  public String post(String path, String contentType, String body) throws IOException
  {
    return request("POST", path, contentType, body);
  }

  public String request(String method, String path, String contentType, String body) throws IOException
  {
    HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + m_port + path).openConnection();
    c.setRequestMethod(method);
    c.setConnectTimeout(5000);
    c.setReadTimeout(120000);
    if (body != null)
    {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", contentType);
      try (OutputStream o = c.getOutputStream())
      {
        o.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream())
    {
      return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /** Standard output of the process (the log goes to the console too). */
  public String log() throws IOException
  {
    File f = new File(m_root, "out.txt");
    return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "";
  }

  /** Waits until the log holds text; false after the timeout. */
  public boolean waitForLog(String text, long ms) throws Exception
  {
    long end = System.currentTimeMillis() + ms;
    while (!log().contains(text))
    {
      if (System.currentTimeMillis() > end)
      {
        return false;
      }
      Thread.sleep(200);
    }
    return true;
  }

  /** Waits for the process to end and gives its exit status. */
  public int waitFor(long ms) throws Exception
  {
    if (!m_process.waitFor(ms, java.util.concurrent.TimeUnit.MILLISECONDS))
    {
      m_process.destroyForcibly();
      throw new IOException("service did not end:\n" + log());
    }
    return m_process.exitValue();
  }

  /** Stops the process if it still runs. */
  public void kill()
  {
    if (m_process != null && m_process.isAlive())
    {
      m_process.destroyForcibly();
    }
  }
}
