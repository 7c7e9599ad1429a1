/*
 * Turns a block of text into per-word counts and installs them as a data set of a data model.
 * importData checks the input and finds the data set descriptor whose id matches dataSetId.
 * countWords then builds one node per distinct word, ignoring case. The node list is stored as the
 * set's data, the set's existing slots are cleared, and new label and size slots are bound to each
 * node's word and count. Bad input is reported through the shared error dispatcher with code 401
 * or 404.
 */
package com.ibm.vida.rave.bundles.wordCloudBundle;

import com.ibm.json.java.JSONArray;
import com.ibm.rave.codegenerator.annotations.JsonObject;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataModelDescriptor;
import com.ibm.vida.rave.library.datamodel.DataSetDescriptor;
import com.ibm.vida.rave.library.datamodel.DataSlotDescriptor;
import com.ibm.vida.rave.library.datamodel.ext.DataImporter;
import com.ibm.vida.rave.library.service.ErrorDispatcher;

public class WordCloudDataImporter implements DataImporter {
	public static final String ERROR_REQUIRED_PROPERTY_NULL = "null ImportData or required ImportData property (dataString or dataSetId)";
	public static final String ERROR_INVALID_DATASETID = "ImportData dataSetId is not valid";
	
	@JsonObject
	public static class ImportData {
		public String dataString;
		/**
		 * Passed to String.split; when null, words are split on single spaces.
		 */
		public String seperatorRegex;
		public String dataSetId;
		/**
		 * Each element is turned into a string and removed from the text before splitting; letters
		 * are removed in both cases.
		 */
		public JSONArray excludedCharacters;
		/**
		 * Each word is skipped if this array holds it as written or in lower case.
		 */
		public JSONArray excludedWords;
	}
	
	@JsonObject
	private static class WordDataNode
	{
		/**
		 * First spelling seen, replaced by the lower-case form once another spelling of the same
		 * word appears.
		 */
		String word;
		int count;
	}
	
	@SwiftMethodOverload(skipParameters=1)
	public boolean importData(DataModel model, Object data)
	{
		if (model == null) {
			return false;
		}
		
		// Callers must pass an ImportData or null; any other type fails the cast.
		ImportData iData = (ImportData) data;
		
		if(iData == null || iData.dataString == null || iData.dataSetId == null)
		{
			reportError(401, null);
			return false;
		}
		
		
		DataModelDescriptor modelDescriptor = model.getDescriptor();
		DataSetDescriptor setDescriptor = null;
		// The first data set with a matching id wins; with none, 404 is reported and the model is
		// left untouched.
		for(DataSetDescriptor dsd : modelDescriptor.dataSets())
		{
			if(iData.dataSetId.equals(dsd.id()))
			{
				setDescriptor = dsd;
				break;
			}
		}
		if(setDescriptor == null)
		{
			reportError(404, null);
			return false;
		}
		
		ArrayEx<WordDataNode> wordDataList = countWords(model, iData, setDescriptor);
		
		// The node list becomes the set's rows before the slots are rebuilt, so the slot functions
		// below receive WordDataNode objects.
		model.setData(iData.dataSetId, wordDataList);
		for (DataSlotDescriptor dsd : setDescriptor.dataSlots()) {
			model.clearDataSlot(iData.dataSetId, dsd.id());
		}
		
		model.setDataSlot(iData.dataSetId, "label", "string", new SingleValueFunction<Object, Object>(){
			@Override
			public Object getValue(Object data)
			{
				WordDataNode word = ((WordDataNode) data);
				return word.word;
			}
		});
		
		model.setDataSlot(iData.dataSetId, "size", "numeric", new SingleValueFunction<Object, Object>(){
			@Override
			public Object getValue(Object data)
			{
				WordDataNode word = ((WordDataNode) data);
				return word.count;
			}
		});
		
		model.clearDataSlot(iData.dataSetId, "color");
		
		return true;
	}
	
	private ArrayEx<WordDataNode> countWords(DataModel model, ImportData iData, DataSetDescriptor setDescriptor)
	{
		String data = iData.dataString;		
		OMap<String, WordDataNode> wordCountMap = new OMap<String, WordDataNode>();
		ArrayEx<WordDataNode> wordDataList = new ArrayEx<WordDataNode>();
		
		// Line breaks and tabs become spaces so the default single-space separator still divides
		// words across lines.
		data = data.replaceAll("(\n|\r|\t)", " ");
		
		if(iData.excludedCharacters != null && iData.excludedCharacters.size() > 0)
		{
			//build regexp for character exclusion
			String excludedCharsRegexp = null;
			// Builds an alternation such as (a|A|\.|7) for the inputs a, '.', 7. Letters add both
			// cases, digits go in as they are, and other characters get a backslash; only the
			// first char decides digit or escape, and empty strings are skipped.
			for(Object objectCharacter : iData.excludedCharacters)
			{
				String character = ObjectConverter.toString(objectCharacter);
				if(character.length() > 0)
				{
					if(excludedCharsRegexp == null)
					{
						excludedCharsRegexp = "(";
					}
					else
					{
						excludedCharsRegexp += "|";
					}
					String lowerCharacter = character.toLowerCase();
					String upperCharacter = character.toUpperCase();
					if(!lowerCharacter.equals(upperCharacter))
					{
						excludedCharsRegexp += lowerCharacter + "|" + upperCharacter;
					}
					else
					{
						if(character.charAt(0) >= '0' && character.charAt(0) <= '9')
						{
							excludedCharsRegexp += character;
						}
						else
						{
							excludedCharsRegexp += "\\" + character;
						}
					}
				}
			}
			
			//no non-empty characters were given, so there is nothing to replace
			if(excludedCharsRegexp != null)
			{
				excludedCharsRegexp += ")";
				data = data.replaceAll(excludedCharsRegexp, "");
			}
		}
		
		String seperator = iData.seperatorRegex;
		if(seperator == null)
		{
			seperator = " ";
		}
		
		
		// Consecutive separators produce empty tokens, which are skipped.
		for(String word : data.split(seperator))
		{
			if(word.length() == 0)
			{
				continue;
			}
			
			String lowerCaseWord = word.toLowerCase();
			if(iData.excludedWords == null || (!iData.excludedWords.contains(lowerCaseWord) && !iData.excludedWords.contains(word)))
			{
				// Counts are keyed by lower case, so 'The' and 'the' share one node; the list
				// keeps the order in which words first appear.
				WordDataNode currentWord = wordCountMap.get(lowerCaseWord);
			
				if(currentWord == null)
				{
					currentWord = new WordDataNode();
					currentWord.word = word;
					currentWord.count = 0;
					wordDataList.add(currentWord);
				}
				else
				{
					// Example: 'The the' first stores 'The' with count 1, then 'the' differs, so
					// the word becomes 'the' and the count reaches 2.
					if(!currentWord.word.equals(word))
					{
						//if we have multiple instances of a word with different casing, pick the lower-case
						currentWord.word = lowerCaseWord;
					}
				}
				
				currentWord.count++;
				wordCountMap.put(lowerCaseWord, currentWord);
			}
		}
		
		return wordDataList;
	}
	
	/**
	 * Both callers pass a null location.
	 */
	private static void reportError(int code, String location) {
		ErrorDispatcher.INSTANCE.logError(code, location);
	}
}
