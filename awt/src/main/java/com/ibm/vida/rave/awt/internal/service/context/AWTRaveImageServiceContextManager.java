package com.ibm.vida.rave.awt.internal.service.context;

import com.ibm.vida.rave.core.Configuration;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.context.RaveOperationalMode;
import com.ibm.vida.rave.core.internal.css.CSSStyleSheetManager;
import com.ibm.vida.rave.core.interpolate.Interpolators;
import com.ibm.vida.rave.core.nativeImpl.timer.Timer;
import com.ibm.vida.rave.core.svg.SVG;
import com.ibm.vida.rave.core.util.Namespace;
import com.ibm.vida.rave.render.internal.RendererConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manager for Rave contexts, which replaces static properties with context properties that can be swapped in and whose
 * underlying context properties can be modified.
 * <p>
 * Call {@link #getInstance()} to convert static {@link Rave} references to replaceable Rave references.
 * Then call {@link #createContext()} to create a context which is bound to the current thread.
 */
public final class AWTRaveImageServiceContextManager extends RaveContextManager {

	/**
	 * Identifies a context by the thread it is bound to; equality is identity. usage counts
	 * createContext calls not yet matched by disposeContext.
	 */
	public static final class RaveContextId {

		final Thread thread;
		int usage;

		private RaveContextId(final Thread thread) {
			this.thread = thread;
			usage = 0;
		}
	}

	/** Returns the singleton, installing it on first use. */
	public static AWTRaveImageServiceContextManager getInstance() {
		// Throws unless the mode is IMAGE_SERVICE, so every router call fails fast outside that
		// mode.
		if (RaveOperationalMode.MODE != RaveOperationalMode.IMAGE_SERVICE) {
			throw new IllegalStateException("RaveOperationalMode is not set to IMAGE_SERVICE");
		}

		// The inherited INSTANCE holds some other manager until first use. The class check,
		// repeated under the lock, makes the replacement and the static rewiring happen once.
		if (INSTANCE.getClass() != AWTRaveImageServiceContextManager.class) {
			synchronized (AWTRaveImageServiceContextManager.class) {
				if (INSTANCE.getClass() != AWTRaveImageServiceContextManager.class) {
					INSTANCE = new AWTRaveImageServiceContextManager().initialize();
				}
			}
		}

		return (AWTRaveImageServiceContextManager) INSTANCE;
	}

	private final Map<Thread, AWTRaveImageServiceContext> thread_contexts;
	private final Map<RaveContextId, AWTRaveImageServiceContext> id_contexts;

	private AWTRaveImageServiceContextManager() {
		thread_contexts = new ConcurrentHashMap<>();
		id_contexts = new ConcurrentHashMap<>();
	}

	/** Create a singleton that allows contextual overrides of Rave's major state spaces. */
	private AWTRaveImageServiceContextManager initialize() {

		// Create service context routers
		Configuration.INSTANCE = new ConfigurationContextRouter();
		CSSStyleSheetManager.INSTANCE = new CSSStyleSheetManagerContextRouter();
		Interpolators.INSTANCE = new InterpolatorsContextRouter();
		Namespace.INSTANCE.prefix = new NamespacesContextRouter();
		RendererConfiguration.INSTANCE = new RendererConfigurationContextRouter();
		Timer.INSTANCE = new ServerTimerContextRouter();
		SVG.getInstance().symbolTypes = new SymbolTypesContextRouter();

		// The routers must be installed first, because overwriteRaveReferences copies
		// Timer.INSTANCE, Configuration.INSTANCE and Interpolators.INSTANCE into Rave.
		return overwriteRaveReferences();
	}

	/** Overwrite Rave references. */
	private AWTRaveImageServiceContextManager overwriteRaveReferences() {
		// Rave keeps its own references, which point at the previous singletons until reassigned
		// here.
		Rave.timer = Timer.INSTANCE;
		Rave.configuration = Configuration.INSTANCE;
		Rave.interpolators = Interpolators.INSTANCE;
		Rave.css = new RaveCSSEngineContextRouter();

		return this;
	}

	/** Decrease Rave sharing count and dispose it, if no one uses it anymore. */
	public void disposeContext() {
		final AWTRaveImageServiceContext context = getRaveContext();
		if (context != null) {
			final RaveContextId id = context.getId();
			// Example: two createContext calls give usage 2. The first disposeContext leaves 1 and
			// keeps the context; the second removes it from both maps. With no context bound,
			// nothing happens.
			if (--id.usage == 0) {
				thread_contexts.remove(Thread.currentThread());
				id_contexts.remove(id);
				context.dispose();
			}
		}
	}

	/** Increase Rave sharing count and create it, if it doesn't exist. */
	public AWTRaveImageServiceContext createContext() {
		final Thread t = Thread.currentThread();
		AWTRaveImageServiceContext context = thread_contexts.get(t);

		// Reuses the thread's context if there is one; each call must be matched by one
		// disposeContext.
		if (context == null) {
			final RaveContextId id = new RaveContextId(t);
			context = new AWTRaveImageServiceContext(id);

			thread_contexts.put(t, context);
			id_contexts.put(id, context);
		}

		context.getId().usage++;
		return context;
	}

	/**
	 * Returns the Rave context bound to the current thread, or null if no Rave context is associated with the calling
	 * thread.
	 * 
	 * @return the RaveImageServiceContext object.
	 */
	@Override
	public AWTRaveImageServiceContext getRaveContext() {
		return thread_contexts.get(Thread.currentThread());
	}

	/**
	 * Flush all pending timer events from the current thread's timer.
	 */
	public void flushAllTimerEvents() {
		final AWTRaveImageServiceContext context = getRaveContext();
		if (context != null) {
			context.flushAllTimerEvents();
		}
	}
}
