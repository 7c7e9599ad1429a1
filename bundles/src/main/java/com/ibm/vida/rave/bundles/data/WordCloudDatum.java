/*
 * Adapts a word cloud node to BundleDatum by returning the node's data as the source row, either
 * alone or in a new one-element list. _node must be set first.
 */
package com.ibm.vida.rave.bundles.data;

import com.ibm.vida.rave.bundles.components.wordcloud.WordCloudDataNode;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.library.framework.internal.BundleDatum;

import java.util.List;

public class WordCloudDatum implements BundleDatum {
	public WordCloudDataNode _node;
	
	@Override
	public Object originalData() {
		return _node.data;
	}
	
	@Override
	public List<Object> originalDataList() {
		ArrayEx<Object> list = new ArrayEx<Object>();
		
		list.add(_node.data);
		
		return list;
	}
}
