/*
 * Renders one chart for each run call. It opens a Rave context and an offscreen root, lets the
 * runnable build and style content under that root, then returns the image or any exception to
 * that same runnable. The singleton is built lazily, and its constructor sets the shared
 * operational mode once.
 */
package com.ibm.vida.rave.awt.service;

import com.ibm.vida.rave.awt.internal.service.context.AWTRaveImageServiceContextManager;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.context.RaveOperationalMode;

public class AWTRaveImageService {
	
	/**
	 * Volatile so that the double-checked lock in getInstance publishes a fully built instance.
	 */
	private static volatile AWTRaveImageService INSTANCE;
	
	private AWTRaveImageService() {
		RaveOperationalMode.MODE = 1;
	}
	public static AWTRaveImageService getInstance() {
		if (INSTANCE == null) {
			synchronized (AWTRaveImageService.class) {
				if (INSTANCE == null) {
					INSTANCE = new AWTRaveImageService();					
				}
			}
		}
		return INSTANCE;
	}
	
	public void run(AWTRaveImageServiceRunnable vizRunnable, String rootId) {
		AWTRaveImageServiceRootProvider rootProvider = null;
		try {
			AWTRaveImageServiceContextManager.getInstance().createContext();
			rootProvider = new AWTRaveImageServiceRootProvider(rootId, vizRunnable.getWidth(), vizRunnable.getHeight());
			String css = vizRunnable.css();
			if (css != null && css.length() > 0) {
				Rave.css.importCSS(css);
			}
			vizRunnable.create(Rave.select("#" + rootId));
			// Timer events are flushed before capture so that updates they drive reach the image.
			AWTRaveImageServiceContextManager.getInstance().flushAllTimerEvents();
			rootProvider.createImage(vizRunnable);
		} catch (Exception ex) {				
			vizRunnable.setException(ex);
		} finally {			
			if (rootProvider != null) {
				rootProvider.dispose();
			}
			AWTRaveImageServiceContextManager.getInstance().disposeContext();
		}
		
	}

}
