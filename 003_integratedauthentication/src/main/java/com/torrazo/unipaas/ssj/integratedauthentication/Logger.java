package com.torrazo.unipaas.ssj.integratedauthentication;

/**
 * Logger class included for doing logging and debugging 
 *
 */
class  Logger {
	
	static class SEVERITY {
		private SEVERITY(int value) {  
			this.value = value ;  
	    }  

		static final SEVERITY INFO = new SEVERITY(0);  
		static final SEVERITY WARNING = new SEVERITY(1);
		static final SEVERITY ERROR = new SEVERITY(2);
		
		private int value;  
	    
	    int toInt() { 
	    	return value ; 
	    }  
	    
	};	
	
	private static final String[] SeverityMessages = {"INFO", "WARNING", "ERROR"};
	
	static boolean debug;
	
	/**
	 * Enables or disables logging
	 * @param debug
	 */
	static void debug(boolean debug){
		Logger.debug = debug;
	}
	
	static boolean debug(){
		return Logger.debug;
	}
	
	/**
	 * Method to log information
	 * @param message
	 * @param severity
	 */
	static void log(String message, SEVERITY severity){
		if(debug){
			StringBuffer logMsg = new StringBuffer("[ Proxy : ");
			logMsg.append(SeverityMessages[severity.toInt()]);
			logMsg.append(" : ]\t");
			logMsg.append(message);		
			System.out.println(logMsg.toString());
		}
	}
	
	/**
	 * Method to log information
	 * @param message
	 */
	static void log(String message){
		if(debug){
			System.out.println(message);
		}
	}
	
	/**
	 * Method to print line
	 */
	static void logLine(){
		if(debug){
			System.out.println("-------------------------------------------------------------------------------");
		}
	}
}
