import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The one record of the MIDP record store named by the constructor: load() opens input on it,
 * and save() stores what was written to output as that record.
 */
public final class SaveStore
{
	public DataInputStream input;
	public DataOutputStream output;

	private String name;
	private ByteArrayOutputStream written = new ByteArrayOutputStream();

	public SaveStore(String storeName)
	{
		name = storeName;
		output = new DataOutputStream(written);
	}

	/**
	 * Returns false when the store holds no record yet.
	 */
	public final boolean load() throws RecordStoreException
	{
		// With true, a missing store is created, so a first run returns false instead of throwing.
		RecordStore store = RecordStore.openRecordStore(name, true);
		try
		{
			if(store.getNumRecords() == 0) return false;
			// The first record added to a new store gets id 1. save() adds a record only to an
			// empty store, so id 1 is the one it wrote.
			input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			return true;
		}
		finally
		{
			// Closed in finally, also after the early false return, so every open is matched by a
			// close.
			store.closeRecordStore();
		}
	}

	public final void save() throws RecordStoreException
	{
		// written is never reset, so every save() stores all that was written to output since
		// construction.
		byte[] data = written.toByteArray();
		RecordStore store = RecordStore.openRecordStore(name, true);
		try
		{
			if(store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
			else store.setRecord(1, data, 0, data.length);
		}
		finally
		{
			store.closeRecordStore();
		}
	}
}
