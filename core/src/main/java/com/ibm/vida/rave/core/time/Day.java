/*
 * Day interval: floor drops the time of day, step adds days through setDate, and number is the
 * zero-based day of the month.
 */
package com.ibm.vida.rave.core.time;

import com.ibm.vida.rave.core.nativeImpl.time.Date;

public class Day extends TimeInterval {

  public static final Day INSTANCE = new Day();
  private Day() {
  }

  @Override
  public IDate floor(final IDate _d)
  {
      // Builds a fixed midnight, as a DateUTC when the input is one, then copies the input's year,
      // month and day over it.
      IDate d = _d instanceof DateUTC ? new DateUTC (Date.UTC( 2000, 0, 1, 0, 0, 0, 0 )) : new Date( 2000, 0, 1, 0, 0, 0, 0 );
      d.setFullYear(_d.getFullYear(), _d.getMonth(), _d.getDate());
     return d;
  }

  @Override
  public void step(IDate date, int step) {
    date.setDate( date.getDate() + step );

  }

  @Override
  public int number(final IDate date) {

    return date.getDate() - 1;
  }

}
