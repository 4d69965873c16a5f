/*
 * Parses the extra XML bytes with SAX while it is being constructed, using an ExtraDataHandler
 * that calls back into this object. Top-level element text becomes the fields below through
 * setTagValue. Each operation's attachment map is stored in the operations list. When the
 * constructor returns, the getters already hold the parsed values. A read failure becomes
 * MgSSJException, and a SAXException is passed on to the caller.
 */
package com.torrazo.edeveloper.ssj.builder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * SAX parser based extra xml parser.
 * 
 */
public class ExtraDataReader
{
  //
  //  Attributes:
  //

  private String _packageName;
  private String _serviceName;
  private String _applicationName;
  private String _jarLocation;
  private String _ssjAddress;
  private String _ssjAdminUser;
  private String _ssjAdminPassword;
  private boolean _deploy;
  private String _soapProtocol;
  private String _bindingEncoding;
  private String _attachmentsType;

  /**
   * Maps an operation name to a HashMap that maps an Integer index to an OperationParam. The
   * handler fills it through the map that getOperationsList returns.
   */
  private HashMap _operationsList = new HashMap();


  //
  //  Implementation:
  //

  public ExtraDataReader (byte[] buf) throws MgSSJException, SAXException
  {
    try
    {
      // The parse reads from an in-memory array, so any IOException is reported with this one
      // fixed message.
      initParser(buf);
    }
    catch(IOException e) {throw new MgSSJException("The extra XML file not found");}	
  } /*...MgExtraDataReader:ctor...*/


  private void initParser(byte[] data) throws IOException, SAXException
  {
    // Uses the default SAX parser chosen by XMLReaderFactory.
    XMLReader parser = XMLReaderFactory.createXMLReader();
    DefaultHandler handler = new ExtraDataHandler(this);

    //  Do not resolve external entities; parsers lacking these features are used as they are.
    try
    {
      // If the parser does not support these features, setFeature throws a SAXException subclass,
      // which the empty catch below swallows.
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (SAXException e) {}

    parser.setContentHandler(handler);
    // The handler calls setTagValue and fills the operations list while this call runs, so
    // everything is set once it returns.
    parser.parse(new InputSource(new ByteArrayInputStream(data)));
  } /*...MgExtraDataReader:initParser...*/


  public String getApplicationName() {return _applicationName;}
  public String getAttachmentsType() {return _attachmentsType;}
  public String getBindingEncoding() {return _bindingEncoding;}
  public boolean isDeploy() {return _deploy;}
  public String getJarLocation() {return _jarLocation;}
  /**
   * Returns the live map itself, because the handler adds entries to it during parsing.
   */
  public HashMap getOperationsList() {return _operationsList;}
  public String getPackageName() {return _packageName;}
  public String getServiceName() {return _serviceName;}
  public String getSoapProtocol() {return _soapProtocol;}
  public String getSsjAddress() {return _ssjAddress;}
  public String getSsjUser() {return _ssjAdminUser;}
  public String getSsjPassword() {return _ssjAdminPassword;}
  

  public void  setTagValue(String tag, String value)  
  {
    // Any tag not listed here, including the "" the handler passes between elements, leaves every
    // field unchanged.
    if (tag.equals("Namespace")) _packageName = value;
    if (tag.equals("ServiceName"))
      _serviceName = value;
    else
      if (tag.equals("ApplicationName")) _applicationName = value;
    else
      if (tag.equals("JarLocation")) _jarLocation = value;
    else
      if (tag.equals("SSJAddress")) _ssjAddress = value;
    else
      if (tag.equals("SSJAdminUser")) _ssjAdminUser = value;
    else
      if (tag.equals("SSJAdminPassword")) _ssjAdminPassword = value;
    else
      if (tag.equals("Deploy"))
      {
        // Only "0" and "false" mean false; any other text, for example "1", "yes" or "", becomes
        // "true". The handler may deliver the text in pieces, so the last call, which has the
        // whole text, decides the value.
        if (value.equals("0") || value.equals("false")) value = "false";
        else value = "true";
       _deploy = Boolean.valueOf(value).booleanValue();
      }
    else
      if (tag.equals("SoapProtocol")) _soapProtocol = value;
    else
      if (tag.equals("BindingEncoding")) _bindingEncoding = value;
    else
      if (tag.equals("AttachmentsType")) _attachmentsType = value;
  } /*...MgExtraDataReader:setTagValue...*/

} /*...MgExtraDataReader...*/
