/*
 * Performs an HTTP GET or POST for the proxy under a JAAS-authenticated subject. executeRequest
 * logs in, runs an HttpReqExecuteAction through Subject.doAs and logs out. The action opens a
 * connection, copies the caller's headers onto it, sends any POST body and returns the whole
 * response body as a string. Every method is synchronized, and the static entry point locks the
 * class, so only one request runs at a time.
 */
package com.torrazo.unipaas.ssj.integratedauthentication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

class HttpClient {
	/**
	 * Name of the JAAS login configuration entry used for the login made on each request.
	 */
	private static final String JAAS_CONFIG_NAME = "KrbCredentials";

	/**
	 * Each call logs in again and runs the request as the authenticated subject. It logs out in
	 * the finally block, even when the request throws.
	 */
	static synchronized String
		executeRequest( Proxy.REQUEST_METHOD method, 
						String url, 
						Hashtable headers,
						String data)throws Exception{
			String response = null;
			PrivilegedExceptionAction action = new HttpReqExecuteAction(method, url, headers, data);
			LoginContext context = new LoginContext(JAAS_CONFIG_NAME);
			context.login();
			Subject subject = context.getSubject();
			try {
				response = (String)Subject.doAs(subject, action);
			}
			finally {
				context.logout();
			}
			return response;
	}
	
	/**
	 * Carries one request's parameters into Subject.doAs; run picks the GET or POST path.
	 */
	static class HttpReqExecuteAction implements PrivilegedExceptionAction{
		Proxy.REQUEST_METHOD method;
		String url, postdata;
		Hashtable headers;
		
		HttpReqExecuteAction(Proxy.REQUEST_METHOD method, String url, Hashtable headers, String postdata){
			this.method = method;
			this.url = url;
			this.postdata = postdata;
			this.headers = headers;
		}
		/**
		 * Any method other than GET takes the POST path, matching how Proxy maps request lines.
		 */
		public synchronized Object run() throws Exception{
			String response;
			//execute request
			if(method == Proxy.REQUEST_METHOD.GET) {			
				//get the web page
				response = executeGetRequest();
			}
			else {
				//post data
				response = executePostRequest();
			}
			return response;
		}
		
		private synchronized String executeGetRequest()throws Exception{
			HttpURLConnection conn = getURLConnection();
			conn.setRequestMethod("GET");
			String response;
			try {
				response = getResponse(conn);
			}
			finally {
				conn.disconnect();
			}
			return response;
		}		
		
		private synchronized String executePostRequest()throws Exception{
			String response;
			//get connection to the URL
			HttpURLConnection conn = getURLConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The writer encodes postdata with the platform default charset.
			OutputStreamWriter ow = new OutputStreamWriter(conn.getOutputStream());  
			ow.write(postdata);
			ow.flush();
			try {
				response = getResponse(conn);
			}
			finally {
				// The writer is closed only after the response has been read, and then the
				// connection is released.
				ow.close();
				conn.disconnect(); 
			}
			return response;
		}

		private synchronized HttpURLConnection getURLConnection()throws Exception{
			URL getUrl = null;
			HttpURLConnection conn = null;
			//get connection to the URL
			getUrl = new URL(url);			
			conn = (HttpURLConnection)getUrl.openConnection();				
			// The headers are copied as given, so each header from the proxied request, including
			// content-length, is sent on.
			setOutgoingHeaders(conn);
			return conn;
		}
		
		private synchronized String getResponse(HttpURLConnection conn)throws Exception{
			BufferedReader br = null; 
			StringBuffer payload = new StringBuffer();
		
			//read payload
			int contentLength = conn.getContentLength();
			br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			// A positive Content-Length caps the read. For 120, a 120-char buffer is filled until
			// 120 chars arrive or EOF comes first. A value of 0 or -1 (unknown) reads to EOF in
			// 4096-char chunks.
			if (contentLength > 0){
				//read payload upto contentlength
				char[] buf = new char[contentLength];
				int total = 0;
				int count;
				while (total < contentLength && (count = br.read(buf, total, contentLength - total)) != -1){
					total += count;
				}
				payload.append(buf, 0, total);
			}
			else {
				//read till EOF, line breaks included
				char[] buf = new char[4096];
				int count;
				while ((count = br.read(buf)) != -1){
					payload.append(buf, 0, count);
				} 
			}
			br.close();
			return payload.toString();
		}

		private synchronized void setOutgoingHeaders(HttpURLConnection conn){
			// Each entry becomes a request property; keys arrive lowercased because Proxy stores
			// them that way.
			Enumeration<?> keys = headers.keys();
			String value;
			while(keys.hasMoreElements()){
				String key = (String)keys.nextElement();
				value = (String)headers.get(key);
				conn.addRequestProperty(key, value);
			}
		}
	}
}
