package com.ibm.vida.rave.core.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of a Rave environment: data kept by key for the services that must not be shared
 * between contexts (registries, the current event, transitions, ...).
 * {@link RaveContextManager} hands out the context in use.
 */
public class RaveContext {

    /**
     * Synchronized because every thread may use this context. Single calls are atomic, but a get
     * followed by a put is not.
     */
    private final Map<String, Object> data = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Returns the data stored under the key.
     *
     * @param key the key
     * @return the data, or null if there is none
     */
    public Object getData(String key) {
        return data.get(key);
    }

    /**
     * Stores data under the key, replacing what was there.
     *
     * @param key the key
     * @param value the data
     */
    public void putData(String key, Object value) {
        data.put(key, value);
    }

    /**
     * Removes the data stored under the key.
     *
     * @param key the key
     */
    public void removeData(String key) {
        data.remove(key);
    }

    /**
     * Tells whether the calling thread may use this context. This context is shared by every thread.
     *
     * @return true
     */
    public boolean isValidThread() {
        return true;
    }

    /**
     * Returns the identity of this context; a plain context is its own identity.
     *
     * @return the identity
     */
    public Object getId() {
        // Callers compare contexts through this id. Subclasses may return another object.
        return this;
    }
}
