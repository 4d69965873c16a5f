package com.torrazo.unipaas.ssj.integratedauthentication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This is a proxy class used for performing integrated authentication. The clients that wants to perform integrated authentication
 * should start this proxy and route all requests to this proxy. 
 * 
 *
 */
public class Proxy {

	static class REQUEST_METHOD {
		private REQUEST_METHOD(int value) {  
			this.value = value ;  
	    }  

		static final REQUEST_METHOD GET = new REQUEST_METHOD(0);  
		static final REQUEST_METHOD POST = new REQUEST_METHOD(1);
		
		int value;  
	};
	
	private REQUEST_METHOD method;
	
	private Hashtable headers = new Hashtable();
	private String requestUrl = null;
	private int bindPort;
	private ServerSocket serverSocket = null;
	private Socket clientSocket = null;
	
	
	public Proxy(int port){
		this.bindPort = port;
	}
	
	/**
	 * This is the main method 
	 * @param args
	 */
	public static synchronized void main(String[] args){		
		PrintStream orgOut = System.out;
		
		try{		
			String debugProp = System.getProperty("com.torrazo.ssj.integratedauth.debug");
			
			if(debugProp != null && debugProp.compareToIgnoreCase("true") == 0){
				String filename = "WsInteAuth" + Calendar.getInstance().getTimeInMillis() + ".log";
				PrintStream console = new PrintStream(new FileOutputStream(filename));
				System.setOut(console);
				Logger.debug(true);
			}
			
			if(args.length > 0){
				Logger.log("In Main Starting proxy", Logger.SEVERITY.INFO);
				int port = Integer.parseInt(args[0]);
				new Proxy(port).execute();				
			}else{
				Logger.log("The port on which server should start is not sent. The program will not continue", Logger.SEVERITY.ERROR);
				Logger.log("usage com.torrazo.unipaas.ssj.integratedauthentication.Proxy <Bind port>", Logger.SEVERITY.ERROR);
			}			
		}catch(Exception e){			
			Logger.log("An exception as occured during execution, following is the stacktace", Logger.SEVERITY.ERROR);
			e.printStackTrace(System.out);			
		}
				
		if(Logger.debug()){
			System.setOut(orgOut);
		}
	}
	
	/**
	 * create server socket and start listening to client requests
	 * @throws Exception
	 */
	public synchronized void execute() throws Exception{
		serverSocket = new ServerSocket(bindPort, 0, InetAddress.getByName(null));
		
		//Marker printed once the server socket is bound
		System.err.println("<Proxy>OK</Proxy>");
		
		Logger.log("Created Server Socket at " + bindPort + " waiting for client", Logger.SEVERITY.INFO);
		
		while(true){
			acceptRequest();
		}
	}
	
	/**
	 * Accept request
	 */
	private synchronized void acceptRequest() throws Exception{		
		clientSocket = serverSocket.accept();	
		Logger.log("Client connected with local port " + clientSocket.getLocalPort(), Logger.SEVERITY.INFO);
		try{
			processRequest(clientSocket);
		}catch(Exception e){
			// one failed request must not stop the proxy
			e.printStackTrace(System.out);
		}finally{
			clientSocket.close();
		}
	}
	
	/**
	 * This method will process the request sent by client and forward them to host and respond back to client
	 * @param clientSocket
	 * @throws Exception
	 */
	private synchronized void processRequest(Socket clientSocket) throws Exception{
		//get the header and determine what method is it really
		String line = null;
		Logger.log("processing request of client with localport " + clientSocket.getLocalPort(), Logger.SEVERITY.INFO);
		// ISO-8859-1 gives one char per byte, so the body is read by its Content-Length in bytes
		BufferedReader br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "ISO-8859-1"));
		BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));
		
		line = br.readLine();
		String[] requests = line.split(" ");
		method = requests[0].trim().compareToIgnoreCase("GET")==0?REQUEST_METHOD.GET:REQUEST_METHOD.POST;
	
		requestUrl = requests[1];
		Logger.log("The requested URL is " + requestUrl, Logger.SEVERITY.INFO);
		
		headers.clear();
		
		Logger.log("Headers sent by SSJ client :", Logger.SEVERITY.INFO);
		Logger.logLine();
		while((line=br.readLine()).length() > 0){
			String[] hdrs = line.split(":",2);
			headers.put(hdrs[0].toLowerCase().trim(),(hdrs.length>1?hdrs[1].trim():""));
			Logger.log(line);
		}
		Logger.logLine();

		if(method == REQUEST_METHOD.GET){
			executeGetRequest(wr);
		}else{
			executePostRequest(br, wr);
		}
	}
	
	/**
	 * Do GET request
	 * @param wr
	 * @throws Exception
	 */
	private synchronized void executeGetRequest(BufferedWriter wr) throws Exception{
		Logger.log("Processing GET request URL : " + requestUrl , Logger.SEVERITY.INFO);
		StringBuffer response = new StringBuffer();
		
		String payload = HttpClient.executeRequest(REQUEST_METHOD.GET, requestUrl, headers, null);
		Logger.log("Response from HttpClient length - " + payload.length(), Logger.SEVERITY.INFO);
		Logger.log(payload);
		
		response.append(prepareHeaders());		
		response.append(payload);
		
		wr.write(response.toString());
		wr.flush();
		Logger.log("Response sent to SSJ client", Logger.SEVERITY.INFO);
	}
	
	/**
	 * Do POST request
	 * @param br
	 * @param wr
	 * @throws Exception
	 */
	private synchronized void executePostRequest(BufferedReader br, BufferedWriter wr) throws Exception{
		
		Logger.log("Processing POST request", Logger.SEVERITY.INFO);
		int contentLength = Integer.parseInt(((String)headers.get("content-length")).trim());
		
		char[] buf = new char[contentLength];
		StringBuffer response = new StringBuffer();
		
		int read = 0;
		int count;
		while(read < contentLength && (count = br.read(buf, read, contentLength - read)) != -1){
			read += count;
		}
		String soapRequest = new String(new String(buf, 0, read).getBytes("ISO-8859-1"));
		Logger.log("SOAP Request length - " + soapRequest.length(), Logger.SEVERITY.INFO);
		Logger.log(soapRequest);
		
		
		String payload = HttpClient.executeRequest(REQUEST_METHOD.POST, requestUrl, headers, soapRequest);
		Logger.log("Response from HttpClient length - " + payload.length(), Logger.SEVERITY.INFO);
		
		response.append(prepareHeaders());		
		response.append(payload);
		
		wr.write(response.toString());
		wr.flush();
		
		Logger.log("Response sent to SSJ client", Logger.SEVERITY.INFO);
	}
	
	/**
	 * prepare headers for SOAP response
	 * @return
	 */
	private synchronized String prepareHeaders(){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = "Date: " + (sdf.format(cal.getTime())) + " GMT" + "\n";		
		String header = "HTTP/1.1 200 OK\n";
		header = header +  date;
		header = header + "Connection: close\n";
		header = header + "Server: Systinet Server for Java/6.5.2 (Java/1.5.0_04; Windows XP/5.1; build SSJ-6.5.2-20060418-2005)\n";
		header = header + "Content-Type: text/xml; charset=utf-8\n";
		header = header + "\n";
		return header;
	}
}
