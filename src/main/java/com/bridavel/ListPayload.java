/*
 * A message with four repeated fields (records, entries and two lists of long ids), built on
 * GeneratedMessage, with a nested Builder for changes. Every add or remove method first makes its
 * list writable by swapping in a copy when a() reports false, then changes that list. Builder
 * methods run copyOnWrite once after a build, then reach the instance through the static
 * forwarders. dispatch answers the base class by ordinal with new instances, builders, message
 * info, the default instance or a lazily created parser.
 */
package com.bridavel;

import com.google.android.gms.internal.measurement.zzfq;
import com.google.android.gms.internal.measurement.zzfr;
import com.google.android.gms.internal.measurement.zzgv;
import com.google.android.gms.internal.measurement.zzhc;

import java.util.List;

public final class ListPayload extends GeneratedMessage<ListPayload, ListPayload.Builder> implements zzgv {
	/**
	 * One shared empty instance: newBuilder, the Builder constructor and dispatch cases 3 to 5 all
	 * start from it, and the static block registers it.
	 */
	private static final ListPayload defaultInstance = new ListPayload();
	/**
	 * Created on first request in dispatch; volatile so that the double-checked lock publishes a
	 * fully built parser to other threads.
	 */
	private static volatile zzhc<ListPayload> parser;
	/**
	 * Each list starts from an empty-list factory, and add or remove calls work on a copy when a()
	 * reports false, so that starting list object is not changed by them.
	 */
	private zzfq<RecordMessage> records_ = emptyProtobufList();
	private zzfr secondIds_ = emptyLongList();
	private zzfr firstIds_ = emptyLongList();
	private zzfq<EntryMessage> entries_ = emptyProtobufList();

	/**
	 * Static forwarders through which Builder changes its instance by way of ListPayload's own
	 * methods.
	 */
	public static void resetFirstIdsOn(ListPayload payload) {
		payload.resetFirstIds();
	}

	public static void removeEntryOn(ListPayload payload, int index) {
		payload.removeEntryAt(index);
	}

	public static void addFirstIdsOn(ListPayload payload, Iterable ids) {
		payload.addFirstIds(ids);
	}

	public static void resetSecondIdsOn(ListPayload payload) {
		payload.resetSecondIds();
	}

	public static void removeRecordOn(ListPayload payload, int index) {
		payload.removeRecordAt(index);
	}

	public static void addSecondIdsOn(ListPayload payload, Iterable ids) {
		payload.addSecondIds(ids);
	}

	public static void addEntriesOn(ListPayload payload, Iterable items) {
		payload.addEntries(items);
	}

	public static void addRecordsOn(ListPayload payload, Iterable items) {
		payload.addRecords(items);
	}

	public static ListPayload.Builder newBuilder() {
		return (ListPayload.Builder) defaultInstance.createBuilder();
	}

	public static ListPayload getDefaultInstance() {
		return defaultInstance;
	}

	public static ListPayload getDefaultInstanceForBuilder() {
		return defaultInstance;
	}

	public final RecordMessage getRecord(int index) {
		return this.records_.get(index);
	}

	/**
	 * Returns the field itself, not a copy; if a later add swaps the field for a copy, a list
	 * returned earlier does not show the new ids.
	 */
	public final List<Long> getFirstIdsList() {
		return this.firstIds_;
	}

	public final List<Long> getSecondIdsList() {
		return this.secondIds_;
	}

	public final void addFirstIds(Iterable<? extends Long> ids) {
		zzfr firstIds = this.firstIds_;
		// When a() reports false, the ids go into a mutableCopyOfLongList copy that replaces the
		// field, never into the old list object.
		if (!firstIds.a()) {
			this.firstIds_ = mutableCopyOfLongList(firstIds);
		}

		Lists.addAll(ids, this.firstIds_);
	}

	public final void addSecondIds(Iterable<? extends Long> ids) {
		zzfr secondIds = this.secondIds_;
		if (!secondIds.a()) {
			this.secondIds_ = mutableCopyOfLongList(secondIds);
		}

		Lists.addAll(ids, this.secondIds_);
	}

	public final List<EntryMessage> getEntriesList() {
		return this.entries_;
	}

	public final int getFirstIdsCount() {
		return this.firstIds_.size();
	}

	public final int getSecondIdsCount() {
		return this.secondIds_.size();
	}

	public final void removeEntryAt(int index) {
		this.ensureEntriesMutable();
		this.entries_.remove(index);
	}

	public final void addEntries(Iterable<? extends EntryMessage> items) {
		this.ensureEntriesMutable();
		Lists.addAll(items, this.entries_);
	}

	public final void addRecords(Iterable<? extends RecordMessage> items) {
		this.ensureRecordsMutable();
		Lists.addAll(items, this.records_);
	}

	public final EntryMessage getEntry(int index) {
		return this.entries_.get(index);
	}

	public final void removeRecordAt(int index) {
		this.ensureRecordsMutable();
		this.records_.remove(index);
	}

	public final int getEntriesCount() {
		return this.entries_.size();
	}

	public final List<RecordMessage> getRecordsList() {
		return this.records_;
	}

	public final int getRecordsCount() {
		return this.records_.size();
	}

	/**
	 * Assigns a new empty list instead of clearing in place, so a list returned earlier by
	 * getFirstIdsList keeps its ids.
	 */
	public final void resetFirstIds() {
		this.firstIds_ = emptyLongList();
	}

	public final void resetSecondIds() {
		this.secondIds_ = emptyLongList();
	}

	/**
	 * Called before every change to entries_, so no add or remove reaches a list for which a()
	 * reports false.
	 */
	public final void ensureEntriesMutable() {
		zzfq<EntryMessage> entries = this.entries_;
		if (!entries.a()) {
			this.entries_ = mutableCopyOfList(entries);
		}
	}

	public final void ensureRecordsMutable() {
		zzfq<RecordMessage> records = this.records_;
		if (!records.a()) {
			this.records_ = mutableCopyOfList(records);
		}
	}

	@Override
	public final Object dispatch(int callable, Object callableInstance, Object followupInstance) {
		// callable counts from 1 and picks a slot in EnumOrdinalMap.ordinalMap; the slot's value
		// chooses the case, and any value outside 1 to 7 throws UnsupportedOperationException.
		switch (EnumOrdinalMap.ordinalMap[callable - 1]) {
			case 1:
				return new ListPayload();
			case 2:
				return new ListPayload.Builder((EnumOrdinalMap) null);
			case 3:
				Object[] o = new Object[]{"", "", "", EntryMessage.class, "", RecordMessage.class};
				return newMessageInfo(defaultInstance, "", o);
			case 4:
				return defaultInstance;
			case 5:
				// The unlocked read skips the class lock once the parser exists; the second read
				// under the lock stops two threads from each creating a parser.
				zzhc p = parser;
				if (p == null) {
					synchronized (ListPayload.class) {
						p = parser;
						if (p == null) {
							p = new GeneratedMessage.GeneratedParser<>(defaultInstance);
							parser = p;
						}
					}
				}

				return p;
			case 6:
				return Byte.valueOf((byte) 1);
			case 7:
				return null;
			default:
				throw new UnsupportedOperationException();
		}
	}

	static {
		// Runs after defaultInstance has been assigned, because static initialisers run in textual
		// order.
		registerDefaultInstance(ListPayload.class, defaultInstance);
	}

	public static final class Builder extends GeneratedMessage.GeneratedBuilder<ListPayload, Builder> implements zzgv {
		public Builder() {
			super(getDefaultInstanceForBuilder());
		}

		public final Builder removeRecord(int index) {
			// isBuilt makes copyOnWrite run once per build: the flag is cleared straight after, so
			// later calls go directly to the forwarder. The same guard opens every Builder
			// mutator.
			if (this.isBuilt) {
				this.copyOnWrite();
				this.isBuilt = false;
			}

			ListPayload.removeRecordOn((ListPayload) this.instance, index);
			return this;
		}

		public final Builder addAllSecondIds(Iterable<? extends Long> ids) {
			if (this.isBuilt) {
				this.copyOnWrite();
				this.isBuilt = false;
			}

			ListPayload.addSecondIdsOn((ListPayload) this.instance, ids);
			return this;
		}

		public final Builder addAllEntries(Iterable<? extends EntryMessage> items) {
			if (this.isBuilt) {
				this.copyOnWrite();
				this.isBuilt = false;
			}

			ListPayload.addEntriesOn((ListPayload) this.instance, items);
			return this;
		}

		public final Builder addAllRecords(Iterable<? extends RecordMessage> items) {
			if (this.isBuilt) {
				this.copyOnWrite();
				this.isBuilt = false;
			}

			ListPayload.addRecordsOn((ListPayload) this.instance, items);
			return this;
		}

		public final Builder clearFirstIds() {
			if (this.isBuilt) {
				this.copyOnWrite();
				this.isBuilt = false;
			}

			ListPayload.resetFirstIdsOn((ListPayload) this.instance);
			return this;
		}

		public final Builder removeEntry(int index) {
			if (this.isBuilt) {
				this.copyOnWrite();
				this.isBuilt = false;
			}

			ListPayload.removeEntryOn((ListPayload) this.instance, index);
			return this;
		}

		public final Builder addAllFirstIds(Iterable<? extends Long> ids) {
			if (this.isBuilt) {
				this.copyOnWrite();
				this.isBuilt = false;
			}

			ListPayload.addFirstIdsOn((ListPayload) this.instance, ids);
			return this;
		}

		public final Builder clearSecondIds() {
			if (this.isBuilt) {
				this.copyOnWrite();
				this.isBuilt = false;
			}

			ListPayload.resetSecondIdsOn((ListPayload) this.instance);
			return this;
		}

		/**
		 * dispatch case 2 calls this with null; the argument is not used and all setup happens in
		 * the no-argument constructor.
		 */
		public Builder(EnumOrdinalMap ignored) {
			this();
		}
	}
}
