/*
 * Serves as the static entry point of the library: it exposes shared services, forwards error
 * reporting to the error dispatcher, keeps a registry of data importers and produces generated
 * ids. The importer map and the id counter live in a LibraryData object stored in the current
 * RaveContext under a fixed key, created lazily on first access, so each context has its own
 * registry and counter. Importer lookups, registrations and id requests all go through
 * getLibraryData, so they act on whichever context the manager reports at call time.
 */
package com.ibm.vida.rave.library;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.library.datamodel.ext.DataImporter;
import com.ibm.vida.rave.library.datamodel.ext.Rave1HierarchyImporter;
import com.ibm.vida.rave.library.datamodel.ext.Rave1TableImporter;
import com.ibm.vida.rave.library.palette.internal.PaletteManager;
import com.ibm.vida.rave.library.service.BundleService;
import com.ibm.vida.rave.library.service.ErrorDispatcher;
import com.ibm.vida.rave.library.service.LibraryError;
import com.ibm.vida.rave.library.service.LibraryExtensionService;

public final class Library {

    private Library() {}

    @InlineStringConstant
    private static final String LIBRARY_DATA_KEY = "LIBRARY_DATA_KEY";

    /*
     * Library state kept in the RaveContext.
     */
    private static class LibraryData {
        /**
         * Incremented by _generateId; it starts at 0, so the first id generated in a context
         * carries 0.
         */
        long idCounter = 0;
        final OMap<String, DataImporter> _dataImporters;

        private LibraryData() {
            // Every new context starts with the two built-in Rave1 importers, under the keys
            // "rave1" and "rave1hierarchy".
            _dataImporters = buildImporterMap();
        }
    }

    private static LibraryData getLibraryData() {
        // Must always get the latest RaveContext from the context manager
        LibraryData libraryData = (LibraryData) RaveContextManager.INSTANCE.getRaveContext().getData(LIBRARY_DATA_KEY);
        // Null means this context has no library state yet, so a fresh LibraryData is created and
        // stored; later calls in the same context reuse it.
        if (libraryData == null) {
            libraryData = new LibraryData();
            RaveContextManager.INSTANCE.getRaveContext().putData(LIBRARY_DATA_KEY, libraryData);
        }

        return libraryData;
    }

    public final static BundleService bundle = BundleService.INSTANCE;
    public final static LibraryExtensionService extensions = LibraryExtensionService.INSTANCE;
    public final static PaletteManager palettes = new PaletteManager();

    // ------------ ERROR HANDLING --------------------------------------------------------------------

    public static final void logError(int errorID) {
        ErrorDispatcher.INSTANCE.logError(errorID);
    }

    public static final void logError(int errorID, String extra) {
        ErrorDispatcher.INSTANCE.logError(errorID, extra);
    }

    public static final void logError(int errorID, String extra, String fmtOverride) {
        ErrorDispatcher.INSTANCE.logError(errorID, extra, fmtOverride);
    }

    // ---------------- IMPORTERS -----------------------------------------------------

    private final static String RAVE1_TABULAR_IMPORTER_KEY = "rave1";
    private final static String RAVE1_HIERARCHY_IMPORTER_KEY = "rave1hierarchy";

    public static DataImporter getDataImporter(String key) {
        return getLibraryData()._dataImporters.get(key);
    }

    public static void registerDataImporter(String key, DataImporter importer) {
        // Registration only affects the current context's map; an importer registered while
        // another context was current is not found here.
        getLibraryData()._dataImporters.put(key, importer);
    }

    public static void onError(LibraryError.ReportError errorReporter) {
        ErrorDispatcher.INSTANCE.setReporter(errorReporter);
    }

    public static void error(LibraryError libraryError) {
        ErrorDispatcher.INSTANCE.error(libraryError);
    }

    /**
     * Builds the map of built-in Rave1 data importers.
     */
    private static OMap<String, DataImporter> buildImporterMap() {
        OMap<String, DataImporter> importers = new OMap<String, DataImporter>();
        importers.put(RAVE1_TABULAR_IMPORTER_KEY, new Rave1TableImporter());
        importers.put(RAVE1_HIERARCHY_IMPORTER_KEY, new Rave1HierarchyImporter());

        return importers;
    }

    /**
     * For internal use by the framework. Users should not call this directly.
     */
    public static final String _generateId() {
        // Post-increment returns the old value: with the counter at 4 this yields "_raveLibId_4_"
        // and leaves 5 stored. Two contexts both start at 0, so ids from different contexts can
        // repeat.
        long idCounter = getLibraryData().idCounter++;
        return "_raveLibId_" + idCounter + "_";
    }

}
