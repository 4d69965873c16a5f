/*
 * Checked exception that carries only a message; ExtraDataReader throws it when reading fails.
 */
package com.torrazo.edeveloper.ssj.builder;

/**
 * Builtin exception.
 * 
 */
public class MgSSJException extends Exception
{
  public MgSSJException(String message)
  {
    super(message);
  } /*...MgSSJException:ctor...*/

} /*...MgSSJException...*/
