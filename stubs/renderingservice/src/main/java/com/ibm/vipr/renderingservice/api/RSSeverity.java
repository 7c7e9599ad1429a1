/*
 * Stand-in (stubs/) for the rendering-service host API type RSSeverity: the severity of a
 * notification a renderer sends to its host (IRSHostAPI.notify).
 */
package com.ibm.vipr.renderingservice.api;

public enum RSSeverity {
	Info,
	Warning
}
