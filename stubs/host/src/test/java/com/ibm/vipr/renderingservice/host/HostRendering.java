/*
 * What the renderer tests share: rendering a renderer through the host stand-in from its example data
 * and reading the image map.
 */
package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.vipr.renderingservice.api.IRSImageMapEntry;
import com.ibm.vipr.renderingservice.api.IRSPoint;
import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class HostRendering {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	private HostRendering() {
	}

	/** @return the example data of the renderer, from the module folder (stubs/host) or the repository root */
	static Path exampleData(final String _shortName) {
		final Path fromModule = Paths.get("../../examples/data/renderers/" + _shortName + ".csv");
		return fromModule.toFile().exists() ? fromModule : Paths.get("examples/data/renderers/" + _shortName + ".csv");
	}

	/** Renders the renderer from its example data at 640x480 and checks the image is that size and not blank. */
	static IRSVisualizationImage render(final String _shortName, final Map<String, String> _properties) throws Exception {
		return render(_shortName, exampleData(_shortName), _properties, null);
	}

	/** As render(_shortName, _properties), from that data, decorated as the decorations file says (null: none). */
	static IRSVisualizationImage render(final String _shortName, final Path _data, final Map<String, String> _properties,
			final Path _decorations) throws Exception {
		final IRSVisualizationImage result = new RaveHost(_shortName, _data, _properties, _decorations)
			.renderImage(640, 480);
		final BufferedImage image = (BufferedImage) result.getImageData();
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());
		assertFalse("image not blank", isBlank(image));
		return result;
	}

	/** @return the image map entries of that type and sub-type, each as its data (e.g. "categories=A values=10"), sorted */
	static List<String> data(final IRSVisualizationImage _result, final String _type, final String _subType) {
		return _result.getImageMap().stream().filter(e -> e.getType().equals(_type) && e.getSubType().equals(_subType))
			.map(RaveHost::captions).sorted().collect(Collectors.toList());
	}

	/** @return the first image map entry of an element with that data (e.g. "categories=A values=10") */
	static IRSImageMapEntry element(final IRSVisualizationImage _result, final String _data) {
		return _result.getImageMap().stream().filter(e -> e.getType().equals("element") && RaveHost.captions(e).equals(_data))
			.findFirst().get();
	}

	/** @return the centre (mean) of the outline points */
	static double[] centre(final List<IRSPoint> _points) {
		double x = 0, y = 0;
		for (final IRSPoint point : _points) {
			x += point.getX() / _points.size();
			y += point.getY() / _points.size();
		}
		return new double[] { x, y };
	}

	static boolean isBlank(final BufferedImage _image) {
		final int first = _image.getRGB(0, 0);
		for (int y = 0; y < _image.getHeight(); y++) {
			for (int x = 0; x < _image.getWidth(); x++) {
				if (_image.getRGB(x, y) != first)
					return false;
			}
		}
		return true;
	}
}
