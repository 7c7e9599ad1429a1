package com.ibm.vida.rave.core.context;

/**
 * The single-point controller for retrieving the RaveContext for this JVM.
 * 
 */
public class RaveContextManager 
{
    /**
     * INSTANCE is not final and the constructor is protected, so a subclass instance can replace
     * it.
     */
    public static volatile RaveContextManager INSTANCE = new RaveContextManager();
    
    protected RaveContextManager(){};
    
    /**
     * The context is static, so every manager, including a replacement, returns the same
     * RaveContext.
     */
    private static final RaveContext context = new RaveContext();
    
    /**
     * Returns the RaveContext for the current running environment.
     * 
     * Note: only a single RaveContext is shared by all managers.
     * 
     * @return The shared RaveContext.
     */
    public RaveContext getRaveContext()
    {
        return context;
    }
}
