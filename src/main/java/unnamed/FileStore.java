/*
 * Wraps the file connection API to write and read whole files, list directories and resolve the
 * photo folder, and reads bundled resources from the JAR or a record store. The constructor
 * refuses to build unless the platform reports a FileConnection version, and getInstance() caches
 * one object in a static field that the constructor also sets. writeFile and readFile are
 * synchronized on that object and close the streams and connections they open. They report failure
 * as an IOException raised through sneakyThrow, so their signatures declare no exception.
 * Directory listings and resource reads swallow errors and return whatever they gathered.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;

public final class FileStore {
   private static String photoFolder = null;
   public static String defaultPath = "NO_PATH";
   private static FileStore instance;

   public FileStore() throws IOException {
      // The property is present only where the FileConnection API is implemented, so a missing
      // value becomes an IOException here.
      if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
         instance = this;
      } else {
         throw new IOException("File Connection API is not available");
      }
   }

   public final synchronized void writeFile(String folder, String fileName, byte[] data) {
      OutputStream stream = null;
      FileConnection connection = null;
      String error = null;
      boolean created = false;

      try {
         String name = TextUtil.safeFileName(fileName);
         // Mode 3 is read-write, needed for the space query, the create and the write; only the
         // name goes through TextUtil.safeFileName, and since folder is prepended as given it must
         // end with the separator.
         connection = (FileConnection)Connector.open(folder + name, 3);
         long available = connection.availableSize();
         new StringBuffer().append("Free Mamory: ").append(available).toString();
         // A size of -1 skips the space check. Otherwise 100 bytes are held in reserve. For
         // example, with 1000 bytes available, 950 bytes of data are refused because 900 < 950.
         // An existing file at the path is left alone.
         if (available - 100L < data.length && available != -1L) {
            connection.close();
            throw new IOException("MEMORY FULL");
         } else if (connection.exists()) {
            throw new IOException("FILE_ALREADY_EXISTS");
         } else {
            connection.create();
            created = true;
            stream = connection.openOutputStream();
            if (!connection.canWrite()) {
               throw new IOException("Can't write to output file");
            } else {
               stream.write(data);
               stream.close();
            }
         }
      } catch (Exception e) {
         // Any failure, runtime errors included, is kept as a message so the cleanup below runs
         // first; a null message becomes an empty one.
         error = e.getMessage() != null ? e.getMessage() : "";
      }

      if (stream != null) {
         try {
            stream.close();
         } catch (IOException e) {
         }
      }

      // A file created here but not written is removed.
      if (error != null && created) {
         try {
            connection.delete();
         } catch (Exception e) {
         }
      }

      if (connection != null) {
         try {
            connection.close();
         } catch (IOException e) {
         }
      }

      if (error != null) {
         // Rethrows as an IOException with the saved message even though the method declares no
         // checked exception.
         throw sneakyThrow(new IOException(error));
      }
   }

   public final synchronized byte[] readFile(String folder, String fileName) {
      byte[] data = null;
      DataInputStream stream = null;
      FileConnection connection = null;
      String path = folder + fileName;

      try {
         // Mode 1 is read-only; a missing file leaves data null and so ends in the same "Can't
         // open file" error as any other failure.
         connection = (FileConnection)Connector.open(path, 1);
         if (connection.exists()) {
            stream = new DataInputStream(connection.openInputStream());
            // The size goes through its decimal string to an int; a size beyond int range makes
            // the parse throw, which the catch turns into the "Can't open file" error.
            data = new byte[Integer.valueOf(connection.fileSize() + "").intValue()];
            stream.readFully(data);
         }
      } catch (Exception e) {
      }

      try {
         if (stream != null) {
            stream.close();
         }
      } catch (IOException e) {
      }

      try {
         if (connection != null) {
            connection.close();
         }
      } catch (IOException e) {
      }

      // An existing empty file yields a zero-length array, not an error.
      if (data == null) {
         throw sneakyThrow(new IOException("Can't open file"));
      } else {
         return data;
      }
   }

   public static FileStore getInstance() throws IOException {
      if (instance == null) {
         instance = new FileStore();
      }

      return instance;
   }

   public final Vector[] listDirectory(String path) {
      Enumeration entries = null;
      // Slot 0 collects directories as {name, child count, modified date} and slot 1 collects
      // files as {name, size in bytes, modified date}, all as strings, in the order the platform
      // enumerates them.
      Vector[] result = new Vector[]{new Vector(), new Vector()};
      FileConnection connection = null;

      try {
         // This exact root URL lists the mounted file-system roots instead of opening a
         // connection.
         if (path.equals("file://localhost/")) {
            entries = FileSystemRegistry.listRoots();
         } else {
            connection = (FileConnection)Connector.open(path, 1);
            entries = connection.list();
         }

         // An error while walking the entries ends the walk, but the vectors keep the entries
         // already added.
         while (entries.hasMoreElements()) {
            String entry = (String)entries.nextElement();

            FileConnection entryConnection = null;
            try {
               // Each entry is opened as path + entry, so path must end with '/'; a failure on one
               // entry skips only that entry.
               entryConnection = (FileConnection)Connector.open(path + entry);
               long modified = entryConnection.lastModified();
               String modifiedText = TextUtil.formatDate(modified, 1);
               // Names ending in '/' are directories; their direct children are counted by walking
               // the list, without recursion.
               if (entry.charAt(entry.length() - 1) == '/') {
                  Enumeration children = entryConnection.list();
                  int childCount = 0;

                  while (children.hasMoreElements()) {
                     ++childCount;
                     children.nextElement();
                  }

                  if (result[0] == null) {
                     result[0] = new Vector();
                  }

                  result[0].addElement(
                     new Object[]{entry, String.valueOf(childCount), modifiedText}
                  );
               } else {
                  result[1].addElement(
                     new Object[]{entry, String.valueOf(entryConnection.fileSize()), modifiedText}
                  );
                  entryConnection.availableSize();
               }
            } catch (Exception e) {
            } finally {
               try {
                  if (entryConnection != null) {
                     entryConnection.close();
                  }
               } catch (IOException e) {
               }
            }
         }
      } catch (Throwable e) {
      }

      try {
         if (connection != null) {
            connection.close();
         }
      } catch (IOException e) {
      }

      return result;
   }

   public static final String getPhotoFolder() {
      // Resolved once and cached, even when the result is defaultPath: first the configured
      // savedImageLocation, then the property fileconn.dir.photos, then filconn.dir.photos, then
      // "NO_PATH".
      if (photoFolder == null) {
         photoFolder = ConfigManager.getInstance().getString("savedImageLocation", defaultPath);
         if (defaultPath.equals(photoFolder)) {
            photoFolder = System.getProperty("fileconn.dir.photos");
            new StringBuffer().append("system property1: [").append(photoFolder).append("]").toString();
            if (photoFolder == null) {
               photoFolder = System.getProperty("filconn.dir.photos");
               new StringBuffer().append("system property2: [").append(photoFolder).append("]").toString();
            }

            if (photoFolder == null) {
               photoFolder = defaultPath;
            }
         } else {
            new StringBuffer().append("User entered the following forced image folder: [").append(photoFolder).append("]").toString();
         }
      }

      return photoFolder;
   }

   /** All the bytes left in the stream, which stays open. */
   static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
      byte[] buffer = new byte[512];
      int count;
      // Copies in 512-byte chunks until read() reports the end of the stream; the output buffer
      // starts at 1024 bytes and grows as needed.
      while ((count = in.read(buffer)) != -1) {
         bytes.write(buffer, 0, count);
      }
      return bytes.toByteArray();
   }

   /**
    * Reads an application resource such as "/GENERAL/splash.png": from the JAR, else from the
    * record store that holds a downloaded copy (resourceLocalPath + "/" + name, with each '.'
    * replaced by 'e'). Returns null when neither has it. Needs no file system, so it is static.
    */
   public static byte[] readResource(String name) {
      byte[] data = null;
      // A class-relative lookup with an absolute name such as "/GENERAL/splash.png" resolves from
      // the JAR root.
      InputStream is = FileStore.class.getResourceAsStream(name);
      if (is != null) {
         try {
            data = readAll(is);
            is.close();
         } catch (Exception e) {
         }
      }
      if (data == null) {
         RecordStore rs = null;
         try {
            String storeName = ConfigManager.getInstance().getString("resourceLocalPath", "/img") + "/" + name.replace('.', 'e');
            rs = RecordStore.openRecordStore(storeName, false);
            if (rs.getNumRecords() > 0) {
               // Record IDs start at 1, so this reads the first record added; the store is opened
               // without creating it, so a missing store throws and the result stays null.
               data = rs.getRecord(1);
            }
            rs.closeRecordStore();
         } catch (Exception e) {
         }
      }
      return data;
   }

   // Rethrows a checked exception without declaring it on the caller.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
