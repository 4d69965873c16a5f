package com.torrazo.edeveloper.ssj.builder;

import java.io.ByteArrayOutputStream;
import java.security.Permission;

/**
 * Installed around the deploy tool: permits everything but ending the JVM. The tool's error
 * output is written to os, and an attempt to exit throws a SecurityException carrying it.
 */
public class SSJSecurityManager extends SecurityManager
{
  public static final ByteArrayOutputStream os = new ByteArrayOutputStream();

  public void checkPermission(Permission perm) {}

  public void checkPermission(Permission perm, Object context) {}

  public void checkExit(int status)
  {
    String message = os.toString();
    os.reset();
    throw new SecurityException(message);
  }
}
