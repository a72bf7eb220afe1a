/*
 * Holds the fields of one certificate: an inclusive expiry date, a days-of-use span, user count,
 * product name and version, serial number and an output file. The start date is not stored in the
 * input; the constructor derives it by stepping back daysOfUse whole days from the expiry.
 * setStartDate and setEndDate each replace one end of the range and recompute daysOfUse from both
 * dates, so the three values stay consistent. Months are 1-based in every field and parameter.
 */
package com.zalnoren.security.domain;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

public class CertificateInfo {
    /**
     * 86,400,000 ms fits in an int, but the field is long so that products such as daysOfUse *
     * ONE_DAY are computed in long arithmetic.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;

    private int daysOfUse;
    private int month;
    private int day;
    private int year;
    
    private final int users;    
    private final String productName;
    private String productVersion;
    private final String serialNum;
    
    /**
     * Null when the object is built by CertificateReader.getCertificateInfo.
     */
    private File destFile;
    
    private int stMonth;
    private int stDay;
    private int stYear;

    public CertificateInfo(
    		int usedDays, 
    		int expireMonth, int expireDay, int expireYear, 
    		int users, String productName, String productVersion, String serial, 
    		File file) {
    	
    	this.daysOfUse = usedDays;
    	this.month = expireMonth;
    	this.day = expireDay;
    	this.year = expireYear;
        this.users = users;
        this.productName = productName;
        this.productVersion = productVersion;
        this.serialNum = serial;
        this.destFile = file;
        
        // GregorianCalendar months are 0-based, hence month - 1.
        GregorianCalendar gc = new GregorianCalendar(year, month -1, day, 0, 0, 0);
        gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gc.set(GregorianCalendar.MINUTE, 0);
        gc.set(GregorianCalendar.SECOND, 0);
        
        Date stDateObj = gc.getTime();
        // Because ONE_DAY is long the product cannot overflow int; for example, 30 days of use
        // moves the instant back 2,592,000,000 ms, which exceeds Integer.MAX_VALUE.
        stDateObj.setTime(stDateObj.getTime() - daysOfUse * ONE_DAY);            
        gc.setTime(stDateObj);
        
        // Converts the 0-based calendar month back to the 1-based convention used by the other
        // fields.
        this.stMonth = gc.get(GregorianCalendar.MONTH) + 1;
        this.stDay = gc.get(GregorianCalendar.DAY_OF_MONTH);
        this.stYear = gc.get(GregorianCalendar.YEAR);
    }

    /**
     * Parameters run day, month, year, unlike the constructor's month, day, year order. The day
     * count is rounded, so an hour gained or lost to a daylight-saving change between the two
     * midnights still yields a whole number of days. An expiry before the new start gives a
     * negative daysOfUse.
     */
    public void setStartDate(int startDay, int startMonth, int startYear) {
        this.stDay = startDay;
        this.stMonth = startMonth;
        this.stYear = startYear;
        
        GregorianCalendar gcE = new GregorianCalendar(this.year, this.month - 1, this.day, 0, 0, 0);
        GregorianCalendar gcS = new GregorianCalendar(this.stYear, this.stMonth - 1, this.stDay, 0, 0, 0);
        
        long leftTime = gcE.getTime().getTime() - gcS.getTime().getTime();
        daysOfUse = (int) Math.round(leftTime /(double) ONE_DAY);
    }

    /**
     * Keeps the current start date and recomputes daysOfUse from it, rounding the millisecond span
     * to whole days as setStartDate does.
     */
    public void setEndDate(int endDay, int endMonth, int endYear) {
        this.day = endDay;
        this.month = endMonth;
        this.year = endYear;
        
        GregorianCalendar gcE = new GregorianCalendar(this.year, this.month - 1, this.day, 0, 0, 0);
        GregorianCalendar gcS = new GregorianCalendar(this.stYear, this.stMonth - 1, this.stDay, 0, 0, 0);
        
        long leftTime = gcE.getTime().getTime() - gcS.getTime().getTime();
        daysOfUse = (int) Math.round(leftTime /(double) ONE_DAY);
    }

    public int getDaysOfUse() {
    	return daysOfUse;
    }

    public int getExpireDay() {
    	return day;
    }
    
    public int getExpireMonth() {
    	return month;
    }
    
    public int getExpireYear() {
    	return year;
    }
    
    public int getStartDay() {
        return stDay;
    }
    
    public int getStartMonth() {
        return stMonth;
    }
    
    public int getStartYear() {
        return stYear;
    }

    public File getDestFile() {
    	return destFile;
    }

    public void setDestFile(File newDestFile) {
    	destFile = newDestFile;
    }
    
    public int getUsers() {
    	return users;
    }
    
    public String getProductName() {
    	return productName;
    }
    
    public String getProductVersion() {
    	return productVersion;
    }
    
    public void setProductVersion(String newProductVersion) {
    	productVersion = newProductVersion;
    }
    
    public String getSerialNum() {
    	return serialNum;
    }
    
    @Override
    public String toString() {
    	// Returns only the product name, which can be null if none was supplied.
    	return productName;
    }
}
