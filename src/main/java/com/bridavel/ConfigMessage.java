/*
 * Defines a message type with a shared default instance, a lazily built parser and a Builder. One
 * integer-coded dynamicMethod serves several requests: the code is mapped through
 * EnumOrdinalMap.ordinalMap and the result picks what is returned. That can be a new instance, a
 * builder, the default instance, message info, the parser, a constant byte or null. The static
 * block creates and registers the default instance before any caller can ask for it.
 */
package com.bridavel;

import com.google.android.gms.internal.measurement.zzgv;
import com.google.android.gms.internal.measurement.zzhc;

public final class ConfigMessage
    extends GeneratedMessage<ConfigMessage, ConfigMessage.Builder>
    implements zzgv {
  private static final ConfigMessage DEFAULT_INSTANCE;
  /**
   * Volatile, so threads that read it without the lock see a parser that was fully built inside
   * the synchronized block.
   */
  private static volatile zzhc<ConfigMessage> PARSER;
  private int bitField0;
  private long longValue;
  private String stringValue = "";

  static {
    ConfigMessage instance = new ConfigMessage();
    DEFAULT_INSTANCE = instance;
    GeneratedMessage.registerDefaultInstance(ConfigMessage.class, instance);
  }

  public static ConfigMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public final Object dynamicMethod(int method, Object firstArg, Object secondArg) {
    // The table maps the caller's 1-based code to a case; any code that maps to no listed case
    // throws UnsupportedOperationException.
    switch (EnumOrdinalMap.ordinalMap[(method - 1)]) {
      default:
        throw new UnsupportedOperationException();
      case 7:
        return null;
      case 6:
        return Byte.valueOf((byte) 1);
      case 5:
        // Lazily create the shared parser with double-checked locking.
        zzhc parser = PARSER;
        zzhc result = parser;
        if (parser == null) {
          synchronized (ConfigMessage.class) {
            parser = PARSER;
            result = parser;
            if (parser == null) {
              result = new GeneratedMessage.DefaultParser<>(DEFAULT_INSTANCE);
              PARSER = result;
            }
          }
        }
        return result;
      case 4:
        return DEFAULT_INSTANCE;
      case 3:
        return GeneratedMessage.newMessageInfo(DEFAULT_INSTANCE, "", new Object[] { "", "", "" });
      case 2:
        return new Builder(null);
      // Case 1 has no return of its own, so it falls out of the switch to the final line and gets
      // a fresh empty instance.
      case 1:
    }
    return new ConfigMessage();
  }

  public static final class Builder
      extends GeneratedMessage.MessageBuilder<ConfigMessage, Builder>
      implements zzgv {
    public Builder() {
      super(ConfigMessage.getDefaultInstance());
    }

    public Builder(EnumOrdinalMap unused) {
      this();
    }
  }
}
