/*
 * Turns a raw flag value into a Long, taking Long values as they are and parsing strings in
 * decimal. Any other value is logged as invalid and yields null.
 */
package com.bridavel;

import android.util.Log;

public final class LongFlag
    extends PhenotypeFlag
{
  public LongFlag(FlagSource source, String name, Long defaultValue, boolean flag)
  {
      super(source, name, defaultValue, flag, null);
  }

  @Override
  public final Object parseValue(Object value)
  {
    return toLong(value);
  }

  public final Long toLong(Object value)
  {
    if ((value instanceof Long)) {
      return (Long)value;
    }
    if ((value instanceof String)) {
      try
      {
        Long parsed = Long.valueOf(Long.parseLong((String)value));
        return parsed;
      }
      catch (NumberFormatException e) {}
    }
    String name = super.getName();
    String valueText = String.valueOf(value);
    // The 25 reserves room for the fixed text: 23 characters of "Invalid long value for " plus 2
    // of ": ".
    Log.e("PhenotypeFlag", new StringBuilder(25 + String.valueOf(name).length() + String.valueOf(valueText).length()).append("Invalid long value for ").append(name).append(": ").append(valueText).toString());
    return null;
  }
}
