/*
 * Runs one HTTP GET or POST as a JAAS-authenticated subject and returns the response body as
 * bytes. executeRequest logs in through the LoginContext named by JAAS_CONFIG_NAME, passes an
 * HttpReqExecuteAction to Subject.doAs, and logs out in a finally block. The action opens an
 * HttpURLConnection and adds every header from the hashtable, then writes the body for a POST. It
 * reads the whole response, sized by Content-Length when positive and by a doubling buffer
 * otherwise. executeRequest is static synchronized, so its calls run one at a time.
 */
package com.torrazo.unipaas.ssj.integratedauthentication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

class HttpClient {
	
	/**
	 * Name of the JAAS login configuration entry; if the active configuration has no such entry,
	 * the LoginContext constructor throws.
	 */
	private final static String JAAS_CONFIG_NAME = "KrbCredentials";

	// call back handler for http request execute
	
	static synchronized byte[] executeRequest(Proxy.REQUEST_METHOD method, String url, Hashtable headers, byte[] data) throws Exception {
		
		byte[] response = null;
		LoginContext context = null;
		
		// create callback method
		PrivilegedExceptionAction action = new HttpReqExecuteAction(method, url, headers, data);

		// get LoginContext

		context = new LoginContext(JAAS_CONFIG_NAME);

		Logger.log("Created Login context", Logger.SEVERITY.INFO);

		// Login
		context.login();

		Logger.log("Logged in successfully", Logger.SEVERITY.INFO);
		
		Logger.log("Calling Http Request Execute as authenticated user",
				Logger.SEVERITY.INFO);
		
		// execute action call as authenticated user
		Subject subject = context.getSubject();
		
		try {
			// Subject.doAs wraps a checked exception thrown by the action in a
			// PrivilegedActionException, while login errors above reach the caller directly.
			response = (byte[]) Subject.doAs(subject, action);
			
			Logger.log("Got response from Http Execute", Logger.SEVERITY.INFO);
		} finally {
			// Logout runs even when the request fails, but the following log line is written only
			// on success.
			context.logout();
		}
		
		Logger.log("Logged out successfully", Logger.SEVERITY.INFO);

		return response;
	}
	
	static class HttpReqExecuteAction implements PrivilegedExceptionAction {

		/**
		 * Request parameters captured for run(); headers must be non-null, since every request
		 * iterates it.
		 */
		Proxy.REQUEST_METHOD method;
		String url;
		byte[] postdata;
		Hashtable headers;

		HttpReqExecuteAction(Proxy.REQUEST_METHOD method, String url, Hashtable headers, byte[] postdata) {
			this.method = method;
			this.url = url;
			this.postdata = postdata;
			this.headers = headers;
		}

		public synchronized Object run() throws Exception {

			Logger.log("Inside callback method run, URL " + url, Logger.SEVERITY.INFO);

			byte[] response;  
			
			// Only GET is compared, so any other value, including null, sends a POST.
			if (method == Proxy.REQUEST_METHOD.GET) {
				response = executeGetRequest();
			} else {
				response = executePostRequest();
			}
			return response;
		}

		// executes Get request
		private synchronized byte[] executeGetRequest() throws Exception {

			Logger.log("Executing GET request", Logger.SEVERITY.INFO);
			
			// populate headers from proxy headers
			HttpURLConnection conn = getURLConnection();
			
			Logger.log("Got HttpURLConnection", Logger.SEVERITY.INFO);

			// set request method as Get
			conn.setRequestMethod("GET");
			
			// get response
			byte[] response;
			try {
				response = getResponse(conn);
				
				Logger.log("Got response", Logger.SEVERITY.INFO);
			} finally {
				conn.disconnect();
			}
			
			return response;
		}

		// executes Post request
		private synchronized byte[] executePostRequest() throws Exception {

			Logger.log("Executing POST request", Logger.SEVERITY.INFO);
			
			// populate headers from proxy headers
			HttpURLConnection conn = getURLConnection();

			Logger.log("Got HttpURLConnection", Logger.SEVERITY.INFO);

			// set request method as POST
			conn.setRequestMethod("POST");
			// Must be set before getOutputStream, which HttpURLConnection otherwise refuses.
			conn.setDoOutput(true);

			// set post data
			BufferedOutputStream bo = new BufferedOutputStream(conn
					.getOutputStream());
			bo.write(postdata);
			bo.flush();
			
			Logger.log("Post Data sent. length " + postdata.length,
					Logger.SEVERITY.INFO);

			// get full response
			byte[] response;
			try {
				response = getResponse(conn);
				
				Logger.log("Got response", Logger.SEVERITY.INFO);
			} finally {
				bo.close();
				
				conn.disconnect();
			}

			return response;
		}

		private synchronized HttpURLConnection getURLConnection() throws Exception {

			URL getUrl = null;
			HttpURLConnection conn = null;

			getUrl = new URL(url);
			// openConnection does not connect yet, so the request method and headers can still be
			// set afterwards.
			conn = (HttpURLConnection) getUrl.openConnection();
			
			// prepare header
			setOutgoingHeaders(conn);

			return conn;
		}

		private synchronized byte[] getResponse(HttpURLConnection conn) throws Exception {
			
			Logger.log("Getting Response", Logger.SEVERITY.INFO);
			
			// get response stream
			BufferedInputStream bi = null;

			byte[] payload = null;

			// getContentLength connects and sends the request; it returns -1 when the length is
			// unknown, which takes the readFully branch.
			int contentLength = conn.getContentLength();
			bi = new BufferedInputStream(conn.getInputStream());
			
			Logger.log("Content length : " + contentLength, Logger.SEVERITY.INFO);
			
			if (contentLength > 0) {
				payload = new byte[contentLength];
				// a single read may return only part of the body
				int offset = 0;
				// Reads until Content-Length bytes arrive; if the stream ends first the loop stops
				// and the unfilled tail stays zero, so 100 of 120 bytes leaves the last 20 as 0.
				while (offset < contentLength) {
					int count = bi.read(payload, offset, contentLength - offset);
					if (count < 0) {
						break;
					}
					offset += count;
				}
			} else {
				payload = readFully(bi);
			}
			bi.close();
			
			Logger.log("Reading response completed" + contentLength, Logger.SEVERITY.INFO);
			return payload;
		}
		
		// reads the stream to its end, doubling the buffer whenever it fills up
		private byte[] readFully(BufferedInputStream bi) throws IOException {

			int initialLength = 4096;

			byte[] buffer = new byte[initialLength];

			int totalBytesRead = 0;

			int bytesRead;

			while ((bytesRead = bi.read(buffer, totalBytesRead, buffer.length
					- totalBytesRead)) > 0) {
				totalBytesRead += bytesRead;

				// For a 5000-byte body, the first 4096 bytes fill the buffer, the probe byte grows
				// it to 8192 and lands at 4096, and the rest is read after it before 5000 bytes
				// are copied out; a body of exactly 4096 bytes returns the full buffer itself.
				if (totalBytesRead == buffer.length) {
					int nextByte = bi.read();

					if (nextByte == -1) {
						return buffer;
					}

					byte[] newBuffer = new byte[buffer.length * 2];
					System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
					newBuffer[totalBytesRead] = (byte) nextByte;
					buffer = newBuffer;
					totalBytesRead++;
				}
			}

			byte[] ret = new byte[totalBytesRead];
			
			System.arraycopy(buffer, 0, ret, 0, totalBytesRead);
			
			return ret;
		}
		
		private synchronized void setOutgoingHeaders(HttpURLConnection conn) {
			
			Enumeration keys = headers.keys();

			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) headers.get(key);

				// addRequestProperty adds rather than replaces, and Hashtable gives no set order;
				// keys and values must be Strings or the casts throw.
				conn.addRequestProperty(key, value);
			}

		}
	}
}
