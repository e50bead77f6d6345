/*
 * Rebuilds a zzaa from a parcel whose object header yields the position where the object ends.
 * createFromParcel reads one field header at a time and dispatches on its field id until that
 * position. Fields may therefore arrive in any order, and any that are absent keep the defaults
 * set at the top.
 */
package com.bridavel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.measurement.zzaa;

public final class ConditionalParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int parcelableHeader = ParcelReader.validateObjectHeader(in);
        long timestampMillis = 0;
        long triggeringTimestampMillis = 0;
        boolean once = false;
        String triggerEventName = null;
        String timedOutEventName = null;
        String predicateIdentifier = null;
        Bundle predicateData = null;

        while (in.dataPosition() < parcelableHeader) {
            int part = ParcelReader.readHeader(in);
            switch (ParcelReader.getFieldId(part)) {
                case 1:
                    timestampMillis = ParcelReader.readLong(in, part);
                    break;
                case 2:
                    triggeringTimestampMillis = ParcelReader.readLong(in, part);
                    break;
                case 3:
                    once = ParcelReader.readBoolean(in, part);
                    break;
                case 4:
                    triggerEventName = ParcelReader.createString(in, part);
                    break;
                case 5:
                    timedOutEventName = ParcelReader.createString(in, part);
                    break;
                case 6:
                    predicateIdentifier = ParcelReader.createString(in, part);
                    break;
                case 7:
                    predicateData = ParcelReader.createBundle(in, part);
                    break;
                // Unknown field ids are skipped rather than rejected, so a parcel carrying extra
                // fields still reads.
                default:
                    ParcelReader.skipUnknownField(in, part);
            }
        }

        // Given the same end position as the loop, after every field has been consumed and before
        // the object is built.
        ParcelReader.ensureAtEnd(in, parcelableHeader);
        return new zzaa(timestampMillis, triggeringTimestampMillis, once, triggerEventName, timedOutEventName, predicateIdentifier, predicateData);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed as zzaa so the array matches the objects createFromParcel returns.
        return new zzaa[size];
    }
}
