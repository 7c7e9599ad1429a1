/*
 * A DecorationError whose message states that a decoration type is unsupported for a position
 * type. One constructor takes a baseline position type and the other a free-marker position type;
 * the message names the decoration type first.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vida.vizbundles.extensions.decorations.lines.BaseLinePositionTypes;
import com.ibm.vida.vizbundles.extensions.decorations.markers.FreeMarkerPositionTypes;

public class PositionTypeError extends DecorationError {
	private static final long serialVersionUID = 1L;

	public PositionTypeError(final BaseLinePositionTypes _positionType, final String _decorationType) {
		super(String.format("%s unsupported for %s}", _decorationType, _positionType));
	}
	
	public PositionTypeError(final FreeMarkerPositionTypes _positionType, final String _decorationType) {
		super(String.format("%s unsupported for %s}", _decorationType, _positionType));
	}
}
