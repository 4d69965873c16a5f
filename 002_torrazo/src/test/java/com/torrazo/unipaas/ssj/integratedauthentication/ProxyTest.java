package com.torrazo.unipaas.ssj.integratedauthentication;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.KerberosHost;

class ProxyTest {
	@TempDir
	File dir;

	@Test
	@Timeout(60)
	void forwardsGetAndPostAsTheTicketCacheUser() throws Exception {
		KerberosHost host = new KerberosHost();
		host.start(new File(dir, "kdc"));
		// get() throws NoSuchElementException when no classpath entry ends in
		// 002_torrazo/target/classes.
		String classes = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(e -> Paths.get(e).endsWith(Paths.get("002_torrazo", "target", "classes"))).findFirst().get();
		int port;
		// Port 0 lets the OS pick a free port, which is released on close so the proxy can bind
		// it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", classes, "-Djava.security.krb5.conf=" + host.krb5Conf,
				"-Djava.security.auth.login.config=" + new File("../003_integratedauthentication/jaas.conf").getAbsolutePath(),
				"-Djavax.security.auth.useSubjectCredsOnly=true",
				Proxy.class.getName(), String.valueOf(port)).directory(dir).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		builder.environment().put("KRB5CCNAME", host.ticketCache.getPath());
		Process proxy = builder.start();
		try {
			BufferedReader err = new BufferedReader(new InputStreamReader(proxy.getErrorStream()));
			String line;
			while ((line = err.readLine()) != null && !line.equals("<Proxy>OK</Proxy>"));
			assertNotNull(line, "the proxy did not start");

			String get = send(port, "GET " + host.url + "page HTTP/1.1\r\nHost: localhost\r\n\r\n");
			assertTrue(get.startsWith("HTTP/1.1 200 OK") && get.endsWith("\nprincipal=user@EXAMPLE.COM\nbody="), get);
			String body = "<a>h\u00e9llo</a>";
			String post = send(port, "POST " + host.url + "service HTTP/1.1\r\nContent-Type: text/xml; charset=utf-8\r\n"
					+ "Content-Length: " + body.getBytes(UTF_8).length + "\r\n\r\n" + body);
			assertTrue(post.startsWith("HTTP/1.1 200 OK") && post.endsWith("\nprincipal=user@EXAMPLE.COM\nbody=" + body), post);

			// a body split over two packets arrives whole
			post = send(port, "POST " + host.url + "service HTTP/1.1\r\nContent-Length: " + body.getBytes(UTF_8).length
					+ "\r\n\r\n<a>h\u00e9", "llo</a>");
			assertTrue(post.endsWith("\nbody=" + body), post);
			// an answer without a length keeps its line breaks
			assertTrue(send(port, "GET " + host.url + "chunked HTTP/1.1\r\n\r\n").endsWith("\nprincipal=user@EXAMPLE.COM\nbody="));
			// a request closed before its headers end fails alone: the proxy goes on serving
			try (Socket socket = new Socket("localhost", port)) {
				// Only the request line is sent, with no blank line, before the socket closes.
				socket.getOutputStream().write(("GET " + host.url + "page HTTP/1.1\r\n").getBytes(UTF_8));
			}
			assertTrue(send(port, "GET " + host.url + "page HTTP/1.1\r\n\r\n").endsWith("\nbody="));
		} finally {
			// The finally block stops the child JVM and the host even when an assertion fails.
			proxy.destroy();
			proxy.waitFor();
			host.stop();
		}
	}

	/**
	 * Writes each packet separately and returns the whole answer. readAllBytes returns only at end
	 * of stream, so the proxy must close the connection; the 20 s read timeout makes a hang fail
	 * before the 60 s test timeout.
	 */
	private static String send(int port, String... packets) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			socket.setSoTimeout(20000);
			for (String packet : packets) {
				socket.getOutputStream().write(packet.getBytes(UTF_8));
				// The pause makes each packet likely to arrive as its own TCP segment.
				Thread.sleep(300);
			}
			return new String(socket.getInputStream().readAllBytes(), UTF_8);
		}
	}
}
