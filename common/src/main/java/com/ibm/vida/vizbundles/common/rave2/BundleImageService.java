/*
 * Wraps a render notification so that, when rendering completes, it captures the image from a
 * RootProvider and attaches an image map of its hit regions. A completion that does not already
 * carry a visualization image triggers createImage. createImage flushes pending timer events, asks
 * the root for an image, then builds the image map through ImageMap. Each scene item whose type
 * converts is turned into an entry with a type/subtype pair, its outline points and its data
 * nodes. The image and its entries go to the wrapped notification as a "visualizationImage"
 * completion, while failures and errors pass straight through.
 */
package com.ibm.vida.vizbundles.common.rave2;

import com.ibm.vida.rave.awt.internal.service.context.AWTRaveImageServiceContextManager;
import com.ibm.vida.rave.core.geom.PointStruct;
import com.ibm.vida.rave.library.ext.imagemap.ImageMap;
import com.ibm.vida.rave.library.ext.imagemap.ImageMapArguments;
import com.ibm.vida.rave.library.ext.imagemap.ImageMapCallback;
import com.ibm.vida.rave.library.ext.imagemap.ImageMapResult;
import com.ibm.vida.rave.library.ext.imagemap.ImageMapSceneItem;
import com.ibm.vida.rave.library.framework.internal.OrdinalCoordinateScaleDatum;
import com.ibm.vida.rave.render.internal.nodes.RootProvider;
import com.ibm.vida.vizbundles.common.rave2bundle.HierarchyNodeDatum;
import com.ibm.vipr.renderingservice.api.IRSImageMapEntry;
import com.ibm.vipr.renderingservice.api.IRSPoint;
import com.ibm.vipr.renderingservice.api.IRSRenderNotification;
import com.ibm.vipr.renderingservice.api.IRSRequest;
import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;
import com.ibm.vipr.renderingservice.data.IRSDataNode;
import com.ibm.vipr.renderingservice.util.ImageMapEntry;
import com.ibm.vipr.renderingservice.util.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BundleImageService implements IRSRenderNotification {

	private final RootProvider root;
	private final IRSRenderNotification notification;

	/**
	 * Root may be null, in which case createImage reports an error instead of rendering.
	 */
	public BundleImageService(RootProvider root, IRSRenderNotification notification) {
		this.root = root;
		this.notification = notification;
	}

	@Override
	public void complete() {
		createImage(notification);
	}

	@Override
	public void complete(String id, Object data) {
		// Only a completion that already carries an image is forwarded as is. Any other
		// completion, including one with this id but a different payload, starts image capture.
		if (id.equals("visualizationImage") && data instanceof IRSVisualizationImage)
			notification.complete(id, data);
		else
			createImage(notification);
	}

	@Override
	public void fail(String id, String message, Object data) {
		notification.fail(id, message, data);
	}

	@Override
	public void error(Throwable t) {
		notification.error(t);
	}

	/**
	 * Progress updates are dropped rather than forwarded to the wrapped notification.
	 */
	public void progress(double progress, String id, String message) {
	}

	public boolean waitingFor(IRSRequest request) {
		return false;
	}

	/**
	 * The notification passed in, not the field, receives the resulting image or the error.
	 */
	public void createImage(IRSRenderNotification notification) {
		// Processes pending timer events first so the captured image reflects their effects.
		AWTRaveImageServiceContextManager.getInstance().flushAllTimerEvents();
		if (root != null)
			root.createImage(image -> createImageMap(image, notification));
		else
			notification
					.error(new Exception("Cannot generically create an image without a RootProvider instance"));
	}

	private void createImageMap(Object image, IRSRenderNotification notification) {
		// The arguments target the root's scene, and the wildcard types below limit the map to
		// element, legend and axis items.
		ImageMapArguments args = ImageMap.INSTANCE.makeArguments(root.getRoot());
		args.types.add("element-*");
		args.types.add("legend-*");
		args.types.add("axis-*");
		args.flattenPixels = 4.0;
		args.outlinePixels = 1.0;
		args.expandPixels = 1.0;
		ImageMap im = ImageMap.INSTANCE;
		im.createImageMap(args, new ImageMapCallback() {

			@Override
			public void ready(ImageMapResult result) {
				List<IRSImageMapEntry> imageMap = new ArrayList<IRSImageMapEntry>(result.sceneItems().size());
				ItemTypesHelper types = new ItemTypesHelper();
				for (ImageMapSceneItem sceneItem : result.sceneItems()) {
					// convert fills the helper's type and subType fields, which are read here
					// before the next call overwrites them. Items whose type or subtype comes out
					// empty are skipped.
					if (types.convert(sceneItem.type())) {
						List<IRSPoint> points = convertPoints(sceneItem.points());
						List<IRSDataNode> data = convertData(sceneItem.data());
						imageMap.add(new ImageMapEntry(types.type, types.subType, data, points));
					}
				}
				// The image handed over by root.createImage is returned together with the entries
				// built above.
				notification.complete("visualizationImage", new IRSVisualizationImage() {

					@Override
					public Object getImageData() {
						return image;
					}

					@Override
					public List<IRSImageMapEntry> getImageMap() {
						return imageMap;
					}
				});
			}

			private List<IRSPoint> convertPoints(List<PointStruct> points) {
				List<IRSPoint> result = new ArrayList<IRSPoint>(points.size());
				for (PointStruct p : points)
					result.add(new Point(p.x, p.y));
				return result;
			}

			@SuppressWarnings("unchecked")
			private List<IRSDataNode> convertData(Object data) {
				List<Object> objList = null;
				if (data instanceof List<?>)
					objList = (List<Object>) data;
				else if (data instanceof OrdinalCoordinateScaleDatum)
					objList = ((OrdinalCoordinateScaleDatum) data).originalDataList();
				else if (data instanceof IRSDataNode) // a renderer's own element bound to its data point
					objList = List.of(data);
				if (objList == null)
					return null;
				List<IRSDataNode> result = new ArrayList<IRSDataNode>(objList.size());
				// Elements that are neither data nodes nor hierarchy datums with data are dropped,
				// so the result can be shorter than the input. For example, a list of two nodes
				// and one string yields two nodes.
				for (Object obj : objList) {
					if (obj instanceof IRSDataNode)
						result.add((IRSDataNode) obj);
					else if (obj instanceof HierarchyNodeDatum && ((HierarchyNodeDatum) obj).getData() != null)
						result.addAll(Arrays.asList(((HierarchyNodeDatum) obj).getData())); // a hierarchy row's data points
				}
				return result;
			}
		});
	}

	/**
	 * One instance is reused for all scene items of an image map, so its fields hold only the last
	 * conversion.
	 */
	private class ItemTypesHelper {
		public String type;
		public String subType;

		public ItemTypesHelper() {
		}

		/**
		 * Converts the type of the input "type" parameter
		 * and returns true if the function was able to convert 
		 * the provided "type" into 
		 * the rave2 types to type/subtype values 
		 * required by the API. Returns
		 * false otherwise.
		 * 
		 * Currently, rave2 types are named 
		 * as type-subtype pairs with a hyphen separating them.
		 * 
		 * @param rave2Type Rave2 type
		 * @return true if type was converted; false otherwise
		 */
		public boolean convert(String rave2Type) {
			// Three known types get fixed mappings, and any other type is split at its first
			// hyphen. For example, axis-label gives type axis and subType label, while element-
			// gives an empty subType, so convert returns false.
			switch (rave2Type) {
			case "element-shape":
				type = "element";
				subType = "main";
				break;
			case "axis-tick":
				type = "axis";
				subType = "mark";
				break;
			case "legend-tick":
				type = "legend";
				subType = "swatch";
				break;
			default:
				int pos = rave2Type.indexOf('-');
				type = rave2Type.substring(0, pos);
				subType = rave2Type.substring(pos + 1);
				break;
			}

			// Return true only if _both_ type and subType are valid
			return !type.isEmpty() && !subType.isEmpty();
		}
	}
}
