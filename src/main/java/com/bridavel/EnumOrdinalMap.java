/*
 * Builds, once at class load, an int table indexed by a TransportState constant minus one, whose
 * values are case numbers 1 to 7; slots that are not assigned keep 0.
 */
package com.bridavel;

// Maps the 1-based transport state constants to switch case labels
public final class EnumOrdinalMap
{
	public static final int[] ordinalMap;

	static
	{
		ordinalMap = new int[Transport.TransportState.values().length];
		// Each assignment has its own catch, so a NoSuchFieldError for one constant leaves the
		// other entries filled; for example, FIRST lands at index FIRST - 1 with value 6.
		try
		{
			ordinalMap[Transport.TransportState.FOURTH - 1] = 1;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			ordinalMap[Transport.TransportState.FIFTH - 1] = 2;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			ordinalMap[Transport.TransportState.THIRD - 1] = 3;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			ordinalMap[Transport.TransportState.SIXTH - 1] = 4;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			ordinalMap[Transport.TransportState.SEVENTH - 1] = 5;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			ordinalMap[Transport.TransportState.FIRST - 1] = 6;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			ordinalMap[Transport.TransportState.SECOND - 1] = 7;
		}
		catch (NoSuchFieldError ignored)
		{
		}
	}
}
