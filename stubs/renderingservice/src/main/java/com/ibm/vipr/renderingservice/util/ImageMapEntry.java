/*
 * Stand-in (stubs/) for the rendering-service host API type ImageMapEntry: an IRSImageMapEntry
 * value.
 */
package com.ibm.vipr.renderingservice.util;

import com.ibm.vipr.renderingservice.api.IRSImageMapEntry;
import com.ibm.vipr.renderingservice.api.IRSPoint;
import com.ibm.vipr.renderingservice.data.IRSDataNode;

import java.util.List;

public class ImageMapEntry implements IRSImageMapEntry {

	private final String type;
	private final String subType;
	private final List<IRSDataNode> data;
	private final List<IRSPoint> points;

	public ImageMapEntry(final String _type, final String _subType, final List<IRSDataNode> _data, final List<IRSPoint> _points) {
		type = _type;
		subType = _subType;
		data = _data;
		points = _points;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getSubType() {
		return subType;
	}

	@Override
	public List<IRSDataNode> getData() {
		return data;
	}

	@Override
	public List<IRSPoint> getPoints() {
		return points;
	}

	@Override
	public String toString() {
		return type + "/" + subType + " points=" + points + (data == null ? "" : " data=" + data.size());
	}
}
