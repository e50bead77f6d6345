/*
 * Accumulates formatted hits in one byte buffer for a batched send, writing the backend's
 * separator between hits. addHit returns false only when the batch is full by hit count or by byte
 * size, which signals the caller to send and start a new batch. Hits that fail to format, exceed
 * the length limit or fail to write are dropped, yet still return true.
 */
package com.bridavel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class HitBatcher {
    public final AnalyticsBackend tracker;
    public int count;
    public ByteArrayOutputStream buffer;

    public HitBatcher(AnalyticsBackend tracker2) {
        this.tracker = tracker2;
        this.buffer = new ByteArrayOutputStream();
    }

    public final byte[] payload() {
        return this.buffer.toByteArray();
    }

    public final int getCount() {
        return this.count;
    }

    public final boolean addHit(Hit hit) {
        int i;
        Checks.checkNotNull(hit);
        // For example, with a limit of 20 and 20 hits already stored, 21 > 20, so the hit is
        // refused without formatting it.
        if (this.count + 1 > Limits.getMaxHitsPerBatch()) {
            return false;
        }
        String t0 = this.tracker.formatHit(hit,
                false);
        if (t0 == null) {
            this.tracker.getMonitor().discardHit(hit, "Error formatting hit");
            return true;
        }
        byte[] bytes = t0.getBytes();
        int length = bytes.length;
        if (length > Limits.getMaxHitLength()) {
            this.tracker.getMonitor().discardHit(hit, "Hit size exceeds the maximum size limit");
            return true;
        }
        // One extra byte for the separator between batched hits
        if (this.buffer.size() > 0) {
            i = length + 1;
        } else {
            i = length;
        }
        // For example, with 100 bytes buffered and a 50-byte hit, 100 + 51 = 151 is compared with
        // the configured batch size limit.
        if (this.buffer.size() + i > Config2.batchSizeLimit.get().intValue()) {
            return false;
        }
        try {
            if (this.buffer.size() > 0) {
                this.buffer.write(AnalyticsBackend.getBatchSeparator());
            }
            this.buffer.write(bytes);
            this.count++;
            return true;
        } catch (IOException e) {
            this.tracker.logError("Failed to write payload when batching hits", e);
            return true;
        }
    }
}
