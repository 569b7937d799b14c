/*
 * Abstract base that gives subclasses a status string, a command support level and a device
 * connection, plus static helpers for waiting out a full interval and parsing comma-separated
 * integers.
 */
package com.norvazo.barcode;

import com.norvazo.connection.DeviceConnection;

import java.util.StringTokenizer;

public abstract class AbstractJob {
 
	//****************************************************************************
    //: Field variables
	//****************************************************************************
    /*** Status ***/
    protected String status = null;
    protected int commandLevel = 6;

    protected DeviceConnection connection = null;
    
    //****************************************************************************
    //: Class initialization
    //****************************************************************************
    public AbstractJob() {
        // The constructor overrides the field initializers, so every instance starts with an empty
        // status and command level 0, not 6.
        this.status = "";                     // for common status
        this.commandLevel = 0;                // for command support level
    }
    
    /**
     * 【概要】
     *    sleepします
     * 
     * @param ms : 時間（ミリ秒）
     */
    public static void sleep(long ms)
    {
        long st = System.currentTimeMillis();
        long ct = System.currentTimeMillis();
        // The remaining time is recomputed from the start after each sleep, so an early wake-up
        // keeps waiting until ms has passed; a negative ms ends after one pass.
        long sm = ms - (ct - st);
        
        do {
            try {
                Thread.sleep(sm);
            } catch (Exception e) {
            }
            
            ct = System.currentTimeMillis();
            sm = ms - (ct - st);    
        } while  (sm > 0);
    }

    public static int[] parseIntList(String str) {
    	// StringTokenizer skips empty pieces between commas, so "1,,2" gives {1, 2}; each piece is
    	// trimmed, and a non-integer piece throws NumberFormatException.
    	StringTokenizer st = new StringTokenizer(str, ",");
    	int[] intList = new int[st.countTokens()];
    	int i = 0;
    	while (st.hasMoreTokens()) {
    		intList[i++] = Integer.parseInt(st.nextToken().trim());
    	}
    	return intList;
    }

}
