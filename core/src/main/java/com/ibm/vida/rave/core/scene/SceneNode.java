package com.ibm.vida.rave.core.scene;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.css.CSSUnit;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.event.EventListener;
import com.ibm.vida.rave.core.geom.NodeRect;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.css.CSSConstants;
import com.ibm.vida.rave.core.internal.css.CSSTransformParser;
import com.ibm.vida.rave.core.transform.Matrix;
import com.ibm.vida.rave.core.transform.MatrixUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the scene graph: a pseudo-DOM element with a tree (parent and children), attributes, inline
 * styles, class names, properties (among which the bound datum), text and event listeners.
 * <p>
 * The operations that change or walk the tree, and those that set attributes, styles, properties and text,
 * are dispatched through replaceable extensions (the public <code>...Ext</code> fields), so that a node
 * implementation installs its own in {@link #initExtensions()} and a {@link SceneNodeExtensionFactory} may
 * wrap them. The implementations installed here keep the state in this node.
 */
public abstract class SceneNode {

	/**
	 * Each extension takes the node it acts on as context, so one stateless instance serves every
	 * node.
	 */
	@FunctionClass("appendChild")
	@SwiftClosure("appendChild")
	public interface AppendChildExtension {
		void appendChild(SceneNode context, SceneNode node);
	}

	@FunctionClass("insertBefore")
	@SwiftClosure("insertBefore")
	public interface InsertBeforeExtension {
		void insertBefore(SceneNode context, SceneNode node, SceneNode before);
	}

	@FunctionClass("removeChild")
	@SwiftClosure("removeChild")
	public interface RemoveChildExtension {
		boolean removeChild(SceneNode context, SceneNode node);
	}

	@FunctionClass("getParentNode")
	@SwiftClosure("getParentNode")
	public interface GetParentNodeExtension {
		SceneNode getParentNode(SceneNode context);
	}

	@FunctionClass("getNextSibling")
	@SwiftClosure("getNextSibling")
	public interface GetNextSiblingExtension {
		SceneNode getNextSibling(SceneNode context);
	}

	@FunctionClass("getPreviousSibling")
	@SwiftClosure("getPreviousSibling")
	public interface GetPreviousSiblingExtension {
		SceneNode getPreviousSibling(SceneNode context);
	}

	@FunctionClass("getFirstChild")
	@SwiftClosure("getFirstChild")
	public interface GetFirstChildExtension {
		SceneNode getFirstChild(SceneNode context);
	}

	@FunctionClass("hasChildNodes")
	@SwiftClosure("hasChildNodes")
	public interface HasChildNodesExtension {
		boolean hasChildNodes(SceneNode context);
	}

	@FunctionClass("getChildNodes")
	@SwiftClosure("getChildNodes")
	public interface GetChildNodesExtension {
		List<SceneNode> getChildNodes(SceneNode context);
	}

	@FunctionClass("setProperty")
	@SwiftClosure("setProperty")
	public interface SetPropertyExtension {
		void setProperty(SceneNode context, String key, Object value);
	}

	@FunctionClass("removeProperty")
	@SwiftClosure("removeProperty")
	public interface RemovePropertyExtension {
		void removeProperty(SceneNode context, String key);
	}

	@FunctionClass("setAttribute")
	@SwiftClosure("setAttribute")
	public interface SetAttributeExtension {
		void setAttribute(SceneNode context, String key, Object value);
	}

	@FunctionClass("setStyle")
	@SwiftClosure("setStyle")
	public interface SetStyleExtension {
		void setStyle(SceneNode context, String styleName, Object value, String priority);
	}

	@FunctionClass("setText")
	@SwiftClosure("setText")
	public interface SetTextExtension {
		void setText(SceneNode context, String text);
	}

	@FunctionClass("getCTM")
	@SwiftClosure("getCTM")
	public interface GetCTMExtension {
		Matrix getCTM(SceneNode context);
	}

	@FunctionClass("getScreenCTM")
	@SwiftClosure("getScreenCTM")
	public interface GetScreenCTMExtension {
		Matrix getScreenCTM(SceneNode context);
	}

	/* The extensions through which this node works; see initExtensions */
	public AppendChildExtension appendChildExt;
	public InsertBeforeExtension insertBeforeExt;
	public RemoveChildExtension removeChildExt;
	public GetParentNodeExtension getParentNodeExt;
	public GetNextSiblingExtension getNextSiblingExt;
	public GetPreviousSiblingExtension getPreviousSiblingExt;
	public GetFirstChildExtension getFirstChildExt;
	public HasChildNodesExtension hasChildNodesExt;
	public GetChildNodesExtension getChildNodesExt;
	public SetPropertyExtension setPropertyExt;
	public RemovePropertyExtension removePropertyExt;
	public SetAttributeExtension setAttributeExt;
	public SetStyleExtension setStyleExt;
	public SetTextExtension setTextExt;
	public GetCTMExtension getCTMExt;
	public GetScreenCTMExtension getScreenCTMExt;

	/** The property under which the datum bound by a selection is kept, as d3's <code>__data__</code>. */
	@InlineStringConstant private static final String DATA_PROPERTY = "__data__";

	@InlineStringConstant private static final String CLASS_ATTRIBUTE = "class";
	@InlineStringConstant private static final String TRANSFORM_ATTRIBUTE = "transform";

	/* The state used by the extensions installed by SceneNode */
	@SwiftWeak private SceneNode parent;
	/**
	 * This is the explicit owner. When it is null, getOwner asks up the parent chain.
	 */
	@SwiftWeak private SceneNode owner;
	private List<SceneNode> children;
	private Map<String, Object> properties;
	private Map<String, Object> attributes;
	private Map<String, Object> styles;
	/**
	 * Holds exactly the keys of styles. Both maps are created together and changed together by the
	 * installed setStyle.
	 */
	private Map<String, String> stylePriorities;
	private Map<String, Listener> listeners;
	/**
	 * Never null: setText and setHtml turn null into "", so getText and getHtml append these
	 * strings without checks.
	 */
	private String text = "";
	private String html = "";

	private static final class Listener {
		final String type;
		final String group;
		final EventListener<?> listener;
		final boolean capture;

		Listener(String type, String group, EventListener<?> listener, boolean capture) {
			this.type = type;
			this.group = group;
			this.listener = listener;
			this.capture = capture;
		}
	}

	/**
	 * Routes through context.insertBefore, so a wrapped insertBeforeExt also sees appends.
	 */
	private static final AppendChildExtension APPEND_CHILD_EXT = new AppendChildExtension() {
		public void appendChild(SceneNode context, SceneNode node) {
			context.insertBefore(node, null);
		}
	};

	private static final InsertBeforeExtension INSERT_BEFORE_EXT = new InsertBeforeExtension() {
		public void insertBefore(SceneNode context, SceneNode node, SceneNode before) {
			// Without this return, node would be detached first, before would then be missing from
			// the list, and the node would move to the end instead of staying in place.
			if (node == before) {
				return;
			}
			// Detaching happens before the index lookup, so a move within the same parent finds
			// the position of before after the removal. node must not be null.
			SceneNode oldParent = node.getParentNode();
			if (oldParent != null) {
				oldParent.removeChild(node);
			}
			List<SceneNode> list = context.children();
			// A null before, or one that is not a child of context, makes the call append.
			int idx = before != null ? list.indexOf(before) : -1;
			if (idx >= 0) {
				list.add(idx, node);
			} else {
				list.add(node);
			}
			node.setParentNode(context);
		}
	};

	private static final RemoveChildExtension REMOVE_CHILD_EXT = new RemoveChildExtension() {
		public boolean removeChild(SceneNode context, SceneNode node) {
			// The parent link is cleared only when node was really a child. A node without a
			// children list reports false and does not create one.
			if (context.children != null && context.children.remove(node)) {
				node.setParentNode(null);
				return true;
			}
			return false;
		}
	};

	private static final GetParentNodeExtension GET_PARENT_NODE_EXT = new GetParentNodeExtension() {
		public SceneNode getParentNode(SceneNode context) {
			return context.parent;
		}
	};

	private static final GetNextSiblingExtension GET_NEXT_SIBLING_EXT = new GetNextSiblingExtension() {
		public SceneNode getNextSibling(SceneNode context) {
			return context.getSibling(1);
		}
	};

	private static final GetPreviousSiblingExtension GET_PREVIOUS_SIBLING_EXT = new GetPreviousSiblingExtension() {
		public SceneNode getPreviousSibling(SceneNode context) {
			return context.getSibling(-1);
		}
	};

	private static final GetFirstChildExtension GET_FIRST_CHILD_EXT = new GetFirstChildExtension() {
		public SceneNode getFirstChild(SceneNode context) {
			return context.hasChildNodes() ? context.children.get(0) : null;
		}
	};

	private static final HasChildNodesExtension HAS_CHILD_NODES_EXT = new HasChildNodesExtension() {
		public boolean hasChildNodes(SceneNode context) {
			return context.children != null && !context.children.isEmpty();
		}
	};

	private static final GetChildNodesExtension GET_CHILD_NODES_EXT = new GetChildNodesExtension() {
		public List<SceneNode> getChildNodes(SceneNode context) {
			return context.children();
		}
	};

	private static final SetPropertyExtension SET_PROPERTY_EXT = new SetPropertyExtension() {
		public void setProperty(SceneNode context, String key, Object value) {
			if (context.properties == null) {
				// Null values are stored rather than removed, so hasProperty can tell a bound null
				// from no binding.
				context.properties = new LinkedHashMap<String, Object>();
			}
			context.properties.put(key, value);
		}
	};

	private static final RemovePropertyExtension REMOVE_PROPERTY_EXT = new RemovePropertyExtension() {
		public void removeProperty(SceneNode context, String key) {
			if (context.properties != null) {
				context.properties.remove(key);
			}
		}
	};

	private static final SetAttributeExtension SET_ATTRIBUTE_EXT = new SetAttributeExtension() {
		public void setAttribute(SceneNode context, String key, Object value) {
			// Insertion order is kept, and getHtml writes the attributes in that order. Replacing
			// a value keeps the key's first position.
			if (context.attributes == null) {
				context.attributes = new LinkedHashMap<String, Object>();
			}
			// A null value removes the attribute; removeAttribute relies on this.
			if (value == null) {
				context.attributes.remove(key);
			} else {
				context.attributes.put(key, value);
			}
		}
	};

	private static final SetStyleExtension SET_STYLE_EXT = new SetStyleExtension() {
		public void setStyle(SceneNode context, String styleName, Object value, String priority) {
			if (context.styles == null) {
				context.styles = new LinkedHashMap<String, Object>();
				// Created together with styles so that every style key has a priority entry.
				// getHtml and removeStyle read it without a null check.
				context.stylePriorities = new LinkedHashMap<String, String>();
			}
			if (value == null) {
				context.styles.remove(styleName);
				context.stylePriorities.remove(styleName);
				return;
			}
			context.styles.put(styleName, value);
			// A null priority is stored as "" so that getHtml can test its length.
			context.stylePriorities.put(styleName, priority != null ? priority : "");
		}
	};

	private static final SetTextExtension SET_TEXT_EXT = new SetTextExtension() {
		public void setText(SceneNode context, String text) {
			// as textContent: the text replaces the children
			if (context.children != null) {
				// Iterates over a copy because removeChild shrinks the list. Each removal goes
				// through removeChild, so parent links are cleared and a wrapped removeChildExt
				// sees it.
				for (SceneNode child : new ArrayList<SceneNode>(context.children)) {
					context.removeChild(child);
				}
			}
			context.text = text != null ? text : "";
		}
	};

	private static final GetCTMExtension GET_CTM_EXT = new GetCTMExtension() {
		public Matrix getCTM(SceneNode context) {
			SceneNode p = context.getParentNode();
			// Recurses to the root. Each level multiplies its parent's matrix by its own
			// transform, and the root starts from identity.
			return context.concatTransform(p != null ? p.getCTM() : null);
		}
	};

	private static final GetScreenCTMExtension GET_SCREEN_CTM_EXT = new GetScreenCTMExtension() {
		public Matrix getScreenCTM(SceneNode context) {
			SceneNode p = context.getParentNode();
			// Same walk as getCTM, so with the installed extensions both give the same matrix.
			return context.concatTransform(p != null ? p.getScreenCTM() : null);
		}
	};

	protected SceneNode() {
		// Calls the private installer, not the overridable initExtensions, so no subclass code
		// runs before the subclass's fields are initialised.
		installExtensions();
	}

	/**
	 * Installs the extensions of this node, replacing any that were wrapped since. Subclasses install their
	 * own; {@link com.ibm.vida.rave.core.Configuration#extend(SceneNode, SceneNode)} calls it before extending
	 * the node again.
	 */
	public void initExtensions() {
		installExtensions();
	}

	private void installExtensions() {
		appendChildExt = APPEND_CHILD_EXT;
		insertBeforeExt = INSERT_BEFORE_EXT;
		removeChildExt = REMOVE_CHILD_EXT;
		getParentNodeExt = GET_PARENT_NODE_EXT;
		getNextSiblingExt = GET_NEXT_SIBLING_EXT;
		getPreviousSiblingExt = GET_PREVIOUS_SIBLING_EXT;
		getFirstChildExt = GET_FIRST_CHILD_EXT;
		hasChildNodesExt = HAS_CHILD_NODES_EXT;
		getChildNodesExt = GET_CHILD_NODES_EXT;
		setPropertyExt = SET_PROPERTY_EXT;
		removePropertyExt = REMOVE_PROPERTY_EXT;
		setAttributeExt = SET_ATTRIBUTE_EXT;
		setStyleExt = SET_STYLE_EXT;
		setTextExt = SET_TEXT_EXT;
		getCTMExt = GET_CTM_EXT;
		getScreenCTMExt = GET_SCREEN_CTM_EXT;
	}

	/* Identity */

	/** @return the local name of the node, such as "rect" or "g" */
	public abstract String getName();

	/** @return the namespace URI under which the node was created (null if none) */
	public abstract String getNamespaceURI();

	/** @return the kind of drawing the node does, -1 for a node that draws nothing itself */
	public abstract int getDrawType();

	/** @return the name qualified by the namespace URI, as used to look up node factories */
	public String getQualifiedName() {
		String ns = getNamespaceURI();
		return ns != null ? ns + ":" + getName() : getName();
	}

	/* Tree */

	public final SceneNode getParentNode() {
		return getParentNodeExt.getParentNode(this);
	}

	/**
	 * Sets the parent link; called by the node that takes or releases this node as child.
	 */
	public void setParentNode(SceneNode parent) {
		// Only this link changes; the parent's children list is untouched, so the caller must keep
		// the two in step.
		this.parent = parent;
	}

	public final List<SceneNode> getChildNodes() {
		return getChildNodesExt.getChildNodes(this);
	}

	public final boolean hasChildNodes() {
		return hasChildNodesExt.hasChildNodes(this);
	}

	public final SceneNode getFirstChild() {
		return getFirstChildExt.getFirstChild(this);
	}

	public final SceneNode getNextSibling() {
		return getNextSiblingExt.getNextSibling(this);
	}

	public final SceneNode getPreviousSibling() {
		return getPreviousSiblingExt.getPreviousSibling(this);
	}

	/** Appends the node as last child, detaching it from its previous parent. */
	public final void appendChild(SceneNode node) {
		appendChildExt.appendChild(this, node);
	}

	/** Inserts the node before the child <code>before</code>, or appends it if that is null or no child. */
	public final void insertBefore(SceneNode node, SceneNode before) {
		insertBeforeExt.insertBefore(this, node, before);
	}

	/** @return whether the node was a child of this node and has been removed */
	public final boolean removeChild(SceneNode node) {
		return removeChildExt.removeChild(this, node);
	}

	/** @return the owner node (whose coordinates client rectangles are relative to), else the parent's */
	public SceneNode getOwner() {
		// An explicit owner wins. Otherwise the nearest ancestor's owner is used, and the result
		// is null when no node up the chain has one.
		if (owner != null) {
			return owner;
		}
		SceneNode p = getParentNode();
		return p != null ? p.getOwner() : null;
	}

	public void setOwner(SceneNode owner) {
		this.owner = owner;
	}

	/**
	 * Releases the node and its descendants; called on nodes removed for good.
	 */
	public void dispose() {
		if (hasChildNodes()) {
			// Iterates over a copy so that a child's dispose may change this node's children. The
			// base disposal only recurses and detaches nothing.
			for (SceneNode child : new ArrayList<SceneNode>(getChildNodes())) {
				child.dispose();
			}
		}
	}

	/* Attributes */

	public Object getAttribute(String attribute) {
		// A null name returns null without looking up the map.
		return attributes != null && attribute != null ? attributes.get(attribute) : null;
	}

	public final void setAttribute(String attribute, Object value) {
		setAttributeExt.setAttribute(this, attribute, value);
	}

	public void removeAttribute(String attribute) {
		setAttribute(attribute, null);
	}

	public Object getAttributeNS(String namespace, String attribute) {
		// Namespaced attributes share the plain map under the key "namespace:attribute". A null
		// namespace gives the key "null:attribute".
		return getAttribute(namespace + ":" + attribute);
	}

	public void setAttributeNS(String namespace, String attribute, Object value) {
		setAttribute(namespace + ":" + attribute, value);
	}

	public void removeAttributeNS(String namespace, String attribute) {
		removeAttribute(namespace + ":" + attribute);
	}

	/* Class names, kept in the "class" attribute */

	/** Adds the space separated class names; @return whether any was added */
	public boolean addClass(String className) {
		List<String> classes = classNames();
		boolean added = false;
		// Blank input splits to [""], which the length test skips, and names already present are
		// not repeated. Example: class "a  b" with addClass("b c") becomes "a b c".
		for (String c : className.trim().split("\\s+")) {
			if (c.length() > 0 && !classes.contains(c)) {
				classes.add(c);
				added = true;
			}
		}
		if (added) {
			// The attribute is written only when something changed, so an unchanged node sees no
			// setAttribute call.
			setAttribute(CLASS_ATTRIBUTE, String.join(" ", classes));
		}
		return added;
	}

	/** Removes the space separated class names; @return whether any was removed */
	public boolean removeClass(String className) {
		List<String> classes = classNames();
		boolean removed = false;
		for (String c : className.trim().split("\\s+")) {
			removed |= classes.remove(c);
		}
		if (removed) {
			// Removing the last class leaves the attribute set to "" rather than removing it.
			setAttribute(CLASS_ATTRIBUTE, String.join(" ", classes));
		}
		return removed;
	}

	/** @return whether the node has all the space separated class names */
	public boolean containsClass(String className) {
		List<String> classes = classNames();
		for (String c : className.trim().split("\\s+")) {
			// Blank names are skipped, so an empty or blank argument returns true.
			if (c.length() > 0 && !classes.contains(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The class attribute is the only store of class names; it is parsed again on each call.
	 */
	private List<String> classNames() {
		List<String> classes = new ArrayList<String>();
		Object attr = getAttribute(CLASS_ATTRIBUTE);
		if (attr != null) {
			for (String c : attr.toString().trim().split("\\s+")) {
				if (c.length() > 0) {
					classes.add(c);
				}
			}
		}
		return classes;
	}

	/* Styles */

	/** @return the inline style value, or "" if none is set */
	public Object getStyle(String styleName) {
		Object value = styles != null ? styles.get(styleName) : null;
		// Returns "" when the style is unset, whereas getComputedStyle returns null.
		return value != null ? value.toString() : "";
	}

	public final void setStyle(String styleName, Object value, String priority) {
		setStyleExt.setStyle(this, styleName, value, priority);
	}

	public final void setStyle(String styleName, Object value) {
		setStyle(styleName, value, null);
	}

	public void removeStyle(String styleName) {
		// Edits the maps directly, not through setStyleExt, so a wrapped setStyle is not told of
		// this removal.
		if (styles != null) {
			styles.remove(styleName);
			stylePriorities.remove(styleName);
		}
	}

	/**
	 * @return the value in effect: the inline style, else the presentation attribute of that name, else null
	 */
	public Object getComputedStyle(String styleName) {
		// An inline style takes precedence over an attribute of the same name.
		Object value = styles != null ? styles.get(styleName) : null;
		if (value == null) {
			value = getAttribute(styleName);
		}
		return value != null ? value.toString() : null;
	}

	/** @return the names and values of the styles in effect on the node (here: its inline styles) */
	public OMap<String, String> getComputedStyles() {
		OMap<String, String> result = new OMap<String, String>();
		if (styles != null) {
			for (Map.Entry<String, Object> e : styles.entrySet()) {
				// Attributes are not included here, unlike in getComputedStyle.
				result.put(e.getKey(), e.getValue().toString());
			}
		}
		return result;
	}

	public double getSizePx(CSSSize size) {
		return absoluteSizePx(size);
	}

	/**
	 * @return the size in pixels, absolute units converted at 96 pixels per inch (a relative size, such as
	 *         em or %, is its plain value); 0 for null
	 */
	public static double absoluteSizePx(CSSSize size) {
		if (size == null) {
			return 0;
		}
		// Absolute units convert through inches. px and relative units fall to the default and
		// keep their value.
		switch (size.unit.type) {
		case CSSUnit.IN:
			return size.value * CSSConstants.IN_PX;
		case CSSUnit.CM:
			return size.value * CSSConstants.CM_IN * CSSConstants.IN_PX;
		case CSSUnit.MM:
			return size.value * CSSConstants.MM_IN * CSSConstants.IN_PX;
		case CSSUnit.PT:
			return size.value * CSSConstants.PT_IN * CSSConstants.IN_PX;
		case CSSUnit.PC:
			return size.value * CSSConstants.PC_IN * CSSConstants.IN_PX;
		default:
			return size.value;
		}
	}

	/* Properties and data */

	public Object getProperty(String key) {
		return properties != null ? properties.get(key) : null;
	}

	public boolean hasProperty(String key) {
		return properties != null && properties.containsKey(key);
	}

	public final void setProperty(String key, Object value) {
		setPropertyExt.setProperty(this, key, value);
	}

	public final void removeProperty(String key) {
		removePropertyExt.removeProperty(this, key);
	}

	/** @return the datum bound to the node */
	public Object getData() {
		return getProperty(DATA_PROPERTY);
	}

	public void setData(Object data) {
		setProperty(DATA_PROPERTY, data);
	}

	/** @return whether a datum (possibly null) has been bound to the node */
	public boolean hasData() {
		// Checks for the key, not the value, because setData(null) stores null under it.
		return hasProperty(DATA_PROPERTY);
	}

	/* Text */

	/** @return the text of the node followed by that of its descendants */
	public String getText() {
		// The node's own text comes before its children's. Right after setText there are no
		// children, so the result is exactly that text until children are added again.
		StringBuilder result = new StringBuilder(text);
		if (hasChildNodes()) {
			for (SceneNode child : getChildNodes()) {
				result.append(child.getText());
			}
		}
		return result.toString();
	}

	public final void setText(String text) {
		setTextExt.setText(this, text);
	}

	/** @return the markup of the node and its descendants */
	public String getHtml() {
		StringBuilder builder = new StringBuilder("<").append(getName());
		if (attributes != null) {
			for (Map.Entry<String, Object> e : attributes.entrySet()) {
				builder.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
			}
		}
		if (styles != null && !styles.isEmpty()) {
			builder.append(" style=\"");
			for (Map.Entry<String, Object> e : styles.entrySet()) {
				// Never null here, since every styles key has a priority, at worst "". A priority
				// such as "important" is written as "!important".
				String priority = stylePriorities.get(e.getKey());
				builder.append(e.getKey()).append(':').append(e.getValue())
						.append(priority.length() > 0 ? "!" + priority : "").append(';');
			}
			builder.append('"');
		}
		// Within the element the order is: inner markup set by setHtml, then text, then children.
		builder.append('>').append(html).append(text);
		if (hasChildNodes()) {
			for (SceneNode child : getChildNodes()) {
				builder.append(child.getHtml());
			}
		}
		return builder.append("</").append(getName()).append('>').toString();
	}

	/** Sets the inner markup of the node. */
	public void setHtml(String html) {
		this.html = html != null ? html : "";
	}

	/* Geometry */

	/** @return the bounding box of the node in its own coordinates */
	public abstract RaveRect getBBox();

	/** @return the bounding box transformed to the coordinates of the root, relative to the owner */
	public NodeRect getBoundingClientRect() {
		RaveRect bb = getBBox();
		RectStruct r = MatrixUtil.transformBounds(new RectStruct(bb.x, bb.y, bb.width, bb.height), getCTM());
		SceneNode o = getOwner();
		// Skipped when the node is its own owner, which would otherwise recurse without end. The
		// owner's client rectangle offsets this one.
		if (o != null && o != this) {
			NodeRect or = o.getBoundingClientRect();
			r.x += or.left;
			r.y += or.top;
		}
		return new NodeRect(r.x, r.x + r.width, r.y + r.height, r.y, r.width, r.height);
	}

	/** @return the transform from the node's coordinates to the root's */
	public final Matrix getCTM() {
		return getCTMExt.getCTM(this);
	}

	/** @return the transform from the node's coordinates to the screen's */
	public final Matrix getScreenCTM() {
		return getScreenCTMExt.getScreenCTM(this);
	}

	/**
	 * @return the topmost leaf node under the point (in the coordinates of this node's parent), or null
	 */
	public SceneNode intersection(double x, double y) {
		// Uses only this node's own transform: the point arrives in the parent's coordinates and
		// is mapped into this node's.
		Matrix t = concatTransform(null);
		double[] p = new double[] { x, y };
		MatrixUtil.mapPoints(p, t.inverse());
		if (hasChildNodes()) {
			List<SceneNode> list = getChildNodes();
			// The last child is tested first, so the child added later wins where children
			// overlap.
			for (int i = list.size() - 1; i >= 0; i--) {
				SceneNode hit = list.get(i).intersection(p[0], p[1]);
				if (hit != null) {
					return hit;
				}
			}
			// A node with children is never a hit itself, even when its own box contains the
			// point.
			return null;
		}
		RaveRect bb = getBBox();
		return bb.intersects(new RectStruct(p[0], p[1], 0, 0)) ? this : null;
	}

	/* Events */

	public void addEventListener(String eventType, EventListener<?> listener, boolean useCapture) {
		addEventListener(eventType, listener, useCapture, null);
	}

	/**
	 * Registers the listener for the event type, replacing the one registered with the same type and group.
	 *
	 * @param group (optional) the group under which the listener can be found and removed
	 */
	public void addEventListener(String eventType, EventListener<?> listener, boolean useCapture, String group) {
		if (listeners == null) {
			listeners = new LinkedHashMap<String, Listener>();
		}
		// The key is "type.group", or the bare type without a group. The same type and group
		// replaces the old listener in place, keeping the first registration's position in
		// notification order.
		listeners.put(listenerId(eventType, group), new Listener(eventType, group, listener, useCapture));
	}

	/** @return the listener registered for the event type without a group, or null */
	public EventListener<?> getEventListener(String eventType) {
		// Looks up the bare type, so only listeners without a group are found.
		Listener l = listeners != null ? listeners.get(eventType) : null;
		return l != null ? l.listener : null;
	}

	public void removeEventListener(String eventType) {
		removeEventListener(eventType, null);
	}

	public void removeEventListener(String eventType, String group) {
		if (listeners != null) {
			// Removes only the listener with this exact type and group; with a null group, only
			// the one without a group.
			listeners.remove(listenerId(eventType, group));
		}
	}

	/** Removes the listeners registered under the group, whatever their type. */
	public void removeEventListeners(String group) {
		if (listeners != null) {
			// Removes through the iterator so the map can change during the walk. A null group
			// removes every listener without a group.
			for (Iterator<Listener> it = listeners.values().iterator(); it.hasNext();) {
				String g = it.next().group;
				if (group == null ? g == null : group.equals(g)) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Dispatches the event through the capturing phase (root to parent), at this node, then the bubbling
	 * phase (parent to root) if the event bubbles.
	 *
	 * @return whether the default action of the event was prevented
	 */
	public boolean dispatchEvent(Event event) {
		// Ancestors are listed nearest first. Capture walks the list backwards from the root, and
		// bubbling walks it forwards from the parent. The list is built before any listener runs,
		// so a listener that moves nodes does not change this dispatch's path.
		List<SceneNode> path = new ArrayList<SceneNode>();
		for (SceneNode p = getParentNode(); p != null; p = p.getParentNode()) {
			path.add(p);
		}
		event.target = this;
		// The phases follow the DOM values: 1 capturing, 2 at target, 3 bubbling, 0 none.
		event.eventPhase = 1;
		for (int i = path.size() - 1; i >= 0 && !event.propagationStopped; i--) {
			path.get(i).notifyListeners(event, true, false);
		}
		if (!event.propagationStopped) {
			event.eventPhase = 2;
			// At the target, listeners run whatever their capture flag.
			notifyListeners(event, false, true);
		}
		if (event.bubbles) {
			// If propagation was stopped earlier, this loop runs no listener.
			event.eventPhase = 3;
			for (int i = 0; i < path.size() && !event.propagationStopped; i++) {
				path.get(i).notifyListeners(event, false, false);
			}
		}
		// Reset so that the event carries no phase or current target after dispatch.
		event.currentTarget = null;
		event.eventPhase = 0;
		return event.defaultPrevented;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void notifyListeners(Event event, boolean capturing, boolean atTarget) {
		if (listeners == null) {
			return;
		}
		// Iterates over a snapshot so that listeners may add or remove listeners during dispatch;
		// those changes take effect from the next dispatch. immediatePropagationStopped ends this
		// loop, but propagationStopped alone does not, so the node's remaining listeners still
		// run.
		for (Listener l : new ArrayList<Listener>(listeners.values())) {
			if (event.immediatePropagationStopped) {
				break;
			}
			if (l.type.equals(event.type) && (atTarget || l.capture == capturing)) {
				event.currentTarget = this;
				((EventListener) l.listener).onEvent(this, event);
			}
		}
	}

	private static String listenerId(String eventType, String group) {
		return group != null ? eventType + "." + group : eventType;
	}

	/* Helpers of the extensions installed by SceneNode */

	private List<SceneNode> children() {
		if (children == null) {
			children = new ArrayList<SceneNode>();
		}
		return children;
	}

	/**
	 * Goes through the parent's getChildNodes, so a wrapped child list is used. offset is 1 for
	 * the next sibling and -1 for the previous one; past either end the result is null.
	 */
	private SceneNode getSibling(int offset) {
		SceneNode p = getParentNode();
		if (p != null) {
			List<SceneNode> siblings = p.getChildNodes();
			int idx = siblings.indexOf(this);
			if (idx >= 0 && idx + offset >= 0 && idx + offset < siblings.size()) {
				return siblings.get(idx + offset);
			}
		}
		return null;
	}

	/** @return the parent matrix (identity if null) multiplied by this node's transform attribute */
	private Matrix concatTransform(Matrix parentMatrix) {
		// The parent matrix is multiplied by the node's own. A missing transform, or one the
		// parser returns null for, leaves the parent matrix, which is identity at the root.
		Matrix m = parentMatrix != null ? parentMatrix : MatrixUtil.identity();
		Object transform = getAttribute(TRANSFORM_ATTRIBUTE);
		Matrix own = transform != null ? CSSTransformParser.parse(transform.toString()) : null;
		return own != null ? m.multiply(own) : m;
	}
}
