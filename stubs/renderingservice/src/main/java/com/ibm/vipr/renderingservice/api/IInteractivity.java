/*
 * Stand-in (stubs/) for the rendering-service host API type IInteractivity: the interactions a
 * renderer handles itself (IRenderingService.getInteractivity; null when it leaves them to the
 * host).
 */
package com.ibm.vipr.renderingservice.api;

public interface IInteractivity {
}
