package com.ibm.vida.rave.awt.internal.service.context;

/**
 * Marker interface for the context routers.
 */
interface AWTRaveImageServiceContextRouter {
}
