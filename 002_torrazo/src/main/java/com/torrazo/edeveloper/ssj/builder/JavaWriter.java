/*
 * Builds the text of a Java web service class in memory and writes it to one file at the end. The
 * expected order is writePrefix with the class header, then writeInit, then addOperation once per
 * operation; the public writeCloseBracket can close the class, and writeToFile comes last because
 * it closes the stream. Each addOperation call emits one method. The method declares its locals in
 * a fixed order and packs every input parameter into a com.torrazo.api.Mgrequest. It forwards
 * call-context attachments, headers and the client address, executes the request, and copies back
 * returned attachments, headers, holder values and the return value. The steps share only the text
 * buffer and a per-operation attachment flag.
 */
package com.torrazo.edeveloper.ssj.builder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedList;

/**
 * Generates Java source for a web service class that forwards each operation through
 * com.torrazo.api.Mgrequest. Lines collect in _buffer and reach disk only in writeToFile.
 */
public class JavaWriter 
{
    /**
     * Opened by the constructor, so the file is created or truncated as soon as the writer exists,
     * even if nothing is ever written; only writeToFile closes it.
     */
    private FileOutputStream _outputFile;
    /**
     * Holds every generated line; nothing reaches the output file until writeToFile copies it.
     */
    private StringBuffer _buffer = new StringBuffer();
    /**
     * Supplies the package and service names used to locate compiled classes, and the attachment
     * type written into the call context.
     */
    private ExtraDataReader _extraDataReader = null;
    /**
     * Set by writeOperation(String) and read by writeAttachments within the same addOperation
     * call, so the signature must be written before the attachment loop.
     */
    private boolean _dontSendAttachments = false;
    
    public JavaWriter (String fileName, ExtraDataReader extraDataReader) throws FileNotFoundException
    {
	    // FileOutputStream throws FileNotFoundException when the path cannot be opened, which
	    // makes construction fail before any generation starts.
	    _outputFile = new FileOutputStream (fileName);
	    _extraDataReader = extraDataReader;
    }
    
    public void writePrefix (String prefix) throws IOException
    {
    	StringBuffer pre = new StringBuffer(prefix);
    	// Inserts the interface clause just before the last brace of the header, so "public class
    	// S {" becomes "public class S implements org.systinet.wasp.webservice.Initializable {".
    	// The prefix must contain a "{", because with none lastIndexOf gives -1 and insert throws
    	// StringIndexOutOfBoundsException.
    	pre.insert(pre.lastIndexOf("{"),"implements org.systinet.wasp.webservice.Initializable ");
    	writeln (pre.toString());
    	// Field of the generated class; the generated init fills it, and every generated Mgrequest
    	// constructor passes it as the application name.
    	writeln ("String _appName;");
    }

    public void writeInit() throws IOException
    {
        // Initializable requires both init and destroy; init reads the application name from the
        // service's configuration object once per service instance.
        writeln ("public void init(org.systinet.wasp.webservice.ServiceInstance serviceInstance)");
        writeln ("{");
		writeln ("org.idoox.config.Configurable configurable = serviceInstance.getConfigurable();");
		writeln ("com.torrazo.edeveloper.ssj.configurable.Conf config = (com.torrazo.edeveloper.ssj.configurable.Conf)configurable.narrow(com.torrazo.edeveloper.ssj.configurable.Conf.class);");
		writeln ("com.torrazo.edeveloper.ssj.configurable.User user = config.getUser();");
		writeln ("_appName = user.getApplicationName();");
        writeln ("}");
        
        writeln ("public void destroy()");
		writeln ("{}");
    }
    
    public void addOperation 
    (
        Operation operation
    ) throws Exception, ClassNotFoundException
    {
        // The same list drives signature rebuilding, input packing and output unpacking, so its
        // order decides argument positions in the request.
        LinkedList params = operation.getOperationParams();
        
        // Only attachment operations get a rebuilt signature from the parameter list; other
        // operations keep their stored prototype text apart from the added throws clause.
        if (operation.isOperationHasAttachment())
            writeOperation (operation);
        else
            writeOperation (operation.getOperationPrototype());
        // This try is closed by writeCloseOperation; all statements emitted between the two share
        // one scope, so later steps can reuse locals declared by earlier ones.
        writeTryStatment();
        writeXmap();
        writeInitMGrequestAPI(operation.getProgramName());
        // Must follow writeXmap, because the serializer it declares is built from the generated
        // map variable.
        writeInitInputParams();
        for (int j = 0 ; j < params.size(); j++)
        {
            OperationParam param = (OperationParam)params.get(j);
            // The parameter named "response" is the method's return value, not a call argument, so
            // it is not added to the request.
            if (!param.getParamName().equals("response"))
            	writeInputParam (param);
        }
        // writeAttachments declares ctx, ctxData, index and attchmentBuf, and writeHeaders
        // declares xmlHeaders; the returned-attachment and returned-header steps only reassign
        // them, so this order must hold.
        writeAttachments();
        writeHeaders();
        addRemoteAddr();
        writeExecuteAPI();
        writeReturnedAttachments();
        writeReturnedHeaders();
        writeInitOutputParams();
        for (int j = 0 ; j < params.size(); j++)
            writeOutputParam ((OperationParam)params.get(j) ,j);
        writeCloseOperation();	
    }
    
    private void writeOperation (String operationPrototype) throws IOException
    {
        // Keeps everything before the first brace and appends the throws clause, so "public int
        // f(int a) {" becomes "public int f(int a) throws Exception{". The generated catch
        // rethrows, which needs that clause.
        String tempPrototype = operationPrototype.substring(0,operationPrototype.indexOf("{"));
        operationPrototype = tempPrototype + "throws Exception" + "{";
        writeln (operationPrototype);
        // Checked on the rewritten prototype, for this operation alone: with a MessageAttachment
        // parameter, writeAttachments omits the addAttachment call.
        _dontSendAttachments = operationPrototype.indexOf("MessageAttachment") != -1;
    }
    
    private void writeOperation (Operation operation) throws IOException
    {
        String origPrototype = operation.getOperationPrototype(); 
        // Only the text up to the first ")" is used; splitting it on "(" separates the head
        // ("public Foo op") from the comma-separated original parameter declarations.
        String tempPrototype = origPrototype.substring (0 , origPrototype.indexOf(")"));
        String[] dividedPrototype = tempPrototype.split("\\(");
        String[] parameterPart = null;
        // For empty parentheses split drops the trailing empty string and returns one element, so
        // parameterPart stays null.
        if (dividedPrototype.length > 1)
        	parameterPart = dividedPrototype[1].split(",");
        LinkedList params = operation.getOperationParams();
        // The last list element is taken as the response; getLast throws NoSuchElementException on
        // an empty list.
        OperationParam response = (OperationParam)params.getLast();
        StringBuffer finalResponse = new StringBuffer();
        if (response.getParamIndex() == 0)
        {
        	// Expects the head to split into exactly three space-separated words. The middle word,
        	// the return type, is replaced by the response's Java type, so "public Foo op" becomes
        	// "public R op(".
        	String[] responsePart = dividedPrototype[0].split(" ");
        	responsePart[1] = response.getJavaType() + " "; 
        	finalResponse.append (responsePart[0] + " " + responsePart[1] + responsePart[2] + "(");
        }
        else
        	finalResponse.append (dividedPrototype[0] + "(");
        // Stops before the last element, the response. j counts only the original declarations
        // consumed, so they are taken in order. For head "public Foo op", parts ["int a"," X b"],
        // and params a (index 0), b (index 2, type Y), response (index 0, type R), the result is
        // "public R op(int a,Y b" before the closing text.
        for (int i = 0,j = 0 ; i < params.size() - 1 ; i++)
        {
        	OperationParam param = (OperationParam)params.get(i);
        	if (param.getParamIndex() > 0)
        		finalResponse.append(param.getJavaType() + " " + param.getParamName() + ",");
        	else
        	{
        		finalResponse.append(parameterPart[j] + ",");
        		j++;
        	}
        }
        // Drops the comma after the last appended parameter, if any.
        if (finalResponse.charAt(finalResponse.length() - 1) == ',')
        	finalResponse.deleteCharAt(finalResponse.length() - 1);
        // Inserting at length() appends, giving a prototype ending in ") {" so
        // writeOperation(String) can cut at that brace.
        finalResponse.insert(finalResponse.length(),") {");
        writeOperation(finalResponse.toString());
    }
    
    private void writeXmap () throws IOException
    {
        writeln ("String className = this.getClass().getName();");
        writeln ("String map = \"file://\";");
        writeln ("map += this.getClass().getResource(\"mg.xmap\").getFile();");
    }
    
    private void writeInitInputParams()  throws IOException
    {
        // Declared once per operation so every input parameter block reuses the same serializer,
        // streams and 1024-byte copy buffer without redeclaring names.
        writeln ("com.torrazo.edeveloper.ssj.serialization.XMLInstanceSerializer ser = new com.torrazo.edeveloper.ssj.serialization.XMLInstanceSerializer(map);");
        writeln ("java.io.ByteArrayOutputStream outputStream;");
        writeln ("java.io.InputStream attachmentInputStream;");
        writeln ("java.io.ByteArrayOutputStream attachmentOutputStream = new java.io.ByteArrayOutputStream();");
        writeln ("byte [] buffer = new byte [1024];");
        writeln ("int length;");
    }
    
    /**
     * Picks the first matching type category in order: complex, java.lang, date, date holder,
     * time, time holder, primitive holder, then plain primitive. Null values are still added as
     * null arguments so later arguments keep their positions.
     */
    private void writeInputParam(OperationParam param) throws IOException
    {
            
        writeEmptyLine();
        writeComment(param.getParamName());
        if (param.isComplexType())
        {
            String paramName = param.getParamName();
            if (param.isAttachment())
            {
                writeTryStatment();
                // The attachment output stream is shared by every attachment parameter, so it is
                // reset before copying to drop the previous parameter's bytes.
                writeln ("attachmentOutputStream.reset();");
                writeln ("attachmentInputStream = (java.io.InputStream)" + paramName + ".getData();");
                writeln ("if (attachmentInputStream != null)");
                writeln ("{");
                // Copies the attachment stream in chunks of up to 1024 bytes; read returns -1 at
                // end of stream, which ends the loop.
                writeln ("while ((length = attachmentInputStream.read(buffer)) != -1)");
                writeln ("{");
                writeln ("attachmentOutputStream.write(buffer, 0, length);");
                writeln ("attachmentOutputStream.flush();");
                writeCloseBracket();
                writeln ("attachmentOutputStream.close();");
                writeln ("request.addArgument(attachmentOutputStream.toByteArray());");
                writeCloseBracket();
                writeln ("else");
                writeln ("request.addArgument(null);");
                writeCloseBracket();
                // Any failure while reading the attachment still adds a null argument to the
                // request.
                writeln ("catch (Exception e) {request.addArgument(null);}");
            }
            else
            {
                // A fresh stream per complex parameter keeps serialized XML from different
                // parameters apart.
                writeln ("outputStream = new java.io.ByteArrayOutputStream();");
                if (param.isHolder())
                    paramName=paramName + ".getValue()";
                writeln ("if (" + paramName + "!= null)" );
                writeln ("{");
                
                // The XML root element takes its namespace and local name from the parameter's
                // schema element.
                writeln ("ser.serialize(outputStream, " + paramName + "," + "new javax.xml.namespace.QName(\"" + param.getElement().getNamespaceURI() + "\",\"" + param.getElement().getLocalPart() + "\"));");
                // The serialized bytes are decoded as UTF-8 and sent as a String argument.
                writeAddArgumentToStringAPI("outputStream");
                writeln ("}");
                writeln ("else");
                writeln ("request.addArgument(null);");
            }
        }
        else if (param.isJavaLangType())
            writeAddArgumentAPI(param.getParamName());
        else if (param.isDateType())
        {
            String paramName=param.getParamName();
            writeln ("if (" + paramName + "!= null)" );
            writeln ("{");
            // The date becomes a Long magic date in a local named after the parameter, for example
            // "dMagicDate" for parameter d.
            writeln ("Long " + param.getParamName() + "MagicDate = com.torrazo.edeveloper.ssj.utils.DateTimeUtils.toMagicDate(" + param.getParamName() + ".toJavaUtilDate());");
            writeAddArgumentAPI(param.getParamName() + "MagicDate");
            writeln ("}");
            writeln ("else");
            writeln ("request.addArgument(null);");
        }
        else if (param.isDateHolderType())
        {
            // The holder variant reads the wrapped value through .value directly, without the null
            // check used for plain dates.
            writeln ("Long " + param.getParamName() + "MagicDate = com.torrazo.edeveloper.ssj.utils.DateTimeUtils.toMagicDate(" + param.getParamName() + ".value.toJavaUtilDate());");
            writeAddArgumentAPI(param.getParamName() + "MagicDate");
        }
        else if (param.isTimeType())
        {
            writeln ("if (" + param.getParamName() + "!= null)" );
            writeln ("{");
            // Times are sent as Integer magic times; a null time is sent as null.
            writeln ("Integer " + param.getParamName() + "MagicTime = com.torrazo.edeveloper.ssj.utils.DateTimeUtils.toMagicTime(" + param.getParamName() + ".toJavaUtilDate());");
            writeAddArgumentAPI(param.getParamName() + "MagicTime");
            writeln ("}");
            writeln ("else");
            writeln ("request.addArgument(null);");
        }
        else if (param.isTimeHolderType())
        {
            writeln ("Integer " + param.getParamName() + "MagicTime = com.torrazo.edeveloper.ssj.utils.DateTimeUtils.toMagicTime(" + param.getParamName() + ".value.toJavaUtilDate());");
            writeAddArgumentAPI(param.getParamName() + "MagicTime");
        }
        else if (param.isJavaPrimitiveHolderType())
        {
            // Derives the primitive name from the holder class name by dropping the package and
            // the last six characters and lowercasing. For "a.b.IntHolder" this gives "IntHolder",
            // then "Int", then "int", which getJavaLangType maps to a wrapper type name.
            String javaType = param.getJavaLangType(param.getJavaType().substring(param.getJavaType().lastIndexOf('.' ) + 1,param.getJavaType().length() - 6).toLowerCase());
            // BigInteger and byte[] values are already objects, so they are passed without a
            // wrapping constructor.
            if ((javaType.equals("java.math.BigInteger")) || (javaType.equals("byte[]")))
                writeAddArgumentAPI(param.getParamName() + ".value");
            else
                writeAddArgumentAPI("new " + javaType + "(" + param.getParamName() + ".value" + ")");
        }
        else
        {
            // Plain primitives are boxed the same way, with the wrapper type chosen by
            // getJavaLangType(null).
            String javaType = param.getJavaLangType(null);
            writeAddArgumentAPI("new " + javaType + "(" + param.getParamName() + ")");
        }
    }
    
    private void  writeInitOutputParams() throws IOException
    {
        // Declared once per operation and reused by every output parameter block below.
        writeln ("com.torrazo.edeveloper.ssj.serialization.XMLInstanceDeserializer deser = new com.torrazo.edeveloper.ssj.serialization.XMLInstanceDeserializer(map);");
        writeln ("Class[] objectTypes;");
        writeln ("Object[] returned;");
        writeln ("byte[] magicBlob;");
        writeln ("String str;");
        writeln ("java.io.ByteArrayInputStream inputStream;");
    }
    
    /**
     * Emits code only for holder parameters; index is the list position passed to
     * getModifiedArgument. The parameter named "response" reads the return value instead, and each
     * response branch emits endExecute before its return.
     */
    private void writeOutputParam (OperationParam param, int index) throws Exception, ClassNotFoundException
    {
        if (!param.isHolder())
            return;
        if (param.getJavaType().equals("void"))
        {
            // A void response has nothing to convert, so only the endExecute call is emitted.
            writeEndExecuteAPI();
            return;
        }
        writeEmptyLine();
        writeComment(param.getParamName());
        boolean response = false;
        // The response is recognised purely by the parameter name "response".
        if (param.getParamName().equals("response"))
        	response = true;
        if (param.isComplexType())
        {
            String type = param.getJavaType();
            if (response)
            {
                // The return value can arrive as binary, null or a string. A string becomes its
                // UTF-8 bytes, the encoding the deserializer reads.
                writeln ("if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_BINARY) ");
                writeln ("magicBlob = (byte [])request.getReturnValue();");
                writeln ("else if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_NULL) ");
                writeln ("magicBlob = null;");
                writeln ("else");
                writeln ("{");
                writeln ("str = (String)request.getReturnValue();");
                writeln ("magicBlob = str.getBytes(\"UTF-8\");");
                writeln ("}");
                writeln ("if (magicBlob != null)");
                writeln ("inputStream = new java.io.ByteArrayInputStream(magicBlob);");
                writeln ("else");
                writeln ("inputStream = null;");
            }
            else
            {
                if (param.isAttachment())
                {
                	// Attachment holders are read as raw bytes with no check of the argument type.
                	writeln ("magicBlob = (byte [])request.getModifiedArgument(" + index + ");");
                	writeln ("inputStream = new java.io.ByteArrayInputStream(magicBlob);");
                }
                else
                {
                    writeln ("if (request.getModifiedArgumentsType(" + index + ") == com.torrazo.api.Mgrequest.RQ_ATTR_BINARY) ");
                    writeln ("magicBlob = (byte [])request.getModifiedArgument(" + index + ");");
                    writeln ("else if (request.getModifiedArgumentsType(" + index + ") == com.torrazo.api.Mgrequest.RQ_ATTR_NULL) ");
                    writeln ("magicBlob = null;");
                    writeln ("else");
                    writeln ("{");
                    writeln ("str = (String)request.getModifiedArgument(" + index + ");");
                    writeln ("magicBlob = str.getBytes(\"UTF-8\");");
                    writeln ("}");
                    writeln ("if (magicBlob != null)");
                    writeln ("inputStream = new java.io.ByteArrayInputStream(magicBlob);");
                    writeln ("else");
                    writeln ("inputStream = null;");
                }
            }
            if (param.isAttachment())
            {
            	// An attachment holder gets its data replaced in place; an attachment response is
            	// a new instance carrying the returned stream.
            	if (!response)
            		writeln (param.getParamName() + ".setData(inputStream);");
            	else
            	{
            		writeEndExecuteAPI();
            		writeln (type + " ret" + param.getParamName() + " = new " + type + "();");
            		writeln ("ret" + param.getParamName() + ".setData(inputStream);");
            		writeln ("return ret" + param.getParamName() + ";");
            	}
            }
            else
            { 
            	if (!response)
            	{
	                // The holder class is loaded from the service's compiled output so that the
	                // generated cast and Class literal name the type setValue takes, not the
	                // holder itself. The classes must already be compiled there, or loadClass
	                // throws ClassNotFoundException. For package "a.b" and service "S" the
	                // directory is the java.io.tmpdir value followed by "a/b/S/bin/".
	                String url = System.getProperty("java.io.tmpdir") + _extraDataReader.getPackageName().replace('.','/') + "/" + _extraDataReader.getServiceName() + "/bin/";
	                URL[] urlPath = new URL[] {new File(url).toURL() };
	                URLClassLoader classLoader = new URLClassLoader(urlPath);
	                Class innerClass = classLoader.loadClass(type);
	                Method[] methods = innerClass.getMethods();
	                for (int i = 0 ; i < methods.length ; i++)
	                {
	                	if (methods[i].getName().equals("setValue"))
	                	{
	                		innerClass = methods[i].getParameterTypes()[0];
	                		break;
	                	}
	                }
	                // For an array parameter, the Class literal and cast need "Component[]", so a
	                // String[] setter gives "java.lang.String[]" rather than the JVM array name.
	                if (innerClass.isArray())
	                {
	                	innerClass = innerClass.getComponentType();
	                	type = innerClass.getName() + "[]";
	                }
	                else
	                	type = innerClass.getName();
	                classLoader.close();
            	}
                // The value is deserialized only when bytes arrived; with null bytes a holder
                // keeps its old value and a response method returns null.
                writeln ("if (magicBlob != null)");
                writeln ("{");
                // The deserializer is given the target class so the single result in returned[0]
                // can be cast to it.
                writeln ("objectTypes = new Class[] {" + type + ".class};");
                writeln ("returned = deser.deserialize (inputStream, objectTypes);");
                writeln (type + " ret" + param.getParamName() + " = (" + type + ")returned[0];");
                if (!response)
                	writeln (param.getParamName() + ".setValue(" + "ret" + param.getParamName() + ");");
                else if (response)
                {
                	writeEndExecuteAPI();
                	writeln ("return ret" + param.getParamName() + ";");
                }
                writeln ("}");
                if (response)
                	writeln ("return null;");
            }
        }
        else if (param.isJavaLangType())
        {
            String javaType = param.getJavaType();
            // Holder arguments are read by list index; the response passes -1 so the statement
            // reads getReturnValue instead.
            if (!response)
                writeln (getReturnStatment(javaType,param.getParamName(),index));
            else
            {
            	writeln (getReturnStatment(javaType,param.getParamName(),-1));
            	writeEndExecuteAPI();
            	writeln ("return ret" + param.getParamName() + ";");
            }    
        }
        else if (param.isJavaPrimitiveHolderType())
        {
        	if (!response)
        	{
        		// Uses the same class-name derivation as the input side, so "a.b.LongHolder"
        		// yields "long".
        		String primitiveType = param.getJavaType().substring(param.getJavaType().lastIndexOf('.' ) + 1,param.getJavaType().length() - 6).toLowerCase();
        		String javaType = param.getJavaLangType(primitiveType);
        		writeln (getReturnStatment(javaType,param.getParamName(),index));
        		// These types are assigned directly; other wrappers are unboxed with the matching
        		// method, for example "retx.longValue()" for long.
        		if ((javaType.equals("java.lang.String")) || (javaType.equals("java.math.BigInteger")) || (javaType.equals("byte[]")))
        			writeln (param.getParamName() + ".value =" + " ret" + param.getParamName() + ";");
        		else
        			writeln (param.getParamName() + ".value =" + " ret" + param.getParamName() + "." + primitiveType + "Value();");
        	}	
        }
        else if ((param.isDateHolderType()) || (param.isDateType()))
        {
        	if (response)
        	{	
        		writeln (getReturnStatment("java.lang.Long",param.getParamName(),-1));
        		// The Long magic date is converted back to a date object before the generated
        		// method returns it.
        		writeln ("org.idoox.wasp.serialization.xsdbuiltin.Date retDateInternal = new org.idoox.wasp.serialization.xsdbuiltin.Date(com.torrazo.edeveloper.ssj.utils.DateTimeUtils.fromMagicDate(ret" + param.getParamName() + ".longValue()));");
        		writeEndExecuteAPI();
        		writeln ("return retDateInternal;");
        	}
        	else
        	{
        			writeln (getReturnStatment("java.lang.Long",param.getParamName(),index));
        			// Appending the list index keeps local names unique when one method has
        			// several date holders, for example paramDateInternal2 and paramDateInternal4.
        			writeln ("org.idoox.wasp.serialization.xsdbuiltin.Date paramDateInternal" + String.valueOf(index) + " = new org.idoox.wasp.serialization.xsdbuiltin.Date(com.torrazo.edeveloper.ssj.utils.DateTimeUtils.fromMagicDate(ret" + param.getParamName() + ".longValue()));");
        			writeln (param.getParamName() + ".value =" + "paramDateInternal" + String.valueOf(index) + ";");
        	}
        }
        else if ((param.isTimeHolderType()) || (param.isTimeType()))
        {
        	if (response)
        	{	
        		writeln (getReturnStatment("java.lang.Integer",param.getParamName(),-1));
        		// The Integer magic time is converted back into a time object before the generated
        		// method returns it.
        		writeln ("org.idoox.wasp.serialization.xsdbuiltin.Time retDateInternal = new org.idoox.wasp.serialization.xsdbuiltin.Time(com.torrazo.edeveloper.ssj.utils.DateTimeUtils.fromMagicTime(ret" + param.getParamName() + "));");
        		writeEndExecuteAPI();
        		writeln ("return retDateInternal;");
        	}
        	else
        	{
        		writeln (getReturnStatment("java.lang.Integer",param.getParamName(),index));
        		writeln ("org.idoox.wasp.serialization.xsdbuiltin.Time paramTimeInternal" + String.valueOf(index) + " = new org.idoox.wasp.serialization.xsdbuiltin.Time(com.torrazo.edeveloper.ssj.utils.DateTimeUtils.fromMagicTime(ret" + param.getParamName() + "));");
                writeln (param.getParamName() + ".value =" + "paramTimeInternal" + String.valueOf(index) + ";");
        	}	
        }
        else
        {
            
            // Fallback for a primitive response. A "double" type maps through getJavaLangType and
            // is returned as "retresponse.doubleValue()" after endExecute.
            String javaType = param.getJavaLangType(param.getJavaType());
            writeln (getReturnStatment(javaType,param.getParamName(),-1));
            writeEndExecuteAPI();
            writeln ("return ret" + param.getParamName() + "." + param.getJavaType() + "Value();"); 
        }    
    }
        
    /**
     * An index of -1 selects the request's return value; any other value selects that modified
     * argument. A Float or Double return value is written directly here and an empty string is
     * returned, so the caller's writeln adds only a blank line.
     */
    private String getReturnStatment(String javaType, String paramName, int index) throws IOException {
        if (javaType.equals("java.lang.Float"))
        {
        	if (index == -1)
        	{
        		writeln("Object retObj = request.getReturnValue();");
        		// Reflection calls floatValue on whatever class the return value has, so any
        		// returned object that declares it is accepted.
        		writeln("java.lang.reflect.Method m = retObj.getClass().getDeclaredMethod(\"floatValue\", null);");
        		writeln(javaType + " ret" + paramName + " = " + "(java.lang.Float) m.invoke(retObj, null);");
        		return "";
        	}
        	else
            	return javaType + " ret" + paramName + " = com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToFloat (request.getModifiedArgument(" + index + "));";
        }
        else if (javaType.equals("java.lang.Double"))
        {
        	if (index == -1)
        	{
        		writeln("Object retObj = request.getReturnValue();");
        		writeln("java.lang.reflect.Method m = retObj.getClass().getDeclaredMethod(\"doubleValue\", null);");
        		writeln(javaType + " ret" + paramName + " = " + "(java.lang.Double) m.invoke(retObj, null);");
        		return "";
        	}
        	else
            	return javaType + " ret" + paramName + " = com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToDouble (request.getModifiedArgument(" + index + "));";
        }
        else if (javaType.equals("java.lang.Long"))
        {
        	if (index == -1)
            	return javaType + " ret" + paramName + " = com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToLong (request.getReturnValue());";
        	else
        		return javaType + " ret" + paramName + " = com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToLong (request.getModifiedArgument(" + index + "));";
        }
        else if (javaType.equals("java.lang.Integer"))
        {
        	if (index == -1)
        		return javaType + " ret" + paramName + " = com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToInteger (request.getReturnValue());";
        	else
        		return javaType + " ret" + paramName + " = com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToInteger (request.getModifiedArgument(" + index + "));";
        }
        else if (javaType.equals("java.lang.Short"))
        {
        	// Short values are expected to arrive as Integer and are narrowed with shortValue.
        	if (index == -1)
        		return javaType + " ret" + paramName + " = new " + javaType + "(((java.lang.Integer)request.getReturnValue()).shortValue());";
        	else
        		return javaType + " ret" + paramName + " = new " + javaType + "(((java.lang.Integer)request.getModifiedArgument(" + index + ")).shortValue());";
        }
        else if (javaType.equals("java.lang.Byte") && index == -1)
        	return javaType + " ret" + paramName + " = new " + javaType + "(((java.lang.Number)request.getReturnValue()).byteValue());";
        else if (javaType.equals("java.lang.Boolean"))
        {
        	if (index == -1)
        		return javaType + " ret" + paramName + " = new " + javaType + "(((java.lang.Boolean)request.getReturnValue()).booleanValue());";
        	else
        		return javaType + " ret" + paramName + " = new " + javaType + "(((java.lang.Boolean)request.getModifiedArgument(" + index + ")).booleanValue());";
        }
        else if (javaType.equals("java.math.BigInteger"))
        {
        	if (index == -1)
        		return javaType + " ret" + paramName + " = com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToBigInteger (request.getReturnValue());";
        	else
        		return javaType + " ret" + paramName + " = com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToBigInteger (request.getModifiedArgument(" + index + "));";
        }    
        else if (javaType.equals("java.lang.String"))
        {
			// Strings from the return value need a type check, while modified arguments are cast
			// directly.
			if (index == -1)
	            return  getStringReturnstatments(javaType,paramName);
	        else
	            return javaType + " ret" + paramName + " = (" + javaType + ")request.getModifiedArgument(" + index + ");";
        }
        else
        {
        	if (index == -1)
	            return  getByteArrayReturnstatments(javaType,paramName);
	        else
	            return javaType + " ret" + paramName + " = (" + javaType + ")request.getModifiedArgument(" + index + ");";
        }
    }
    
    /**
     * Builds several statements on one line: binary data is decoded with the platform default
     * charset, a null value becomes an empty string, and any other value is cast to String.
     */
    private String getStringReturnstatments(String javaType, String paramName)
    {
    	String ret = javaType + " ret" + paramName + " = null;";
    	ret = ret + "if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_BINARY) ";
    	ret = ret + "ret" + paramName + " = new String((byte [])request.getReturnValue());";
    	ret = ret + "else if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_NULL) ";
    	ret = ret + "ret" + paramName + " = new String(\"\");";
    	ret = ret + "else";
    	ret = ret + "{";
    	ret = ret + "ret" + paramName + " = (String)request.getReturnValue();";
    	ret = ret + "}";
    	return ret;
    }
    
    /**
     * Same pattern for byte arrays, except that a string value is converted with getBytes in the
     * platform default charset.
     */
    private String getByteArrayReturnstatments(String javaType, String paramName)
    {
    	String ret = javaType + " ret" + paramName + " = null;";
    	ret = ret + "if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_BINARY) ";
    	ret = ret + "ret" + paramName + " = (byte [])request.getReturnValue();";
    	ret = ret + "else if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_NULL) ";
    	ret = ret + "ret" + paramName + " = (byte [])request.getReturnValue();";
    	ret = ret + "else";
    	ret = ret + "{";
    	ret = ret + "ret" + paramName + " = ((String)request.getReturnValue()).getBytes();";
    	ret = ret + "}";
    	return ret;
    }
    
    private void writeInitMGrequestAPI(String programName) throws IOException
    {
        writeln ("com.torrazo.api.Mgrequest request = null;");
        // The program name is embedded as a string literal. The flags are OR'd together, so the
        // request waits, returns a value and is marked as an HTTP web service call.
        writeln ("request = new com.torrazo.api.Mgrequest (_appName, \"" + programName + "\", com.torrazo.api.Mgrequest.RQ_USE_DEFAULT_PRIORITY, com.torrazo.api.Mgrequest.RQ_REQ_FLAG_WAIT | com.torrazo.api.Mgrequest.RQ_REQ_FLAG_RET_VAL | com.torrazo.api.Mgrequest.RQ_REQ_FLAG_HTTP | com.torrazo.api.Mgrequest.RQ_REQ_FLAG_WEBS, \"\", \"\", null, 0 ,0);");
    }
    
    private void writeAttachments() throws IOException
    {
    	writeln ("org.systinet.wasp.webservice.CallContext ctx = org.systinet.wasp.webservice.Current.getCallContext();");
        writeln ("java.util.Map ctxData = ctx.getContextData();");
        writeln ("int index = 1;");
        writeln ("byte[] attchmentBuf;");
        // Reads context entries "magic1", "magic2" and so on until the first missing key. With two
        // entries the loop runs twice and stops at "magic3".
        writeln ("while ((attchmentBuf = (byte[])ctxData.get(new String(\"magic\" + index))) != null)");
        writeln ("{");
        if (!_dontSendAttachments)
        	writeln ("request.addAttachment(attchmentBuf);");
        // Each entry is removed even when it is not sent, so stale request attachments cannot be
        // picked up again by the returned-attachment loop.
        writeln ("Object o = ctxData.remove(new String(\"magic\" + index));");
        writeln ("index++;");
        writeln ("}");
    }
    
    private void writeHeaders() throws IOException
    {
    	// Removed from the call context before being forwarded, so the same headers are not seen
    	// again when the returned headers are stored under this key.
    	writeln ("String xmlHeaders = (String)ctxData.get(\"XML_HEADERS\");");
        writeln ("if (xmlHeaders != null)");
        writeln ("{");
        writeln ("ctxData.remove(\"XML_HEADERS\");");
    	writeln ("request.addHeaders(xmlHeaders);");
        writeln ("}");
    }
    
    private void writeReturnedHeaders() throws IOException
    {
    	// Reassigns the local declared by writeHeaders and puts non-null response headers back
    	// into the call context.
    	writeln ("xmlHeaders = request.getHeaders();");
        writeln ("if (xmlHeaders != null)");
        writeln ("{");
        writeln ("ctxData.put(\"XML_HEADERS\", xmlHeaders);");
        writeln ("}");
    }
    
    private void writeExecuteAPI() throws IOException
    {
        writeln ("boolean successful = request.execute();");	
    }
    
    private void writeReturnedAttachments () throws IOException
    {
    	writeln ("ctx = org.systinet.wasp.webservice.Current.getCallContext();");
        writeln ("ctxData = ctx.getContextData();");
        // Records the configured attachment type, then restarts numbering at 1 so returned
        // attachments are stored as "magic1", "magic2" and so on, in request order.
        writeln ("ctxData.put(new String(\"attType\") ,\"" + _extraDataReader.getAttachmentsType() + "\");");
    	writeln ("index = 1;");
        writeln ("while ((attchmentBuf = (byte[])request.getNextAttachment()) != null)");
        writeln ("{");
        writeln ("ctxData.put(new String(\"magic\" + index) , attchmentBuf);");
        writeln ("index++;");
        writeln ("}");
    }
    
    private void addRemoteAddr() throws IOException
    {
    	// The client address comes from the transport connection held in the call context and is
    	// passed on to the request.
    	writeln ("org.idoox.transport.server.ServerConnection sc = (org.idoox.transport.server.ServerConnection)org.systinet.wasp.webservice.Current.getCallContext().getContextData().get(org.systinet.wasp.webservice.CallContext.TRANSPORT_CONNECTION);");
        writeln ("String clientAddress = sc.getClientAddress();");
        writeln ("request.setRemoteAddr(clientAddress);");
    }
    
    private void writeEndExecuteAPI() throws IOException
    {
        // Emitted just before each response branch returns, after the request's results have been
        // read.
        writeln ("request.endExecute();");
    }
       
    private void writeAddArgumentToStringAPI(String param) throws IOException
    {
        writeln ("request.addArgument(" + param + ".toString(\"UTF-8\"));");
    }
    
    private void writeAddArgumentAPI(String param) throws IOException
    {
        writeln ("request.addArgument(" + param + ");");
    }

    public void writeToFile () throws IOException
    {
        // Converts the buffer with the platform default charset and closes the stream, so this
        // must be the last call; the buffer itself is not cleared.
        _outputFile.write(_buffer.toString().getBytes());
        _outputFile.close();
    }
    
    private void writeTryStatment() throws IOException	
    {
        writeln ("try {");
    }
    
    public void writeCloseBracket() throws IOException
    {
        writeln ("}");
    }
    
    private void writeCloseOperation() throws IOException
    {
        // The first bracket ends the try from addOperation, and the catch prints and rethrows; the
        // second bracket closes the generated method.
        writeCloseBracket();
        writeln ("catch (Exception e) {e.printStackTrace();throw e;}");
        writeCloseBracket();
    }
    
    private void write (String text) throws IOException
    {
        _buffer.append(text);
    }
    
    public void writeln (String text) throws IOException
    {
        // Every emitted line ends with "\n"; multi-statement strings from getReturnStatment still
        // count as one line.
        write (text + "\n");
    }
    
    public void writeEmptyLine() throws IOException
    {
        writeln("");
    }
    
    public void writeComment(String comment) throws IOException
    {
        // Used to label each parameter's block in the generated method with the parameter name.
        writeln("// " + comment);
    }
    
    public void print()
    {
        // Shows the text generated so far on standard output without touching the output file.
        System.out.println(_buffer);
    }
}
