package com.torrazo.edeveloper.ssj.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DateTimeUtilsTest
{
	/** Noon of that day; a non-lenient calendar refuses a day the month doesn't have. */
	private static Date date(int year, int month, int day)
	{
		Calendar cal = Calendar.getInstance();
		cal.setLenient(false);
		cal.clear();
		cal.set(year, month - 1, day, 12, 0);
		return cal.getTime();
	}

	private static int[] fields(Date date, int... fields)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int[] values = new int[fields.length];
		for (int i = 0; i < fields.length; i++)
			values[i] = cal.get(fields[i]);
		return values;
	}

	// Day numbers counted with java.time from 1 Jan of year 1 (day 1).
	@ParameterizedTest
	@CsvSource({"2000,3,1,730180", "2000,2,29,730179", "2024,2,29,738945", "2024,3,1,738946", "1900,2,28,693654", "1900,3,1,693655"})
	void magicDateBothWays(int year, int month, int day, long magic)
	{
		assertEquals(magic, DateTimeUtils.toMagicDate(date(year, month, day)));
		assertArrayEquals(new int[] {year, month - 1, day}, fields(DateTimeUtils.fromMagicDate(magic), Calendar.YEAR, Calendar.MONTH, Calendar.DATE));
	}

	@Test
	void dayTheGregorianMonthLacksIsInvalidAndZeroIsEmpty()
	{
		// A Date always holds a real calendar day, so the only such day a Calendar gives is a
		// Julian leap day before 1582, which the Gregorian count refuses.
		assertEquals(1000000000L, DateTimeUtils.toMagicDate(date(1500, 2, 29)));
		assertNull(DateTimeUtils.fromMagicDate(0));
	}

	@Test
	void magicTimeBothWays()
	{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 13);
		cal.set(Calendar.MINUTE, 30);
		cal.set(Calendar.SECOND, 15);
		assertEquals(48615, DateTimeUtils.toMagicTime(cal.getTime()));
		assertArrayEquals(new int[] {1, 2, 5}, fields(DateTimeUtils.fromMagicTime(3725), Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND));
		assertNull(DateTimeUtils.fromMagicTime(0));
	}
}
