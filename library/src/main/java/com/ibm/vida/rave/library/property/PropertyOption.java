/*
 * Describes one allowed choice for a property: its value, its id and its display label.
 */
package com.ibm.vida.rave.library.property;

public interface PropertyOption<E> {
  public E value();

  public E id();
  
  public String label();
}
