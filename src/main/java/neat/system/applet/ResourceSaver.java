package neat.system.applet;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import neat.pool.ByteCipher;
import neat.pool.Cursor;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * Saves PooledString entries stored in a hash map to a zip file, optionally encrypted.
 */
public class ResourceSaver implements Poolable
{
	// objects
		
	/**
	 * Path to save to
	 */
	private PooledString path = null;
	
	/**
	 * Encryption key
	 */
	private PooledString dictionaryPath = null;
	
	/**
	 * Data directory path
	 */
	private PooledString directoryPath = null;
	
	/**
	 * Entries
	 */
	private PooledHashMap entries = null;

	// result buffers
	
	/**
	 * Zip entry buffer
	 */
	private byte[] entryBuffer = new byte[0];

	/**
	 * Zip buffer
	 */
	private byte[] zipBuffer = new byte[0];

	/**
	 * Encrypted data output
	 */
	private byte[] compressBuffer = new byte[0];
	
	// automatic setup
	
	/**
	 * Try saving zip file as part of this object. Return whether save operation was successfull.
	 * @param path Path to save to.
	 * @param dictionaryPath If non-null, key with which the zip data is encrypted before writing.
	 * @param directoryPath Optional base file directory
	 * @return Whether save was successful.
	 */
	@SuppressWarnings("null")
	public boolean trySave(PooledString path, PooledString dictionaryPath, PooledString directoryPath)
	{
		this.path = path.duplicate();
		if (dictionaryPath != null)
			this.dictionaryPath = dictionaryPath.duplicate();
		if (directoryPath != null)
			this.directoryPath = directoryPath.duplicate();
				
		// saving request
		try
		{
			this.saveToFile();
			return true;
		}
		catch (Throwable ex)
		{
			// do nothing
		}
		return false;
	}
	
	// saving implementation
	
	/**
	 * Save zip file as part of this object. Throws exception on failure.
	 * @throws LoadException If an error occured.
	 */
	private void saveToFile() throws LoadException
	{
		TextBuilder pathBuilder = null;
		PooledString absPath;
		
		// resolve absolute path
		if (this.directoryPath != null)
			absPath = TextBuilder.obtain().appendText(this.directoryPath).appendText(this.path).freeze();
		else
			absPath = this.path.duplicate();
		
		// write using file stream
		try
		{
			this.writeZip(absPath);
		}
		catch (LoadException ex)
		{
			throw new RuntimeException(ResourceSaver.decodeString("") + this.path.toString() + ResourceSaver.decodeString("") + ex.toString());
		}
		catch (Throwable ex)
		{
			throw new RuntimeException(ResourceSaver.decodeString("") + this.path.toString() + ResourceSaver.decodeString("") + ex.toString());
		}
		
		// cleanup
		absPath.delete();
	}
	
	/**
	 * Build the zip file, then write it to the file, which is opened only once the data exists.
	 * @param absPath Path of the file written.
	 * @throws IOException If an error occured writing data or encrypting it.
	 */
	private void writeZip(PooledString absPath) throws IOException
	{
		// obtain zip output and relevant data streams
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ZipOutputStream zipOut = new ZipOutputStream(byteOut);

		// store every entry
		Cursor c = this.entries.entryIterator();
		while (c.hasNext())
		{
			// get next entry
			PooledString entryName = (PooledString) c.next();
			byte[] entryBuffer = null;
			int entryBufferLength = 0;
			Object serializeObject = this.entries.get(entryName);
			if (serializeObject instanceof PooledString)
			{
				// extract pooled string
				PooledString serializeString = (PooledString) serializeObject;
				int serializeLength = serializeString.size();
				
				// resize entry buffer
				if (this.entryBuffer.length < serializeLength)
					this.entryBuffer = new byte[serializeLength];
				
				// pull string data into entry buffer
				serializeString.getBytes(0, serializeLength, this.entryBuffer, 0);
				entryBuffer = this.entryBuffer;
				entryBufferLength = serializeLength;
			}
			else
			{
				throw new RuntimeException(new StringBuffer(ResourceSaver.decodeString("")).append(serializeObject).toString());
			}
			
			// write to zip output
			ZipEntry zipEntry = new ZipEntry(entryName.toString());
			zipEntry.setMethod(ZipEntry.DEFLATED);
			
			zipOut.putNextEntry(zipEntry);
			zipOut.write(entryBuffer, 0, entryBufferLength);
			zipOut.flush();
			zipOut.closeEntry();
		}
		c.delete();
		
		// shutdown streams
		zipOut.close();

		// encode before writing
		byte[] dataBuffer = byteOut.toByteArray();
		int dataBufferLength = dataBuffer.length;
		if (this.dictionaryPath != null)
		{
			ByteCipher byteCipher = ByteCipher.obtain(500);
			int compressedSize = byteCipher.paddedLength(dataBuffer, dataBufferLength);
	
			// could not get valid encoded size
			if (compressedSize < 0)
			{
				throw new LoadException(ResourceSaver.decodeString(""));
			}
	
			// resize compressed buffer
			if (compressedSize >= this.compressBuffer.length)
				this.compressBuffer = new byte[compressedSize + 50000];
	
			// encrypt from data buffer to compressed buffer
			if (!byteCipher.encrypt(this.dictionaryPath, dataBuffer, dataBufferLength, this.compressBuffer))
			{
				throw new LoadException(ResourceSaver.decodeString(""));
			}
			dataBuffer = this.compressBuffer;
			dataBufferLength = compressedSize;
		}
				
		// write to output
		OutputStream out = new BufferedOutputStream(new FileOutputStream(absPath.toString()));
		out.write(dataBuffer, 0, dataBufferLength);
		out.flush();
		out.close();
	}

	/**
	 * Add entry to hash map of entries
	 * @param filename Name of zip entry.
	 * @param entryData Data of this zip entry.
	 */
	public void addEntry(PooledString filename, PooledString entryData)
	{
		if (this.entries.put(filename.duplicate(), entryData) != null)
			throw new RuntimeException(new StringBuffer(ResourceSaver.decodeString("")).append(filename).toString());
	}
	
	/**
	 * Delete all entries.
	 */
	private void clearEntries()
	{
		this.entries.clearAndDelete();
	}

	// pool functions
	
	/**
	 * Pool.
	 */
	private static TrackedPool pool = new TrackedPool(
			ResourceSaver.classRef != null ? ResourceSaver.classRef : (ResourceSaver.classRef = ResourceSaver.class));

	/**
	 * Obtain an instance of ResourceSaver from the pool.
	 */
	
	public static ResourceSaver obtain()
	{
		return (ResourceSaver) ResourceSaver.pool.acquire();
	}

	/**
	 * Return this instance of ResourceSaver to the pool.
	 */
	public void delete()
	{
		ResourceSaver.pool.release(this);
	}

	/**
	 * Reuse ResourceSaver.
	 */
	public void reuse()
	{
		this.entries = PooledHashMap.createDefault();
	}

	/**
	 * Recycle ResourceSaver.
	 */
	public void recycle()
	{
		// delete entries
		this.clearEntries();
		this.entries.delete();
		this.entries = null;
		
		// delete paths
		if (this.path != null)
		{
			this.path.delete();
			this.path = null;
		}
		if (this.dictionaryPath != null)
		{
			this.dictionaryPath.delete();
			this.dictionaryPath = null;
		}
		if (this.directoryPath != null)
		{
			this.directoryPath.delete();
			this.directoryPath = null;
		}
	}
	
	// helper functions
	
	/**
	 * Cached class reference for the pool.
	 */
	private static Class classRef;
	
	static Class loadClass(String name) { try { return Class.forName(name); } catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); } }
	// XOR-decodes an encoded string constant
 	private static String decodeString(String string) { char s[] = string.toCharArray(); for (int i=0; i < s.length; ++i) s[i] = (char) (s[i] ^ (i%5==0 ? 97 : i%5==1 ? 53 : i%5==2 ? 41 : i%5==3 ? 38 : 45)); return String.valueOf(s); }
}
