/*
 * Decides whether use is still allowed by combining up to three checks held in shared public
 * static state: a day counter against a maximum, a window of days counted from a stored reference
 * date, and a fixed from–to calendar range. Each check whose flag in rangeEnabled is off counts as
 * passed. Callers set the fields, and updateToday records the reference date that the window check
 * measures from. Dates are held as {year, month 1–12, day} arrays.
 */
package prilavel.com.kateb;

import java.util.Calendar;

public final class DateRangeGate
{
	public static byte mode = 0;
	/**
	 * Flags for the day-count limit, the rolling window and the fixed range, in that order,
	 * matching ok1, ok2 and ok3 in isAllowed.
	 */
	public static boolean[] rangeEnabled = {false, false, false};
	/**
	 * Length of the rolling window in days; 0 or -1 turns the window check off even when its flag
	 * is set.
	 */
	public static int windowDays = 0;
	public static int maxDays = 0;
	public static int currentDays = 0;
	/**
	 * Reference date for the window check, written by updateToday.
	 */
	public static int[] today = {0, 0, 0};
	public static int[] fromDate = {0, 0, 0};
	public static int[] toDate = {0, 0, 0};
	public static boolean active = false;

	//----------------------------------------------------
	public static void updateToday()
	{
		today[0] = Calendar.getInstance().get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added to store months as 1–12, the form the
		// cumulative month table in isAllowed indexes with m - 2.
		today[1] = Calendar.getInstance().get(Calendar.MONTH) + 1;
		today[2] = Calendar.getInstance().get(Calendar.DATE);
	}

	//----------------------------------------------------
	public static boolean isAllowed()
	{
		//limita numarul de zile
		final boolean ok1 = (!rangeEnabled[0] || currentDays <= maxDays);
		//limiteaza fereastra de timp de folosire(in zile)
		boolean ok2 = true;
		if (rangeEnabled[1] && windowDays != 0 && windowDays != -1)
		{
			final int i[] = {Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH) + 1, Calendar.getInstance().get(Calendar.DATE)};
			// Compares the stored date with now, field by field. The result is -1 when the stored
			// date is later, meaning the clock now reads earlier, and that fails the check. The
			// results 0 and 1 go on to measure the gap.
			switch (today[0] > i[0] ? -1 : (today[0] < i[0] ? 1 : today[1] > i[1] ? -1
					: (today[1] < i[1] ? 1 : today[2] > i[2] ? -1 : (today[2] < i[2] ? 1 : 0))))
			{
				case -1:
					ok2 = false;
					break;
				case 0:
				case 1:
				{
					// Cumulative days at the end of each month in a 365-day year; month m starts
					// after monthA[m-2] days, and January adds none.
					final int[] monthA = {31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};
					final int y = today[0];
					final int m = today[1];
					final int d = today[2];
					final int y2 = i[0];
					final int m2 = i[1];
					final int d2 = i[2];
					System.out.println(y + "-" + m + "-" + d);
					final int j, f;
					// Day number is year*365 + days before the month + day. For a stored
					// 2024-01-30 and a current 2024-02-05 this gives j = 2024*365+30 and f =
					// 2024*365+31+5, a gap of 6, allowed when windowDays is at least 6.
					if (m == 1)
						j = y * 365 + d;
					else
						j = y * 365 + monthA[m - 2] + d;
					if (m2 == 1)
						f = y2 * 365 + d2;
					else
						f = y2 * 365 + monthA[m2 - 2] + d2;
					ok2 = f < j ? false : (f > j ? f - j <= windowDays : true);
				}
				break;
			}
		}
		//fereastra relativ la o anumita marja calendaristica
		final boolean ok3;
		if (rangeEnabled[2])
		{
			final int[] now = {Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH) + 1, Calendar.getInstance().get(Calendar.DATE)};
			final int[] monthA = {31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};
			final int fm, fy, fd, nm, ny, nd, tm, ty, td;
			fy = fromDate[0];
			fm = fromDate[1];
			fd = fromDate[2];
			ny = now[0];
			nm = now[1];
			nd = now[2];
			ty = toDate[0];
			tm = toDate[1];
			td = toDate[2];
			final int tmp1, tmp2, tmp3;
			if (fm == 1)
				tmp1 = fy * 365 + fd;
			else
				tmp1 = fy * 365 + monthA[fm - 2] + fd;
			if (tm == 1)
				tmp2 = ty * 365 + td;
			else
				tmp2 = ty * 365 + monthA[tm - 2] + td;
			if (nm == 1)
				tmp3 = ny * 365 + nd;
			else
				tmp3 = ny * 365 + monthA[nm - 2] + nd;

			// Passes when the current day number lies between the from and to day numbers, both
			// ends included.
			ok3 = tmp3 >= tmp1 && tmp3 <= tmp2;
		}
		else ok3 = true;
		return ok1 && ok2 && ok3;
	}

}
