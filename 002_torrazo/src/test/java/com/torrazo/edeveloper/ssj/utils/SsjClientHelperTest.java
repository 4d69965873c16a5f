package com.torrazo.edeveloper.ssj.utils;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class SsjClientHelperTest {

	@TempDir
	File dir;

	private File jar(String... namesAndContents) throws Exception {
		File jar = new File(dir, "client.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new JarEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes("UTF-8"));
			}
		}
		return jar;
	}

	@Test
	void putJarEntryReplacesOrAddsAnEntryAndKeepsTheOthers() throws Exception {
		String jar = jar("a.txt", "old", "b.txt", "kept").getPath();
		SsjClientHelper.putJarEntry(jar, "a.txt", "new".getBytes("UTF-8"));
		SsjClientHelper.putJarEntry(jar, "c/d.txt", "added".getBytes("UTF-8"));
		assertEquals("new", new String(SsjClientHelper.getJarEntry(jar, "a.txt"), "UTF-8"));
		assertEquals("kept", new String(SsjClientHelper.getJarEntry(jar, "b.txt"), "UTF-8"));
		assertEquals("added", new String(SsjClientHelper.getJarEntry(jar, "c/d.txt"), "UTF-8"));
	}

	@Test
	void putJarEntryUpdatesAJarOnAnotherVolumeThanTheWorkingFolder() throws Exception {
		Path shm = Path.of("/dev/shm");
		assumeTrue(Files.isWritable(shm));
		File jar = Files.move(jar("a.txt", "x").toPath(), Files.createTempFile(shm, "client", ".jar"), java.nio.file.StandardCopyOption.REPLACE_EXISTING).toFile();
		try {
			SsjClientHelper.putJarEntry(jar.getPath(), "b.txt", "y".getBytes("UTF-8"));
			assertEquals("x", new String(SsjClientHelper.getJarEntry(jar.getPath(), "a.txt"), "UTF-8"));
		} finally {
			jar.delete();
		}
	}

	@Test
	void anUnreadableEntryGivesJarCorruptedAndLeavesTheJar() throws Exception {
		File jar = jar("a.txt", "old", "b.txt", "kept");
		byte[] b = Files.readAllBytes(jar.toPath());
		b[30 + (b[26] & 0xff) + (b[28] & 0xff)] = (byte) 0xff; // a.txt's deflated data now starts with an invalid block type
		Files.write(jar.toPath(), b);
		SsjClientHelper.HelperException e = assertThrows(SsjClientHelper.HelperException.class, () -> SsjClientHelper.putJarEntry(jar.getPath(), "c.txt", "new".getBytes("UTF-8")));
		assertEquals(2, e.getCode());
		assertEquals("kept", new String(SsjClientHelper.getJarEntry(jar.getPath(), "b.txt"), "UTF-8"));
	}

	@Test
	void aMissingEntryGivesEntryNotFound() throws Exception {
		String jar = jar("a.txt", "x").getPath();
		SsjClientHelper.HelperException e = assertThrows(SsjClientHelper.HelperException.class, () -> SsjClientHelper.getJarEntry(jar, "none.txt"));
		assertEquals(3, e.getCode());
	}

	@Test
	void makePackageWritesTheJarItsArgumentsName() throws Exception {
		File classes = new File(dir, "classes/p");
		classes.mkdirs();
		Files.writeString(new File(classes, "A.class").toPath(), "bytes");
		File dd = new File(dir, "package.xml");
		Files.writeString(dd.toPath(), "<package/>");
		File out = new File(dir, "out.jar");
		SsjClientHelper.makePackage("--classpath$$" + new File(dir, "classes") + "$$--dd$$" + dd + "$$--output$$" + out);
		assertEquals("bytes", new String(SsjClientHelper.getJarEntry(out.getPath(), "p/A.class"), "UTF-8"));
		assertEquals("<package/>", new String(SsjClientHelper.getJarEntry(out.getPath(), "META-INF/package.xml"), "UTF-8"));
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void compileWsdlGeneratesAndCompilesFromAWsdlBehindBasicCredentials(boolean compileAsClass) throws Throwable {
		byte[] wsdl = getClass().getResourceAsStream("/sample/Hello.wsdl").readAllBytes();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean allowed = ("Basic " + java.util.Base64.getEncoder().encodeToString("user:pw".getBytes())).equals(exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? wsdl.length : -1);
			if (allowed)
				exchange.getResponseBody().write(wsdl);
			exchange.close();
		});
		server.start();
		try {
			SsjClientHelper.compileWsdl(dir.getPath(), "http://user:pw@localhost:" + server.getAddress().getPort() + "/Hello.wsdl", "client", dir.getPath(), compileAsClass);
			String generated = compileAsClass ? "HelloImpl" : "HelloPort";
			assertTrue(new File(dir, "client/" + generated + ".java").isFile());
			assertTrue(new File(dir, "client/" + generated + ".class").isFile());

			SsjClientHelper.HelperException e = assertThrows(SsjClientHelper.HelperException.class,
					() -> SsjClientHelper.compileWsdl(dir.getPath(), "http://user:wrong@localhost:" + server.getAddress().getPort() + "/Hello.wsdl", "client", dir.getPath(), compileAsClass));
			assertEquals(7, e.getCode());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void compileWsdlCompilesADottedPackageInItsFolders() throws Throwable {
		SsjClientHelper.compileWsdl(dir.getPath(), getClass().getResource("/sample/Hello.wsdl").getPath(), "com.client", dir.getPath(), false);
		assertTrue(new File(dir, "com/client/HelloPort.class").isFile());
	}
}
