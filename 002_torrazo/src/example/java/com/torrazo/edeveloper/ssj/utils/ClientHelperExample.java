package com.torrazo.edeveloper.ssj.utils;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * Calls each SsjClientHelper job once: client code from a WSDL, a package of it, and a jar entry
 * put and read back. Arguments: the WSDL (a path or URL, credentials as user:password@) and,
 * optionally, the SOAP runtime's home (the folder whose lib/wasp.jar and lib/core_tools.jar the
 * client code is compiled against; without it, the work folder).
 */
public class ClientHelperExample
{
	public static void main(String[] args) throws Throwable
	{
		String wsdl = args.length > 0 ? args[0] : "002_torrazo/src/test/resources/sample/Hello.wsdl";
		File work = Files.createTempDirectory("ssj-client").toFile();
		String waspHome = args.length > 1 ? args[1] : work.getPath();
		PrintStream out = System.out;

		// compileWsdl sends the generator's and javac's messages to WSDL2JAVA.log, through System.err
		SsjClientHelper.compileWsdl(work.getPath(), wsdl, "client", waspHome, false);
		out.println("compileWsdl wrote " + String.join(", ", new File(work, "client").list()));

		File dd = new File(work, "package.xml");
		Files.writeString(dd.toPath(), "<package name=\"client\"/>");
		File jar = new File(work, "client.jar");
		SsjClientHelper.makePackage("--classpath$$" + new File(work, "client") + "$$--dd$$" + dd + "$$--output$$" + jar);
		out.println("makePackage wrote " + jar);

		SsjClientHelper.putJarEntry(jar.getPath(), "META-INF/package.xml", "<package name=\"renamed\"/>".getBytes("UTF-8"));
		out.println("getJarEntry META-INF/package.xml: " + new String(SsjClientHelper.getJarEntry(jar.getPath(), "META-INF/package.xml"), "UTF-8"));
	}
}
