/*
 * Four chart sides an axis can sit on, each with a lowercase string from value().
 */
package com.ibm.vida.vizbundles.common;

public enum Orientation {
    Bottom("bottom"), Top("top"), Left("left"), Right("right");

    private String position;

    Orientation(String orientation) {
        position = orientation;
    }

    public String value() {
        return position;
    }
}
