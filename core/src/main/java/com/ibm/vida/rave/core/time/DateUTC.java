/*
 * Wraps a native Date so that every local-time getter and setter delegates to its UTC counterpart.
 * Code written against IDate's local methods therefore computes in UTC. getTimezoneOffset returns
 * 0 to match. Day.floor checks for this type so that a floored date stays UTC.
 */
package com.ibm.vida.rave.core.time;

import com.ibm.vida.rave.core.nativeImpl.time.Date;

public class DateUTC implements com.ibm.vida.rave.core.time.IDate {

  /**
   * The only state. Every getter and setter reads or changes this Date, and getDateObject hands it
   * out directly.
   */
  final private Date date;

  /**
   * dat is milliseconds since the epoch and goes straight to the native Date.
   */
  public DateUTC(long dat) {
    super();
    this.date = new Date(dat);
  }

   /**
    * Local getters return UTC fields; for example, getHours gives the UTC hour whatever the host
    * time zone is.
    */
   public int getDate()
   {
      return getUTCDate();
   }

   public int getDay()
   {
      return getUTCDay();
   }

   public int getFullYear()
   {
      return getUTCFullYear();
   }

   public int getHours()
   {
      return getUTCHours();
   }

   public int getMilliseconds()
   {
      return getUTCMilliseconds();
   }

   public int getMinutes()
   {
      return getUTCMinutes();
   }

   public int getMonth()
   {
      return getUTCMonth();
   }

   public int getSeconds()
   {
      return getUTCSeconds();
   }

   /**
    * Zero, which is consistent with the local getters reporting UTC fields.
    */
   @Override
   public int getTimezoneOffset()
   {
       return 0;
   }

   /**
    * Each local setter returns the long that the matching native UTC setter returns.
    */
   @Override
   public long setDate(int day)
   {
       return setUTCDate(day);
   }

   @Override
   public long setFullYear(int year, int month, int day)
   {
       return setUTCFullYear(year, month, day);
   }

   @Override
   public long setHours(int hour, int minute, int second, int millisecond)
   {
       return setUTCHours(hour, minute, second, millisecond);
   }

   @Override
   public long setMilliseconds(int millisecond)
   {
       return setUTCMilliseconds(millisecond);
   }

   @Override
   public long setMinutes(int minute)
   {
       return setUTCMinutes(minute);
   }

   @Override
   public long setSeconds(int second)
   {
       return setUTCSeconds(second);
   }

   @Override
   public long getTime()
   {
       return date.getTime();
   }

   @Override
   public int getUTCDate()
   {
       return date.getUTCDate();
   }

   @Override
   public int getUTCDay()
   {
       return date.getUTCDay();
   }

   @Override
   public int getUTCFullYear()
   {
       return date.getUTCFullYear();
   }

   @Override
   public int getUTCHours()
   {
       return date.getUTCHours();
   }

   @Override
   public int getUTCMilliseconds()
   {
       return date.getUTCMilliseconds();
   }

   @Override
   public int getUTCMinutes()
   {
       return date.getUTCMinutes();
   }

   @Override
   public int getUTCMonth()
   {
       return date.getUTCMonth();
   }

   @Override
   public int getUTCSeconds()
   {
       return date.getUTCSeconds();
   }

   /**
    * The parameter named date shadows the field. The body refers to no field directly, so the
    * shadowing has no effect here.
    */
   @Override
   public long setMonth(int month, int date)
   {
       return setUTCMonth(month, date);
   }

   /**
    * An epoch time is the same in UTC and local time, so setTime passes straight through.
    */
   @Override
   public long setTime(long time)
   {
       return date.setTime(time);
   }

   @Override
   public long setUTCDate(int day)
   {
       return date.setUTCDate(day);
   }

   @Override
   public long setUTCFullYear(int year, int month, int day)
   {
       return date.setUTCFullYear(year, month, day);
   }

   @Override
   public long setUTCHours(int hour, int minute, int second, int millisecond)
   {
       return date.setUTCHours(hour, minute, second, millisecond);
   }

   @Override
   public long setUTCMilliseconds(int millisecond)
   {
       return date.setUTCMilliseconds(millisecond);
   }

   @Override
   public long setUTCMinutes(int minute)
   {
       return date.setUTCMinutes(minute);
   }

   @Override
   public long setUTCMonth(int month, int day)
   {
       return date.setUTCMonth(month, day);
   }

   @Override
   public long setUTCSeconds(int second)
   {
       return date.setUTCSeconds(second);
   }

   @Override
   public String toISOString()
   {
       return date.toISOString();
   }

   @Override
   public String toString()
   {
       return date.toString();
   }

    /**
     * Returns the wrapped Date itself. Its local getters are not redirected to UTC, and changes
     * made through it change this wrapper too.
     */
    @Override
    public IDate getDateObject()
    {
        // This returns the real Date object
        return date;
    }

}
