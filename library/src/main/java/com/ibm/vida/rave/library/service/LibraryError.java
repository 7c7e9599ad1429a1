/*
 * Builds error records that pair a numeric code from ErrorCodes with a message from a static
 * table, plus an optional location and bundle name. The table is filled once, when the class is
 * initialized, and each constructor call reads its message from it, so an error's message is fixed
 * when the error is created. The create overloads are the only way to build one, and
 * ErrorDispatcher.logError calls them before handing the result to a ReportError callback. After
 * creation, only the bundle name can change.
 */
package com.ibm.vida.rave.library.service;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.internal.collections.OMap;

public class LibraryError
{
	private final int errorCode;
	private final String errorMessage;
	private final String errorLocation;
	/**
	 * Not final like the other fields, because setBundlename can replace it after the error is
	 * built.
	 */
	private String bundlename;

	/**
	 * Shared by all instances and built by populateErrorMap during static initialization, before
	 * any create call can reach the constructor.
	 */
	private static OMap<Integer, String> errorMap = populateErrorMap();

	/**
	 * For example, code 106 (DATASET_NOT_FOUND) gets the message "Data set not found"; location
	 * and bundleName are kept exactly as passed, including null.
	 */
	private LibraryError(final int code, final String location, final String bundleName)
	{
		errorCode = code;
		errorMessage = errorMap.get(code);
		errorLocation = location; 
		bundlename = bundleName;
	}

	/**
	 * Builds an error from a code alone; location() and getBundlename() then return null.
	 */
	public static LibraryError create(final int code)
	{
		final LibraryError error = new LibraryError(code, null, null);
		return error;
	}

	/**
	 * Same as the code-only form but also records where the error arose; the bundle name stays
	 * null until setBundlename is called.
	 */
	public static LibraryError create(final int code, final String location)
	{
		final LibraryError error = new LibraryError(code, location, null);
		return error;
	}
	/**
	 * Full form, used by the three-argument ErrorDispatcher.logError; for example,
	 * create(ErrorCodes.BUNDLE_LOAD_ERROR_MANIFEST, loc, name) gives code 206 with the message
	 * "Manifest not available for this bundle".
	 */
	public static LibraryError create(final int code, final String location, final String bundleName)
	{
		final LibraryError error = new LibraryError(code, location, bundleName);
		return error;
	}

	/**
	 * Maps each code from ErrorCodes to its readable message, and the result becomes the static
	 * errorMap. Entries are not in numeric order, so find a code by its constant rather than by
	 * its position here.
	 */
	private static OMap<Integer,String> populateErrorMap()
	{
		final OMap<Integer,String> errorMap = new OMap<Integer,String>();
	
		errorMap.put(ErrorCodes.GENERIC_METADATA_NOT_FOUND, "No metadata about the bundle could be found in the json file.");
		errorMap.put(ErrorCodes.GENERIC_METADATA_INFO_NOT_FOUND, "The specified info does not exist");
		errorMap.put(ErrorCodes.PREVIEW_METADADA_INVALID_FORMAT, "Preview format is not supported. It is either svg or img");
		errorMap.put(ErrorCodes.BUNDLE_LOAD_ERROR, "Unable to load bundle");
		errorMap.put(ErrorCodes.BUNDLE_LOAD_ERROR_MANIFEST, "Manifest not available for this bundle");
		errorMap.put(ErrorCodes.BUNDLE_LOAD_ERROR_BOWER, "Bower not available for this bundle");
		errorMap.put(ErrorCodes.BUNDLE_CONFIGURATION_ERROR, "Requested configuration ID not available for this bundle");

		

		// Some of these messages name the operation that reports them, such as "PaletteSet add",
		// instead of describing the problem.
		errorMap.put(ErrorCodes.PROPERTY_JSON_PARSE_ERROR, "PropertyNativeUtils parse");
		errorMap.put(ErrorCodes.PALETTE_ERROR, "Palettes must have a unique id with at least 1 character. PaletteSet add");
		errorMap.put(ErrorCodes.BUNDLE_LOAD_ERROR_CONFIG, "Configuration file load error ");
		errorMap.put(ErrorCodes.DATAMODEL_ERROR, "Data model Error");
		errorMap.put(ErrorCodes.NLS_CATALOG_LOAD_ERROR, "NLS catalog file load error ");

		// PROPERTY_ERROR holds the general property message; the specific property codes 6 to 43
		// get their own entries further down.
		errorMap.put(ErrorCodes.PROPERTY_ERROR, "A property error has occurred.");

		errorMap.put(ErrorCodes.NO_DATAMODELS_DEFINED, "No datamodels defined");
		errorMap.put(ErrorCodes.DATAMODEL_NOT_FOUND, "Data model not found");
		errorMap.put(ErrorCodes.DATASET_NOT_FOUND, "Data set not found");
		errorMap.put(ErrorCodes.DATASLOT_NOT_FOUND, "Data slot not found");
		errorMap.put(ErrorCodes.ILLEGAL_DATATYPE, "Accessor is not of a type allowed for the data slot");
		errorMap.put(ErrorCodes.MISMATCHED_COLUMN_DATATYPE, "Mismatched data type");
		errorMap.put(ErrorCodes.MISSING_REQUIRED_SET, "No data has been assigned to a required data set");
		errorMap.put(ErrorCodes.MISSING_REQUIRED_SLOT, "No accessor has been assigned to a required data slot");

		// Import data messages for codes 401 to 408; code 409 is registered with the data model
		// entries above.
		errorMap.put(ErrorCodes.ERROR_REQUIRED_PROPERTY_NULL, "Missing ImportData or required ImportData property (visJSONData, index, dataSetId), or JSON parse error. Please check input data.");
		errorMap.put(ErrorCodes.ERROR_INDEX_OUT_OF_RANGE, "ImportData index out of range");
		errorMap.put(ErrorCodes.ERROR_BAD_RAVE1_TABLE, "selected table is null or has no fields");
		errorMap.put(ErrorCodes.ERROR_INVALID_DATASETID, "ImportData dataSetId is not valid");
		errorMap.put(ErrorCodes.ERROR_INVALID_DATASLOTID, "map has an invalid data slot ID");
		errorMap.put(ErrorCodes.ERROR_INVALID_DATASETTYPE, "ImportData dataSetId is not of the correct type (tabular or hierarchical)");
		errorMap.put(ErrorCodes.ERROR_INVALID_LEVELSID, "ImportData levels uses an ID which is not a field ID");
		errorMap.put(ErrorCodes.ERROR_INVALID_STACKING, "Stacking isn't allowed");


		// Property validation messages in code order, from 6 through 43, with one entry for each
		// constant.
		errorMap.put(ErrorCodes.PROPERTY_ERROR_NUMERIC_NAN_VALUE, "The numeric value given is NaN");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_VALUE_DOESNOT_EXIST, "The value given does not exist in the specified list");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_VALUE_LESS_THAN_MIN, "The value given is less than the minimum specified");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_VALUE_GREATER_THAN_MAX, "The value given is greater than the maximum specified");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_MIN_IS_NEG, "value of minimum is negative");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_MAX_IS_NEG, "value of maximum is negative");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_MIN_GREATER_THAN_MAX, "The minmum value is greater than the maximum value");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_OPTION_ARRAY_EMPTY, "Options array is empty.");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_STRING_NOT_UNIQUE, "Option array for string property are not unique.");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_MUST_BE_STRING, "The property must be string.");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_MUST_BE_NUMERIC, "The property must be numeric.");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_MUST_BE_BOOLEAN, "The property must be boolean.");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_MUST_BE_ARRAY, "The property must be an array.");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_MUST_BE_OBJECT, "The property must be an object.");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_MUST_BE_INTEGER, "The value must be an integer.");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_SIMPLE_ID_NULL, "Property simple id is null");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_SIMPLE_ID_INVALID, "Property simple id is invalid");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_ENTRY_TYPE_INVALID, "Property entry type is invalid");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_ENTRY_IS_NULL, "Property entry is null");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_ENTRY_TYPE_NOT_OBJECT, "Property entry type is not an object");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_ENTRY_TYPE_NOT_STRING, "Property entry type is not a string");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_ENTRY_HAS_NO_TYPE, "Property entry has no type");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_ENTRY_HAS_NO_PROPERTIES, "Property entry has no properties");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_ENTRY_HAS_UNKNOWN_TYPE, "Property entry has unknown type");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_DUPLICATE_IDS, "Found duplicate property entries with the same id but of different types");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_MUST_BE_JSON, "value being set is not a JSON object");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_UNKNOWN_PROPERTY, "value object has an unknown property");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_TRUE_FALSE_NOT_PROVIDED, "Both the true and false label must be provided");
		errorMap.put(ErrorCodes.VALUE_NOT_PART_OF_ENUM, "Value is not part of enum.");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_UNMODIFIABLE_PROPERTY, "Can't change value of unmodifiable property");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_PROPERTY_DOESNOT_EXIST, "A property in value object does not exist.");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_STRING_DOESNOT_REGEX, "String does not match regular expression");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_UNKNOWN_TYPE, "Can not set value for unknown type");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_MISSING_DEFAULT, "A required property has no default value");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_MISSING_DEFAULT_CANNOT_BE_NULL, "Can't set a required property with no default to null");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_MISSING_ENUM_ARRAY, "Missing enum options array");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_INVALID_ENUM, "Invalid Enum. Entry: missing enum/enumLabel");
		errorMap.put(ErrorCodes.PROPERTY_ERROR_DUPLICATE_ENUM, "Duplicate enum value");

		// The local variable hides the static field of the same name; the static field is set from
		// this return value.
		return errorMap;
	}

	public int code()
	{
		return errorCode;
	}
	/**
	 * Returns the message chosen from the table at construction; it is not built from the location
	 * or the bundle name.
	 */
	public String message()
	{
		return errorMessage;
	}

	/**
	 * Lets a caller attach a bundle name after creation, such as for errors built with the shorter
	 * create forms.
	 */
	public void setBundlename(final String bundleName)
	{
		bundlename = bundleName;
	}

	public String getBundlename()
	{
		return bundlename;
	}

	/**
	 * Returns the location passed to create, or null for the code-only form.
	 */
	public String location()
	{
		return errorLocation;
	}

	/**
	 * Callback that receives each error passed to ErrorDispatcher.error; it has one abstract
	 * method, so a lambda can implement it.
	 */
	@FunctionClass("error")
	public interface ReportError
	{
		void error(final LibraryError error);
	}
}
