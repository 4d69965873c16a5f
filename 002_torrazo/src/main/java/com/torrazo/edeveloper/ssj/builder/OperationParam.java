/*
 * Describes one operation parameter: its name, Java type, WSDL element, direction, attachment
 * index, and a category derived from the type. It is built either from WSDL data through the
 * four-argument constructor, or empty and then filled from extra XML text through setTagValue.
 * setJavaType stores the type and classifies it. Primitive names and the listed java.lang types
 * are matched exactly, and holder, Date and Time types by name prefix. Any other type is loaded
 * from the service's temporary bin directory, and its category depends on the type of its "value"
 * field.
 */
package com.torrazo.edeveloper.ssj.builder;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import javax.xml.namespace.QName;

/**
 * Stub java operation parameter representation object (DTO).
 * 
 */
public class OperationParam
{
  //
  //  Attributes:
  //

  public static final String[] javaTypes = {"java.lang.Boolean", "java.lang.Byte", "java.lang.Short", "java.lang.Integer",
                                            "java.lang.Long", "java.lang.Character", "java.lang.Float", "java.lang.Double",
                                            "java.math.BigInteger", "byte[]", "java.lang.String", "java.lang.StringBuffer"};

  /**
   * Each entry lines up with the entry at the same index in javaTypes, so "biginteger" pairs with
   * java.math.BigInteger and "bytearray" with byte[]. The last two javaTypes entries have no
   * partner here.
   */
  public static final String[] primitiveTypes = {"boolean", "byte", "short", "int", "long", "char", "float", "double", "biginteger", "bytearray"};

  /**
   * _objectType starts as COMPLEX, so any type not recognised stays COMPLEX.
   */
  public static final int COMPLEX =             0;  
  /**
   * Each category is set by setObjectType and tested by one of the is...Type methods below.
   */
  public static final int PRIMITIVE =           1;
  public static final int JAVA_TYPE =           2;
  public static final int PRIMITIVE_HOLDER =    3;
  public static final int DATE =                4;
  public static final int DATE_HOLDER =         5;
  public static final int TIME =                6;
  public static final int TIME_HOLDER =         7;

  /**
   * isHolder treats any direction other than exactly "IN" as a holder, including "OUT" and
   * "IN/OUT".
   */
  public static final String IN_PARAM =      "IN";
  public static final String OUT_PARAM =     "OUT";
  public static final String INOUT_PARAM =   "IN/OUT";

  private String _paramName;
  private String _type;
  private QName _elem;
  private String _direction;
  private long _objectType = COMPLEX;
  /**
   * Stays -1 unless an Index tag is read, and isAttachment tests for that value.
   */
  private int _index = -1;


  //
  //  Implementation:
  //

  public OperationParam() {}


  public OperationParam(String paramName, String type, QName elem, String inout)
  {
    _direction = inout;
    _elem = elem;
    _type = type;
    _paramName = paramName;
  } /*...MgOperationParam:ctor...*/


  public String getParamName() {return _paramName;}

  public String getJavaType() {return _type;}

  public QName getElement() {return _elem;}

  public boolean isAttachment() {return _index != -1;}

  public boolean isHolder() {return !_direction.equals(IN_PARAM);} 

  public boolean isComplexType() {return _objectType == COMPLEX ? true : false;}

  public boolean isJavaPrimitiveType() {return _objectType == PRIMITIVE ? true : false;}

  public boolean isJavaLangType() {return _objectType == JAVA_TYPE ? true : false;}

  public boolean isJavaPrimitiveHolderType() {return _objectType == PRIMITIVE_HOLDER ? true : false;}

  public boolean isDateType() {return _objectType == DATE ? true : false;}

  public boolean isDateHolderType() {return _objectType == DATE_HOLDER ? true : false;}

  public boolean isTimeType() {return _objectType == TIME ? true : false;}

  public boolean isTimeHolderType() {return _objectType == TIME_HOLDER ? true : false;}

  public void setJavaType(String type, ExtraDataReader extraDataReader)
  {
    _type = type;
    setObjectType(type, extraDataReader);
  } /*...MgOperationParam:setJavaType...*/


  public void setDirection(String direction) {_direction = direction;}


  /**
   * With null, the parameter's own type is used. "int" stops the loop at 3 and gives
   * "java.lang.Integer". A type that is not in the list ends the loop at 10, which gives
   * "java.lang.String".
   */
  public String getJavaLangType(String type)
  {
    int i;

    if (type == null)
      type = _type;
    for (i=0; i < primitiveTypes.length; i++)
    {
      if (type.compareTo(primitiveTypes[i]) == 0) break;
    }
    return javaTypes[i];
  } /*...MgOperationParam:getJavaLangType...*/
    
  
  public int getParamIndex() {return _index;}

  
  /**
   * Set parameter value from extra xml.
   * @param tag the parameter tag (i.e. name, index, direction).
   * @param value the value.
   * @param extraDataReader the extra.xml reader.
   */
  public void setTagValue(String tag, String value, ExtraDataReader extraDataReader)
  {
    // The handler passes the whole text read so far, so these fields end up holding the complete
    // element text. Index text that is not an integer throws NumberFormatException.
    if (tag.equals("Name"))
      _paramName = value;
    else 
      if (tag.equals("Index"))
        _index = Integer.parseInt(value);
    else 
      if (tag.equals("Direction"))
      {
        _direction = value;
        // This is the type for any direction other than "IN" or "OUT", such as "IN/OUT".
        String type = "org.idoox.wasp.types.MessageAttachment";
        if (value.equals(IN_PARAM))
          type = "org.idoox.wasp.types.RequestMessageAttachment";
        else
          if (value.equals(OUT_PARAM))
            type = "org.idoox.wasp.types.ResponseMessageAttachment";
        // None of these type names is in either list, and none starts with the holder, Date or
        // Time prefix, so classification falls through to class loading.
        setJavaType(type, extraDataReader);
      }
  } /*...MgOperationParam:setTagValue...*/


  private void setObjectType(String type, ExtraDataReader extraDataReader)
  {
    int i;
    Class cl;
    Field fld;
    URLClassLoader classLoader;

    //  Set Java Primitive type.
    for (i=0; i < primitiveTypes.length; i++)
    {
      // compareTo returning 0 means the two strings are exactly equal.
      if (type.compareTo(primitiveTypes[i]) == 0)
      {
        _objectType = PRIMITIVE;
        return;
      }
    }
    for (i=0; i < javaTypes.length; i++)
    {
      if (type.compareTo(javaTypes[i]) == 0)
      {
        _objectType = JAVA_TYPE;
        return;
      }
    }
    //  Set java holder type.
    if (type.startsWith("javax.xml.rpc.holders"))
    {
      _objectType = PRIMITIVE_HOLDER;
    }
    else
    {
      //  Set java Date or Time class.
      if (type.startsWith("org.idoox.wasp.serialization.xsdbuiltin.Date"))
      {
        _objectType = DATE;
      }
      else
      {
        if (type.startsWith("org.idoox.wasp.serialization.xsdbuiltin.Time"))
        {
          _objectType = TIME;
        }
        else
        {
          //  Check if this is a Date/Time Holder object.
          try
          {
            // For package "a.b" and service "S" this is tmpdir + "a/b/S/bin/".
            String url = System.getProperty("java.io.tmpdir") + extraDataReader.getPackageName().replace('.', '/') +
                         "/" + extraDataReader.getServiceName() + "/bin/";
            URL[] urlPath = {(new File(url)).toURL()};
            //  Add the bin directory to the classloader.

            classLoader = new URLClassLoader(urlPath);
            //  Load the class dynamically.
            cl = classLoader.loadClass(type);
            //  Get the 'value' field in the object.
            fld = cl.getDeclaredField("value");
            //  Check if the return value is Date/Time.
            if (fld.getType().getName().startsWith("org.idoox.wasp.serialization.xsdbuiltin.Date"))
              _objectType = DATE_HOLDER;
            else
              if (fld.getType().getName().startsWith("org.idoox.wasp.serialization.xsdbuiltin.Time"))
                _objectType = TIME_HOLDER;
          }
          catch (Exception ex){}
        }
      }
    }
  } /*...MgOperationParam:setObjectType...*/

} /*...MgOperationParam...*/
