/*
 * Wraps the JSR-75 file API to save a byte array as a new file, read a whole file into memory,
 * list a directory's subfolders and files, and find a photos directory. Paths and names are joined
 * by plain concatenation, so a path must end with its separator. On certain handset models,
 * readFile and listFiles replace the caller's path with a configured photos directory. saveFile,
 * readFile and listFiles catch any Throwable and rethrow it through sneakyThrow, so IOExceptions
 * reach callers without being declared.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileManager
{		
	private static String photosDir = null;
	
	public static String defaultPath = "NO_PATH";
	
	/**
	 * FileManager instance.
	 */
	private static FileManager instance;
	
	/**
	 * Constructor
	 * 
	 * @throws IOException
	 */
	public FileManager() throws IOException
	{
		// The constructor fails unless the JSR-75 version property is present, so getInstance
		// throws on devices without file access and instance stays null.
		final boolean fcsupported = (System
				.getProperty("microedition.io.file.FileConnection.version") != null);
		
		if (fcsupported) {		
		}
		else {
			throw new IOException("File Connection API is not available");
		}
		
		instance = this;
	}
		
	/**
	 * saves a file to the phone memory
	 * 
	 * @param path
	 * @param name
	 * @param data
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public final synchronized void saveFile(String path, String name, byte[] data)	{
		try {
			FileConnection filecon;
			
			String fileURL = path + name;
			
			try {
	            filecon = (FileConnection) Connector.open(fileURL,Connector.READ_WRITE);
			}
			catch (IllegalArgumentException e) {
				{DebugScreen.log(this, e,"Can't save file. ["+fileURL+"]");}
				throw e;
			}
			catch (IOException e) {
				{DebugScreen.log(this, e,"Can't save file. ["+fileURL+"]");}
				throw e;
	
			}
			catch (Exception e) {
				{DebugScreen.log(this, e,"Can't save file. ["+fileURL+"]");}
				throw e;
			}
			long s= filecon.availableSize();
			{DebugScreen.logValue("Free Mamory: " + s,6);}
			// Refuses the write unless at least 100 bytes stay free. For example, 1000 bytes free
			// and 950 bytes of data fails, since 900 < 950. The check is skipped when
			// availableSize reports -1.
			if (s - 100 < data.length && s!=-1) {
				filecon.close();
				throw new IOException("MEMORY FULL");
			}
			
			// An existing file is never overwritten; its connection is closed and
			// FILE_ALREADY_EXISTS is raised instead.
			if (!filecon.exists()) {
				
				filecon.create();
				
				OutputStream out = null;
				boolean written = false;
				try {
				out = filecon.openOutputStream();
				
				if (filecon.canWrite()) {
					out.write(data);
					out.close();
					out = null;
					written = true;
				}
				else {
					throw new IOException();
				}
				}
				finally {
					if (out != null) {
						try { out.close(); } catch (IOException e) {}
					}
					// If the write did not finish, the newly created file is deleted so a failed
					// save leaves nothing behind. Errors from close and delete are ignored so the
					// original exception still propagates.
					if (!written) {
						try { filecon.delete(); } catch (IOException e) {}
					}
					filecon.close();
				}
			}
			else {
				filecon.close();
				throw new IOException("FILE_ALREADY_EXISTS");
			}
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Reads a file from the fileStore
	 * 
	 * @param path
	 * @param name
	 * @return the file contents, or null if there is not enough free memory
	 */
	public static byte[] readFile(String path, String name) {
		try {
			// For these models the path argument is ignored and ConfigurationManager's photos
			// directory is used instead.
			if (ConfigurationManager.getVendor() == "Sony-Ericsson" && 
				((ConfigurationManager.getModelName() == "K750i") || (ConfigurationManager.getModelName() == "W700i"))) {
				ConfigurationManager.getInstance();
				path = ConfigurationManager.getPhotosDir(); // ugly hack, for K750 we ignore passed dir and try to find our own
			}
			
			final FileConnection filecon;
			
			String fileURL = path + name;
			    
			filecon = (FileConnection) Connector.open(fileURL, Connector.READ);
			try {
			
			if (filecon.exists()) {
				final DataInputStream in = new DataInputStream(filecon
						.openInputStream());
				try {
				
				// fileSize is a long; it is turned into an int by going through its decimal
				// string.
				int length = Integer.valueOf(String.valueOf(filecon.fileSize()));
				Runtime.getRuntime().gc();			
				// The file is read only if the heap can hold all of it after a collection;
				// otherwise null is returned. A missing file raises an IOException instead.
				if (Runtime.getRuntime().freeMemory() >= length) {
					final byte[] data = new byte[length];
					in.readFully(data); //acordar que aqui pode ser lançada uma IOException
					return data;
				}
				}
				finally {
					in.close();
				}
			}
			else {
				throw new IOException("");
			}
			return null;
			}
			finally {
				filecon.close();
			}
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
		
	/**
	 * Returns an instance of FileManager
	 * 
	 * @return an instance of FileManager
	 * @throws IOException
	 */
	public static FileManager getInstance() throws IOException
	{
		if (null == instance) {
			instance = new FileManager();
		}
		return instance;
	}
	
	public static Vector[] listFiles(String parent) {
		try {
			Enumeration fList;
			FileConnection filecon=null;
			if (ConfigurationManager.getVendor() == "Sony-Ericsson" && ConfigurationManager.getModelName() == "K750i") {
				ConfigurationManager.getInstance();
				parent = ConfigurationManager.getPhotosDir(); // ugly hack, for K750 we ignore passed parent and try to find our own
			}
			
			// Slot 0 collects directories and slot 1 files. Each entry is {name, child count for a
			// directory or byte size for a file, formatted modification time}.
			Vector[] result = new Vector[2];
			result[0] = new Vector();
			result[1] = new Vector();
			
			String time;
			long size;
			
			// The root URL lists filesystem roots without opening a connection, which leaves
			// parentcon null.
			if (parent.equals("file://localhost/"))
				fList = FileSystemRegistry.listRoots();
			else
			{
				filecon = (FileConnection) Connector.open(parent, Connector.READ);
				fList = filecon.list();
			}
			final FileConnection parentcon = filecon;
			while (fList.hasMoreElements()) {
				Object[] item = new Object[3];
				String fName = (String) fList.nextElement();
				
				// Each entry gets its own connection, and the previous entry's one is closed here,
				// but never the parent's. The last entry's connection is closed after the loop. A
				// trailing '/' marks a directory.
				if (filecon != null && filecon != parentcon)
					filecon.close();
				filecon = (FileConnection) Connector.open(parent + fName);
				time = StringUtil.formatTimestamp(filecon.lastModified(), 1);
				if (fName.charAt(fName.length() - 1) != '/') {
					size = filecon.fileSize();
					filecon.availableSize();
				}
				else
					size = 0;
	
				if (fName.charAt(fName.length() - 1) == '/') {
					Enumeration files = filecon.list();
					int cont = 0;
					while (files.hasMoreElements()) {
						cont++;
						files.nextElement();
					}
					
					if (result[0] == null)
						result[0] = new Vector();
					
					item[0] = fName;
					item[1] = String.valueOf(cont);
					item[2] = time;
					result[0].addElement(item);
				}
				else {
					item[0] = fName;
					item[1] = String.valueOf(size);
					item[2] = time;
					result[1].addElement(item);			
				}		
			}
			
			if (filecon != null)
				filecon.close();
			if (parentcon != null)
				parentcon.close();
			return result;
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	public static final String getPhotosDir() {
		// The first call settles the value and caches it: the savedImageLocation setting, then
		// either system property, then defaultPath. A cached defaultPath is kept too, so later
		// calls do not query again.
		if (photosDir == null) {
			// first try the configuration value
			photosDir = ConfigurationManager.getInstance().getString("savedImageLocation",defaultPath);
			DebugScreen.logValue("fileconn.dir.photos system property is NULL! Trying the configuration value: " + photosDir, 5);

			if (defaultPath.equals(photosDir)) { // if all else fails, query the system
				photosDir = System.getProperty("fileconn.dir.photos");
				if (photosDir == null) {
					photosDir = System.getProperty("filconn.dir.photos");
				}

				if (photosDir == null) {
					photosDir = defaultPath;
				}
			}
		}
		
		return photosDir;
	}

	/**
	 * Rethrows any throwable, including checked exceptions, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so any Throwable passes unchecked. Callers write
		// "throw sneakyThrow(...)" only to satisfy the compiler; this method never returns.
		throw (T) thrown;
	}
}
