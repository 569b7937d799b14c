package com.norvazo.connection;

import android.hardware.usb.UsbDeviceConnection;

import com.norvazo.barcode.ByteStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for one open device link. Open references are counted, so only the last close()
 * disconnects. Outgoing data passes through sendQueue, and the final close pushes a null
 * message to signal shutdown.
 */
public abstract class DeviceConnection {

	// reference counter
	public ReferenceCounter openCounter = null;

	// destination ID / address
	protected String name = null;

	// device type, USB or Bluetooth, IP
	protected int type = 0;
	
	// output stream
	protected OutputStream writer = null;

	// input stream
	protected InputStream reader = null;

	// USB connection
	protected UsbDeviceConnection connection = null;

	// message queue
	protected MessageQueue sendQueue = null;
	
	public int			statusBits = 0;
	public ByteStream	buffer = new ByteStream();
	public int			bufferLength = 0;
	
	/**
	 * Constructor
	 * 
	 */
	public DeviceConnection() {
		// create reference counter
		this.openCounter = new ReferenceCounter();

		// clear streams / connections
		this.writer = null;
		this.reader = null;
		this.connection = null;

		// initialise queue
		this.sendQueue = new MessageQueue();

		// check if reference counter is empty
		if (this.openCounter.getCount() != 0) {
			// throw exception
			throw sneakyThrow(new DeviceException(10001));
		}
	}

	/**
	 * send bytes
	 * 
	 * @param commands
	 *            to send
	 */
	public final void sendBytes( byte[] commands )
			throws DeviceException {

		// wrap the commands and add them to the queue
		ByteArrayHolder message = new ByteArrayHolder(commands);
		// ByteArrayHolder keeps the caller's array itself, not a copy.
		Message m = new Message(message);
		this.sendQueue.push(m);

		// process the send queue
		processQueue();
	}

	/**
	 * read bytes from device
	 * 
	 * @param buffer
	 *            to received response
	 * @param size
	 *            number of bytes to
	 */
	public final int read(byte[] buffer, int size) throws DeviceException {

		// process receive bytes
		int readLength = receive(buffer, size);

		return readLength;
	}

	/**
	 * close device connection
	 */
	public final synchronized void close() {

		// A count of 0 means already closed, so this returns. A count above 1 only drops one
		// reference. Only the last reference disconnects, unregisters the device and pushes the
		// null shutdown message.
		synchronized (this.openCounter) {

			// check if reference counter is too low.
			if (this.openCounter.getCount() == 0) {
				return;
			}

			// reference counter must be larger than one
			if (this.openCounter.getCount() > 1) {
				// decrease counter value
				this.openCounter.decrement();
				return;
			}

			// try to disconnect device connection
			try {
				// If disconnect fails, DeviceException 10000 is thrown before the counter,
				// registry or queue change, so the connection still counts as open.
				disconnect();
			} catch (Throwable e) {
				// device detach error
				throw sneakyThrow(new DeviceException(10000));
			}

			// decrease counter value
			this.openCounter.decrement();

			// remove ID from list
			DeviceManager.getInstance().close(this.type, this.name);

			// send NULL to queue / shutdown sequence
			this.sendQueue.push(null);
		}
	}

	/**
	 * Disconnect device connection
	 */
	protected abstract void disconnect();

	/**
	 * process message queue
	 */
	protected abstract void processQueue() throws DeviceException;

	
	/**
	 * Read from device
	 * 
	 * @param buffer
	 * @param receiveSize
	 * 
	 * @return number of bytes read
	 */
	protected abstract int receive(byte[] buffer, int receiveSize) throws DeviceException;

	/**
	 * Returns 1 if the buffer holds a compatible-command byte, a four-byte status word or ";1",
	 * and 0 otherwise. It also updates statusBits. A null buffer or length <= 0 returns 0 and
	 * leaves statusBits unchanged.
	 */
	public final int checkResponse(byte[] buff, int length) {
		// compatible command and status command is searched 
		int lastCompBytesPos  = 0;
		int lastStatBytesPos  = 0;
		int compatCommandFlag = 0;
		int	index             = 0;
		
		if( buff == null || length <= 0 )
		{
			return 0;
		}
		
		index = length;
		// Backward scan for the last byte whose bits under mask 0x93 equal 0x12. If there is none,
		// index ends at 0 and the flag stays 0.
		while (index != 0)
		{
			index--;
			compatCommandFlag = ((buff[index] & 0x93) == 0x12) ? 1 : 0;

			if (compatCommandFlag == 1)
				break;
		}
		lastCompBytesPos = index;

		// Status command is searched 
		int statFound = 0;
		int statByte;
		// The status search runs only if length reaches this size: 5 when a compatible-command
		// byte was found, otherwise 4.
		int wordSize = ((compatCommandFlag == 0) ? 4 : 5);

		if( length >= wordSize )
		{
			// Finds the last little-endian status word, scanning from the end. Bytes 10 00 00 00
			// read as 0x00000010 and match.
			for (index = length - 4; index >= 0; index --)
			{
				statByte = buff[index] | (buff[index + 1] << 8) |
							(buff[index + 2] << 16) | (buff[index + 3] << 24);

				statFound = ((statByte & 0x90909093) == 0x00000010) ? 1 : 0;
				
				if ((statFound == 1) || (index == 0))
					break;
			}
			lastStatBytesPos = index;
		}

		// Without a status word, the previously stored statusBits is the base value.
		if (statFound == 1)
			statByte = buff[lastStatBytesPos] | (buff[lastStatBytesPos + 1] << 8) |
						(buff[lastStatBytesPos + 2] << 16) | (buff[lastStatBytesPos + 3] << 24);
		else
			statByte = statusBits;
		
		int value = -1;

		// It is used as the basis of compatible command 
		if( ( statFound == 1 && compatCommandFlag == 1 && lastStatBytesPos < lastCompBytesPos ) ||
			( statFound == 0 && compatCommandFlag == 1 ) )
		{
			// merge the bits of the compatible command byte into the current value
			if( compatCommandFlag == 1 && (buff[lastCompBytesPos] & 0x08) == 0 )
			{
				// Example: compatible byte 0x16 has bit 0x08 clear, so 0x16 & 0x6C = 0x04 replaces
				// bits 0x6C of statByte. When bit 0x08 is set, bit 0x20 keeps its old value.
				value = (buff[lastCompBytesPos] & 0x6C);
				statByte = ((statByte & ~0x6C) | value);
			}
			else
			{
				value = (buff[lastCompBytesPos] & 0x4C);
				statByte = ((statByte & ~0x4C) | value);
			}
		}
		
		// Saved even when nothing matched, so later calls start from the last known state.
		statusBits = statByte;

		// search for the ';1' sequence
		int bofFlag = 0;
		if( length >= 2 )
		{
			for( index = 0; index < (length - 1); index++ )
			{
				if( buff[index] == ';' && buff[index + 1] == '1' )
				{
					bofFlag = 1;
					break;
				}
			}
		}

		int result = compatCommandFlag | statFound;
		result |= bofFlag;

		return result;
	}

	/**
	 * Returns {code, next scan position}. The code is 201, 203, 108 or 0, and scanning stops at
	 * the first nonzero code. Under 4 bytes the result is {0, 0}.
	 */
	public static int[] parseResponse(byte[] buff, int length) {
		int[] result = new int[] { 0, 0 };
		
		if( buff == null || length < 4 )
			return result;
		
		// result[ 0 ] : Value showing the result 
		// result[ 1 ] : Position showing the read next final point 
		
		while(result[ 1 ] < length)
		{
			// Scan status byte
			int found = 0;
			int endpos;
			
			for (endpos = result[ 1 ]; endpos < length; endpos++)
			{
				// A possible first byte of a status word.
				if( (buff[endpos] & 0x93) == 0x10 )
				{
					found = 1;
					break;
				}
			}
			
			// Insufficient size 
			if( endpos > (length - 4) )
				break;

			// Check 0x00000010
			int statByte = buff[endpos] | (buff[endpos + 1] << 8) | (buff[endpos + 2] << 16) | (buff[endpos + 3] << 24);

			// Priority: 0x20 gives 201, then 0xC0000 gives 203, then 0x08 gives 108. If bits
			// 0x30000 are set, the 0x800 check is skipped.
			if ((statByte & 0x90909093) == 0x00000010)
			{
				if( (statByte & 0x20) != 0 )
				{
					result[ 0 ] = 201;
				}

				else if( (statByte & 0xC0000) != 0 )
				{
					result[ 0 ] = 203;
				}

				else if( (statByte & 0x08) != 0 )
				{
					result[ 0 ] = 108;
				}

				else if( (statByte & 0x30000) != 0 )
				{
					// no result code for these bits
				}

				else if( (statByte & 0x800) != 0 )
				{
					result[ 0 ] = 108;
				}
			}
			
			// Scanning resumes after this candidate's four bytes even when the full word did not
			// match. When fewer than 4 bytes remain, the earlier break leaves the position at that
			// candidate.
			if( found != 0 )
				result[ 1 ] = (endpos + 4);	// Next scan position 
			else
				result[ 1 ] += 4;

			
			if( result[ 0 ] != 0 )
				break;
		}

		return result;
	}

	/**
	 * Throws the supplied exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T has no effect at run time, so a checked exception escapes without a throws
		// clause. Callers write "throw sneakyThrow(...)" so the statement ends the path.
		throw (T) thrown;
	}
}
