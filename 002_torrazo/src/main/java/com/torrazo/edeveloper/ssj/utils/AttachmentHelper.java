/*
 * Keeps an attachment as a type string plus a ByteArrayInputStream over its bytes, built from a
 * byte array or from a stream that must already be a ByteArrayInputStream. getData drains what is
 * left of that stream into a new byte array, and createByteArray does the same copy for any
 * stream.
 */
package com.torrazo.edeveloper.ssj.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AttachmentHelper
{
	private ByteArrayInputStream InputStream_;
	private String Type_ ;
	private static final int BUFFER_SIZE = 32000;
	
	public AttachmentHelper(String type, InputStream in)
	{

		Type_=type;
		// The cast throws ClassCastException unless the stream is a ByteArrayInputStream; a null
		// stream passes the cast.
		InputStream_ = (ByteArrayInputStream) in;		
	}
	public AttachmentHelper(String type, byte attach_data[])
	{
		Type_=type;
		InputStream_ = new  ByteArrayInputStream(attach_data);
	}
	public boolean setDetails(String type, InputStream in)
	{
		// Stays true on every path, so the result carries no failure information.
		boolean ret =true;
		Type_=type;
		InputStream_ = (ByteArrayInputStream) in;		
		return ret;
	}
	public boolean setDetails(String type, byte attach_data[])
	{
		boolean ret =true;
		Type_=type;
		InputStream_ = new  ByteArrayInputStream(attach_data);
		return ret;
	}
	public ByteArrayInputStream getInputputStream()
	{
		return InputStream_ ;
	}
	public String getType()
	{
		return Type_;
	}
	public byte[] getData() throws IOException
	{
		int length =0;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[  BUFFER_SIZE];
		// Copies in chunks of up to 32000 bytes, e.g. 70000 bytes arrive as 32000, 32000 and 6000;
		// the stream is consumed, so a second call returns an empty array.
		while( ( length =  InputStream_.read( buffer )) != -1)
		{
			outputStream.write(buffer, 0, length);
			outputStream.flush();
		}
		return outputStream.toByteArray();
	}
	
	public static byte[] createByteArray(InputStream inputStream) throws IOException
	{
		int length =0;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[  BUFFER_SIZE];
		// The caller's stream is read to its end but not closed here.
		while( ( length = inputStream.read( buffer )) != -1)
		{
			outputStream.write(buffer, 0, length);
			outputStream.flush();
		}
		return outputStream.toByteArray();
		
	}


}
