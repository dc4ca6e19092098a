/*
 * Thin wrapper around one MIDP record store, opened by name and created if absent, that reads,
 * overwrites and appends records by ID. Record-store exceptions are swallowed: a failed read
 * returns null, a failed append returns 0, and a failed write leaves the record unchanged.
 */
package app.game2;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

// 存档
public final class SaveStore
{
    private RecordStore store;
    private String storeName;

    public SaveStore(final String name)
    {
        try
        {
            storeName = name;
            // Passing true creates the store when it does not exist.
            store = RecordStore.openRecordStore(storeName, true);
        }
        catch (RecordStoreFullException ignored) {}
        catch (RecordStoreException ignored) {}
    }

    public final byte[] readRecord(final int recordId) {
        byte[] record = null;
        try {
            // Record IDs start at 1; MainController seeds IDs 1 to 3 in a new store.
            record = store.getRecord(recordId);
        }
        catch (RecordStoreFullException ignored) {}
        catch (RecordStoreException ignored) {}
        return record;
    }

    /**
     * Always writes from offset 0; the offset parameter is not used.
     */
    public final void writeRecord(final int recordId, final byte[] data, final int offset, final int length) {
        try {
            store.setRecord(recordId, data, 0, length);
        }
        catch (RecordStoreFullException ignored) {}
        catch (RecordStoreException ignored) {}
    }

    /**
     * Returns the new record ID, or 0 if adding failed; the offset parameter is not used.
     */
    public final int appendRecord(final byte[] data, final int offset, final int length)
    {
        int recordId = 0;
        try
        {
            recordId = store.addRecord(data, 0, length);
        }
        catch (RecordStoreFullException ignored) {}
        catch (RecordStoreException ignored) {}
        return recordId;
    }
}
