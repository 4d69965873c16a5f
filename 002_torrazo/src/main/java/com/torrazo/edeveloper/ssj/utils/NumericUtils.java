/*
 * Turns an arbitrary object into a boxed number: strings are parsed by the wrapper's String
 * constructor, and anything else goes through InvokeMethod, which calls a no-argument method of
 * the given name by reflection and casts its result. BigInteger conversion parses toString()
 * instead.
 */
package com.torrazo.edeveloper.ssj.utils;

import java.lang.reflect.Method;
import java.math.BigInteger;

public class NumericUtils {
	
	public static BigInteger ForceConversionToBigInteger(Object arg)
	{
		BigInteger  ret = null;
		if (arg instanceof String)
			ret = new BigInteger((String)arg);
		else
		ret = new BigInteger (arg.toString());
		return ret;	
	}
	public static Object InvokeMethod (Object obj, String methodName) throws Exception
	{
		
		Class c=obj.getClass();
		Object ret = null;
		// getDeclaredMethod finds only methods declared on the object's own class, not inherited
		// ones, and throws NoSuchMethodException otherwise.
		Method m=c.getDeclaredMethod(methodName);
		ret = m.invoke(obj); 
		return ret;
	}
	public static  Double ForceConversionToDouble(Object arg) throws Exception
	{
		Double ret;
		if (arg instanceof String)
			ret = new Double((String)arg);
		else
		ret = (Double)InvokeMethod(arg,"doubleValue");
		return ret;
	}
	public static  Float ForceConversionToFloat(Object arg) throws Exception
	{
		Float ret;
		if (arg instanceof String)
			ret = new Float((String)arg);
		else
		ret = (Float)InvokeMethod(arg,"floatValue");
		return ret;
	}
	public static  Long ForceConversionToLong(Object arg) throws Exception
	{
		Long ret;
		if (arg instanceof String)
			ret = new Long((String)arg);
		else
		ret= (Long)InvokeMethod(arg,"longValue");
		return ret;
	}
	public static  Integer ForceConversionToInteger(Object arg) throws Exception
	{
		Integer ret;
		if (arg instanceof String)
			ret = new Integer((String)arg);
		else
		ret = (Integer)InvokeMethod(arg,"intValue");
		return ret;
	}

	public static void main(String[] args) {
	}
}
