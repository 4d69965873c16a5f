package com.torrazo.edeveloper.ssj.utils;

import com.idoox.wasp.tools.deployment.packagemaker.CmdPackageTool;
import com.idoox.wasp.tools.wsdl2java.WSDL2JavaImpl;
import com.sun.tools.javac.Main;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import org.idoox.transport.client.Endpoint;
import org.idoox.wasp.tools.common.FileCompilerIO;
import org.idoox.wasp.tools.wsdl2java.WSDL2Java;
import org.idoox.wasp.tools.wsdl2java.WSDL2JavaFactory;

/**
 * Edits jar entries, generates and compiles Java from a WSDL, and builds packages. Failures are
 * thrown as HelperException carrying one of the codes below.
 */
public class SsjClientHelper
{
	
	/**
	 * These numbers are what getCode returns for each failure kind.
	 */
	private static final int JAR_NOT_FOUND   = 1;
	private static final int JAR_CORRUPTED   = 2;
	private static final int ENTRY_NOT_FOUND = 3;
	private static final int JAVA_NOT_INIT   = 4;
	private static final int PARSE_FAILED    = 7;
	private static final int JAR_NOT_CREATED = 11;
	private static final int JAR_NOT_UPDATED = 16;

		
	static class HelperException extends Exception
	{
   		private int _code;
    
		public HelperException(int code, String message)
		{
			super(message);
			_code = code;
		}
    
		/**
		 * Returns error code
		 */
		public int getCode() { return _code; }
	}	
	
	/**
	* Put the data i.e. content into a Jar file i.e. jarName at the jarEntry i.e. entryName
	* If any exception then throw it out. This method does not take care of compilation and compilation result parsing
	*
	* @parm jarName: the location of the Jar file
	* @parm entryName: the name of the entry inside the Jar file
	* @parm content: the content that is put to that Jar file
	*
	* @return void 
	*/  
    public static void putJarEntry( String jarName,String entryName, byte[] content) throws Exception 
    {
        try 
        {
        	//reading from the jar file
        	File jarFile = new File (jarName);
        	JarFile jf =new JarFile(jarFile);
        	// creating a temporary jar file beside the jar (on its volume, so the rename below can
        	// succeed) that receives the updated contents
        	File tempFile = new File( jarName + "_temp.jar");
            JarOutputStream jos = new JarOutputStream(new FileOutputStream( tempFile));
            
            Enumeration jfenum =jf.entries();
            while (jfenum.hasMoreElements()) 
            {
            	ZipEntry ze=new ZipEntry((ZipEntry)jfenum.nextElement());
            	// The old entry of that name is skipped so the new content replaces it. Writing it
            	// twice would make the jar stream reject a duplicate entry.
            	if (ze.getName().equals(entryName)) continue;
            	WriteContentsToJarOutputStream(jf.getInputStream(ze),jos,ze);
            }
            ZipEntry ze=new ZipEntry(entryName);
            WriteContentsToJarOutputStream(new ByteArrayInputStream(content),jos,ze);
            jos.close();
            jf.close();
            jarFile.delete();
            // renameTo reports failure by returning false, not by throwing.
            boolean success = tempFile.renameTo(jarFile);
			if (!success)
			{
				// the rename failed so discard the temporary file
				tempFile.delete();
	        	throw new HelperException(JAR_NOT_UPDATED, "The jar file can not be updated" );
			}
        }
        catch (ZipException e)
        {
        	StringWriter sw = new StringWriter();
    		PrintWriter pw = new PrintWriter(sw,true);
    	    e.printStackTrace( pw);
    	    pw.flush();
    	    sw.flush();
			   	    
            // Missing versus corrupted is decided only by the message text; any other message is
            // reported as JAR_CORRUPTED. Other IOExceptions propagate unwrapped.
            if (e.getMessage().indexOf("cannot find the") != -1)
            	throw new HelperException(JAR_NOT_FOUND, sw.toString());
            else
            	throw new HelperException(JAR_CORRUPTED, sw.toString());
        }    	
	}
	
	 /**
     * Write the content of InputStream into the output JAR stream at the
     * specified location
     */
    static void WriteContentsToJarOutputStream(InputStream in, JarOutputStream jos, ZipEntry ze) throws IOException {
    	try {
    		jos.putNextEntry(ze);    	
    		int i;
    		while( (i = in.read()) != -1 )
    		{
    			jos.write(i);
    			jos.flush(); // write the current byte to the jar
    		}
    		in.close();
    	} catch (IOException ie) { ie.printStackTrace(); throw ie;}
    }
	   /**
    * Extract a specified entry from the JAR file
    *
    * @param jarName the location of the JAR file
    * @param entryName the name of the entry to extract
    * @return byte array containing the ZIP entry contents
	*/
	public static byte[] getJarEntry( String jarName,String entryName) throws Exception 
	{
	    try 
	    {
			JarFile jar = new JarFile(new File(jarName));
			ZipEntry je = jar.getEntry( entryName );
			if( je == null ) 
			{
				jar.close();
				throw new HelperException(ENTRY_NOT_FOUND,"Entry not found");
			}
	
	    	int length= (int)je.getSize();
	    	// Create a buffer big enough to contain the entry.
	    	byte[] buffer = new byte[length];
	
	    	// Read the entry from the input stream into the buffer.
	    	InputStream is= jar.getInputStream(je);
	    	int left=length;
			// read may return fewer bytes than asked, so the loop continues until the whole entry
			// size is filled.
			while ( left > 0) 
			{
	    		int offset=length-left;
	    		int read=is.read(buffer,offset,left);
	    		left-=read;
			}
			
			jar.close();
			is.close();
            return buffer;
	    }
	    catch (ZipException e)
	    {
	    	StringWriter sw = new StringWriter();
        	PrintWriter pw = new PrintWriter(sw,true);
        	e.printStackTrace( pw);
        	pw.flush();
        	sw.flush();
	    	if (e.getMessage().indexOf("cannot find the") != -1)
	    			throw new HelperException(JAR_NOT_FOUND, sw.toString());
	    	else
	    			throw new HelperException(JAR_CORRUPTED, sw.toString());
	    }
	}

	public static void compileWsdl ( String tempFolder,
			String wsdlUrl,String packageName,String waspHome,boolean compileAsClass ) throws Throwable  
	{
		String outputLogFileName = tempFolder  + "/WSDL2JAVA.log";
		
		PrintStream errorPrintStream = new PrintStream( new FileOutputStream( outputLogFileName ) );
		// Redirects stderr for the whole process, so generator and javac messages land in this log
		// file; it is set back wherever the log is closed.
		PrintStream stdErr = System.err;
		System.setErr( errorPrintStream );	
			
		try
		{
			String userName = "", password = "", url = "";
			int UserInfoIdx = 0; 
			
			// Split optional user:password@ credentials out of the URL
			UserInfoIdx = wsdlUrl.indexOf('@');
			if(UserInfoIdx != -1)
			{
				url = wsdlUrl.substring(0, wsdlUrl.lastIndexOf("//") + 2);
				url = url.concat(wsdlUrl.substring(UserInfoIdx + 1, wsdlUrl.length()));
    		    String tmpBuf = wsdlUrl.substring(wsdlUrl.lastIndexOf("//") + 2 , wsdlUrl.length());
    		    tmpBuf = tmpBuf.substring(0,tmpBuf.indexOf('@'));
    		    if (tmpBuf.indexOf(':') == -1) tmpBuf = tmpBuf + ":"; // a user name without a password
    		    userName = tmpBuf.substring(0,tmpBuf.indexOf(':'));
    		    password = tmpBuf.substring(tmpBuf.indexOf(':') + 1, tmpBuf.length()); 
    		}            
        	else

        		url = wsdlUrl;

		   
			WSDL2Java wsdl2Java = WSDL2JavaFactory.newWSDL2Java();
			wsdl2Java.setCompilerIO( new FileCompilerIO( tempFolder ) );
			wsdl2Java.setEndpoint( new Endpoint( url ) );
			((WSDL2JavaImpl)wsdl2Java).setUsername(userName);
			((WSDL2JavaImpl)wsdl2Java).setPassword(password);
			
			if (compileAsClass)
				wsdl2Java.setOutputBackends( "java-impl" );
			else
				wsdl2Java.setOutputBackends( "java" );
			wsdl2Java.setIfacesPackage( packageName );
			wsdl2Java.setUnwrap(false);
			wsdl2Java.process();
		}
		catch (Exception e)
		{
			errorPrintStream.close();
			System.setErr( stdErr );
			
			StringWriter sw = new StringWriter();
    		PrintWriter pw = new PrintWriter(sw,true);
    	    e.printStackTrace( pw);
    	    pw.flush();
    	    sw.flush();
			
			throw new HelperException(PARSE_FAILED, sw.toString());
		}
		
		// The generator writes package a.b into the folder a/b under tempFolder.
		File srcDirectory = new File( tempFolder + "/" + packageName.replace('.', '/') );
		FilenameFilter javaFileFilter = new JavaFileFilter();
		
		// Filter java files from the generated wsdl output
		File[] filesList = srcDirectory.listFiles( javaFileFilter );
		
		// Three fixed javac options, followed by one absolute path per generated source file.
		String[] args = new String[ 3 + filesList.length];
		args[0] = "-g";
		args[1] = "-classpath";
		args[2] = waspHome + "/lib/wasp.jar" + File.pathSeparator + waspHome + "/lib/core_tools.jar";
		
		for ( int i = 0; i < filesList.length; i++ )
			args[i + 3] = filesList[i].getAbsolutePath();		

		/*
		 * Compile the generated Java source files.
		 */
       	int rc_javac = 0;
		try
		{
			System.err.println( "Compiling ..." );
			// javac returns non-zero on compile errors and writes its messages to System.err,
			// which is now the log file.
			rc_javac = Main.compile(args);	
		}
		catch (Exception e)
		{
			e.printStackTrace(errorPrintStream);
			errorPrintStream.close();
			System.setErr( stdErr );
			
			StringWriter sw = new StringWriter();
    		PrintWriter pw = new PrintWriter(sw,true);
    	    e.printStackTrace(pw);
    	    pw.flush();
    	    sw.flush();
			
			throw new HelperException(JAVA_NOT_INIT, sw.toString());

		}
        catch(Throwable e)
        {
            e.printStackTrace(errorPrintStream);
            errorPrintStream.close();
            System.setErr( stdErr );
          
    		StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw,true);
            e.printStackTrace(pw);
           	pw.flush();
            sw.flush();
            throw new HelperException(JAVA_NOT_INIT, sw.toString());
    	}
        System.err.println( "Done" );
        errorPrintStream.close();
        System.setErr( stdErr );
              
		// Compile errors are reported as PARSE_FAILED, pointing to the log file rather than
		// carrying the messages.
		if (rc_javac != 0)
			throw new HelperException(PARSE_FAILED, "\nJava compilation error(s) written into \"" + outputLogFileName + "\"");
	}

	public static void makePackage(String args) throws Exception
	{
		try{
			// The fields are joined by "$$"; both '$' are escaped because '$' is a regex anchor.
			// "a$$b$$c" gives [a, b, c].
			String [] Commandline = args.split("\\$\\$");
			CmdPackageTool.main(Commandline);
		}
		catch (Throwable e)
		{
			StringWriter sw = new StringWriter();
    		PrintWriter pw = new PrintWriter(sw,true);
    	    e.printStackTrace( pw);
    	    pw.flush();
    	    sw.flush();
			throw new HelperException(JAR_NOT_CREATED, sw.toString());
		}
		
	}

	public static void main(String[] args) throws Throwable
	{
	}

}
