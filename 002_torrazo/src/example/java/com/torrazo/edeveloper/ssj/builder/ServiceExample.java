package com.torrazo.edeveloper.ssj.builder;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.idoox.config.Configurator;
import org.idoox.transport.server.ServerConnection;
import org.systinet.wasp.webservice.CallContext;
import org.systinet.wasp.webservice.Current;
import org.systinet.wasp.webservice.Initializable;
import org.systinet.wasp.webservice.ServiceInstance;
import org.w3c.dom.Element;

import com.torrazo.api.Mgrequest;

/**
 * Builds the sample service Calc into java.io.tmpdir, then does the server's and the engine's part:
 * unpacks the jar, loads and initializes CalcImpl from its descriptor, registers the program add
 * and calls the operation add(2, 3).
 */
public class ServiceExample
{
	public static void main(String[] args) throws Exception
	{
		// java.io.tmpdir is the builder's work folder and ends in '/'
		String tmp = System.getProperty("java.io.tmpdir");
		String edf = new String(ServiceExample.class.getResourceAsStream("/sample/Calc.xml").readAllBytes(), "UTF-8").replaceFirst("<JarLocation>[^<]*<", "<JarLocation>" + tmp + "<");
		new Wsdl2JavaImpl().buildJar(ServiceExample.class.getResourceAsStream("/sample/Calc.wsdl").readAllBytes(), edf.getBytes("UTF-8"));

		// the server unpacks the package: the service finds its mg.xmap as a file
		File folder = new File(tmp, "Calc-deployed");
		try (JarFile jar = new JarFile(new File(tmp, "Calc.jar")))
		{
			for (JarEntry entry : Collections.list(jar.entries()))
			{
				File file = new File(folder, entry.getName());
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), jar.getInputStream(entry).readAllBytes());
			}
		}
		Element dd = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder, "META-INF/package.xml")).getDocumentElement();
		Element instance = (Element) dd.getElementsByTagName("service-instance").item(0);
		URLClassLoader loader = new URLClassLoader(new URL[] {folder.toURI().toURL()}, ServiceExample.class.getClassLoader());
		Object service = loader.loadClass(instance.getAttribute("implementation-class")).getDeclaredConstructor().newInstance();
		((Initializable) service).init(new ServiceInstance(Configurator.newConfigurable(instance)));

		// the engine runs the application's program
		Mgrequest.register("CalcApp", "add", request -> request.setReturnValue((Integer) request.getArguments().get(0) + (Integer) request.getArguments().get(1)));

		// one call, as the server makes it for a client at 127.0.0.1
		ServerConnection connection = () -> "127.0.0.1";
		Current.getCallContext().getContextData().put(CallContext.TRANSPORT_CONNECTION, connection);
		Object sum = service.getClass().getMethod("add", int.class, int.class).invoke(service, 2, 3);
		System.out.println("add(2, 3) = " + sum);
	}
}
