package com.torrazo.edeveloper.ssj.utils;

import java.util.Calendar;
import java.util.Date;

/**
* This class is designed to provide convinient methods for handling Magic Types of date and time.
* 
* 
*/
public class DateTimeUtils
{
	/** Number of days since January 1st. */
	final static long  [] date_day_tab = new long[] {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};

	/**
	 * Day counts in the Gregorian cycle: 400 years hold 97 leap days (146097), 100 years hold 24
	 * (36524), 4 years hold one (1461).
	 */
	final static long  DAYSINFOURCENT=146097;
	final static long  DAYSINCENTURY=36524;
	final static long  DAYSINFOURYEAR=1461;
	final static long  DAYSINYEAR=365;
	final static long  DAYSINMONTH=31;
	
	final static long DATE_BUDDHIST_GAP = 543;
	/**
	This function calculates the date given relative to 1st Jan of year 1. Assumes that startdate
	is 1
	*/
	public static Date fromMagicDate( long date)
	{
		long leapyear, year, month,day;
		year=month=day=0;
		if (date <= 0) return null;
		// Magic day 1 is 1 Jan of year 1; values 0 or below mean an empty date and give null.
		date--;

		// 4 Centuries contain 146097 days.
		long cent4= date / DAYSINFOURCENT;
		date -= cent4 * DAYSINFOURCENT;

		// Centuries contain 36524 days, but the last year has 366 days.
		// So if we find more than 3 centuries we have to adjust.
		long cent = date / DAYSINCENTURY;
		// Only the last day of a 400-year cycle reaches 4 here: offset 146096 / 36524 = 4, capped
		// to 3, leaving 36524 days, which is 31 Dec of the 400th year.
		if (cent > 3) cent = 3;
		date -= cent * DAYSINCENTURY;

		// Four years contain 1461 days (because of leapyear).
		// So if we find more than 24 fouryears we also have to adjust
		// No adjustment of the fouryear in the century can be necessary
		// Because if that was, then we couldnt have found 3 centuries
		long year4 = date / DAYSINFOURYEAR;
		date -= year4 * DAYSINFOURYEAR;

		// After all the above, the number of years must be less than or equal to 3,
		// because the fourth year is a leapyear. And indeed the the four-year
		// loop has already fixed that,so this is only a sanity check
		year =date / DAYSINYEAR;
		// Likewise the last day of a leap year gives 1460 / 365 = 4; capping at 3 leaves 365,
		// which is 31 Dec.
		if (year > 3) year   = 3;
		date -= year * DAYSINYEAR;

		// Now that we have the year, calculate the actual year
		// note - if there are 3 full centuries, 2 full fouryears and 3 full years, then this
		// is the 31st of december 2000, becase to get there we nedd to add 2 1 for the year 2000
		// another one for the dec 31, and one more (magic) for the date to start from 1
		year= cent4 *400 +cent*100+year4*4+year+1;


		leapyear = 0;

		// Any year that is divisible by 4 is a leapyear, except if it is divisible by 100,
		// then it is a leapyear only if it is even divisible by 400.
		if ((year % 4) ==0)
			if (((year % 100) != 0) ||((year % 400)== 0)) leapyear = 1;

		// Finally, its only the month and day left to calculate. We first assume that 31 days
		// If the month is indeed what we assume, the the date HAVE to be less than the following
		// month begining
		month = date / DAYSINMONTH + 1;
		day = date_day_tab[(int)month];


		// If it is a leapyear and the year is over (including) march we have to add 1
		if (leapyear !=0)
			if (month  > 1) day++;

		// If we happen to be bigger or equal to next month, then we increase  the month
		if (date >= day) {
			month ++;
		}
		else {
			day   = date_day_tab[(int)month-1];

			// If it is a leapyear and the year is over (including) march we have to add 1
			if (leapyear !=0)
				if (month  > 2) day++;

		}

		// All the difference to the day (remember, we only used 31 days)
		// In addition we add 1 for the day to start from 1
		day  = date - day + 1;
		// Only year, month and day are set, so the result keeps the current time of day,
		// milliseconds and default time zone.
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based.
		cal.set((int)year, (int)month-1, (int)day);	
		return new Date(cal.getTimeInMillis());
	}

	/**
	* toMagicDate Converts Date to Magic Date
	* @param date
	* @return date value in magic type
	*/
	public static Long toMagicDate(Date date)
	{
		long LeapYear;
		long Year4, year, Cent, Cent4, month, day,CurrDays,doy,PrevDays;
		try{
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			year = cal.get(Calendar.YEAR);
			// Calendar months are zero-based; this makes the month 1..12 so it can index
			// date_day_tab.
			month = cal.get(Calendar.MONTH)+1;
			day = cal.get(Calendar.DATE);
			LeapYear=0;
			if ((year %4) ==0)
				if (((year % 100) != 0) ||((year % 400)== 0)) LeapYear = 1;
	
			// If we were given empty date (i.e. all parameters are zero), then return 0
			// We count on backend to return empty date from the empty parameters
			if ((day == 0) && (month ==0) && (year ==0)) return new Long(0);
	
			// If at least one of the elements is zero..invalid date
			if (day == 0 || month  == 0 || year == 0 ||  month > 12)
				return new Long(1000000000);
	
			// We are left with REAL invalid date checks
			// First, the year - we want to subtract the years in chunks as much as we can.
			// We subtract one year from the year given to take in mind the following:
			// The very first year in a century is a leap one if the century is divisible
			// by 400. The other leap centuries have their year's divisible by 4.
			// So, if we subtract one year in advance, then all chunks WITH 4 YEARS or a
			// WHOLE CENTURY are automagically proper.
			year--;
	
			// 1. Calculate the number of 400 year chunks that are included.
			Cent4=year / 400;
			year-=Cent4*400;
	
			// 2. Now its 100 year Chunks. Keep in mind that only 2-nd to 4-th 100 year chunks are
			// divisible by 4. The first one is not and therefore all 4-years chunks are
			// supposed to be with only 3 years. Since we have substracted a year in advance
			// then the first 4-years chunk will be wrong as it accounts a whole century though.
			//    So, as long as we exit by reaching at most 400 years, then the first 4 years
			// coming to be 5 will be truncated. At the same time we Have left 4 years for
			// the dangling year in the last century. meaning that the days gap check will
			// not return invalid date for 366 gap.
			Cent=year / 100;
			year-=Cent*100;
	
			// 3.  The three divisible 4-years chunks. It by itself is OK, as all three
			// are in same line of leap year.
			Year4=year / 4;
			year-=Year4*4;
	
			// Now where the gap starts and ends for the given month
			PrevDays=date_day_tab[(int)month-1];
			CurrDays=date_day_tab[(int)month];
	
			// If it is a leapyear and the year is over (including) march we have to add 1
			if (LeapYear !=0)
				if (month > 1) {
					CurrDays++;
					if (month > 2) PrevDays++;
				}
	
			// Now, if the day is between these two gaps, then everything is cool.
			// If it does not, then the date is out of range of the month and thus Wrong
			if ((day  > CurrDays - PrevDays))
				return new Long(1000000000);
	
	
			// Thru flaws of logic nobody could sneak an invalid date, so get the actual date
			// Find the day of year
			doy=PrevDays+day;
			// For 1 Mar 2000: doy = 60+1 = 61, total = 584388+109572+35064+1095+61 = 730180, which
			// fromMagicDate maps back to 1 Mar 2000.
			return new Long(Cent4*DAYSINFOURCENT+Cent*DAYSINCENTURY+Year4*DAYSINFOURYEAR+year*DAYSINYEAR+doy);
		}
		catch (Throwable ex)
		{
			// Any Throwable yields 0, the same value as an empty date.
			ex.printStackTrace();
			return new Long(0);
		}
	}
	

	
	/**
	 * Magic time is seconds since midnight, e.g. 3725 is 01:02:05. 0 or below returns null, so
	 * midnight can't be told apart from an empty time. The date part is today.
	 */
	public static Date fromMagicTime( int time)
	{
		int hour, min,sec; 
		if (time  <= 0) 
			return null;
		else
		{
			hour=(int)(time/3600);
			time=time-hour*3600;
			min=(int)(time/60);
			sec=time-min*60;
		}
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, sec);	
		return new Date(cal.getTimeInMillis());
	}
	
	/**
	 * toMagicTime Converts Date to Magic Time Type
	 *
	 * @param time
	 * @return magic time 
	 */
	public static Integer toMagicTime( Date time)
	{

		int hour, min,sec;
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		min = cal.get(Calendar.MINUTE);
		sec = cal.get(Calendar.SECOND);
		// Milliseconds are dropped; 13:30:15 gives 3600*13 + 60*30 + 15 = 48615.
		return new Integer((int)(3600*hour+ 60*min + sec));
	}

	public static void main(String[] args)
	{
	}
}
