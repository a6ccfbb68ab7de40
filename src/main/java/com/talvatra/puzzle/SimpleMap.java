/*
 * Maps int keys to objects in an open-addressing hash table with linear probing. The table starts
 * with 128 slots and doubles when entries reach 75% of its length. Two marker key values tag slots
 * that were never used and slots whose entry was removed. get, put and remove all walk forward
 * from key % length past removed slots and other keys, stopping at the key, at an unused slot, or
 * after a full circuit of the table.
 */
package com.talvatra.puzzle;

public class SimpleMap {

	private static final int THRESHOLD = 75;
	private static final int DEFAULT_TABLE_SIZE = 128;
	/**
	 * A removed slot gets the deleted marker rather than the unused one, so probes for keys stored
	 * past it keep walking.
	 */
	private static final int KEY_UNUSED_ENTRY = 0x80000001;
	private static final int KEY_DELETED_ENTRY = 0x80000000;

	private int size;
	private int maxSize;
	int[] keys = new int[DEFAULT_TABLE_SIZE];
	Object[] values = new Object[DEFAULT_TABLE_SIZE];

	SimpleMap() {
		for (int i = 0; i < DEFAULT_TABLE_SIZE; i++) {
			keys[i] = KEY_UNUSED_ENTRY;
		}
		// Growth limit: 128 * 75 / 100 = 96 entries.
		maxSize = DEFAULT_TABLE_SIZE * THRESHOLD / 100;
		size = 0;
	}

	public Object get(int key) {
		int hash = key % keys.length;
		// Stays -1 until the first probe step, then records the start slot, so returning to that
		// slot ends the loop after one full circuit.
		int initialHash = -1;
		while (hash != initialHash
				&& (keys[hash] == KEY_DELETED_ENTRY || keys[hash] != KEY_UNUSED_ENTRY
						&& keys[hash] != key)) {
			if (initialHash == -1) {
				initialHash = hash;
			}
			hash = (hash + 1) % keys.length;
		}
		// Stopping on an unused slot, or back at the start slot, means the key is absent.
		return keys[hash] != KEY_UNUSED_ENTRY && hash != initialHash ? values[hash]
				: null;
	}

	public void put(int key, Object value) {
		int hash = key % keys.length;
		int initialHash = -1;
		// Remembers the latest removed slot passed on the way, so it can be reused if the key is
		// not found.
		int indexOfDeletedEntry = -1;
		while (hash != initialHash
				&& (keys[hash] == KEY_DELETED_ENTRY || keys[hash] != KEY_UNUSED_ENTRY
						&& keys[hash] != key)) {
			if (initialHash == -1) {
				initialHash = hash;
			}
			if (keys[hash] == KEY_DELETED_ENTRY) {
				indexOfDeletedEntry = hash;
			}
			hash = (hash + 1) % keys.length;
		}
		// The key is absent and a removed slot was passed, so the new entry goes into that slot
		// instead of the unused one.
		if ((keys[hash] == KEY_UNUSED_ENTRY || hash == initialHash)
				&& indexOfDeletedEntry != -1) {
			keys[indexOfDeletedEntry] = key;
			values[indexOfDeletedEntry] = value;
			size++;
		} else if (initialHash != hash) {
			// The loop stops only on an unused slot or on the key itself, so this branch inserts a
			// new key, while the else branch overwrites the existing value without changing size.
			if (keys[hash] == KEY_DELETED_ENTRY
					|| keys[hash] == KEY_UNUSED_ENTRY || keys[hash] != key) {
				keys[hash] = key;
				values[hash] = value;
				size++;
			} else {
				values[hash] = value;
			}
		}
		if (size >= maxSize) {
			resize();
		}
	}

	/**
	 * Rebuilds the table at twice the length and drops removed markers; size is reset, and put
	 * counts each live entry again. For example, 128 slots become 256 with a limit of 192.
	 */
	private void resize() {
		int tableSize = keys.length * 2;
		maxSize = tableSize * THRESHOLD / 100;
		int[] oldKeys = keys;
		Object[] oldValues = values;
		keys = new int[tableSize];
		values = new Object[tableSize];
		for (int i = 0; i < tableSize; i++) {
			keys[i] = KEY_UNUSED_ENTRY;
		}
		size = 0;
		for (int i = 0; i < oldKeys.length; i ++) {
			if (oldKeys[i] != KEY_UNUSED_ENTRY && oldKeys[i] != KEY_DELETED_ENTRY){
				put(oldKeys[i], oldValues[i]);
			}
		}
	}

	/**
	 * Marks the slot as removed instead of unused, because an unused slot would stop probes for
	 * keys stored past it.
	 */
	public void remove(int key) {
		int hash = key % keys.length;
		int initialHash = -1;
		while (hash != initialHash
				&& (keys[hash] == KEY_DELETED_ENTRY || keys[hash] != KEY_UNUSED_ENTRY
						&& keys[hash] != key)) {
			if (initialHash == -1) {
				initialHash = hash;
			}
			hash = (hash + 1) % keys.length;
		}
		if (hash == initialHash || keys[hash] == KEY_UNUSED_ENTRY) {
			return;
		} else {
			keys[hash] = KEY_DELETED_ENTRY;
			values[hash] = null;
			size--;
		}
	}

	/**
	 * Clears every slot but keeps the current table length.
	 */
	public void removeAll() {
		for (int i = 0; i < keys.length; i++) {
			keys[i] = KEY_UNUSED_ENTRY;
			values[i] = null;
		}
		size = 0;
	}

}
