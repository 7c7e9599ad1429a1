/*
 * Builds a node list and link array for a force layout from two JSON arrays. Each JSON node
 * becomes a ForceNode that keeps the JSON as data, has its position written back as "index", and
 * may take preset x, y, px and py. Links then resolve their ends to those nodes, so nodes must be
 * built first.
 */
package com.ibm.vida.rave.core.layout.force;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.List;

public final class ForceData {
	public final List<ForceNode> nodes;
	public final ForceLink[] links;

	private ForceData(List<ForceNode> nodes, ForceLink[] links) {
		this.nodes = nodes;
		this.links = links;
	}

	public static ForceData fromJSON(JSONArray jnodes, JSONArray jlinks) {
		final int n = jnodes.size();
		final int m = jlinks.size();
		final List<ForceNode> nodes = new ArrayEx<ForceNode>();
		final ForceLink[] links = new ForceLink[m];

		Number
			x, y,
			px, py;

		ForceNode node;
		for (int i = 0; i < n; i++) {
			node = new ForceNode();
			nodes.add(i, node);
			final JSONObject jnode = (JSONObject)jnodes.get(i);
			node.data = jnode;
			node.index = i;
			// Writing the index into the JSON object lets a link that names this same object as an
			// end find the node through "index" below.
			jnode.put("index", i);
			
			// Optional initial positions
			if ((x = (Number)jnode.get("x")) != null) {
				node.x = ObjectConverter.asDouble(x);
			}
			if ((y = (Number)jnode.get("y")) != null) {
				node.y = ObjectConverter.asDouble(y);
			}
			if ((px = (Number)jnode.get("px")) != null) {
				node.px = ObjectConverter.asDouble(px);
			}
			if ((py = (Number)jnode.get("py")) != null) {
				node.py = ObjectConverter.asDouble(py);
			}
		}
		
		Object
			source,
			target;
		
		ForceLink link;

		// Allow input files to specify the [source, target] nodes either as object, or the numeric index into another array.
		for (int i = 0; i < m; i++) {
			link = new ForceLink();
			links[i] = link;
			final JSONObject jlink = (JSONObject)jlinks.get(i);
			link.data = jlink;
			source = jlink.get("source");
			target = jlink.get("target");
			// A numeric end is an index into nodes, so source 2 picks the third node. Any other
			// end must be a node JSON object that already has "index".
			if (Lang.isNumber(source)) {
				link.source = nodes.get(ObjectConverter.toInt(source));
			} else {
				link.source = nodes.get(ObjectConverter.toInt(((JSONObject)source).get("index")));
			}
			if (Lang.isNumber(target)) {
				link.target = nodes.get(ObjectConverter.toInt(target));
			} else {
				link.target = nodes.get(ObjectConverter.toInt(((JSONObject)target).get("index")));
			}
			
			// Weight counts the link ends at each node, so a link from a node to itself adds 2.
			link.source.weight ++;
			link.target.weight ++;
		}
		
		return new ForceData(nodes, links);
	}
}
