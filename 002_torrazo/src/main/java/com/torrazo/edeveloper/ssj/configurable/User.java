package com.torrazo.edeveloper.ssj.configurable;

/**
 * The user element of the service instance's configuration.
 */
public interface User
{
  String getApplicationName();
}
