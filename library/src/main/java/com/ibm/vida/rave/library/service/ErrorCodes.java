/*
 * Integer error codes used across the library, grouped by range: property validation from 1, data
 * models from 101, bundle loading from 201, bundle metadata from 300 and imported data from 401.
 * LibraryError uses each code as the key of its message table. ErrorDispatcher.logError takes one
 * of these codes, builds a LibraryError from it and reports it.
 */
package com.ibm.vida.rave.library.service;

/**
 * Values must stay distinct, because LibraryError keys its message table by code, and two
 * constants with one value would share one message.
 */
public class ErrorCodes
{
	/**
	 * Property codes skip 2 and 3, and numbering resumes at 4.
	 */
	public static final int PROPERTY_ERROR = 1;
	public static final int PROPERTY_JSON_PARSE_ERROR = 4;
	public static final int PALETTE_ERROR = 5;
	public static final int PROPERTY_ERROR_NUMERIC_NAN_VALUE = 6;
	public static final int PROPERTY_ERROR_VALUE_DOESNOT_EXIST = 7;
	public static final int PROPERTY_ERROR_VALUE_LESS_THAN_MIN = 8;
	public static final int PROPERTY_ERROR_VALUE_GREATER_THAN_MAX = 9;
	public static final int PROPERTY_ERROR_MIN_IS_NEG = 10;
	public static final int PROPERTY_ERROR_MAX_IS_NEG = 11;
	public static final int PROPERTY_ERROR_MIN_GREATER_THAN_MAX = 12;
	public static final int PROPERTY_ERROR_OPTION_ARRAY_EMPTY = 13;
	public static final int PROPERTY_ERROR_STRING_NOT_UNIQUE = 14;
	public static final int PROPERTY_ERROR_MUST_BE_STRING = 15;
	public static final int PROPERTY_ERROR_MUST_BE_NUMERIC = 16;
	public static final int PROPERTY_ERROR_MUST_BE_BOOLEAN = 17;
	public static final int PROPERTY_ERROR_MUST_BE_ARRAY = 18;
	public static final int PROPERTY_ERROR_MUST_BE_OBJECT = 19;
	public static final int PROPERTY_ERROR_MUST_BE_INTEGER = 20;
	public static final int PROPERTY_ERROR_SIMPLE_ID_NULL = 21;
	public static final int PROPERTY_ERROR_SIMPLE_ID_INVALID = 22;
	public static final int PROPERTY_ERROR_ENTRY_TYPE_INVALID = 23;
	public static final int PROPERTY_ERROR_ENTRY_IS_NULL = 24;
	public static final int PROPERTY_ERROR_ENTRY_TYPE_NOT_OBJECT = 25;
	public static final int PROPERTY_ERROR_ENTRY_TYPE_NOT_STRING = 26;
	public static final int PROPERTY_ERROR_ENTRY_HAS_NO_TYPE = 27;
	public static final int PROPERTY_ERROR_ENTRY_HAS_NO_PROPERTIES = 28;
	public static final int PROPERTY_ERROR_ENTRY_HAS_UNKNOWN_TYPE = 29;
	public static final int PROPERTY_ERROR_DUPLICATE_IDS = 30;
	public static final int PROPERTY_ERROR_MUST_BE_JSON = 31;
	public static final int PROPERTY_ERROR_UNKNOWN_PROPERTY = 32;
	public static final int PROPERTY_ERROR_TRUE_FALSE_NOT_PROVIDED = 33;
	public static final int VALUE_NOT_PART_OF_ENUM = 34;
	public static final int PROPERTY_ERROR_UNMODIFIABLE_PROPERTY = 35;
	public static final int PROPERTY_ERROR_PROPERTY_DOESNOT_EXIST = 36;
	public static final int PROPERTY_ERROR_STRING_DOESNOT_REGEX = 37;
	public static final int PROPERTY_ERROR_UNKNOWN_TYPE = 38;
	public static final int PROPERTY_ERROR_MISSING_DEFAULT = 39;
	public static final int PROPERTY_ERROR_MISSING_DEFAULT_CANNOT_BE_NULL = 40;
	public static final int PROPERTY_ERROR_MISSING_ENUM_ARRAY = 41;
	public static final int PROPERTY_ERROR_INVALID_ENUM = 42;
	public static final int PROPERTY_ERROR_DUPLICATE_ENUM = 43;

	/**
	 * Data model and data binding codes, 101 to 111; a new code in any group also needs a message
	 * added in LibraryError.populateErrorMap to have text for message().
	 */
	public static final int DATAMODEL_ERROR = 101;
	public static final int DATAMODEL_EXTENSION_ERROR = 102;
	public static final int GENERIC_METADATA_ERROR = 103;
	public static final int NO_DATAMODELS_DEFINED = 104;
	public static final int DATAMODEL_NOT_FOUND = 105;
	public static final int DATASET_NOT_FOUND = 106;
	public static final int DATASLOT_NOT_FOUND = 107;
	public static final int ILLEGAL_DATATYPE = 108;
	public static final int MISSING_REQUIRED_SET = 109;
	public static final int MISSING_REQUIRED_SLOT = 110;
	public static final int MISSING_REQUIRED_ENTRYPROPERTY = 111;

	/**
	 * Bundle and configuration loading codes, 201 to 207; the _CONFIG, _MANIFEST and _BOWER
	 * variants each carry their own message in LibraryError.
	 */
	public static final int BUNDLE_LOAD_ERROR = 201;
	public static final int LIBRARY_CONFIG_LOAD_ERROR = 202;
	public static final int NLS_CATALOG_LOAD_ERROR = 203;
	public static final int BUNDLE_CONFIGURATION_ERROR = 204;
	public static final int BUNDLE_LOAD_ERROR_CONFIG = 205;
	public static final int BUNDLE_LOAD_ERROR_MANIFEST = 206;
	public static final int BUNDLE_LOAD_ERROR_BOWER = 207;

	/**
	 * Metadata lookup codes start at 300 rather than 301, unlike the other groups.
	 */
	public static final int GENERIC_METADATA_NOT_FOUND = 300;
	public static final int GENERIC_METADATA_INFO_NOT_FOUND = 301;
	public static final int PREVIEW_METADADA_INVALID_FORMAT = 302;

	/**
	 * Import data codes, 401 to 409; their messages in LibraryError refer to ImportData fields
	 * such as visJSONData, index and dataSetId.
	 */
	public static final int ERROR_REQUIRED_PROPERTY_NULL = 401;
	public static final int ERROR_INDEX_OUT_OF_RANGE = 402;
	public static final int ERROR_BAD_RAVE1_TABLE = 403;
	public static final int ERROR_INVALID_DATASETID = 404;
	public static final int ERROR_INVALID_DATASLOTID = 405;
	public static final int ERROR_INVALID_DATASETTYPE = 406;
	public static final int ERROR_INVALID_LEVELSID = 407;
	public static final int ERROR_INVALID_STACKING = 408;
	/**
	 * Although this code describes a column data type mismatch, its value places it in the 400
	 * range with the import data codes.
	 */
	public static final int MISMATCHED_COLUMN_DATATYPE = 409;


}
