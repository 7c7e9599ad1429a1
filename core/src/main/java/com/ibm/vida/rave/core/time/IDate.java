/*
 * Date operations that the intervals and formatters rely on: local and UTC field getters, epoch
 * time, an ISO string, setters that return a long, and getDateObject.
 */
package com.ibm.vida.rave.core.time;

public interface IDate {
	int getDate();

	int getDay();

	int getFullYear();

	int getHours();

	int getMilliseconds();

	int getMinutes();

	int getMonth();

	int getSeconds();

	long getTime();

	/**
	 * Hour.floor divides this by 60 to get hours, so it is read as minutes.
	 */
	int getTimezoneOffset();

	int getUTCDate();

	int getUTCDay();

	int getUTCFullYear();

	int getUTCHours();

	int getUTCMilliseconds();

	int getUTCMinutes();

	int getUTCMonth();

	int getUTCSeconds();

	String toISOString();

	long setDate(int date);

	long setFullYear(int year, int month, int date);

	long setHours(int hours, int min, int sec, int msec);

	long setMilliseconds(int ms);

	long setMinutes(int min);

	long setMonth(int month, int date);

	long setSeconds(int sec);

	long setTime(long time);

	long setUTCDate(int date);

	long setUTCFullYear(int year, int month, int date);

	long setUTCHours(int hours, int min, int sec, int msec);

	long setUTCMilliseconds(int ms);

	long setUTCMinutes(int min);

	long setUTCMonth(int month, int date);

	long setUTCSeconds(int sec);

	/**
	 * TimeIntervalUTC calls this on each DateUTC result it gets from its delegate before returning
	 * that result.
	 */
	IDate getDateObject();
}
