/*
 * Runs a one-connection-at-a-time HTTP forwarder on a loopback port. main reads the port from the
 * first argument, and execute binds it and loops on acceptRequest. For each connection,
 * processRequest parses the request line and headers into the shared fields method, requestUrl and
 * headers. The GET or POST path then passes those fields to HttpClient.executeRequest and writes a
 * fixed 200 OK header block followed by the returned bytes, and the socket is closed. Because
 * those fields are overwritten for every request, connections are served one after another under
 * the instance lock.
 */
package com.torrazo.unipaas.ssj.integratedauthentication;

import static com.torrazo.unipaas.ssj.integratedauthentication.Logger.SEVERITY.ERROR;
import static com.torrazo.unipaas.ssj.integratedauthentication.Logger.SEVERITY.INFO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class Proxy
{
	

	private int bindPort;
	private REQUEST_METHOD method;
	/**
	 * Only the two instances GET and POST exist, so code compares them by reference with ==.
	 */
	static class REQUEST_METHOD
	{
		private REQUEST_METHOD(int value)
		{
			this.value = value;
		}
		static final REQUEST_METHOD GET  = new REQUEST_METHOD(0);
		static final REQUEST_METHOD POST = new REQUEST_METHOD(1);
		int value;
	}
	
	/**
	 * Keys are header names lower-cased and trimmed; the table is cleared at the start of every
	 * request so one connection's headers never carry into the next.
	 */
	private Hashtable headers =  new Hashtable();
	private String requestUrl = null;
	private ServerSocket serverSocket = null;
	private Socket clientSocket = null;

	public Proxy( int port)
	{
		bindPort = port;
	}
	
	public static synchronized void main(String args[]){
		PrintStream orgOut = System.out;
		try{
			String debugProp = System.getProperty("com.torrazo.ssj.integratedauth.debug");
			// Only an exact, case-insensitive "true" enables debug, which sends System.out to a
			// new log file named from the current millisecond time.
			if((debugProp != null) && (debugProp.compareToIgnoreCase("true") == 0)){
				String filename = "WsInteAuth" + Calendar.getInstance().getTimeInMillis() + ".log";
				PrintStream console = new PrintStream(new FileOutputStream(filename));
				System.setOut(console);
				Logger.debug(true);
			}
			if(args.length > 0){
				Logger.log("In Main Starting proxy",INFO);
				// A non-numeric argument throws NumberFormatException, which the catch below logs.
				int port = Integer.parseInt(args[0]);
				new Proxy(port).execute();
			}
			else{
				Logger.log("The port on which server should start is not sent. The program will not continue",ERROR);
				Logger.log("usage com.torrazo.unipaas.ssj.integratedauthentication.Proxy <Bind port>",ERROR);
			}
		}
		catch(Exception e){
			Logger.log("An exception as occured during execution, following is the stacktace",ERROR);
			e.printStackTrace(System.out);
		}
		//Setting back the original PrintStream
		if(Logger.debug())
			System.setOut(orgOut);
	}

	public synchronized void execute() throws Exception {
		// InetAddress.getByName(null) yields the loopback address, so only local clients can
		// connect; a backlog of 0 means the default.
		serverSocket = new ServerSocket(bindPort, 0, InetAddress.getByName(null));
		// This marker goes to stderr only after binding succeeds, so a reader of stderr can tell
		// the port is open.
		System.err.println("<Proxy>OK</Proxy>");
		Logger.log("Created Server Socket at " + bindPort + " waiting for client",INFO);
		// The loop never ends normally; only an exception from accept leaves execute.
		while(true){
			acceptRequest();
		}
	}

	private synchronized void acceptRequest()throws Exception{
			clientSocket = serverSocket.accept();
			Logger.log("Client connected with local port " + clientSocket.getLocalPort(), INFO);
			try{
				processRequest(clientSocket);
			}
			catch(Exception e){
				// one failed request must not stop the proxy
				e.printStackTrace(System.out);
			}
			finally{
				// Closing in finally ends the connection even when processing failed, matching the
				// Connection: close header sent to the client.
				clientSocket.close();
			}
	}

	private synchronized void processRequest(Socket clientSocket) throws Exception{

		String line = null;
		Logger.log("processing request of client with localport " + clientSocket.getLocalPort(),INFO);
		// Input and output streams
		BufferedInputStream bin = new BufferedInputStream(clientSocket.getInputStream());
		BufferedOutputStream bout =new BufferedOutputStream(clientSocket.getOutputStream());

		// Read until you get only CR LF  i.e. reult of line.split(":")[0] would be "" if only CR LF is in the line
		line = readLine(bin);
		// "POST /svc HTTP/1.1" splits into method, URL and version; any method other than GET
		// takes the POST path, and a line with no space leaves requests[1] absent, so the
		// exception reaches acceptRequest.
		String  requests[] = line.split(" ");
		method = (requests[0].trim().compareToIgnoreCase("GET") == 0)? REQUEST_METHOD.GET : REQUEST_METHOD.POST;
		requestUrl = requests[1];
		Logger.log("The requested URL is " + requestUrl,INFO);
		headers.clear();
		Logger.log("Headers sent by SSJ client :",INFO);
		Logger.logLine();
		
		//Getting the headers sent by the client
		while((line = readLine(bin)).length() > 0){
			// Limit 2 keeps later colons in the value: "Host: localhost:8080" gives key "host" and
			// value "localhost:8080".
			String hdrs[] = line.split(":",2);
			headers.put(hdrs[0].toLowerCase().trim(), hdrs.length > 1 ? hdrs[1].trim() : "");
			Logger.log(line);
		}
		Logger.logLine();
		
		// Sending request to Httpclient
		if(method == REQUEST_METHOD.GET)
			executeGetRequest(bout);
		else
			executePostRequest(bin,bout);
	}

	/**
	 * Each byte becomes one char, so multi-byte UTF-8 is not decoded; LF, CR or CRLF ends a line
	 * and is not included.
	 */
	private String readLine(BufferedInputStream bin) throws IOException{
		StringBuffer line = new StringBuffer();
		char c;
		int read;
		while ((read = bin.read()) != -1 ) {
			c = (char)read;
			if(c == '\n')
				break;
			else if(c == '\r' ) {
				// After a CR, one byte is peeked; if it is not LF, reset returns it to the stream
				// so the next line starts with it.
				bin.mark(2);
				char nextchar  = (char)bin.read();
				if(nextchar != '\n')
					bin.reset();
				break;
			} else
				line.append(c);
		}
		return line.toString();
	}

	private synchronized void executeGetRequest(BufferedOutputStream bout) throws Exception{
		Logger.log("Processing GET request URL : " + requestUrl,INFO);
		byte[] payload = HttpClient.executeRequest(REQUEST_METHOD.GET,requestUrl,headers,null);
		Logger.log("Response from HttpClient length - " + payload.length,INFO);
		Logger.log(new String(payload,"UTF-8"));
		byte[] outheaders = prepareHeaders();
		byte[] fullPayload = new byte[outheaders.length + payload.length];
		System.arraycopy(outheaders,0,fullPayload,0,outheaders.length);
		System.arraycopy(payload,0,fullPayload,outheaders.length,payload.length);
		bout.write(fullPayload);
		bout.flush();
		Logger.log("Response sent to SSJ client",INFO);
	}

	private synchronized void executePostRequest(BufferedInputStream bin,BufferedOutputStream bout) throws Exception{
		Logger.log("Processing POST request",INFO);
		// Without a content-length header, get returns null and the trim throws, ending this
		// request before any upstream call.
		int contentLength = Integer.parseInt(((String)headers.get("content-length")).trim());
		// Read the whole body; a single read may return fewer bytes
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte [] chunk = new byte[8192];
		int remaining = contentLength;
		// For a length of 20000 the reads take at most 8192, 8192 and 3616 bytes; if the stream
		// ends first, the shorter body is forwarded.
		while(remaining > 0){
			int count = bin.read(chunk, 0, Math.min(chunk.length, remaining));
			if(count < 0)
				break;
			body.write(chunk, 0, count);
			remaining -= count;
		}
		byte [] buf = body.toByteArray();
		Logger.log("SOAP Request length - " + buf.length,INFO);
		Logger.log(new String(buf,"UTF-8"));
		byte payload[] = HttpClient.executeRequest(REQUEST_METHOD.POST,requestUrl,headers,buf);
		Logger.log("Response from HttpClient length - " + payload.length,INFO);
		Logger.log(new String(payload,"UTF-8"));
		byte[] outheaders = prepareHeaders();
		byte []fullPayload = new byte[outheaders.length + payload.length];
		System.arraycopy(outheaders,0,fullPayload,0,outheaders.length);
		System.arraycopy(payload,0,fullPayload,outheaders.length,payload.length);
		bout.write(fullPayload);
		bout.flush();
		Logger.log("Response sent to SSJ client", INFO);
	}

	/**
	 * The status is always 200 OK whatever the upstream result, lines end in LF only, and there is
	 * no Content-Length, so the client reads the body until the connection closes.
	 */
	private synchronized byte[] prepareHeaders(){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = "Date: " + sdf.format(cal.getTime()) + " GMT" + "\n";
		String header = "HTTP/1.1 200 OK\n";
		header = header + date;
		header = header + "Connection: close\n";
		header = header + "Server: Systinet Server for Java/6.5.2 (Java/1.5.0_04; Windows XP/5.1; build SSJ-6.5.2-20060418-2005)\n";
		header = header + "Content-Type: text/xml; charset=utf-8\n";
		header = header + "\n";
		return header.getBytes();
	}
}
