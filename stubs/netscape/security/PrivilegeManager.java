// Stand-in for the Netscape browser security API (netscape.security.PrivilegeManager), compile
// only. The calls run only inside a Netscape browser (BrowserHelper.getBrowser() == 1), never on a
// plain JDK.
package netscape.security;

public class PrivilegeManager
{
  /**
   * Outside the Netscape browser there is no privilege to enable.
   */
  public static void enablePrivilege(String target)
  {
  }
}
