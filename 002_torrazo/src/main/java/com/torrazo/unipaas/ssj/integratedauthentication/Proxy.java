/*
 * Runs a minimal single-threaded HTTP proxy on a loopback port and forwards each GET or POST
 * through HttpClient. execute binds the socket and loops on acceptRequest, which hands each
 * connection to processRequest and closes it afterwards. processRequest parses the request line
 * and headers into the method, requestUrl and headers fields, and the execute*Request methods then
 * read them, so these fields only ever describe the current request. The reply is a fixed 200
 * header block followed by the body that HttpClient returned.
 */
package com.torrazo.unipaas.ssj.integratedauthentication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class Proxy {
	private REQUEST_METHOD method; 
	/**
	 * Enum-like class with two fixed instances that are compared by identity; the shown code never
	 * reads value.
	 */
	static class REQUEST_METHOD{
		private REQUEST_METHOD(int value){
			this.value = value;
		}
		
		final static REQUEST_METHOD GET = new REQUEST_METHOD(0); 
		final static REQUEST_METHOD POST = new REQUEST_METHOD(1);
		int value;
	}
	
	/**
	 * Shared across requests and cleared at the start of each one, so no header carries over from
	 * the previous request.
	 */
	private Hashtable headers = new Hashtable(); 
	private String requestUrl = null;
	private int bindPort;
	private ServerSocket serverSocket = null;
	private Socket clientSocket = null;
	
	
	public Proxy(int port){
		bindPort = port;
	}
	
	public synchronized static void main(String args[]) {
		try {
			if(args.length > 0){
				int port = Integer.parseInt(args[0]);
				new Proxy(port).execute();	
			}
			else {
				System.out.println("usage Proxy <port>");
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}
		
	public synchronized void execute()throws Exception{
		//open a serversocket
		serverSocket = new ServerSocket(bindPort, 50, InetAddress.getByName(null));
		// Written to stderr only after the bind succeeds, so a process watching the output can
		// tell the proxy is listening.
		System.err.println("<Proxy>OK</Proxy>");
		// The loop never ends normally. An exception from accept leaves execute, while errors in a
		// single request are caught inside acceptRequest.
		while (true) {
			//wait for client connections
			acceptRequest();
		} 
	}
		
	private synchronized void acceptRequest()throws Exception{
			// Connections are served one at a time: each is fully handled and closed before the
			// next accept.
			clientSocket = serverSocket.accept();
			try {
				processRequest(clientSocket);
			}
			catch( Exception e ) {
				// one failed request must not stop the proxy
				e.printStackTrace();
			}
			finally {
				clientSocket.close();
			}
	}
		
	private synchronized void processRequest(Socket clientSocket)throws Exception{
			String line = null;
			// ISO-8859-1 gives one char per byte, so the body is read by its Content-Length in bytes
			BufferedReader br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "ISO-8859-1"));
			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));
			line = br.readLine();
			String requests[] = line.split(" ");
			method = (requests[0].trim().compareToIgnoreCase("GET") == 0) ? 
						REQUEST_METHOD.GET
						:REQUEST_METHOD.POST;
			requestUrl = requests[1];
			headers.clear();
			//read all the headers
			while ((line = br.readLine()).length() > 0){
				// Splits at the first colon only: "Host: h:8080" stores key "host" with value
				// "h:8080", and a line without a colon maps to "".
				String[] hdrs = line.split(":", 2);
				headers.put(hdrs[0].toLowerCase().trim(), (hdrs.length > 1)
																	? hdrs[1].trim()
																	: "");		
			}
			//execute request
			if(method == REQUEST_METHOD.GET) {			
				//get the web page
				executeGetRequest(wr);
			}
			else {
				//post data
				executePostRequest(br, wr);
			}
	}
		
	private synchronized void executeGetRequest(BufferedWriter wr)throws Exception{
			StringBuffer response = new StringBuffer();
			String payload =  HttpClient.executeRequest(REQUEST_METHOD.GET,
													requestUrl, 
													headers,
													null);
			response.append(prepareHeaders());
			response.append(payload);
			wr.write(response.toString());
			wr.flush();
	}		
	
	private synchronized void executePostRequest(BufferedReader br, BufferedWriter wr)throws Exception{
			// The lookup works only because keys were lowercased when stored.
			int contentLength = Integer.parseInt(((String)headers.get("content-length")).trim());
			//read payload upto contentlength
			char[] buf = new char[contentLength];
			StringBuffer response = new StringBuffer();
			String payload;
			
			int read = 0;
			int count;
			// Reads repeatedly because one read may return fewer chars; it stops at Content-Length
			// or at EOF.
			while (read < contentLength && (count = br.read(buf, read, contentLength - read)) != -1){
				read += count;
			}
			payload =  HttpClient.executeRequest(REQUEST_METHOD.POST,
				requestUrl, 
				headers,
				new String(new String(buf, 0, read).getBytes("ISO-8859-1")));
			response.append(prepareHeaders());
			response.append(payload);
			wr.write(response.toString());
			wr.flush();
	}
	
	/**
	 * Every reply is "200 OK" with fixed headers and no Content-Length; because of "Connection:
	 * close", the client reads the body until the socket closes. Each header line ends with \n
	 * alone.
	 */
	private synchronized String prepareHeaders() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US); 
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Uses English day and month names and GMT, so the header reads the same on any default
		// locale or time zone.
		String date = "Date: " + sdf.format(cal.getTime()) + " GMT" + "\n";

		String header = "HTTP/1.1 200 OK\n";
		header = header + date;
		header = header + "Connection: close\n";
		header = header + "Server: Systinet Server for Java/6.5.2 (Java/1.5.0_04; Windows XP/5.1; build SSJ-6.5.2-20060418-2005)\n";
		header = header + "Content-Type: text/xml; charset=utf-8\n"; 
		header = header + "\n";
		
		return header;
	}

}
