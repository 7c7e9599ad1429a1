/*
 * Registers the text-flow and font-checker extension factories with Rave's capabilities and
 * remembers the outcome per Rave context, so repeated init() calls in the same context do not
 * register again once both succeeded. The flag lives in the context's data map, and
 * getRegistrationStatus creates and stores it on first access. If either registration reports
 * failure, the flag stays false and the next init() call tries both again.
 */
package com.ibm.vida.rave.ext.text;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;

/**
 * Rave extensions for Text-wrapping/fitting
 */
public class TextExtensions {
    
    private static final String TEXTFLOW_EXTENSION = "textflow";
    private static final String FONTCHECKER_EXTENSION = "fontchecker";
    
    /**
     * Mutable holder stored in the context, so setting its field updates what later lookups see
     * without calling putData again.
     */
    private static class RegistrationStatus {
        boolean registered = false;
    }
    
    @InlineStringConstant
    private static final String EXTENSION_REGISTRATION_STATUS_KEY =
            "TEXTEXTENSIONS_EXTENSION_REGISTRATION_STATUS_KEY";
    
    /**
     * Lazily creates the status holder on first lookup in the current context; later calls return
     * that same object.
     */
    private static RegistrationStatus getRegistrationStatus() {
        RegistrationStatus registrationStatus =
                (RegistrationStatus)
                    RaveContextManager.INSTANCE.getRaveContext()
                        .getData(EXTENSION_REGISTRATION_STATUS_KEY);
        if (registrationStatus == null) {
            registrationStatus = new RegistrationStatus();
            RaveContextManager.INSTANCE.getRaveContext()
                    .putData(EXTENSION_REGISTRATION_STATUS_KEY,
                             registrationStatus);
        }             
        return registrationStatus;
    }
    public static boolean init() {
        RegistrationStatus registrationStatus = getRegistrationStatus();
        if (!registrationStatus.registered) {
            registrationStatus.registered = Rave.capabilities.extension(
                TEXTFLOW_EXTENSION, new ExtensionFactory<TextFlow>() {
                    @Override
                    public TextFlow create() {
                        return new TextFlow();
                    }
                });
            // The &= operator does not short-circuit, so the font checker is still registered even
            // when the text-flow registration returned false.
            registrationStatus.registered &= Rave.capabilities.extension(
                FONTCHECKER_EXTENSION, new ExtensionFactory<FontChecker>() {
                    @Override
                    public FontChecker create() {
                        return new FontChecker();
                    }
                });
        }
        // Returns true only when both registrations reported success in this or an earlier call.
        return registrationStatus.registered;
    }
    
}
