package com.torrazo.edeveloper.ssj.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class NumericUtilsTest
{
	@Test
	void convertsFromStringAndFromAnotherNumberType() throws Exception
	{
		assertEquals(Integer.valueOf(-42), NumericUtils.ForceConversionToInteger("-42"));
		assertEquals(Integer.valueOf(42), NumericUtils.ForceConversionToInteger(Long.valueOf(42)));
		assertEquals(Long.valueOf(1L << 40), NumericUtils.ForceConversionToLong("1099511627776"));
		assertEquals(Long.valueOf(7), NumericUtils.ForceConversionToLong(Integer.valueOf(7)));
		assertEquals(Double.valueOf(2.25), NumericUtils.ForceConversionToDouble("2.25"));
		assertEquals(Double.valueOf(1.5), NumericUtils.ForceConversionToDouble(Float.valueOf(1.5f)));
		assertEquals(Float.valueOf(0.5f), NumericUtils.ForceConversionToFloat(Double.valueOf(0.5)));
		assertEquals(new BigInteger("123456789012345678901"), NumericUtils.ForceConversionToBigInteger("123456789012345678901"));
		assertEquals(BigInteger.valueOf(9), NumericUtils.ForceConversionToBigInteger(Short.valueOf((short) 9)));
	}

	@Test
	void fractionIsRefusedForWholeNumbers()
	{
		assertThrows(NumberFormatException.class, () -> NumericUtils.ForceConversionToInteger("1.5"));
		assertThrows(NumberFormatException.class, () -> NumericUtils.ForceConversionToBigInteger("1.5"));
	}
}
