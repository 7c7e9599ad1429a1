/*
 * Locale data record read by the formatters: decimal and thousands marks, grouping sizes, currency
 * prefix and suffix, date and time patterns, calendar names.
 */
package com.ibm.vida.rave.core.locale;

import com.ibm.rave.codegenerator.annotations.JsonObject;

@JsonObject
public final class LocaleObject {
	public String decimal;
	public String thousands;
	public double[] grouping;
	public String[] currency;
	
	public String dateTime;
	public String date;
	public String time;
	public String[] periods;
	public String[] days;
	public String[] shortDays;
	public String[] months;
	public String[] shortMonths;
	
	public LocaleObject(){
		
	}
}
