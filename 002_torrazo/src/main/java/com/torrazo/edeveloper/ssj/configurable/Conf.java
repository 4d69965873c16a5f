package com.torrazo.edeveloper.ssj.configurable;

/**
 * The service instance's configuration, as the generated service's init reads it.
 */
public interface Conf
{
  User getUser();
}
