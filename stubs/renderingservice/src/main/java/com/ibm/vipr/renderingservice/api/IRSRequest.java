/*
 * Stand-in (stubs/) for the rendering-service host API type IRSRequest: a request a render may
 * wait for.
 */
package com.ibm.vipr.renderingservice.api;

public interface IRSRequest {
}
