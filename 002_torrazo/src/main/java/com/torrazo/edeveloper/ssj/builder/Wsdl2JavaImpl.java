/*
 * Turns WSDL bytes and a settings file into a packaged web-service jar, and can deploy it.
 * buildJar writes the WSDL to the temp directory and runs WSDL2Java to generate sources under
 * package.service. It compiles them, rebuilds the service Impl source from the WSDL operations
 * with buildNewJavaFile, and writes package.xml from a bundled template. It then compiles again
 * and runs the package tool. When deployment is requested it runs the deploy tool under a
 * temporary security manager and error stream, and returns the service URL.
 */
package com.torrazo.edeveloper.ssj.builder;

import com.idoox.wasp.tools.deployment.deploytool.CmdDeployTool;
import com.idoox.wasp.tools.deployment.packagemaker.CmdPackageTool;
import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.VoiceManager;
import com.sun.tools.javac.Main;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.idoox.transport.client.Endpoint;
import org.idoox.wasp.tools.common.FileCompilerIO;
import org.idoox.wasp.tools.wsdl2java.WSDL2Java;
import org.idoox.wasp.tools.wsdl2java.WSDL2JavaException;
import org.idoox.wasp.tools.wsdl2java.WSDL2JavaFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class Wsdl2JavaImpl {

	private static String ExtractHostname(String ServerAddress) {

		String HostnamePort = ServerAddress.replaceFirst("^\\w+://", "").split("/")[0];
		return HostnamePort.indexOf(':') == -1 ? HostnamePort : HostnamePort.substring(0, HostnamePort.lastIndexOf(':'));
	}

	/**
	 * Rebuilds javaFile by taking the reader's prefix, an init block, one writer entry per WSDL
	 * operation and then the reader's suffix; the reader is built first from the existing file and
	 * the parsed WSDL.
	 */
	public void buildNewJavaFile(String wsdlFile, String javaFile, ExtraDataReader extraDataReader) throws Exception {

		WsdlParser wsdlParser = new WsdlParser(wsdlFile);

		JavaReader javaReader = new JavaReader(javaFile, wsdlParser, extraDataReader);
		JavaWriter javaWriter = new JavaWriter(javaFile, extraDataReader); 

		javaWriter.writePrefix(javaReader.getPrefix());
		javaWriter.writeInit();
		Operation operation = javaReader.getNextOperation();
		// getNextOperation returning null is the only end condition for this loop.
		while (operation != null) {
			javaWriter.addOperation(operation);
			operation = javaReader.getNextOperation();
		}
		javaWriter.writeln(javaReader.getSuffix());
		
		javaWriter.writeToFile();
		
	}

	/**
	 * Returns "" when the settings say not to deploy, otherwise the deployed service URL; every
	 * failure leaves as MgSSJException.
	 */
	public String buildJar(byte[] wsdlFileData, byte[] extraFileData) throws MgSSJException {

		boolean voice = false;
		try {
			try{
				// The speech calls sit in a catch of Throwable so that a missing or failing speech
				// library falls back to a beep instead of stopping the build.
				if (VoiceManager.class != null) {
					voice = true;

					VoiceManager voiceManager = VoiceManager.getInstance();
					Voice helloVoice = voiceManager.getVoice("kevin");
					if (helloVoice != null) {
						helloVoice.allocate();
						helloVoice.speak("Preparing.");
						helloVoice.deallocate();
					}
				}
				
			}catch (Throwable t) {
				
				Toolkit.getDefaultToolkit().beep(); 
			}
			
			// The temp paths are formed by plain concatenation with java.io.tmpdir, so temp.wsdl
			// and package.xml land where that value's separator places them.
			String outputDirectory = System.getProperty("java.io.tmpdir");
			String wsdlFile = outputDirectory + "temp.wsdl";

			File wsdlRef = new File(wsdlFile);

			// for now, just write it to an external temp file.
			FileOutputStream os = new FileOutputStream(wsdlRef);
			os.write(wsdlFileData);
			os.close();

			ExtraDataReader extraDataReader = new ExtraDataReader(extraFileData);
			String packageName = extraDataReader.getPackageName();
			// Generated interfaces go into package plus service, e.g. "com.acme" and "calc" give
			// "com.acme.calc".
			packageName += "." + extraDataReader.getServiceName();

			WSDL2Java wsdl2Java = WSDL2JavaFactory.newWSDL2Java();

			wsdl2Java.setCompilerIO(new FileCompilerIO(outputDirectory));
			wsdl2Java.setEndpoint(new Endpoint(wsdlFile));
			wsdl2Java.setOutputBackends("java-impl");
			wsdl2Java.setIfacesPackage(packageName);

			wsdl2Java.process();
			// targetDir is where WSDL2Java put the sources for that package, e.g. tmpdir +
			// "com/acme/calc"; compile needs its bin subdirectory to exist.
			String targetDir = outputDirectory + extraDataReader.getPackageName().replace('.', '/') + "/" + extraDataReader.getServiceName();

			// -- create bin directory
			new File(targetDir + "/bin").mkdirs();

			// -- compile
			compile(new File(targetDir));

			// -- build java class
			String newPackageName = packageName.replace('.', '/');
			
			// The Impl source is rewritten after the first compile and before the temp WSDL is
			// deleted, because buildNewJavaFile parses that WSDL file again.
			buildNewJavaFile(wsdlFile, outputDirectory + "/" + newPackageName + "/" + extraDataReader.getServiceName() + "Impl.java", extraDataReader);

			// Remove the temp file.
			wsdlRef.delete();

			// The returned absolute path of package.xml is passed to the package tool as --dd.
			String deployDesc = buildPackageXmlFile(extraDataReader);
			
			new File(targetDir + "/bin").mkdirs();

			// After new package.xml file was built
			compile(new File(targetDir));
			// The generated xmap file is moved into the compiled package folder as mg.xmap; any
			// older mg.xmap is deleted first so the rename has a free target.
			File f1 = new File(targetDir+ "/" + extraDataReader.getServiceName() + "Impl.xmap");
			File f2 = new File(targetDir + "/bin/" + extraDataReader.getPackageName().replace('.', '/')  + "/" + extraDataReader.getServiceName() + "/mg.xmap");
			
			f2.delete();
			f1.renameTo(f2);
			
			
			

			// The implementation class capitalises the service's first letter, e.g. "calc" gives
			// "com.acme.calc.CalcImpl"; a binding encoding such as "rpc/encoded" is split at its
			// first slash into style "rpc" and encoding "encoded".
			String[] packageLine = { "-p", extraDataReader.getServiceName(), "--classpath", targetDir + "/bin", "--sourcepath", outputDirectory + "/", "-n",
					extraDataReader.getServiceName(), "-u", "/" + extraDataReader.getServiceName() + "/", "-c",
					extraDataReader.getPackageName() + "." + extraDataReader.getServiceName() + "." + extraDataReader.getServiceName().substring(0, 1).toUpperCase().concat(extraDataReader.getServiceName().substring(1)) + "Impl", "--protocol",
					extraDataReader.getSoapProtocol(), "--attachment-type", extraDataReader.getAttachmentsType(), "--soap-binding-style",
					extraDataReader.getBindingEncoding().substring(0, extraDataReader.getBindingEncoding().indexOf('/')), "--soap-encoding-style",
					extraDataReader.getBindingEncoding().substring(extraDataReader.getBindingEncoding().indexOf('/') + 1), "--dd", deployDesc, "--output",
					extraDataReader.getJarLocation() + "/" + extraDataReader.getServiceName() + ".jar", "--force" };

			
			// java.log is moved out of bin, which is the package tool's classpath, while the tool
			// runs, and is moved back afterwards.
			File f3 = new File(targetDir + "/bin/java.log");
			File f4 = new File(outputDirectory + "/java.log");
			f4.delete();
			f3.renameTo(f4);
			CmdPackageTool.main(packageLine);
			f4.renameTo(f3);
			

			// Without deployment the jar remains at the jar location and no URL is returned.
			if (!extraDataReader.isDeploy()){
				return "";
			}

			if (voice) {
				VoiceManager voiceManager = VoiceManager.getInstance();
				Voice helloVoice = voiceManager.getVoice("kevin");
				if (helloVoice != null) {
					helloVoice.allocate();
					helloVoice.speak("Deploying to: " + ExtractHostname(extraDataReader.getSsjAddress()));
					helloVoice.deallocate();
				}
			} else {
				Toolkit.getDefaultToolkit().beep();
			}

			// System.err and the security manager are process-wide; both are replaced only around
			// the deploy tool and restored in the finally block, even when it throws.
			PrintStream stdErrBackup = System.err;
			System.setErr(new PrintStream(SSJSecurityManager.os));
			SecurityManager smBackup = System.getSecurityManager();
			System.setSecurityManager(new SSJSecurityManager());
			try {
				String[] line = { "--deploy", "--target", extraDataReader.getSsjAddress(), "-j", extraDataReader.getJarLocation() + "/" + extraDataReader.getServiceName() + ".jar",
						"--username", extraDataReader.getSsjUser(), "--password", extraDataReader.getSsjPassword(), "--redeploy" };
				CmdDeployTool.main(line);
			} catch (SecurityException e) {
				// A SecurityException from the deploy run is announced and rethrown, and the outer
				// handler turns it into a "Problem with deploy" MgSSJException.
				if (voice) {
					VoiceManager voiceManager = VoiceManager.getInstance();
					Voice helloVoice = voiceManager.getVoice("kevin");
					if (helloVoice != null) {
						helloVoice.allocate();
						helloVoice.speak("Deployment failed");
						helloVoice.deallocate();
					}
				}
				throw e;
			} finally {
				System.setErr(stdErrBackup);
				System.setSecurityManager(smBackup);
			}

			if (extraDataReader.getSsjAddress().endsWith("/"))
				return extraDataReader.getSsjAddress() + extraDataReader.getServiceName() + "/";
			else
				return extraDataReader.getSsjAddress() + "/" + extraDataReader.getServiceName() + "/";

		} catch (SAXException e) {
			throw new MgSSJException("Problem in SAX parser:" + e);
		} catch (SecurityException e){
			throw new MgSSJException("Problem with deploy:" + e.getMessage());
		} catch (WSDL2JavaException e) {
			throw new MgSSJException("Problem occurred in the WSDL2Java process:" + e);
		} catch (MalformedURLException e) {
			// MalformedURLException and FileNotFoundException are subclasses of IOException, so
			// they must be caught before the IOException handler to keep their own messages.
			throw new MgSSJException("WSDL URL format or WSDL URL protocol is not valid:" + e);
		} catch (FileNotFoundException e) {
			throw new MgSSJException("Resource from jar file not found:" + e);
		} catch (InterruptedException e) {
			throw new MgSSJException("Problem with running build script:" + e);
		} catch (ParserConfigurationException e) {
			throw new MgSSJException("Problem with DOM parser:" + e);
		} catch (TransformerException e) {
			throw new MgSSJException("Problem with building new package.xml file:" + e);
		} catch (IOException e) {
			throw new MgSSJException("IOError:" + e);
		} catch (MgSSJException e) {
			// Rethrown unchanged so the Exception handler below does not wrap it as a general
			// error.
			throw e;
		} catch (Exception e) {
			throw new MgSSJException("General Error:" + e);
		}
	}

	/**
	 * Fills the bundled package_template.xml, read as a resource next to this class, with
	 * service-specific names and writes it to tmpdir as package.xml, returning that file's
	 * absolute path.
	 */
	private String buildPackageXmlFile(ExtraDataReader extraDataReader) throws ParserConfigurationException, SAXException, IOException, TransformerException {

		Node node;
		Document d;
		String packageName = extraDataReader.getPackageName().replace('.', '\\');

		DocumentBuilderFactory factory = com.idoox.xml.DocumentBuilderFactory.newInstance();
		DocumentBuilder parser = factory.newDocumentBuilder();

		InputStream xmlFile = this.getClass().getResourceAsStream("package_template.xml");

		d = parser.parse(xmlFile);
		xmlFile.close();

		// Only the first element with each tag name is edited, and every attribute looked up must
		// exist in the template, since a missing one yields null and the setNodeValue call would
		// then throw.
		NamedNodeMap nodeMap = d.getElementsByTagName("package").item(0).getAttributes();
		node = nodeMap.getNamedItem("name");
		node.setNodeValue(extraDataReader.getServiceName());

		node = nodeMap.getNamedItem("xmlns:ns0");
		node.setNodeValue("http://systinet.com/wsdl/" + extraDataReader.getServiceName() + "/" + packageName);
		node = nodeMap.getNamedItem("xmlns:tns");
		node.setNodeValue("http://" + extraDataReader.getServiceName() + "/" + packageName);
		node = nodeMap.getNamedItem("targetNamespace");
		node.setNodeValue("http://" + extraDataReader.getServiceName() + "/" + packageName);

		nodeMap = d.getElementsByTagName("service-instance").item(0).getAttributes();
		node = nodeMap.getNamedItem("name");
		node.setNodeValue(extraDataReader.getServiceName() + "Instance");
		node = nodeMap.getNamedItem("implementation-class");
		node.setNodeValue(extraDataReader.getPackageName() + "." + extraDataReader.getServiceName() + "." + extraDataReader.getServiceName().substring(0, 1).toUpperCase().concat(extraDataReader.getServiceName().substring(1)) + "Impl");

		nodeMap = d.getElementsByTagName("user").item(0).getAttributes();
		node = nodeMap.getNamedItem("applicationName");
		node.setNodeValue(extraDataReader.getApplicationName());

		nodeMap = d.getElementsByTagName("processing").item(0).getAttributes();
		node = nodeMap.getNamedItem("name");
		node.setNodeValue(extraDataReader.getServiceName() + "Processing");

		nodeMap = d.getElementsByTagName("service-endpoint").item(0).getAttributes();
		node = nodeMap.getNamedItem("name");
		node.setNodeValue(extraDataReader.getServiceName());
		node = nodeMap.getNamedItem("path");
		node.setNodeValue("/" + extraDataReader.getServiceName() + "/");
		node = nodeMap.getNamedItem("processing");
		node.setNodeValue("tns:" + extraDataReader.getServiceName() + "Processing");
		node = nodeMap.getNamedItem("service-instance");
		node.setNodeValue("tns:" + extraDataReader.getServiceName() + "Instance");

		TransformerFactory xformFactory = TransformerFactory.newInstance();
		Transformer idTransform = xformFactory.newTransformer();
		Source input = new DOMSource(d);
		// The default Transformer copies the edited DOM unchanged into the file.
		File newXml = new File(System.getProperty("java.io.tmpdir") + "package.xml");
		
		FileOutputStream outputStream=new FileOutputStream(newXml);
		Result output = new StreamResult(outputStream);
		idTransform.transform(input, output);
		outputStream.close();
		
		return newXml.getAbsolutePath();
	}

	/**
	 * Compiles the files directly inside srcDirectory into its bin subdirectory using this JVM's
	 * classpath, with javac's error output written to bin/java.log.
	 */
	public void compile(File srcDirectory) throws Exception {
		String classPath = System.getProperty("java.class.path");

		File[] filesList = srcDirectory.listFiles();
		String args[] = new String[4 + filesList.length - 2];
		args[0] = "-d";
		args[1] = srcDirectory.getAbsolutePath() + "/bin";
		args[2] = "-classpath";
		args[3] = classPath;
		// The bin directory must already exist, or opening the log fails before javac is run.
		PrintStream errorPrintStream = new PrintStream(new FileOutputStream(srcDirectory + "/bin/java.log")); 
		PrintStream stdErr = System.err;
		System.setErr(errorPrintStream); 
		System.err.println("Compilng ..."); 
		int j = 0;
		// j is the next free argument slot: skipped entries (xmap, log files and directories) step
		// it back so the remaining source paths stay contiguous after the four option slots.
		for (int i = 0; i < filesList.length; i++, j++) {
			if (filesList[i].getAbsolutePath().indexOf(".xmap") != -1 || filesList[i].getAbsolutePath().indexOf(".log") != -1 || filesList[i].isDirectory()) {
				j--;
			} else {
				args[j + 4] = filesList[i].getAbsolutePath();
			}
		}
		try {

			int res = Main.compile(args);
			errorPrintStream.close();
			// A nonzero javac result means errors; like any exception or error here, it ends as
			// the same "Problem with Compile" exception.
			if (res > 0) {
				throw new MgSSJException("Problem with Compile");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new MgSSJException("Problem with Compile");
		} catch (Throwable e) {
			e.printStackTrace();
			throw new MgSSJException("Problem with Compile");
		} finally {
			// Restoring System.err in finally keeps later output out of java.log even after a
			// failed compile.
			System.setErr(stdErr);
		}

	}

	/**
	 * Command-line entry: args[0] is the WSDL file and args[1] the settings file, with two fixed
	 * paths used when no arguments are given.
	 */
	public static void main(String[] args) throws Exception {

		
		Wsdl2JavaImpl javaBuilder = new Wsdl2JavaImpl();

		String ret;
		if (args.length == 0) {
			args = new String[2];
			args[0] = "D:\\aki4.wsdl";
			args[1] = "D:\\WS_BLDR_aki4.XML";
			
		}

		// Each buffer is sized to the file's length and filled by a single read call.
		byte the_data[] = new byte[(int)(new File(args[0])).length()];
		FileInputStream fis = new FileInputStream(args[0]);
		fis.read(the_data);
		fis.close();

		byte the_edf[] = new byte[(int)(new File(args[1])).length()];
		fis = new FileInputStream(args[1]);
		fis.read(the_edf);
		fis.close();
		ret = javaBuilder.buildJar(the_data, the_edf);

		System.out.println("return value:  " + ret);
	}

}
