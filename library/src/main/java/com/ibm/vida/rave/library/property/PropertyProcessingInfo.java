package com.ibm.vida.rave.library.property;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.service.LibraryError;

/**
 * An instance of this class is returned by the {@link PropertyProcessor#processProperties(JSONObject, MessagesRegistry, boolean)}.
 * It will contain a list of {@link PropertyMeta} that were created while processing a JSON object containing property schemas.
 * If validation was performed and any problems were found then the {@code hasInvalidProperties} will indicate that data was invalid,
 * otherwise it will indicate that the schemas are valid.
 */
public final class PropertyProcessingInfo {
    /**
     * Whether any error was encountered while processing the property entry JSON
     */
    public boolean hasInvalidProperties = false;

    /**
     * A list of process {@link PropertyMeta} objects that were created from a JSON object with multiple property schemas entries.
     */
    public final ArrayEx<PropertyMeta> properties = new ArrayEx<PropertyMeta>();
    /**
     * When true, processing stops at the first error and error codes are logged; when false, every
     * entry is still built and the flag is only recorded.
     */
    public final boolean validate;

	LibraryError error;

    /*package*/ PropertyProcessingInfo(boolean validate) {
        this.validate = validate;
    }

    /*package*/ void processError() {
        // The flag only ever goes from false to true and is never reset, so one error marks the
        // whole run.
        hasInvalidProperties = true;
    }
}
