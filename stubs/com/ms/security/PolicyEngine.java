// Stand-in for the Microsoft VM security API (com.ms.security.PolicyEngine), compile only. The
// calls run only inside a Microsoft browser (BrowserHelper.getBrowser() == 2), never on a plain JDK.
package com.ms.security;

public class PolicyEngine
{
  /**
   * Outside the Microsoft VM there is no permission to assert.
   */
  public static void assertPermission(PermissionID id)
  {
  }
}
