/*
 * Builds a byte sequence from single bytes, unsigned values, characters and strings, each appended
 * as its own chunk in call order.
 */
package com.norvazo.barcode;

import java.util.Vector;

/**
 * Collects byte arrays without copying them and joins them only in toByteArray. size is the
 * running total, recounted in toByteArray because the renderer replaces and removes chunks directly.
 */
public final class ByteStream {
    Vector chunks = null;
    int size = 0;
	
	public ByteStream() {
		this.chunks = new Vector();
		this.size = 0;
	}
	
	/**
	 * Works in two passes: the first sums chunk lengths to size the buffer, the second copies the
	 * chunks in order; each call allocates a new array.
	 */
	public final byte[] toByteArray() {
        size = 0;
        for (int i = 0; i < chunks.size(); i++) {
            size += ((byte[])chunks.elementAt(i)).length;
        }
        byte[] buffer = new byte[size];
        byte[] chunk  = null;
        int index = 0;        
        for (int i = 0; i < chunks.size(); i++) {
            chunk = (byte[])chunks.elementAt(i);         
            for (int s = 0; s < chunk.length; s++) {                
            	buffer[index++] = chunk[s];
            }
        }       
        return buffer;
	}
	
	public final void addByte(byte b) {
	    byte[] chunk = new byte[1];	    
	    chunk[0] = b;	    
	    this.chunks.addElement(chunk);	    
	    this.size++;
	}

	public final void addByteArray(byte[] bytes) {
        if (bytes != null) {
            // The caller's array is stored by reference, so changes made to it before toByteArray
            // show up in the output; null is ignored.
            this.chunks.addElement(bytes);
            this.size = this.size + (bytes.length);
        }
	}

    public final void addUnsignedByte(int value) {
        // Values above 255 are dropped without error; 200 is stored as the byte -56, that is 0xC8.
        if (value > 255) {
            return;
        }
        
        byte b;
        
        if (value > 127) {
            b = (byte) (value - 256);
        } else {
            b = (byte) value;
        }

        addByte(b);
    }

    public final void addChar(char c) {    	
        char[] chars = new char[1];    	
        chars[0] = c;    	
        // Uses the platform default charset, so one char may add more than one byte.
        addByteArray(((new String(chars)).getBytes()));
    }

    public final void addString(String str) {
        addByteArray(str.getBytes());
    }
}
