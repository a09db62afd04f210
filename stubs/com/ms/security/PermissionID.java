// Stand-in for the Microsoft VM security API (com.ms.security.PermissionID), compile only. The
// calls that use it run only inside a Microsoft browser (BrowserHelper.getBrowser() == 2).
package com.ms.security;

public class PermissionID
{
  public static final PermissionID NETIO = new PermissionID();
  public static final PermissionID PROPERTY = new PermissionID();
}
