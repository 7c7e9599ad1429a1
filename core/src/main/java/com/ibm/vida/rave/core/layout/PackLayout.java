package com.ibm.vida.rave.core.layout;

/**
 * The pack layout handed out by {@code Rave.layout.pack()}.
 */
public final class PackLayout extends AbstractPackLayout<PackLayout> {
}
