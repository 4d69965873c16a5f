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

/**
 * This is the Http client class, used by the proxy to execute http requests
 *
 */
class HttpClient {

	
	private static final String JAAS_CONFIG_NAME = "KrbCredentials";
	
	/**
	 * Method invoked to execute request 
	 * @param method - GET/POST
	 * @param url - requested URL
	 * @param headers - headers sent by SSJ
	 * @param data - data to be posted
	 * @return
	 * @throws Exception
	 */
	static synchronized String executeRequest(Proxy.REQUEST_METHOD method, String url, Hashtable headers, String data) throws Exception {
		
		String response = null;
		PrivilegedExceptionAction action = new HttpReqExecuteAction(method, url, headers, data);	
		LoginContext context = new LoginContext(JAAS_CONFIG_NAME);
		
		Logger.log("Created Login context", Logger.SEVERITY.INFO);
		context.login();
		Logger.log("Logged in successfully", Logger.SEVERITY.INFO);
		
		Logger.log("Calling Http Request Execute as authenticated user", Logger.SEVERITY.INFO);
		Subject subject = context.getSubject();
		try{
			response = (String)Subject.doAs(subject, action);	
			Logger.log("Got response from Http Exeute", Logger.SEVERITY.INFO);
		}finally{
			context.logout();
		}
		Logger.log("Logged out successfully", Logger.SEVERITY.INFO);
		return response;		
	}
	
	/**
	 * This class implements PrivilegedExceptionAction interface. The method run is the call back method that has the actual
	 * logic of executing requests by passing credentials
	 *
	 */
	static class HttpReqExecuteAction implements PrivilegedExceptionAction{

		Proxy.REQUEST_METHOD method;
		String url;
		String postdata;
		Hashtable headers;
		
		HttpReqExecuteAction(Proxy.REQUEST_METHOD method, String url, Hashtable headers, String postdata){
			this.method = method;
			this.url = url;
			this.postdata = postdata;
			this.headers = headers;
		}
			
		/**
		 * This method is the call back method executed after login
		 */		
		public synchronized Object run() throws Exception{	
			String response;			
			Logger.log("Inside callback method run, URL " + url, Logger.SEVERITY.INFO);
			if(method == Proxy.REQUEST_METHOD.GET)
				response = executeGetRequest();
			else 
				response = executePostRequest();
			
			return response;
		}
		
		/**
		 * Method to execute GET request
		 * @return
		 * @throws Exception
		 */
		private synchronized String executeGetRequest() throws Exception{
			Logger.log("Executing GET request", Logger.SEVERITY.INFO);
			HttpURLConnection conn = getURLConnection();		
			Logger.log("Got HttpURLConnection", Logger.SEVERITY.INFO);
			conn.setRequestMethod("GET");		
			String response;
			try{
				response = getResponse(conn);		
				Logger.log("Got response", Logger.SEVERITY.INFO);
			}finally{
				conn.disconnect();
			}
			return response;
		}
		
		/**
		 * Method to execute POST request
		 * @return
		 * @throws Exception
		 */
		private synchronized String executePostRequest() throws Exception{
			Logger.log("Executing POST request", Logger.SEVERITY.INFO);
			HttpURLConnection conn = getURLConnection();
			Logger.log("Got HttpURLConnection", Logger.SEVERITY.INFO);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStreamWriter ow = new OutputStreamWriter(conn.getOutputStream());			
			ow.write(postdata);
			ow.flush();
			Logger.log("Post Data sent. length "+ postdata.length(), Logger.SEVERITY.INFO);
			String response;
			try{
				response = getResponse(conn);
				Logger.log("Got response", Logger.SEVERITY.INFO);
			}finally{
				ow.close();
				conn.disconnect();
			}
			return response;
		}
		
		/**
		 * Method to get httpurlconnection
		 * @return
		 * @throws Exception
		 */
		private synchronized HttpURLConnection getURLConnection() throws Exception{
			URL getUrl = null;
			HttpURLConnection conn = null;
		
			getUrl = new URL(url);
			conn = (HttpURLConnection)getUrl.openConnection();		
			setOutgoingHeaders(conn);
			return conn;
		}
		
		/**
		 * get response
		 * @param conn
		 * @return
		 * @throws Exception
		 */
		private synchronized String getResponse(HttpURLConnection conn) throws Exception{
			Logger.log("Getting Response", Logger.SEVERITY.INFO);
			BufferedReader br = null;
			StringBuffer payload = new StringBuffer();
			int contentLength = conn.getContentLength();
			
			br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			
			Logger.log("Content length : " + contentLength, Logger.SEVERITY.INFO);
			if(contentLength > 0){
					char[] buf = new char[contentLength];
					int read = 0;
					int count;
					while(read < contentLength && (count = br.read(buf, read, contentLength - read)) != -1){
						read += count;
					}
					payload.append(buf, 0, read);
			}else{
				char[] buf = new char[4096];
				int count;
				while((count = br.read(buf))!=-1){
					payload.append(buf, 0, count);
				}
			}
			br.close();
			Logger.log("Reading response completed" + contentLength, Logger.SEVERITY.INFO);
			return payload.toString();
		}	
		
		private synchronized void setOutgoingHeaders(HttpURLConnection conn){			
			Enumeration keys = headers.keys();
			while(keys.hasMoreElements()){
				String key = (String)keys.nextElement();
				String value = (String)headers.get(key);
				conn.addRequestProperty(key, value);
			}
		}		
	}	
}
