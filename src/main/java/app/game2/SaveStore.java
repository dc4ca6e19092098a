package app.game2;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

// 存档
public final class SaveStore
{
    private RecordStore store;
    private String storeName;

    public SaveStore(final String s)
    {
        try
        {
            storeName = s;
            store = RecordStore.openRecordStore(storeName, true);
        }
        catch (RecordStoreFullException ignored) {}
        catch (RecordStoreException ignored) {}
    }

    /**
     * Returns null when the record cannot be read.
     */
    public final byte[] readRecord(final int n) {
        byte[] record = null;
        try {
            record = store.getRecord(n);
        }
        catch (RecordStoreFullException ignored) {}
        catch (RecordStoreException ignored) {}
        return record;
    }

    /**
     * Always writes from offset 0; the n2 offset is not used.
     */
    public final void writeRecord(final int n, final byte[] array, final int n2, final int n3) {
        try {
            store.setRecord(n, array, 0, n3);
        }
        catch (RecordStoreFullException ignored) {}
        catch (RecordStoreException ignored) {}
    }

    /**
     * Returns the new record ID, or 0 if adding failed; the offset n is not used.
     */
    public final int appendRecord(final byte[] array, final int n, final int n2)
    {
        int addRecord = 0;
        try
        {
            addRecord = store.addRecord(array, 0, n2);
        }
        catch (RecordStoreFullException ignored) {}
        catch (RecordStoreException ignored) {}
        return addRecord;
    }
}
