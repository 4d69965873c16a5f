/*
 * Turns SAX events from the extra XML into calls on an ExtraDataReader. Outside an Attachment
 * element, element text goes to the reader's own settings. Inside one, the text fills a new
 * OperationParam. At the end of each Attachment, that OperationParam is stored in the current
 * OPERATION's map under its index. At the end of each OPERATION, the map goes into the reader's
 * operations list under the operation's name. The current tag, operation, map, attachment flag and
 * text buffer are shared between the callbacks.
 */
package com.torrazo.edeveloper.ssj.builder;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser content handler object for extra xml parsing.
 * 
 */
public class ExtraDataHandler extends DefaultHandler
{
  //
  //  Attributes:
  //

  private ExtraDataReader _extraDataReader;
  /**
   * Set to "" at each end tag, so text between elements, such as indentation, is passed on with a
   * tag that no setter recognises.
   */
  private String _currentTag;
  private String _currentOperation;
  /**
   * Maps an Integer attachment index to its OperationParam for the OPERATION being read. It is
   * created here as well, so an Attachment seen before any OPERATION still has a map to go into.
   */
  private HashMap _paramList;
  private OperationParam _operationParam;
  private boolean _isAttachment;
  /**
   * Cleared at every start tag, so it holds only the text that has arrived since the last element
   * opened.
   */
  private StringBuffer _text = new StringBuffer();


  //
  //  Implementation:
  //

  public ExtraDataHandler(ExtraDataReader extraDataReader)
  {
    _extraDataReader = extraDataReader;
    _paramList = new HashMap();
    _isAttachment = false;
  } /*...MgExtraDataHandler:ctor...*/


  public void startElement(String namespaceURI, 
                           String localName, 
                           String qualifiedName, 
                           Attributes atts)   
  {
    _currentTag = localName;
    _text.setLength(0);
    if (localName.equals("OPERATION"))
    {
       // The operation name is taken from the first attribute, whatever that attribute is called.
       _currentOperation = atts.getValue(0);
       _paramList = new HashMap();
    }
    else
    {
      if (localName.equals("Attachment"))
      {
        _operationParam = new OperationParam();
        _isAttachment = true;
      }
    }
  } /*...MgExtraDataHandler:startElement...*/



  public void characters(char[] ch, int start, int length) throws SAXException
  {
    // Inside an Attachment, text fills that parameter; otherwise it sets the reader's top-level
    // settings. A text can come in several pieces, so each sets the whole text read so far.
    _text.append(ch, start, length);
    if (_isAttachment)
    {
      _operationParam.setTagValue(_currentTag, 
                                  _text.toString(), 
                                  _extraDataReader);
    }
    else
      _extraDataReader.setTagValue(_currentTag, _text.toString());
  } /*...MgExtraDataHandler:characters...*/


  public void endElement(String namespaceURI, String localName, String qualifiedName)
  {
    if (localName.equals("OPERATION"))
    {
      // A second OPERATION with the same name replaces the earlier map, because HashMap.put
      // overwrites the entry.
      _extraDataReader.getOperationsList().put(_currentOperation, _paramList);
      _paramList = null;
      _currentOperation = null;
    }
    if (localName.equals("Attachment"))
    {
      // If the Attachment has no Index element, the key is -1. Two attachments with the same index
      // keep only the later one.
      _paramList.put(new Integer(_operationParam.getParamIndex()), _operationParam);
      _isAttachment = false;
    }
    _currentTag = "";
  } /*...MgExtraDataHandler:endElement...*/

} /*...MgExtraDataHandler...*/
