/*
 * Holds one progress record (label, start and end times, progress value and details) as a
 * GeneratedMessage, with a presence bit per field in bitField0. Setters and clears act on a single
 * mutable instance. The nested Builder reaches them through the static apply and reset helpers,
 * after its copyOnWrite step. dynamicMethod is the hook through which GeneratedMessage asks for
 * new instances, a builder, message info, the default instance and the shared parser. The default
 * instance is registered with GeneratedMessage when the class loads.
 */
package com.bridavel;

import com.google.android.gms.internal.measurement.zzgv;
import com.google.android.gms.internal.measurement.zzhc;

public final class SftpProgressEvent extends GeneratedMessage<SftpProgressEvent, SftpProgressEvent.Builder> implements zzgv {
    /**
     * Presence bits are 1 for start time, 2 for label, 4 for details, 8 for end time and 32 for
     * progress. Each setter ORs its bit in, and each clear masks it out.
     */
    private int bitField0;
    private String label = "";
    private long startTime;
    private long endTime;
    private double progress;
    private String details = "";

    /**
     * These static helpers let the Builder change the instance it wraps; each forwards to the
     * matching instance method.
     */
    public static void resetDetails(SftpProgressEvent sftpProgressEvent) {
        sftpProgressEvent.clearDetails();
    }

    public static void applyProgress(SftpProgressEvent sftpProgressEvent, double d) {
        sftpProgressEvent.setProgress(d);
    }

    public static void applyStartTime(SftpProgressEvent sftpProgressEvent, long j) {
        sftpProgressEvent.setStartTime(j);
    }

    public static void applyLabel(SftpProgressEvent sftpProgressEvent, String str) {
        sftpProgressEvent.setLabel(str);
    }

    public static void resetEndTime(SftpProgressEvent sftpProgressEvent) {
        sftpProgressEvent.clearEndTime();
    }

    public static void applyEndTime(SftpProgressEvent sftpProgressEvent, long j) {
        sftpProgressEvent.setEndTime(j);
    }

    public static void applyDetails(SftpProgressEvent sftpProgressEvent, String str) {
        sftpProgressEvent.setDetails(str);
    }

    public static void resetProgress(SftpProgressEvent sftpProgressEvent) {
        sftpProgressEvent.clearProgress();
    }

    /**
     * Created before the static block below runs, since static initialisers execute in textual
     * order.
     */
    private static final SftpProgressEvent defaultInstance = new SftpProgressEvent();

    static {
        GeneratedMessage.registerDefaultInstance(SftpProgressEvent.class, defaultInstance);
    }


    public static Builder newBuilder() {
        return (Builder) defaultInstance.createBuilder();
    }

    public static SftpProgressEvent getDefaultInstance() {
        return defaultInstance;
    }

    public final void setProgress(double d) {
        this.bitField0 |= 32;
        this.progress = d;
    }

    private float rate;

    public final void setStartTime(long j) {
        this.bitField0 |= 1;
        this.startTime = j;
    }

    /**
     * str.getClass() throws NullPointerException for a null label before any state changes, so
     * both the bit and the value stay untouched.
     */
    public final void setLabel(String str) {
        str.getClass();
        this.bitField0 |= 2;
        this.label = str;
    }

    /**
     * A start time explicitly set to 0 still reports true, because presence comes from the bit,
     * not the value.
     */
    public final boolean hasStartTime() {
        return (bitField0 & 1) != 0;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final void setEndTime(long j) {
        this.bitField0 |= 8;
        this.endTime = j;
    }

    /**
     * Uses the same null check as setLabel, under bit 4.
     */
    public final void setDetails(String str) {
        str.getClass();
        this.bitField0 |= 4;
        this.details = str;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean hasDetails() {
        return (bitField0 & 4) != 0;
    }

    public final String getDetails() {
        return this.details;
    }

    public final boolean hasEndTime() {
        return (bitField0 & 8) != 0;
    }

    public final long getEndTime() {
        return this.endTime;
    }

    public final boolean hasProgress() {
        return (bitField0 & 32) != 0;
    }

    public final double getProgress() {
        return this.progress;
    }


    public final void clearDetails() {
        // -5 has every bit set except 4, so only the details bit drops; for example, bits 0b1101
        // become 0b1001. The value is reset from the default instance.
        this.bitField0 &= -5;
        this.details = defaultInstance.details;
    }

    public final void clearEndTime() {
        // -9 clears only bit 8, and the value returns to 0.
        this.bitField0 &= -9;
        this.endTime = 0;
    }

    public final void clearProgress() {
        // -33 clears only bit 32, and the value returns to 0.0.
        this.bitField0 &= -33;
        this.progress = 0.0;
    }


    @Override
    public final Object dynamicMethod(int action, Object arg0, Object arg1) {
        // The action is shifted to a zero-based index into EnumOrdinalMap.ordinalMap, and the
        // mapped value picks the case. Mapped values without a case throw
        // UnsupportedOperationException.
        switch (EnumOrdinalMap.ordinalMap[action - 1]) {

            case 1:
                return new SftpProgressEvent();

            case 2:
                // Uses the synthetic constructor, which ignores its argument and delegates to the
                // no-argument one.
                return new Builder(null);

            case 3:
                Object[] objects = new Object[7];
                objects[0] = "";
                objects[1] = "";
                objects[2] = "";
                objects[3] = "";
                objects[4] = "";
                objects[5] = "";
                objects[6] = "";
                return GeneratedMessage.newMessageInfo(defaultInstance, "", objects);

            case 4:
                return defaultInstance;

            case 5:
                zzhc parser;
                // Double-checked lazy creation: the field is read once without the lock, then
                // again inside it, so concurrent first callers store only one parser.
                if ((parser = SftpProgressEvent.parser) == null) {
                    synchronized (SftpProgressEvent.class) {
                        if ((parser = SftpProgressEvent.parser) == null) {
                            parser = new GeneratedMessage.GeneratedParser<>(defaultInstance);
                            SftpProgressEvent.parser = parser;
                        }
                    }
                }
                return parser;
            case 6:
                return (byte) 1;
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }


    /**
     * Volatile, so a parser published inside the lock is fully visible to threads that read it
     * outside the lock.
     */
    private static volatile zzhc<SftpProgressEvent> parser;

    /**
     * Each mutator follows one pattern. If the instance was built, copyOnWrite runs and isBuilt is
     * cleared; then the static helper changes instance, and this is returned for chaining.
     */
    public static final class Builder extends GeneratedMessage.GeneratedBuilder<SftpProgressEvent, Builder> implements zzgv {

        public Builder() {
            super(SftpProgressEvent.getDefaultInstance());
        }

        public final Builder clearEndTime() {
            // Only the first change after a build triggers copyOnWrite, because later changes see
            // isBuilt as false.
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            SftpProgressEvent.resetEndTime((SftpProgressEvent) instance);
            return this;
        }

        public final Builder setEndTime(long j) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            SftpProgressEvent.applyEndTime((SftpProgressEvent) instance, j);
            return this;
        }

        public final Builder setDetails(String str) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            SftpProgressEvent.applyDetails((SftpProgressEvent) instance, str);
            return this;
        }

        public final Builder clearProgress() {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            SftpProgressEvent.resetProgress((SftpProgressEvent) instance);
            return this;
        }

        public final Builder clearDetails() {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            SftpProgressEvent.resetDetails((SftpProgressEvent) instance);
            return this;
        }

        public final Builder setProgress(double d) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            SftpProgressEvent.applyProgress((SftpProgressEvent) instance, d);
            return this;
        }

        public final Builder setStartTime(long j) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            SftpProgressEvent.applyStartTime((SftpProgressEvent) instance, j);
            return this;
        }

        public final Builder setLabel(String str) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            SftpProgressEvent.applyLabel((SftpProgressEvent) instance, str);
            return this;
        }

        /* synthetic */ public Builder(EnumOrdinalMap ordinalMap) {
            this();
        }
    }
}
