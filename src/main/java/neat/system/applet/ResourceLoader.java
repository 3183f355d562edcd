package neat.system.applet;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import neat.pool.ByteCipher;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.WorkerTask;
import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * Loads a zip file (synchronous or asynchronous) and stores its entries in a hash map.
 * Returned map contains PooledString names mapped to PooledBuffer contents.
 */
public class ResourceLoader implements Poolable, Runnable
{
	// objects
	
	/**
	 * Whether object was already started
	 */
	private volatile boolean started;
	
	/**
	 * Whether object has already loaded normally (did not destroy)
	 */
	private volatile boolean loaded;
	
	/**
	 * Whether loader has failed
	 */
	private volatile boolean failed;
	
	/**
	 * Whether asynchronous delete request was made
	 */
	private volatile boolean cancelled;
		
	/**
	 * Path to load from
	 */
	private PooledString path = null;
	
	/**
	 * Decryption key, used if the data is not a plain zip file
	 */
	private PooledString fallbackPath = null;
	
	/**
	 * Base URL, null if none
	 */
	private URL baseUrl = null;
	
	/**
	 * Data directory path
	 */
	private PooledString directoryPath = null;
	
	/**
	 * Job request
	 */
	private WorkerTask request = null;	
		
	/**
	 * Internal lock object
	 */
	private Object lock = new Object();
	
	/**
	 * Loading progress (0-100)
	 */
	private int progress;
	
	// result buffers
	
	/**
	 * Result
	 */
	private PooledHashMap result = null;

	/**
	 * Raw data input
	 */
	private byte[] rawBuffer = new byte[0];
	
	/**
	 * Decrypted data input
	 */
	private byte[] decompressedBuffer = new byte[0];
	
	/**
	 * Zip entry buffer
	 */
	private byte[] entryBuffer = new byte[0];

	// automatic setup
	
	/**
	 * Start loading of zip file.
	 * Later on when loading is finished, the result will be a hash map with (filename, PooledBuffer contents) pairs.
	 * @param resourcePath Path to load from, unaffected by this procedure.
	 * @param synchronous Whether to load on the calling thread; otherwise a worker task is started.
	 * @param fallbackPath If non-null, key used to decrypt the data if it is not a plain zip file.
	 * @param baseUrl Optional base URL
	 * @param directoryPath Optional base file directory
	 */
	@SuppressWarnings("null")
	public void start(PooledString resourcePath, boolean synchronous, PooledString fallbackPath, URL baseUrl, PooledString directoryPath)
	{
		// fail if already started
		synchronized (this.lock)
		{
			if (this.started)
				throw new RuntimeException(ResourceLoader.decodeString(""));
			this.started = true;
			this.progress = 0;
		}
		
		// store path for when result is obtained
		this.path = resourcePath.duplicate();
		if (fallbackPath != null)
			this.fallbackPath = fallbackPath.duplicate();
		if (baseUrl != null)
			this.baseUrl = baseUrl;
		if (directoryPath != null)
			this.directoryPath = directoryPath.duplicate();
				
		// loading
		if (synchronous)
		{
			try
			{
				this.load();
				synchronized (this.lock)
				{
					this.loaded = true;
				}
			}
			catch (Throwable ex)
			{
				synchronized (this.lock)
				{
					this.failed = true;
				}
			}
		}
		else
		{
			PooledString debugThreadName = TextBuilder.obtain().appendString(ResourceLoader.decodeString("")).appendText(this.path).freeze();
			this.request = WorkerTask.obtainNamed(debugThreadName);
			debugThreadName.delete();
			this.request.start(this);
		}
	}
	
	/**
	 * Return whether file loading was already started.
	 * @return Whether file loading was already started.
	 */
	public boolean isStarted()
	{
		synchronized (this.lock)
		{
			return this.started;
		}
	}
	
	/**
	 * Return whether file loading is complete.
	 * @return Whether file loading is complete.
	 */
	public boolean isLoaded()
	{
		synchronized (this.lock)
		{
			return this.loaded;
		}
	}
	
	/**
	 * Get loading progress.
	 * @return Percentage of zip file data loaded.
	 */
	public int getProgress()
	{
		synchronized (this.lock)
		{
			return
				!this.isStarted() ? 0 :
				this.isLoaded() ? 100 :
				this.progress;
		}
	}
	
	/**
	 * Whether loading has failed.
	 * @return Whether loading has failed.
	 */
	public boolean isFailed()
	{
		synchronized (this.lock)
		{
			return this.failed;
		}
	}

	// loading implementation
	
	/**
	 * Load zip file as part of this loader.
	 * @throws LoadException If an error occured.
	 */
	private void load() throws LoadException
	{
		TextBuilder pathBuilder = null;
		PooledString absPath;
		
		// resolve absolute path
		if (this.directoryPath != null)
			absPath = TextBuilder.obtain().appendText(this.directoryPath).appendText(this.path).freeze();
		else
			absPath = this.path.duplicate();
		
		loading:
		{
			InputStream in = null;
			URLConnection connection;
			URL url;
			int contentLength;
						
			// try to get resource stream using ResourceLoader class loader
			try
			{
				ClassLoader classLoader = this.getClass().getClassLoader();
				if (classLoader != null && (in = classLoader.getResourceAsStream(absPath.toString())) != null)
				{
					this.readStream(in, 0);
					break loading;
				}
			}
			catch (LoadException ex)
			{
				throw new RuntimeException(ResourceLoader.decodeString("") + this.path.toString() + ResourceLoader.decodeString("") + ex.toString());
			}
			catch (Throwable ex)
			{
				// do nothing
			}
			
			// try to get resource stream using URL
			// please note that total file size could be accessed 
			try
			{
				if (this.baseUrl != null)
				{
					url = new URL(this.baseUrl, this.path.toString());
					connection = url.openConnection();
					connection.setUseCaches(true);
					contentLength = connection.getContentLength();
					if ((in = url.openStream()) != null)
					{
						this.readStream(in, contentLength);
						break loading;
					}
				}
			}
			catch (LoadException ex)
			{
				throw new RuntimeException(ResourceLoader.decodeString("") + this.path.toString() + ResourceLoader.decodeString("") + ex.toString());
			}
			catch (Throwable ex)
			{
				// do nothing
			}

			// try to get resource stream using file stream
			try
			{
				FileInputStream fileInputStream = new FileInputStream(absPath.toString());
				if (fileInputStream != null)
				{
					this.readStream(fileInputStream, 0);
					break loading;
				}
			}
			catch (LoadException ex)
			{
				throw new RuntimeException(ResourceLoader.decodeString("") + this.path.toString() + ResourceLoader.decodeString("") + ex.toString());
			}
			catch (Throwable ex)
			{
				// do nothing
			}
			absPath.delete();
			throw new LoadException(ResourceLoader.decodeString("") + this.path.toString());
		}
		
		// cleanup
		absPath.delete();
		
		// loading complete
		synchronized (this.lock)
		{
			this.progress = 100;
		}
		
		// yield to other threads
		if (this.request != null)
			Thread.yield();
	}
	
	/**
	 * Load zip file from raw input stream.
	 * @param in Stream from which the zip file is loaded.
	 * @param totalSize Total file size to be readed, or 0 for unknown.
	 * @throws IOException If an error occured reading data or decrypting it.
	 */
	private void readStream(InputStream in, int totalSize) throws IOException
	{
		InputStream rawIn;
		int rawBytesReaded;
		boolean calculateProgress;
		
		// null stream
		if (in == null)
			throw new IOException(ResourceLoader.decodeString(""));
			
		// buffer stream
		rawIn = new BufferedInputStream(in);
		
		// read from stream
		rawBytesReaded = 0;
		while (true)
		{
			// resize raw buffer
			if (rawBytesReaded >= this.rawBuffer.length)
			{
				byte[] newRawBuffer = new byte[rawBytesReaded + 50000];
				System.arraycopy(this.rawBuffer, 0, newRawBuffer, 0, rawBytesReaded);
				this.rawBuffer = newRawBuffer;
			}
						
			// read from stream
			int rawBytesRequested = this.rawBuffer.length - rawBytesReaded;
			if (rawBytesRequested >= 10000)
				rawBytesRequested = 10000;
			int rawBytesReadedThisTime;
			try
			{
				rawBytesReadedThisTime = rawIn.read(this.rawBuffer, rawBytesReaded, rawBytesRequested);
			}
			catch (IOException ex)
			{
				rawIn.close();
				throw ex;
			}

			// loading progress
			calculateProgress = totalSize > 0;
			if (rawBytesReadedThisTime < 0)
			{
				// all data read, close stream
				rawIn.close();
				
				synchronized (this.lock)
				{
					this.progress = 90;
				}
				
				// yield to other threads
				if (this.request != null)
					Thread.yield();
				
				// parse as ZIP file to ensure data is correct
				try
				{
					if (this.parseZip(this.rawBuffer, rawBytesReaded))
					{
						synchronized (this.lock)
						{
							this.progress = 100;
						}
						break;
					}
				}
				catch (ZipException ex)
				{
					// data is not a zip file
				}
			
				// not a zip file, try decrypting if a key is available
				synchronized (this.lock)
				{
					this.progress = 95;
				}

				// yield to other threads
				if (this.request != null)
					Thread.yield();
				
				// fallback mode needed
				if (this.fallbackPath == null)
				{
					throw new LoadException(ResourceLoader.decodeString(""));
				}
				else
				{
					// get expected decoded size
					ByteCipher byteCipher = ByteCipher.obtain(500);
					int decompressedSize = byteCipher.readPayloadLength(this.rawBuffer);
					
					// could not get valid decoded size
					if (decompressedSize < 0)
						throw new LoadException(ResourceLoader.decodeString(""));
	
					// resize decompressed buffer
					if (decompressedSize >= this.decompressedBuffer.length)
						this.decompressedBuffer = new byte[decompressedSize + 50000];
	
					// decrypt from input buffer to decompressed buffer
					if (!byteCipher.decrypt(this.fallbackPath, this.rawBuffer, this.decompressedBuffer))
					{
						throw new LoadException(ResourceLoader.decodeString(""));
					}
				
					// cleanup
					byteCipher.delete();
					
					// loading progress
					synchronized (this.lock)
					{
						this.progress = 98;
					}
				
					// yield to other threads
					if (this.request != null)
						Thread.yield();
					
					// parse as ZIP file
					try
					{
						if (!this.parseZip(this.decompressedBuffer, decompressedSize))
						{
							throw new LoadException(ResourceLoader.decodeString(""));
						}
					}
					catch (ZipException ex)
					{
						throw new LoadException(ResourceLoader.decodeString(""));
					}
					synchronized (this.lock)
					{
						this.progress = 100;
					}
					break;
				}
			}
			rawBytesReaded += rawBytesReadedThisTime;

			// loading progress
			int progressPercent = calculateProgress ? rawBytesReaded * 90 / totalSize : rawBytesReaded * 90 / 1000000;
			synchronized (this.lock)
			{
				this.progress = progressPercent;
			}

			// yield to other threads
			if (this.request != null)
				Thread.yield();
		}
	}

	/**
	 * Parse contents of ZIP input data.
	 * @param buffer ZIP input data.
	 * @param bufferLength Length of valid ZIP input data.
	 * @throws IOException If an error occured parsing zip file.
	 * @throws ZipException If the data is not a valid zip file.
	 * @return Whether at least one entry was read.
	 */
	private boolean parseZip(
		byte[] buffer,
		int bufferLength
		)throws ZipException, IOException
	{
		// obtain zip input stream
		ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(buffer, 0, bufferLength));

		// read zip entries
		boolean succ = false;
		while (true)
		{
			// obtain next zip entry
			ZipEntry nextEntry = zipIn.getNextEntry();
			if (nextEntry == null)
				break;
			String shortName = nextEntry.getName();
			PooledString entryName = PooledString.fromString(shortName);
			
			// read entry data
			int entryBufferLength = 0;
			while (true)
			{
				// resize buffer
				if (entryBufferLength >= this.entryBuffer.length)
				{
					byte[] newEntryBuffer = new byte[entryBufferLength + 50000];
					System.arraycopy(this.entryBuffer, 0, newEntryBuffer, 0, entryBufferLength);
					this.entryBuffer = newEntryBuffer;
				}
				
				// read into entry buffer
				int readed = zipIn.read(this.entryBuffer, entryBufferLength, this.entryBuffer.length - entryBufferLength);
				if (readed < 0)
					break;
				entryBufferLength += readed;
			}
			
			// store entry data
			PooledBuffer pooledBuffer = PooledBuffer.obtain(this.entryBuffer, entryBufferLength);
			synchronized (this.lock)
			{
				this.result.put(entryName, pooledBuffer);
			}
	
			// yield to other threads
			if (this.request != null)
				Thread.yield();
	
			zipIn.closeEntry();
			succ = true;
		}
		
		return succ;
	}
	
	// result query
	
	/**
	 * Take the result map, replacing it with a new empty one.
	 * @return Result map.
	 */
	public PooledHashMap takeResult()
	{
		synchronized (this.lock)
		{
			// get result
			PooledHashMap pooledBuffers = this.result;
			
			// create new empty result buffer
			this.result = PooledHashMap.createDefault();
			
			// return result
			return pooledBuffers;
		}
	}
	
	/**
	 * Delete entries of the current result.
	 */
	private void clearResult()
	{
		synchronized (this.lock)
		{
			this.result.clearAndDelete();
		}
	}

	// work interface

	/**
	 * Run loading job on the worker thread.
	 */
	public void run()
	{
		try
		{
			this.load();
			synchronized (this.lock)
			{
				this.loaded = true;
			}
		}
		catch (Throwable ex)
		{
			synchronized (this.lock)
			{
				this.failed = true;
			}
		}
		
		// this object was previously requested to be deleted, finish it completely now
		synchronized (this.lock)
		{
			if (!this.cancelled)
				return;
		}
		this.delete();
	}

	// pool functions
	
	/**
	 * Pool.
	 */
	private static TrackedPool pool = new TrackedPool(
			ResourceLoader.classRef != null ? ResourceLoader.classRef : (ResourceLoader.classRef =
			ResourceLoader.class));

	/**
	 * Obtain an instance of ResourceLoader from the pool.
	 */
	
	public static ResourceLoader obtain()
	{
		return (ResourceLoader) ResourceLoader.pool.acquire();
	}

	/**
	 * Return this instance of ResourceLoader to the pool.
	 */
	public void delete()
	{
		synchronized (this.lock)
		{
			// there is indeed a thread currently running and needs to be aborted before we can delete
			if (this.started && !this.failed && !this.loaded)
			{
				this.cancelled = true;
				return;
			}
		}
		ResourceLoader.pool.release(this);
	}

	/**
	 * Reuse ResourceLoader.
	 */
	public void reuse()
	{
		this.started = false;
		this.loaded = false;
		this.failed = false;
		this.cancelled = false;
		this.result = PooledHashMap.createDefault();
	}

	/**
	 * Recycle ResourceLoader.
	 */
	public void recycle()
	{
		// delete previous request
		if (this.request != null)
		{
			this.request.delete();
			this.request = null;
		}

		// clear and delete result buffers
		this.clearResult();
		this.result.delete();
		this.result = null;
		
		// delete path
		if (this.path != null)
		{
			this.path.delete();
			this.path = null;
		}
		if (this.fallbackPath != null)
		{
			this.fallbackPath.delete();
			this.fallbackPath = null;
		}
		this.baseUrl = null;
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
 	private static String decodeString(String string) { char s[] = string.toCharArray(); for (int i=0; i < s.length; ++i) s[i] = (char) (s[i] ^ (i%5==0 ? 22 : i%5==1 ? 82 : i%5==2 ? 29 : i%5==3 ? 54 : 72)); return String.valueOf(s); }
}
