/*
 * Test bundle built from a JSON configuration string. It defines three typed properties with
 * defaults and one data model holding a tabular set and a hierarchy set, whose slot ids the
 * importer tests rely on. Its view throws when drawn, so tests can create controllers and data
 * models but must never draw.
 */
package com.ibm.vida.rave.library.framework;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

/**
 * A bundle initialized from a small configuration: three properties, a tabular and a hierarchy data set. Its view
 * draws nothing (the tests do not render).
 */
final class SmallBundle extends Bundle {

	/**
	 * bar.width allows 0 to 100 with default 10; every hierarchy slot is optional (0..1), so a
	 * leaf may have no children.
	 */
	static final String CONFIGURATION = "{"
			+ "\"genericMeta\": {\"id\": \"small\", \"label\": \"Small\"},"
			+ "\"properties\": {"
			+ "  \"bar.width\": {\"type\": \"numeric\", \"default\": 10, \"min\": 0, \"max\": 100},"
			+ "  \"title.text\": {\"type\": \"string\", \"default\": \"Hello\"},"
			+ "  \"legend.visible\": {\"type\": \"boolean\", \"default\": true}},"
			+ "\"dataModels\": [{\"id\": \"model\", \"dataSets\": ["
			+ "  {\"id\": \"table\", \"type\": \"tabular\", \"dataSlots\": ["
			+ "    {\"id\": \"category\", \"cardinality\": \"1\", \"datatypes\": [\"string\"]},"
			+ "    {\"id\": \"value\", \"cardinality\": \"1\", \"datatypes\": [\"numeric\"]}]},"
			+ "  {\"id\": \"tree\", \"type\": \"hierarchy\", \"dataSlots\": ["
			+ "    {\"id\": \"size\", \"cardinality\": \"0..1\", \"datatypes\": [\"numeric\"]},"
			+ "    {\"id\": \"children\", \"cardinality\": \"0..1\", \"datatypes\": [\"object\"]},"
			+ "    {\"id\": \"key\", \"cardinality\": \"0..1\", \"datatypes\": [\"string\"]}]}]}]"
			+ "}";

	/**
	 * Initialising in the constructor lets create() be called right after construction; a parse
	 * failure is thrown as IOException.
	 */
	SmallBundle() throws java.io.IOException {
		initialize(JSONObject.parse(CONFIGURATION));
	}

	@Override
	protected String getName() {
		return "smallBundle";
	}

	@Override
	protected AbstractView createView(final BundleContext ctx) {
		return new AbstractView(ctx) {
			@Override
			public AsyncDrawOperation draw() {
				// Any test that triggers drawing fails here.
				throw new UnsupportedOperationException("not rendered in these tests");
			}
		};
	}
}
