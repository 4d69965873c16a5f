/*
 * Splits a Java stub source into three parts: a prefix up to and including the first '{', a series
 * of operations found by regex, and a suffix. Callers call getNextOperation until it returns null;
 * only then is getSuffix set. For each "public ... {" line, the reader takes the return type, the
 * method name and the parameters. Each parameter's OperationParam comes from the WsdlParser map
 * under the operation name and parameter name. Attachments from the ExtraDataReader are placed at
 * their index positions, and an attachment at index 0 takes the response's place.
 */
package com.torrazo.edeveloper.ssj.builder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stub file reader implementation (regular expression based).
 * 
 */
public class JavaReader
{
  //
  //  Attributes:
  //

  private WsdlParser _wsdlParser;
  private ExtraDataReader _extraDataReader;
  private String _javaFileContent;
  private String _prefix;
  private String _operationSection;
  private String _suffix;
  /**
   * Walks _operationSection from one declaration to the next across calls to readOperation.
   */
  private Matcher _matcher;
  /**
   * The position of the next parameter, starting at 1, because index 0 is kept for the response or
   * its attachment.
   */
  private int _indexParam = 1;
  private boolean _attachmentOperation = false;
  /**
   * Records whether the previous find succeeded, so that the end of the last declaration is still
   * known once the search runs out.
   */
  private boolean _foundMatch = false;


  //
  //  Implementation:
  //

  public JavaReader (String fileName, WsdlParser wsdlParser, ExtraDataReader extraDataReader) throws IOException
  {
    int fileLength = (int)new File(fileName).length();
    byte[] array = new byte[fileLength];
    FileInputStream fileInputStream = new FileInputStream(fileName);

    try
    {
      fileInputStream.read(array);
    }
    finally
    {
      fileInputStream.close();
    }
    // Decodes the bytes with the platform default charset.
    _javaFileContent = new String(array);
    // The prefix must be read first, because its end offset is where the operation search starts.
    int startOperations = readPrefix();
    _wsdlParser = wsdlParser;
    _extraDataReader = extraDataReader;
    initOperationsParser(startOperations);
  } /*...MgJavaReader:ctor...*/


  private int readPrefix()
  {
    boolean found = false;
    int startIndex = 0;

    Pattern pattern = Pattern.compile("\\{");
    Matcher matcher = pattern.matcher(_javaFileContent);
    found = matcher.find();
    if (found)
      startIndex = matcher.start();
    // For "class A {" the brace is at 8, so the prefix is "class A {" and operations start at 9.
    // If there is no brace, the prefix is the first character only.
    _prefix = _javaFileContent.substring(0, startIndex+1);
    return startIndex+1;
  } /*...MgJavaReader:readPrefix...*/


  private void readSuffix(int index) 
  {
    // Starts at the end of the last declaration, skips to the first '}' after it, and keeps the
    // rest. For "{ return x; }\n}" the suffix is "\n}".
    String endSection = _operationSection.substring(index);
    Pattern endPattern = Pattern.compile("\\}");
    Matcher endMatcher = endPattern.matcher(endSection);
    endMatcher.find();
    int suffixIndex = endMatcher.end();
    _suffix = endSection.substring(suffixIndex);
  } /*...MgJavaReader:readSuffix...*/


  private void initOperationsParser(int start)
  {
    _operationSection = _javaFileContent.substring(start);
    // Because '.' does not match line breaks and ".+" is greedy, each match runs from "public" to
    // the last '{' on that same line.
    Pattern pattern = Pattern.compile("public.+\\{");
    _matcher = pattern.matcher(_operationSection);
  } /*...MgJavaReader:initOperationsParser...*/


  /**
   * Read operations line by line.
   */
  private Operation readOperation()
  {
    int endIndex = 0;

    _indexParam = 1;
    _attachmentOperation = false;
    if (_foundMatch)
      endIndex = _matcher.end();
    _foundMatch = _matcher.find();
    if (_foundMatch)
    {
      Pattern argsPattern = Pattern.compile("\\(.*\\)");
      // In "public int add(int a, int b) {" this first finds " int ", the token between the first
      // two spaces, which is the return type.
      Pattern responsePattern = Pattern.compile("\\s.+?\\s");
      Matcher argsMatcher = argsPattern.matcher(_matcher.group());
      Matcher responseTypeMatcher = responsePattern.matcher(_matcher.group());
      argsMatcher.find();
      responseTypeMatcher.find();
      String responseType = responseTypeMatcher.group();
      // For the example above this gives "public int add". The first find below gives " int" and
      // the second " add", so the name is the third space-separated token.
      String operationNameSection = _matcher.group().substring(0,argsMatcher.start());
      Pattern operationPattern = Pattern.compile("\\s\\S+");
      Matcher operationMatcher = operationPattern.matcher(operationNameSection);
      operationMatcher.find();
      operationMatcher.find();
      String operationName = operationMatcher.group().trim();
      //  Parse the operation parameters.
      LinkedList paramsList = parseOperation(operationName,
                                             argsMatcher.group().substring(1,argsMatcher.group().length()-1) + ",");
      OperationParam response = new OperationParam("response", "", null, OperationParam.OUT_PARAM);
      response.setJavaType(responseType.trim(), _extraDataReader);
      HashMap attachmentsParams = (HashMap)_extraDataReader.getOperationsList().get(operationMatcher.group().trim());
      OperationParam attachmentParam;
      //  If the parameters were read from the extra xml, get them. Otherwise take the default one.
      if (attachmentsParams != null && (attachmentParam = (OperationParam)attachmentsParams.get(new Integer(0))) != null)
      {
        paramsList.add(attachmentParam);
        _attachmentOperation = true;
      }
      else
        paramsList.add(response);
      return (new Operation(_matcher.group(), paramsList, operationName, _attachmentOperation));
    }
    else
    {
      // No more declarations were found, so the suffix is worked out from the end of the last one.
      readSuffix(endIndex);
      return null;
    }
  } /*...MgJavaReader:readOperation...*/


  /**
   * Walks the commas in operationLine. Before each comma it first checks for an attachment at
   * _indexParam; an attachment is added without using up a comma. With an attachment at index 2,
   * "int a, int b," gives a at 1, the attachment at 2 and b at 3. After the last comma,
   * attachments at following indices are still added, and the first index with no attachment ends
   * the loop.
   */
  private LinkedList parseOperation(String operationName, String operationLine) 
  {
    LinkedList paramsList = new LinkedList();
    boolean found = false;
    boolean hasMoreAttch = true;
    int startIndex = 0;

    Pattern pattern = Pattern.compile(",");
    Matcher matcher = pattern.matcher(operationLine);
    found = matcher.find();
    HashMap attachmentsParams = (HashMap)_extraDataReader.getOperationsList().get(operationName);
    while (found || hasMoreAttch)
    {
      OperationParam attachmentParam;
      //  Check if the parameter is attachment.
      if (attachmentsParams != null && (attachmentParam = (OperationParam)attachmentsParams.get(new Integer(_indexParam))) != null)
      {
        paramsList.add(attachmentParam);
        _indexParam++;
        _attachmentOperation = true;
      }
      else if (found)
      {
        // A no-argument method yields ",", whose comma is at 0, so no parameter is made.
        if (matcher.start() != 0)
        {
          //  Make new parameter and add it.
          paramsList.add(parseParameter(operationName, operationLine.substring(startIndex, matcher.start()).trim()));
          startIndex =  matcher.end();
          _indexParam++;
        }
        found = matcher.find();
      }
      else
        break;
    }
    return paramsList;
  } /*...MgJavaReader:parseOperation...*/


  /**
   * Splits for example "int a" at whitespace into a type and a name. It then fetches the
   * OperationParam stored in the WsdlParser map under the operation name and "a", and sets its
   * Java type on that same stored object.
   */
  private OperationParam parseParameter(String operationName, String parameterLine)
  {
    HashMap operationsMap = _wsdlParser.getOperations();
    HashMap paramsList = (HashMap)operationsMap.get(operationName);
    Pattern pattern = Pattern.compile("\\s");
    String[] paramParts = pattern.split(parameterLine);
    OperationParam param = (OperationParam)paramsList.get(paramParts[1]);
    param.setJavaType(paramParts[0], _extraDataReader);
    return param;
  } /*...MgJavaReader:parseParameter...*/


  /**
   * Stays null until getNextOperation has returned null.
   */
  public String getSuffix() {return _suffix;}
  public String getPrefix() {return _prefix;}

  public Operation getNextOperation() {return (readOperation());}

} /*...MgJavaReader...*/
