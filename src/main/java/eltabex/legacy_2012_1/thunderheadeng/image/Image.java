/*
 * Holds an image as its encoded file bytes in a direct ByteBuffer, or only as a filename whose
 * file is read on demand, together with a width and height probed from the bytes by ImageInfo.
 * Every static load path ends in loadFromStream or loadFromBuffer, which copy the bytes into a
 * buffer from allocate, rewind it and call retrieveImageInfo; raw pixel arrays and BufferedImages
 * are first re-encoded as PNG. Custom serialization writes the bytes after the default fields, and
 * readObject rebuilds the fields through the same loaders. fromLegacy turns an instance into the
 * newer image type and may register it with that type's ImageManager.
 */
package eltabex.legacy_2012_1.thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.util.ImageInfo;

import thunderheadeng.io.FileSystem;
import thunderheadeng.io.IFileSystem;
import thunderheadeng.io.streamsrc.ByteBufferStreamSrc;
import thunderheadeng.io.streamsrc.IStreamSrc;

public class Image implements Serializable, ILegacy_2012_1
{
	static final long serialVersionUID = 1;
	private static final Integer CURR_VERSION = 2;
	/**
	 * A stream without this field leaves it null after defaultReadObject, and readObject uses that
	 * null to pick the raw pixel format.
	 */
	private Integer d_version = CURR_VERSION;

	/**
	 * Transient because writeObject and readObject carry the bytes themselves; null means the
	 * image is not cached and the file named by d_filename is the source.
	 */
	private transient ByteBuffer d_buffer;
	private int d_width;
	private int d_height;
	private String d_filename;

	protected Image(String filename, ByteBuffer buffer, int width, int height)
	{
		d_buffer = buffer;
		d_width = width;
		d_height = height;
		d_filename = filename;
	}

	@Override
	public thunderheadeng.image.Image fromLegacy(LegacyDictionary_2012_1 dict)
	{
		// A file-backed image is loaded whenever the named file exists, even when cached bytes are
		// present, so that the two can be compared below.
		thunderheadeng.image.Image fileImage = null;
		if(d_filename != null && new File(d_filename).exists())
		{
			IFileSystem fs = FileSystem.INSTANCE;
			IStreamSrc src = fs.getStreamSrc(d_filename, 3);
			fileImage = thunderheadeng.image.Image.loadUnchecked(d_filename, src);
		}

		thunderheadeng.image.Image result;
		if(this.isCached())
		{
			ByteBuffer buffer = this.getBuffer();
			IStreamSrc src = new ByteBufferStreamSrc(buffer);
			result = thunderheadeng.image.Image.loadUnchecked(d_filename, src);
		}
		else
			result = fileImage;

		// The result is registered under the filename only if it is the file-backed image itself
		// or its makeHashable() form equals that image.
		if(fileImage != null && result != null && (result == fileImage || result.makeHashable().equals(fileImage)))
			thunderheadeng.image.ImageManager.registerImage(d_filename, result);

		// Neither source gave an image; a null filename is replaced with an empty name so that
		// loadUnchecked still receives a string.
		if(result == null)
		{
			String fn = (d_filename == null) ? "" : d_filename;
			IStreamSrc src = FileSystem.INSTANCE.getStreamSrc(fn, 3);
			result = thunderheadeng.image.Image.loadUnchecked(fn, src);
		}

		return result;
	}

	public boolean pseudoEquals(Image other)
	{
		if(this.getFileSize() != other.getFileSize())
			return false;

		if(this.getFileSize() != other.getFileSize())
			return false;

		if(this.getWidth() != other.getWidth())
			return false;

		return (this.getHeight() != other.getHeight()) ? false : true;
	}

	public int pseudoHashCode()
	{
		// Sums the byte size, width and height; for example, 1000 bytes at 64 by 32 gives 1096.
		return (int)getFileSize() + getWidth() + getHeight();
	}

	/**
	 * Uses the cached buffer's limit, otherwise the file length, which File.length reports as 0
	 * for a missing file.
	 */
	private long getFileSize()
	{
		if(this.isCached())
			return getBuffer().limit();
		else
		{
			File file = new File(this.getFilename());
			return file.length();
		}
	}

	public boolean isCached()
	{
		return (d_buffer != null);
	}


	public boolean isValid()
	{
		return (isCached() || (new File(d_filename.toString()).exists()));
	}

	public Image toCachedImage()
	{
		if(this.isCached())
			return this;
		// Reads the whole file into a new cached instance and leaves this object unchanged;
		// returns null if the file cannot be opened.
		return Image.load(d_filename);
	}

	public BufferedImage toBufferedImage()
	{
		try
		{
			// ByteBufferInputStream works on a duplicate, so decoding leaves d_buffer's position
			// untouched; any read failure gives null.
			if (!isCached())
				return (ImageIO.read(new File(d_filename)));
			else
				return (ImageIO.read(new ByteBufferInputStream(d_buffer)));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public boolean save(String name)
	{
		// Reads d_buffer directly rather than through getBuffer, so the position is reset to 0
		// after copying to keep later reads and writeObject starting at the first byte. An
		// uncached image is loaded from its file just for this copy.
		ByteBuffer buffer = d_buffer;
		if(buffer == null)
		{
			Image timg = Image.load(d_filename);
			if (timg != null)
				buffer = timg.d_buffer;
		}

		if(buffer != null)
		{
			byte[] fullBuffer = new byte[buffer.limit()];
			buffer.get(fullBuffer, 0, buffer.limit());
			buffer.position(0);

			try
			{
				FileOutputStream os = new FileOutputStream(name);
				os.write(fullBuffer);
				os.close();
				return true;
			}
			catch (IOException e)
			{
				return false;
			}
		}
		return false;
	}


	public String getFilename()
	{
		return d_filename;
	}

	public int getHeight()
	{
		return d_height;
	}

	public int getWidth()
	{
		return d_width;
	}

	/**
	 * Returns a duplicate that shares the bytes but has its own position and limit, so callers can
	 * read it without disturbing this image.
	 */
	public ByteBuffer getBuffer()
	{
		if(d_buffer == null)
			return null;

		return d_buffer.duplicate();
	}


	public static Image loadUncached(String filename)
	{
		// The dimensions come from probing the file itself, and a missing or unrecognised file
		// gives 0 by 0; later operations read the file again because no buffer is kept.
		int[] dims = retrieveImageInfo(filename, null);
		return new Image(filename, null, dims[0], dims[1]);
	}

	public static Image load(String filename)
	{
		FileInputStream stream;
		try
		{
			stream = new FileInputStream(filename);
		}
		catch (FileNotFoundException e)
		{
			return null;
		}

		Image result = loadFromStream(filename, stream);
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public static Image load(String filename, BufferedImage img)
	{
		return loadFromImage(filename, img);
	}

	public static Image load(String filename, InputStream stream)
	{
		return loadFromStream(filename, stream);
	}

	public static Image load(String filename, byte[] data)
	{
		return loadFromBuffer(filename, data, 0, data.length);
	}

	@Deprecated
	public static Image load(String filename, byte[] data, int width, int height, int pitch, int ro, int bo, int go)
	{
		// The public signature takes the offsets as red, blue, green, while loadFromLegacy takes
		// red, green, blue, so the last two arguments are swapped here.
		return loadFromLegacy(filename, data, width, height, pitch, ro, go, bo);
	}

	@Deprecated
	public static Image legacySetName(String filename, Image img)
	{
		return new Image(filename, img.d_buffer, img.d_width, img.d_height);
	}


	/**
	 * Exposes the internal array without copying; the array may be longer than the written data,
	 * so callers pair it with size().
	 */
	private static class CustomByteArrayOutputStream extends ByteArrayOutputStream
	{
		public byte[] getBuffer()
		{
			return buf;
		}
	}

	private static Image loadFromImage(String filename, BufferedImage img)
	{
		CustomByteArrayOutputStream baos = new CustomByteArrayOutputStream();

		try
		{
			// Re-encodes the pixels as PNG so that the instance stores encoded file bytes like
			// every other load path; an encoding failure yields null.
			ImageIO.write(img, "PNG", baos);
		}
		catch (IOException e)
		{
			return null;
		}

		return loadFromBuffer(filename, baos.getBuffer(), 0, baos.size());
	}

	private static Image loadFromStream(String filename, InputStream stream)
	{
		try
		{
			// A file stream's size is known from its channel, so it can be read straight into an
			// exact-size buffer; other streams are first collected in memory.
			if(stream instanceof FileInputStream)
				return loadFromFile(filename, (FileInputStream)stream);
			else
				return loadFromUnknown(filename, stream);
		}
		catch(IOException e)
		{
			return null;
		}
	}

	private static Image loadFromFile(String filename, FileInputStream fis) throws IOException
	{
		long fileSize = fis.getChannel().size();
		// ByteBuffer capacities are ints, so files of 2 GiB or more are rejected.
		if(fileSize > Integer.MAX_VALUE)
		{
			return null;
		}

		return loadFromStream(filename, fis, (int)fileSize);
	}

	private static Image loadFromStream(String filename, InputStream stream, int totalSize) throws IOException
	{
		// allocate returns null for zero bytes, so an empty file yields null.
		ByteBuffer bbuffer = allocate(totalSize);
		if(bbuffer == null)
			return null;

		byte[] buffer = new byte[8192];
		while(bbuffer.hasRemaining())
		{
			int toRead = Math.min(bbuffer.remaining(), buffer.length);
			int numRead = stream.read(buffer, 0, toRead);
			// A stream that ends before totalSize bytes gives null rather than a partial image.
			if(numRead == -1)
				return null;
			bbuffer.put(buffer, 0, numRead);
		}
		bbuffer.position(0);
		int[] dims = retrieveImageInfo(filename, bbuffer);
		return new Image(filename, bbuffer, dims[0], dims[1]);
	}

	private static Image loadFromUnknown(String filename, InputStream stream) throws IOException
	{
		try(CustomByteArrayOutputStream baos = new CustomByteArrayOutputStream())
		{
			byte[] buffer = new byte[8192];
			// This reads until the stream reports its end, whatever available() says.
			while (true)
			{
				int read = stream.read(buffer);
				if (read == -1)
					break;
				baos.write(buffer, 0, read);
			}
			return loadFromBuffer(filename, baos.getBuffer(), 0, baos.size());
		}
	}

	/**
	 * Converts rows of 3-byte pixels, each row starting pitch bytes after the previous one, into a
	 * BufferedImage; the first stored row becomes the bottom image row (r 0 of height 10 goes to y
	 * 9). Channel bytes sit at the given offsets within each pixel; for example, red 0x12, green
	 * 0x34 and blue 0x56 pack to 0xFF123456.
	 */
	private static Image loadFromLegacy(String filename, byte[] data, int width, int height, int pitch, int ro, int go, int bo)
	{
		assert(data.length >= pitch * height);
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		int boffset = 0;
		for(int r = 0; r < height; ++r)
		{
			int y = height - r - 1;
			for(int x = 0; x < width; ++x)
			{
				int coffset = boffset + x * 3;
				int red = data[coffset + ro] & 0xff;
				int green = data[coffset + go] & 0xff;
				int blue = data[coffset + bo] & 0xff;

				int color = (0xff << 24) |
							(red << 16) |
							(green << 8) |
							(blue << 0);

				bi.setRGB(x, y, color);
			}
			boffset += pitch;
		}

		return loadFromImage(filename, bi);
	}

	private static Image loadFromBuffer(String filename, byte[] data, int offset, int numBytes)
	{
		// Copies the bytes, so later changes to data do not affect the image.
		ByteBuffer bbuffer = allocate(numBytes);
		if(bbuffer == null)
			return null;
		bbuffer.put(data, offset, numBytes);
		bbuffer.position(0);
		int[] dims = retrieveImageInfo(filename, bbuffer);
		return new Image(filename, bbuffer, dims[0], dims[1]);
	}



	/**
	 * Reads from a duplicate of the buffer, starting at its current position; mark and reset use
	 * the buffer's own mark, so readlimit has no effect.
	 */
	private static class ByteBufferInputStream extends InputStream
	{
		private final ByteBuffer d_buffer;

		public ByteBufferInputStream(ByteBuffer buffer)
		{
			d_buffer = buffer.duplicate();
		}

		@Override
		public synchronized void mark(int readlimit)
		{
			d_buffer.mark();
		}
		@Override
		public boolean markSupported()
		{
			return true;
		}
		@Override
		public synchronized void reset() throws IOException
		{
			d_buffer.reset();
		}
		@Override
		public int available() throws IOException
		{
			return d_buffer.remaining();
		}
		@Override
		public int read() throws IOException
		{
			if (d_buffer.remaining() == 0)
				return -1;
			else
				return d_buffer.get() & 0xff;
		}
		@Override
		public int read(byte[] b) throws IOException
		{
			int remaining = d_buffer.remaining();
			if (remaining == 0)
				return -1;
			else
			{
				int toRead = Math.min(remaining, b.length);
				d_buffer.get(b, 0, toRead);
				return toRead;
			}
		}
		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			int remaining = d_buffer.remaining();
			if (remaining == 0)
				return -1;
			else
			{
				int toRead = Math.min(remaining, len);
				d_buffer.get(b, off, toRead);
				return toRead;
			}
		}
		@Override
		public long skip(long n) throws IOException
		{
			if (n < 0)
				return 0;

			int remaining = d_buffer.remaining();
			// Clamps n to the int range and then to the bytes left, so a skip past the end stops
			// at the end.
			int toSkip = Math.min(remaining, (int)Math.min(Integer.MAX_VALUE, n));
			d_buffer.position(d_buffer.position() + toSkip);
			return toSkip;
		}
	}

	/**
	 * Returns {width, height}, or {0, 0} when there is neither a buffer nor an openable file, or
	 * when ImageInfo does not recognise the data. A buffer takes precedence over the filename, and
	 * a stream opened here is closed in the finally block.
	 */
	private static int[] retrieveImageInfo(String filename, ByteBuffer buffer)
	{
		InputStream is = null;
		if (buffer != null)
			is = new ByteBufferInputStream(buffer);
		else if (filename != null)
		{
			try
			{
				is = new FileInputStream(filename);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		if (is == null)
		{
			return new int[] { 0, 0 };
		}

		try
		{
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setInput(is);
			if (!imageInfo.check())
			{
				return new int[] { 0, 0 };
			}
			else
			{
				return new int[]
						{ imageInfo.getWidth(),
						imageInfo.getHeight() };
			}
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void writeObject(java.io.ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		// After the default fields come a flag for whether bytes follow, then their length as an
		// int and then the bytes; readObject reads them back in this order.
		if(d_buffer == null)
		{
			out.writeBoolean(false);
		}
		else
		{
			out.writeBoolean(true);
			// With an accessible backing array, the whole array length is written; otherwise the
			// bytes from position to limit are copied in 8 KiB chunks and the position is rewound.
			if(d_buffer.hasArray())
			{
				byte[] buffer = d_buffer.array();
				out.writeInt(buffer.length);
				out.write(buffer, 0, buffer.length);
			}
			else
			{
				out.writeInt(d_buffer.limit());
				byte[] buffer = new byte[8192];
				while(d_buffer.hasRemaining())
				{
					int toRead = Math.min(d_buffer.remaining(), buffer.length);
					d_buffer.get(buffer, 0, toRead);
					out.write(buffer, 0, toRead);
				}
				d_buffer.position(0); // reset buffer position
			}
		}
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		boolean bufferSpecified = in.readBoolean();
		if(!bufferSpecified)
			d_buffer = null;
		else
		{
			int length = in.readInt();
			byte[] buffer = readBytes(in, length);

			Image timage;
			// A null version means the stream holds raw pixel data, so the bytes are decoded as
			// bottom-up BGR rows and re-encoded as PNG; the version is then set so that this
			// object reports the current format.
			if(d_version == null)
			{
				d_version = CURR_VERSION;
				// load legacy raw BGR pixel data with rows padded to 4 bytes
				int ro = 2;
				int go = 1;
				int bo = 0;
				int byteWidth = d_width * 3;
				// Rounds the row length up to a multiple of 4: width 5 gives 15 bytes and a pitch
				// of 16, while width 4 gives 12 and a pitch of 12.
				int pitch = (byteWidth % 4 == 0)
							? byteWidth
							: ((byteWidth >> 2) + 1) << 2;
				// The dimensions are checked against the array before decoding, so inconsistent
				// data raises InvalidObjectException instead of an index error.
				if(d_width <= 0 || d_height <= 0 || (long)d_width * 3 > buffer.length
						|| (long)pitch * d_height > buffer.length)
					throw new InvalidObjectException("Image dimensions do not match pixel data");
				timage = loadFromLegacy(d_filename, buffer, d_width, d_height, pitch, ro, go, bo);
			}
			else
			{
				timage = loadFromBuffer(d_filename, buffer, 0, buffer.length);
			}
			if(timage == null)
				throw new InvalidObjectException("Image data could not be read");
			// The fields are copied from the freshly loaded image, so width and height come from
			// probing the data rather than from the stream.
			d_filename = timage.d_filename;
			d_width = timage.d_width;
			d_height = timage.d_height;
			d_buffer = timage.d_buffer;
		}
	}

	/**
	 * Reads exactly length bytes in 8 KiB chunks, growing the output as data arrives so that a
	 * large declared length is not allocated up front; a stream that runs short raises
	 * EOFException.
	 */
	private static byte[] readBytes(ObjectInputStream in, int length) throws IOException
	{
		if(length < 0)
			throw new InvalidObjectException("Negative image data length");
		ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while(remaining > 0)
		{
			int numRead = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if(numRead == -1)
				throw new EOFException();
			baos.write(chunk, 0, numRead);
			remaining -= numRead;
		}
		return baos.toByteArray();
	}

	public static ByteBuffer allocate(int numBytes)
	{
		// A zero size gives null, which the loaders treat as failure; the buffer is direct and
		// uses native byte order.
		if(numBytes == 0)
			return null;

		ByteBuffer buffer = ByteBuffer.allocateDirect(numBytes);
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}
}
