package com.qualelio.util;

/**
 * <p>
 * BrowserHelper is used to detect whether or not an Applet/Application is
 * running in a Microsoft or Netscape environment.
 * <p>
 * The default vendor property (java.vendor=Netscape/Microsoft) and the
 * non-standard Netscape/Microsoft property (browser=Netscape/ActiveX) are
 * used to determine whether the application is running in a Netscape or
 * Microsoft environment. If either property is missing or neither pair
 * matches, the environment is UNKNOWN.
 *
 */
public class BrowserHelper {
  public static final int UNKNOWN = 0;
  public static final int NETSCAPE = 1;
  public static final int MICROSOFT = 2;
  /**
   * Decided once, when the class loads; later property changes are not seen.
   */
  private static int browser = UNKNOWN;
  static {
    String vendor;
    String type;
    vendor = java.lang.System.getProperty("java.vendor");
    type = java.lang.System.getProperty("browser");
    // Both properties must be present, otherwise the result stays UNKNOWN.
    if (vendor != null && type != null) {
      // Comparison w/o capitalization
      // if java.vendor=Netscape and browser=Netscape (NETSCAPE)
      if (vendor.toLowerCase().indexOf("netscape") != -1
      && type.toLowerCase().indexOf("netscape") != -1) {
        System.out.println("Host Environment: Netscape");
        browser = NETSCAPE;
        // if java.vendor=Microsoft and browser=ActiveX (MICROSOFT)
      } else if (vendor.toLowerCase().indexOf("microsoft") != -1
      && type.toLowerCase().indexOf("activex") != -1) {
        System.out.println("Host Environment: Microsoft");
        browser = MICROSOFT;
      }
    }
  }
  
  /**
   * This class cannot be instantiated since all properties and methods are
   * static
   */
  private BrowserHelper() { }
  
  /**
   * Returns the type of browser that this applet/application is running in.
   *
   * @return UNKNOWN - Not detected
   *         NETSCAPE - Some version of Netscape
   *         MICROSOFT - Some version of IE
   */
  public static int getBrowser() {
    return browser;
  }
}
