/*
 * Stands in for the Windows domain (a Kerberos KDC: Apache Kerby on loopback, TCP only, realm
 * EXAMPLE.COM, the logged-on user's ticket in a ticket-cache file) and for a web server that
 * demands WWW-Authenticate: Negotiate (answers with the caller's principal and the body it got).
 */
package stubs.host;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class KerberosHost {
	public static final String USER = "user@EXAMPLE.COM", SERVICE = "HTTP/localhost@EXAMPLE.COM";
	private SimpleKdcServer kdc;
	private HttpServer web;
	private Subject service;
	public File krb5Conf, ticketCache;
	public String url;

	public void start(File dir) throws Exception {
		dir.mkdirs();
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcRealm("EXAMPLE.COM");
		kdc.setAllowUdp(false);
		kdc.setKdcTcpPort(NetworkUtil.getServerPort());
		kdc.init();
		kdc.start();
		// Kerby deletes its krb5.conf on stop; the copy also keeps "localhost" as the service host
		krb5Conf = new File(dir, "krb5-client.conf");
		Files.writeString(krb5Conf.toPath(), Files.readString(new File(dir, "krb5.conf").toPath())
				.replace("[libdefaults]", "[libdefaults]\n    dns_canonicalize_hostname = false"));
		System.setProperty("java.security.krb5.conf", krb5Conf.getPath());
		kdc.createPrincipal(USER, "secret");
		File keytab = new File(dir, "http.keytab");
		kdc.createPrincipal(SERVICE);
		kdc.exportPrincipal(SERVICE, keytab);
		KrbClient client = kdc.getKrbClient();
		ticketCache = new File(dir, "krb5cc");
		client.storeTicket(client.requestTgt(USER, "secret"), ticketCache);

		Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", keytab.getPath(), "principal", SERVICE,
				"storeKey", "true", "isInitiator", "false", "doNotPrompt", "true");
		LoginContext login = new LoginContext("web", new Subject(), null, new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		});
		login.login();
		service = login.getSubject();
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", this::handle);
		web.start();
		url = "http://localhost:" + web.getAddress().getPort() + "/";
	}

	private void handle(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Negotiate ")) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Negotiate");
			ex.sendResponseHeaders(401, -1);
			ex.close();
			return;
		}
		byte[] token = Base64.getDecoder().decode(auth.substring(10).trim());
		String principal;
		try {
			principal = Subject.doAs(service, (PrivilegedExceptionAction<String>) () -> {
				GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
				// The token that acceptSecContext returns is dropped, and the context is never
				// checked for being established. So unlike a Negotiate server that answers with
				// its own WWW-Authenticate token for mutual authentication, this one never sends a
				// reply token or a further challenge round.
				context.acceptSecContext(token, 0, token.length);
				return context.getSrcName().toString();
			});
		} catch (Exception e) {
			ex.sendResponseHeaders(403, -1);
			ex.close();
			return;
		}
		byte[] body = ("principal=" + principal + "\nbody=" + new String(ex.getRequestBody().readAllBytes(),
				StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		// a path ending in /chunked gets its answer without a length (chunked)
		ex.sendResponseHeaders(200, ex.getRequestURI().getPath().endsWith("/chunked") ? 0 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	public void stop() throws Exception {
		web.stop(0);
		kdc.stop();
	}

	public static void main(String[] args) throws Exception {
		KerberosHost host = new KerberosHost();
		host.start(args.length > 0 ? new File(args[0]) : Files.createTempDirectory("kerberos").toFile());
		System.out.println("krb5.conf:    " + host.krb5Conf.getAbsolutePath());
		System.out.println("ticket cache: " + host.ticketCache.getAbsolutePath());
		System.out.println("upstream URL: " + host.url);
		Thread.currentThread().join();
	}
}
