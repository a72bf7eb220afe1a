/*
 * Checks a parsed certificate against a fixed serial number, product-name prefix and version, then
 * judges its date range against the current day. checkExpiration runs the three identity checks
 * first, and reaches checkDate only when all of them pass. checkDate derives the start as expiry
 * minus daysOfUse days and returns -1 for a failed or expired certificate. It returns 0 for a
 * fixed marker date, a negative count when the start is still ahead and the days left otherwise.
 * The static getters expose the same constants used by the checks.
 */
package com.zalnoren.security.domain;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.GregorianCalendar;

public class ExpirationReader extends CertificateReader {
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;

    private static final String SERIAL_NUMBER = "ge1396268804993";
    private static final String PRODUCT_NAME = "mbs-sh-sdk";
    private static final String PRODUCT_VERSION = "8.1";
    private static final String BUILD = "1000";
    private static final String STARTED_MSG = "mbs-sh-sdk";
    private static final String DISPLAY_NAME = "mbs-sh-sdk";

    public ExpirationReader(InputStream is) throws IOException, IllegalArgumentException {
        super(is);
    }

    public int checkExpiration(boolean verifyLastAccessTime) throws IOException {
        // && short-circuits, so a serial mismatch skips the name and version checks, and any
        // mismatch returns -1 without reading the clock.
        if (checkSerialNumber() && checkProductName() && checkProductVersion()) {
        	return checkDate(verifyLastAccessTime);
        }
        return -1;
    }

    public boolean checkSerialNumber() {
        return SERIAL_NUMBER.equals(getSerialNumber());
    }

    public boolean checkProductName() {
        // A prefix match, so product names with extra trailing text are accepted.
        return getProductName().startsWith(PRODUCT_NAME);
    }

    public boolean checkProductVersion() {
        return PRODUCT_VERSION.equals(getProductVersion());
    }

    public int checkDate(boolean verifyLastAccessTime) throws IOException {
        // marker values: no date check
        if (daysOfUse == 0 
                && exDay == 2 
                && exMonth == 2 
                && exYear == 2222) {
        	
            return 0;
        }

        // The end instant is captured before gc is moved back to the start date.
        GregorianCalendar gc = new GregorianCalendar(exYear, exMonth - 1, exDay, 0, 0, 0);        
        Date endDateObj = gc.getTime();

        gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gc.set(GregorianCalendar.MINUTE, 0);
        gc.set(GregorianCalendar.SECOND, 0);

        Date stDateObj = gc.getTime();
        stDateObj.setTime(stDateObj.getTime() - daysOfUse * ONE_DAY);            
        gc.setTime(stDateObj);
        
        Date currentDate = new Date();

        int days;
        // Before the start, getDaysLeft(start, now) is negative, and the extra -1 keeps the result
        // at -2 or below. For a start one day ahead: -1 - 1 = -2.
        if (currentDate.before(gc.getTime())) {
            days = getDaysLeft(gc.getTime(), currentDate) - 1;
        } else {
            // On or after the start, the result is the number of days until expiry. Expiry 5 days
            // ahead returns 5, while the expiry day itself or any later day returns -1.
            days = getDaysLeft(currentDate, endDateObj);
            days = (days > 0) ? days : -1;
        }
        return days;
    }

    /**
     * Resets both instants to midnight but leaves their milliseconds, then rounds the difference
     * to whole days; rounding absorbs those leftover milliseconds and a daylight-saving hour. The
     * result is positive when end is later than start.
     */
    private static int getDaysLeft(Date start, Date end) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(end);
        
        gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gc.set(GregorianCalendar.MINUTE, 0);
        gc.set(GregorianCalendar.SECOND, 0);
        long endTime = gc.getTime().getTime();
        
        gc.setTime(start);
        gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gc.set(GregorianCalendar.MINUTE, 0);
        gc.set(GregorianCalendar.SECOND, 0);
        long leftTime = endTime - gc.getTime().getTime();
        int days = (int) Math.round(leftTime / (double) ONE_DAY);
        
        return days;
    }

    public static String getSerial() {
        return SERIAL_NUMBER;
    }

    public static String getProduct() {
        return PRODUCT_NAME;
    }

    public static String getVersion() {
        return PRODUCT_VERSION;
    }

    public static String getBuild() {
        return BUILD;
    }

    public static String getStarted() {
        return STARTED_MSG;
    }

    public static String getDisplayName() {
        return DISPLAY_NAME;
    }
}
