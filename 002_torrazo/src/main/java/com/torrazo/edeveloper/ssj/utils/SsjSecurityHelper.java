/*
 * Holds the security settings for a call: an authentication type, an authentication way code, a
 * timestamp flag and a symmetric key. Its methods report which checks apply by comparing the way
 * code with the AUTH_WAY constants.
 */
package com.torrazo.edeveloper.ssj.utils;

	public class SsjSecurityHelper
	{
	    private byte [] SymmetricKey_ ;
	    
	    private static final int AUTH_TYPE_NONE   = 0;
	    private static final int AUTH_TYPE_BASIC  = 1;
	    private static final int AUTH_TYPE_DIGEST = 2;

	    private static final int AUTH_WAY_NONE          = 0;
	    private static final int AUTH_WAY_SIGN          = 1;
	    private static final int AUTH_WAY_ASYM_EN       = 2;
	    private static final int AUTH_WAY_SIGN_ASYM_EN  = 3;
	    private static final int AUTH_WAY_SYM_EN        = 4;
	    
		private int     AuthenticationType_ ;
		private int     AuthenticationWay_  ;
		private boolean  IncludeTimestamps_ ;
	    
		public SsjSecurityHelper( int AuthType, int AuthWay, boolean includeTimeStamp, byte[] symmetriKey)
		{
			AuthenticationType_ = AuthType;
			AuthenticationWay_ = AuthWay;
			IncludeTimestamps_ = includeTimeStamp;
			// The array is stored as passed and GetSymmetricKey hands back the same array, so a
			// caller's changes to it show through.
			SymmetricKey_ = symmetriKey;
		}

		public boolean IsIncludeTimeStamp ()
		{
			return IncludeTimestamps_;
		}
		
		public boolean EnableSignatureCheck ()
		{
			boolean stat = false;
			// Signing applies to way 1 (sign only) and way 3 (sign plus asymmetric encryption).
			if(AuthenticationWay_ == AUTH_WAY_SIGN || AuthenticationWay_ == AUTH_WAY_SIGN_ASYM_EN)
				stat = true;
			return stat;
		}
		
		public boolean EnableEncryptionCheck ()
		{
			boolean stat = false;
			// Way 3 appears here too, so it turns on both the signature check and the encryption
			// check.
			if(AuthenticationWay_ == AUTH_WAY_SIGN_ASYM_EN || AuthenticationWay_ == AUTH_WAY_ASYM_EN)
				stat = true;
			return stat;
		}

		public boolean EnableSymmetricEncryptionCheck ()
		{
			boolean stat = false;
			// Only way 4 selects symmetric encryption, and it never coincides with signing.
			if(AuthenticationWay_ == AUTH_WAY_SYM_EN)
				stat = true;
			return stat;
		}
		
		public boolean IsSecuritySet ()
		{
			boolean stat = true;
			// Any code other than 0 counts as set, including codes outside 0 to 4 such as 7, for
			// which the three Enable methods all return false.
			if(AuthenticationWay_ == AUTH_WAY_NONE)
				stat = false;
			return stat;
		}

		public byte[] GetSymmetricKey ()
		{
			return SymmetricKey_;
		}

			public static void main(String[] args) throws Throwable
			{
			}
	}
