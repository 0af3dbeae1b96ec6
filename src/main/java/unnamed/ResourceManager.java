/*
 * Reads resources first from the JAR and then from an RMS record store. It also stores resources
 * received through Transport's "resource" handler into that store. Each resource gets its own
 * store, named resourcePath + "/" + the file name with every '.' replaced by 'e', and its data
 * sits in record 1. Every received item is reported through ErrorCodeTable, whether or not the
 * save succeeded. load, save and getRecords pass straight through to FileManager.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class ResourceManager implements ItemListener
{
	private static Hashtable cache;
	private static String resourcePath;
	private static ResourceManager instance = null;
	private static ErrorCodeTable notifier = new ErrorCodeTable();

	/**
	 * cache starts as null here, so the cache update in onItemAdded is skipped while it stays
	 * null.
	 */
	private ResourceManager()
	{
		cache = null;
		Transport.getInstance();
		Transport.registerHandler(this, "resource");
		ConfigurationManager configuration = ConfigurationManager.getInstance();
		resourcePath = configuration.getString("resourceLocalPath", "/img");
	}

	/**
	 * The instance is created on the first call, which also registers it with Transport.
	 */
	public static ResourceManager getInstance()
	{
		if (instance == null)
		{
			instance = new ResourceManager();
		}
		return instance;
	}

	// pull resource from Local storage
	public final byte[] getResource(String fileName)
	{
		byte[] data = loadFromJar(fileName);
		if (data == null)
		{
			data = loadFromRecordStore(fileName);
		}
		return data;
	}

	private byte[] loadFromJar(String fileName)
	{
        InputStream is = getClass()
                .getResourceAsStream(fileName);
		// getResourceAsStream gives null for a missing entry, so getResource then tries the record
		// store.
		if (is == null) return null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[512];
		int count;

		try
		{
			// Copies in 512-byte chunks until read stops returning a positive count.
			while ((count = is.read(buffer)) > 0)
			{
				baos.write(buffer, 0, count);
			}
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A read error also returns null, which sends getResource to the record store.
			return null;
		}
		return baos.toByteArray();
	}

	private static byte[] loadFromRecordStore(String fileName)
	{
		byte[] data = null;
		RecordStore rs = null;
		try
		{
			// With the default "/img", "logo.png" maps to store "/img/logoepng".
			String rmsPath = resourcePath + "/" + fileName.replace('.', 'e');
			// false means a missing store is not created; the resulting exception is swallowed and
			// null is returned.
			rs = RecordStore.openRecordStore(rmsPath, false);
			int count = rs.getNumRecords();
			if (count > 0)
			{
				data = rs.getRecord(1);
			}
			rs.closeRecordStore();
			rs = null;
		}
		catch (Exception e)
		{
		}
		return data;

	}

	public static byte[] load(String fileName, String name) throws IOException
	{
		byte[] data = null;
		FileManager.getInstance();
		data = FileManager.read(fileName, name);

		return data;
	}

	public static void save(String fileName, String name, byte[] file)
			throws IOException
	{
		FileManager.getInstance().write(fileName, name, file);
	}

	// push resource to Local storage
	public final void onItemAdded(Transaction request)
	{
		byte[] file = request.getLabel().getBytes();

		if (file != null)
		{
			RecordStore rs = null;
			try
			{
				rs = RecordStore.openRecordStore(resourcePath + "/" + ((String) request
						.getFirstObject()).replace('.', 'e'), true);
				// Record 1 is overwritten if it exists; otherwise the data is added as the store's
				// first record.
				if (rs.getNumRecords() > 0)
				{
					rs.setRecord(1, file, 0, file.length);
				}
				else
				{
					rs.addRecord(file, 0, file.length);
				}
				if (cache != null)
				{
					cache.put(new Integer(request.getFirstId()), file); // update
																		// cache
																		// entry
				}
				rs.closeRecordStore();
				rs = null;
			}
			catch (Exception e)
			{
				// On failure the store is still closed if it was opened, and any close error is
				// ignored.
				if (rs != null)
				{
					try
					{
						rs.closeRecordStore();
					}
					catch (Exception ex)
					{
					}
				}
			}
		}

		// Runs after both success and failure, passing the transaction's own status.
		notifier.notifyResult(
				request.getFirstId(),
				ErrorCodeTable.RESOURCE_RESULT,
				null,
				request.getStatus());
	}

	public final void onItemRemoved(Transaction response)
	{
	}

	public final void onItemChanged(Transaction response)
	{
		DebugScreen
				.logValue(
						"??? Forwarding - ResourceMAnager.onAborted to onMessageReplay ",
						4);
		// Changed items are stored exactly like added ones.
		onItemAdded(response);
	}

	public static Vector[] getRecords(String name)
	{
		Vector[] records = null;
		try
		{
			FileManager.getInstance();
			records = FileManager.readRecords(name);
		}
		catch (IOException e)
		{
		}

		return records;
	}
}
