package com.torrazo.edeveloper.ssj.builder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.systinet.wasp.webservice.Initializable;

import stubs.host.DeployTarget;

class Wsdl2JavaImplTest {

	@TempDir
	Path dir;
	private String tmpdir = System.getProperty("java.io.tmpdir");
	private String edf;

	@BeforeEach
	void setUp() throws Exception {
		// the builder joins file names to java.io.tmpdir, which therefore ends in '/'
		System.setProperty("java.io.tmpdir", dir + "/");
		edf = set(new String(getClass().getResourceAsStream("/sample/Calc.xml").readAllBytes(), UTF_8), "JarLocation", dir.toString());
	}

	@AfterEach
	void tearDown() {
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private static String set(String xml, String tag, String value) {
		return xml.replaceFirst("<" + tag + ">[^<]*<", "<" + tag + ">" + value + "<");
	}

	private String build(String extraData) throws Exception {
		return new Wsdl2JavaImpl().buildJar(getClass().getResourceAsStream("/sample/Calc.wsdl").readAllBytes(), extraData.getBytes(UTF_8));
	}

	@Test
	void buildsServiceJar() throws Exception {
		assertEquals("", build(edf));
		File jar = dir.resolve("Calc.jar").toFile();
		try (JarFile file = new JarFile(jar); URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader())) {
			assertNotNull(file.getEntry("com/example/Calc/mg.xmap"));
			String dd = new String(file.getInputStream(file.getEntry("META-INF/package.xml")).readAllBytes(), UTF_8);
			assertTrue(dd.contains("implementation-class=\"com.example.Calc.CalcImpl\"") && dd.contains("applicationName=\"CalcApp\""), dd);
			Class<?> impl = loader.loadClass("com.example.Calc.CalcImpl");
			assertTrue(Initializable.class.isAssignableFrom(impl));
			Set<String> methods = Arrays.stream(impl.getDeclaredMethods()).map(m -> m.getReturnType().getSimpleName() + " " + m.getName()
					+ Arrays.stream(m.getParameterTypes()).map(Class::getSimpleName).collect(Collectors.joining(",", "(", ")"))).collect(Collectors.toSet());
			assertEquals(Set.of("void init(ServiceInstance)", "void destroy()", "int add(int,int)", "String greet(String)", "void increment(IntHolder,int)",
					"int divide(int,int,IntHolder)", "Date nextDay(Date)", "void addMinutes(TimeHolder,int)", "void log(String)"), methods);
		}
	}

	@Test
	void deploysToTarget() throws Exception {
		Path store = Files.createDirectory(dir.resolve("store"));
		DeployTarget target = new DeployTarget(0, store.toFile(), "admin", "secret");
		try {
			String address = target.getAddress();
			edf = set(edf, "Deploy", "1");
			for (String ssj : new String[] {address, address + "/"}) {
				assertEquals(address + "/Calc/", build(set(edf, "SSJAddress", ssj)));
				assertArrayEquals(Files.readAllBytes(dir.resolve("Calc.jar")), Files.readAllBytes(store.resolve("Calc.jar")));
			}
			MgSSJException e = assertThrows(MgSSJException.class, () -> build(set(set(edf, "SSJAddress", address), "SSJAdminPassword", "wrong")));
			assertTrue(e.getMessage().startsWith("Problem with deploy:") && e.getMessage().contains("HTTP 401"), e.getMessage());
		} finally {
			target.stop();
		}
	}

	@Test
	void badExtraDataIsSaxProblem() {
		MgSSJException e = assertThrows(MgSSJException.class, () -> build("<WebServiceBuilder><Namespace>"));
		assertTrue(e.getMessage().startsWith("Problem in SAX parser"), e.getMessage());
	}

	@Test
	void extraDataTextInPieces() throws Exception {
		// the parser hands over the text around an entity reference in pieces
		assertEquals("R&D", new ExtraDataReader(set(edf, "ApplicationName", "R&amp;D").getBytes(UTF_8)).getApplicationName());
	}
}
