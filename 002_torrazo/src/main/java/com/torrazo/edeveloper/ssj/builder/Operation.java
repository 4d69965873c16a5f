/*
 * Holds one stub method as JavaReader built it: the whole declaration line, its ordered
 * parameters, the method name, and whether any attachment was placed into the parameter list. The
 * constructor stores the list reference it is given, and the getters return these values as they
 * are.
 */
package com.torrazo.edeveloper.ssj.builder;

import java.util.LinkedList;

/**
 * Stub file operation object DTO
 * 
 */
public class Operation
{
  //
  //  Attributes:
  //

  private String _operationPrototype;
  /**
   * Parameters and attachments in position order; the last entry is the response or the index-0
   * attachment.
   */
  private LinkedList _operationParams;
  private String _programName;
  private boolean _attachmentOperation;


  //
  //  Implementation:
  //

  public Operation(String operationPrototype, LinkedList operationParams, String programName, boolean attachmentOperation)
  {
    _operationPrototype = operationPrototype;
    _operationParams = operationParams;
    _attachmentOperation = attachmentOperation;
    _programName = programName;
  } /*...MgOperation:ctor...*/


  public String getOperationPrototype() {return _operationPrototype;}

  public LinkedList getOperationParams() {return _operationParams;}

  public String getProgramName() {return _programName;}

  public boolean isOperationHasAttachment() {return _attachmentOperation;}

} /*...MgOperation...*/
