/*
 * Checks whether an int matches a known ResultCode number; INSTANCE is the shared verifier passed
 * wherever a zzfp is expected.
 */
package com.bridavel;

import com.google.android.gms.internal.measurement.zzfp;

public final class ResultCodeVerifier implements zzfp {
   public static final zzfp INSTANCE = new ResultCodeVerifier();

   @Override
   public final boolean c(int number) {
      return MeasurementProtos.ResultCode.forNumber(number) != null;
   }
}
