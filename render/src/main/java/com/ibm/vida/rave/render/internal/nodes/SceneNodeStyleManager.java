/*
 * Keeps a scene node's inline styles and resolves them, together with matching external CSS rules,
 * parent values and defaults, into a cache of computed styles indexed by style id. setStyle and
 * removeStyle record each inline change in a normal or an important change map through
 * updateStyle, mark the node dirty and raise a change event. computeStyles later drains those maps
 * and, when external or invalid flags are set, refills every slot. Each CSSStyle's owner tells
 * inline (this node), external (EXTERNAL_STYLE_OWNER) and inherited entries apart.
 * getComputedCSSStyle only reads the cache, so values are current only after computeStyles has
 * run.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.css.CSSStyleDeclaration;
import com.ibm.vida.rave.core.css.CSSStyleRule;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.css.CSSStyle;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.DefaultStyleValueConverter;
import com.ibm.vida.rave.render.internal.css.collector.CSSStyleRuleCollector;
import com.ibm.vida.rave.render.internal.properties.SceneNodeDefaultStyles;
import com.ibm.vida.rave.render.internal.properties.SceneNodeStyles;
import com.ibm.vida.rave.render.internal.style.ShorthandStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the inline, external and computed styles of a scene node.
 */

public class SceneNodeStyleManager
{

	/**
	 * The changedStyles array contains an entry for any style that has
	 * changed and been applied to the scene node. Note that this array can
	 * contain null items too, which indicates the removal of a style.
	 */
	private OMap<Integer, CSSStyle> changedStyles = null;
	/**
	 * Pending inline changes marked important; updateStyle removes an index from the other change
	 * map, so a pending change sits in only one of the two.
	 */
	private OMap<Integer, CSSStyle> importantChangedStyles = null;

	/**
	 * Package-private so a parent's computeStyles can write INVALIDATE_STYLE into this map for a
	 * child and force it to re-resolve those slots.
	 */
	final OMap<Integer, CSSStyle> computedStyles = new OMap<Integer, CSSStyle>();
	/**
	 * Inline styles by index; a null value records a removed style.
	 */
	private final OMap<Integer, CSSStyle> styles = new OMap<Integer, CSSStyle>();

	@SwiftWeak
	private final AbstractSceneNode node;

	/**
	 * All three flags start true, so the first computeStyles runs both phases in full.
	 */
	private boolean invalidStyles = true;
	private boolean dirtyExternalStyles = true;
	private boolean dirtyInlineStyles = true;

	/**
	 * Owner marker for styles built from external rules, so they can be told apart from this
	 * node's inline entries and from inherited ones.
	 */
	private static final Object EXTERNAL_STYLE_OWNER = new Object();

	/**
	 * Sentinel for a computed slot that must be resolved again from external rules, the parent or
	 * the defaults.
	 */
	private static final CSSStyle INVALIDATE_STYLE = new CSSStyle(-1, null, true);

	public SceneNodeStyleManager(AbstractSceneNode node)
	{
		this.node = node;
	}

	/**
	 * A null style means removal: the null is recorded in styles and in the change map, and the
	 * external flag is set so the slot gets refilled.
	 */
	private void updateStyle(CSSStyle style, int styleEntry, boolean important, Object newValue, Object rawValue, String name)
	{
		// add the style to the style array
		styles.put(styleEntry, style);
		dirtyInlineStyles = true;

		if (important)
		{
			if (importantChangedStyles == null)
			{
				importantChangedStyles = new OMap<Integer, CSSStyle>();
			}
			importantChangedStyles.put(styleEntry, style);
			if (changedStyles != null)
			{
				changedStyles.remove(styleEntry);
			}
		}
		else
		{
			if (changedStyles == null)
			{
				changedStyles = new OMap<Integer, CSSStyle>();
			}
			changedStyles.put(styleEntry, style);
			if (importantChangedStyles != null)
			{
				importantChangedStyles.remove(styleEntry);
			}
		}

        // The old value is read before the object is overwritten, so the change event carries both
        // the old and the new value.
        Object oldValue = style != null ? style.value : null;
		if (style != null)
		{
			style.value = newValue;
			style.rawValue = rawValue;
			style.important = important;
			style.fromAttribute = false;
		}
		else
		{
			dirtyExternalStyles = true;
		}

        // The second argument tells the node whether the changed index is a layout style.
        node.setDirty(true, SceneNodeStyles.isLayoutStyle(styleEntry));

		// we've changed so run the style changed event
		node.notifyAfterUpdate(1000, 2002, name, newValue, oldValue);
	}

	/**
	 * Runs in up to three phases: applying pending inline changes, re-resolving every slot when
	 * external rules or invalid slots need it, and invalidating inherited slots in the children.
	 */
	void computeStyles()
	{

		if (dirtyInlineStyles || dirtyExternalStyles || invalidStyles)
		{
			List<Integer> inheritableStyleChanges = null;
			final int len;
			CSSStyle style;
			CSSStyle cstyle;

			if (dirtyInlineStyles)
			{
				// Important changes are applied before normal ones, so the normal loop's important
				// check below already sees them and skips those indexes.
				if (importantChangedStyles != null)
				{
					for (Integer key : importantChangedStyles.keySet())
					{
						style = importantChangedStyles.get(key);
						int styleId = style.id;
						cstyle = computedStyles.get(styleId);
						// A computed entry owned by this node is the same object updateStyle
						// changed in place, so it is only replaced when it belongs to someone else
						// or is missing or invalid.
						if (cstyle == null || cstyle == INVALIDATE_STYLE || cstyle.owner != node)
						{
							cstyle = style;
							computedStyles.put(cstyle.id, style);
						}

						if (node.hasChildNodes())
						{
							if (cstyle.inheritable)
							{
								if (inheritableStyleChanges == null)
								{
									inheritableStyleChanges = new ArrayList<Integer>();
								}
								inheritableStyleChanges.add(styleId);
							}
						}
					}
					importantChangedStyles = null;
				}

				if (changedStyles != null)
				{

					for (Integer key : changedStyles.keySet())
					{
						style = changedStyles.get(key);
						int styleId = key.intValue();
						cstyle = computedStyles.get(styleId);
						// Any important computed entry wins, including an important external one,
						// so a normal inline change to that index has no effect here.
						if ((cstyle != null) && cstyle.important)
						{
							// overriden by important style
							continue;
						}
						if (style == null)
						{
							// we are removing a style
							// first, check if we have the style in the computed styles
							if (cstyle != null)
							{
								// yes, so check if it belongs to this node
								if (cstyle.owner == node)
								{
									// yes, so to remove it we need to notify the children
									computedStyles.put(styleId, INVALIDATE_STYLE);
									if (node.hasChildNodes())
									{
										if (cstyle.inheritable)
										{
											if (inheritableStyleChanges == null)
											{
												inheritableStyleChanges = new ArrayList<Integer>();
											}
											inheritableStyleChanges.add(styleId);
										}
									}

									// Setting invalidStyles makes the second phase resolve the
									// invalidated slot again from external rules, the parent or
									// the default.
									cstyle = null;
									invalidStyles = true;
								}
							}
						}
						else
						{
							if ((cstyle == null) || (cstyle == INVALIDATE_STYLE || cstyle.owner != node))
							{
								cstyle = style;
								computedStyles.put(styleId, style);

								if (node.hasChildNodes())
								{
									if (cstyle.inheritable)
									{
										if (inheritableStyleChanges == null)
										{
											inheritableStyleChanges = new ArrayList<Integer>();
										}
										inheritableStyleChanges.add(styleId);
									}
								}

							}
						}
					}
					changedStyles = null;
				}
			}

			// Walks every known property index, so that each computed slot holds a non-null style
			// once this phase ends.
			if (dirtyExternalStyles || invalidStyles)
			{
				// we may have cached parent styling
				// copy the default styles up
				CSSStyle[] externalStyles = null;
				AbstractSceneNode parentNode = (AbstractSceneNode) node.getParentNode();

				len = SceneNodeStyles.propertyNames.size();
				for (int i = 0; i < len; i++)
				{
					// Check if the style had a cached value
					style = computedStyles.get(i);
					if (style != null)
					{
						// An invalidated slot is also passed on to the children when it is
						// inheritable, since their inherited copy may be stale.
						if (style == INVALIDATE_STYLE)
						{
							if (node.hasChildNodes())
							{
								if (style.inheritable)
								{
									if (inheritableStyleChanges == null)
									{
										inheritableStyleChanges = new ArrayList<Integer>();
									}
									inheritableStyleChanges.add(i);
								}
							}
						}
					}

					if (dirtyExternalStyles)
					{
						// External rules are collected at most once per pass, and only when the
						// external flag is set.
						if (externalStyles == null)
						{
							externalStyles = getExternalStyles();
						}

						// A zero-length array means no rule matched this node at all.
						if ((externalStyles.length > 0) && (externalStyles[i] != null))
						{
							// The external value wins when it is important, when the slot is empty
							// or invalid, when it is not this node's inline style, or when it came
							// from a presentation attribute. Example: inline fill:red keeps the
							// slot against an external fill:blue, but loses to fill:blue
							// !important.
							if (externalStyles[i].important || style == null || style == INVALIDATE_STYLE || style.owner != node || style.fromAttribute)
							{
								style = externalStyles[i];
								computedStyles.put(i, style);
							}
						}
						else if ((style != null) && style.owner == EXTERNAL_STYLE_OWNER)
						{
							// use the parent value
							style = null;
							computedStyles.put(i, style);
						}
					}

					if ((style == null) || (style == INVALIDATE_STYLE))
					{
						style = null;
						if (parentNode != null)
						{
							// Only inheritable properties take the parent's value, and only when
							// the parent's getDrawType() is not -1. The parent's cached computed
							// entry is used as is.
							if (SceneNodeDefaultStyles.defaultStyles[i].inheritable && parentNode.getDrawType() != -1)
							{
								style = parentNode.getComputedCSSStyle(i);
							}
						}
					}

					// The default style is the last fallback, which is what keeps every slot
					// non-null.
					if (style == null) style = SceneNodeDefaultStyles.defaultStyles[i];
					computedStyles.put(i, style);
				}

				invalidStyles = false;
			}

			if (inheritableStyleChanges != null)
			{
				for (SceneNode child : node.getChildrenArray())
				{
					AbstractSceneNode achild = (AbstractSceneNode) child;
					for (Integer key : inheritableStyleChanges)
					{
						cstyle = achild.styleManager.computedStyles.get(key);
						// Only child entries inherited from above are invalidated; the child's own
						// inline styles and its external styles are left alone.
						if (cstyle != null && cstyle.owner != child && cstyle.owner != EXTERNAL_STYLE_OWNER)
						{
							achild.styleManager.computedStyles.put(key, INVALIDATE_STYLE);
							achild.styleManager.dirtyInlineStyles = true;
							achild.styleManager.invalidStyles = true;
						}
					}
				}
			}

			dirtyInlineStyles = false;
			setDirtyExternalStyles(false);

		}
	}

	/**
	 * Returns an array indexed by style id covering all default styles, or a zero-length array
	 * when no rule matches.
	 */
	private CSSStyle[] getExternalStyles()
	{
		CSSStyle[] styleValues = null;

		List<CSSStyleRule> rules = CSSStyleRuleCollector.collectAll(node);
		if (rules.size() > 0)
		{
			styleValues = new CSSStyle[SceneNodeDefaultStyles.defaultStyles.length];
			for (CSSStyleRule rule : rules)
			{
				CSSStyleDeclaration style = rule.getStyle();
				final int len = style.length();
				String item;
				for (int i = 0; i < len; i++)
				{
					item = style.item(i);
					updateExternalStyle(item, styleValues, style.getPropertyValue(item), "important".equals(style.getPropertyPriority(item)));
				}
			}
		}
		else
		{
			styleValues = new CSSStyle[0];
		}
		return styleValues;
	}

	/**
	 * For each index the first collected value is kept, unless a later one is important and the
	 * kept one is not. Shorthands are expanded into their longhand keys recursively before the
	 * shorthand's own slot is stored.
	 */
	private void updateExternalStyle(String item, CSSStyle[] styleValues, Object rawValue, boolean isImportant)
	{
		int id = SceneNodeDefaultStyles.getIndex(item);
		if (id != -1)
		{
			CSSStyle existingStyle = styleValues[id];
			if (existingStyle == null || (isImportant && !existingStyle.important))
			{
				Object value = DefaultStyleValueConverter.convert(id, item, rawValue);
				if (value instanceof ShorthandStyle)
				{
					for (String key : ((ShorthandStyle)value).getKeys())
					{
						updateExternalStyle(key, styleValues, ((ShorthandStyle)value).getValue(key), isImportant);
					}
				}

				if (value != null)
				{
					// if we found a value then update the collection style value
					styleValues[id] = SceneNodeDefaultStyles.createCSSStyle(id, item);
					styleValues[id].owner = EXTERNAL_STYLE_OWNER;
					styleValues[id].value = value;
					styleValues[id].rawValue = value.toString();
					styleValues[id].important = isImportant;
				}
			}
		}
	}

	/**
	 * Each non-null inline entry is removed through the node's removeStyle, by property name.
	 */
	void removeAllInlineStyles()
	{
		for (Integer key : styles.keySet())
		{
			if (styles.get(key) != null)
			{
				node.removeStyle(SceneNodeStyles.propertyNames.get(key));
			}
		}
	}

	/**
	 * When an inline style that did not come from an attribute is removed and the node has a
	 * presentation attribute of the same name, the style falls back to the converted attribute
	 * value instead of being removed.
	 */
	void removeStyle(String styleName)
	{
		if (styleName != null)
		{
			String name = styleName.toLowerCase();
			int idx = SceneNodeDefaultStyles.getIndex(styleName);
			CSSStyle style = styles.get(idx);
			if (style != null)
			{
				boolean hasNewStyle = false;
				// A style that already came from the attribute has nothing left to fall back to,
				// so it is removed.
				if (!style.fromAttribute)
				{
					// if there is a presentation attribute, fall back to that
					Object attrValue = node.attributes.get(styleName);
					if (attrValue != null)
					{
						Object newValue = DefaultStyleValueConverter.convert(idx, name, attrValue);
						if (newValue != null)
						{
							style.value = newValue;
							style.rawValue = newValue.toString();
							style.fromAttribute = true;
							style.important = false;
							hasNewStyle = true;
						}
					}
				}
				if (!hasNewStyle)
				{
					// notify the removal
					updateStyle(null, idx, false, null, null, name);
					if (importantChangedStyles != null) importantChangedStyles.remove(idx);
				}
			}
        }
	}

	/**
	 * Compares against the context node's computed style and does nothing when the raw value is
	 * unchanged. For example, setting fill to "red" while the computed rawValue is already "red"
	 * fires no event. A null value removes the style.
	 */
	void setStyle(SceneNode context, String styleName, Object value, String priority)
	{
		if (styleName != null)
		{
			if (value == null)
			{
				removeStyle(styleName);
			}
			else
			{
				final AbstractSceneNode acontext = (AbstractSceneNode) context;
				final String name = styleName.toLowerCase();
				final int index = SceneNodeDefaultStyles.getIndex(name);
				if (index >= 0)
				{
					// Get the current computed style
					CSSStyle oldCssStyle = acontext.styleManager.getComputedCSSStyle(index);
					if (oldCssStyle == null || !Lang.isEqual(value, oldCssStyle.rawValue))
					{
						// convert the style to a known, editable object
						Object newValue = DefaultStyleValueConverter.convert(index, name, value);
						if (newValue != null)
						{
							// The priority is case-insensitive, so "IMPORTANT" also counts as
							// important.
							boolean important = priority == null ? false : ("important".equals(priority.toLowerCase()));
							if (newValue instanceof ShorthandStyle)
							{
								// A shorthand sets each longhand on the context with the same
								// priority and then stores itself under its own index.
								for (String key : ((ShorthandStyle)newValue).getKeys())
								{
									acontext.setStyle(key, ((ShorthandStyle)newValue).getValue(key), priority);
								}
							}

							// find the style
							CSSStyle style = styles.get(index);
							if (style == null)
							{
								// A newly created inline style is owned by the context node, which
								// is what the owner checks in computeStyles compare against.
								style = SceneNodeDefaultStyles.createCSSStyle(index, name);

								// style level styles can only be set on this obj
								style.owner = acontext;
							}

							//notify changes; if this is important, pass that as well
							updateStyle(style, index, important, newValue, value, name);
						}
					}
				}
			}
		}
	}

	final Object getComputedStyleValue(int id)
	{
		CSSStyle style = getComputedCSSStyle(id);
		// Returns null when the slot has not been computed yet.
		return  (style == null) ? null : style.value;
	}

	final CSSStyle getComputedCSSStyle(int id)
	{
		return computedStyles.get(id);
	}

	final void setDirtyExternalStyles(boolean dirtyExternalStyles)
	{
		this.dirtyExternalStyles = dirtyExternalStyles;
	}

	final CSSStyle getStyleByName(String styleName)
	{
		return getStyleByIndex(SceneNodeDefaultStyles.getIndex(styleName));
	}

	final CSSStyle getStyleByIndex(int styleIndex)
	{
		return styles.get(styleIndex);
	}

	/**
	 * Any value other than "hidden" counts as visible, including null when the slot has not been
	 * computed.
	 */
	public boolean isVisible()
	{
		// 45 is the visibility style index
		return !"hidden".equals(getComputedStyleValue(45));
	}

	/**
	 * Returns the current styles of the scene node in a string format.
	 *
	 * @return The string representation of the current styles
	 */
	public String serialize()
	{
		ArrayEx<String> result = new ArrayEx<String>();
		for (Integer index : styles.keySet())
		{
			CSSStyle val = styles.get(index);
			if (val != null)
			{
				String value = val.value.toString();
				
				result.push(val.name + ":" + value.replaceAll("\"", "'") + ";");
			}
		}

		String str = "";
		if (result.size() > 0)
		{
			str = "style=\"" + result.join(" ") + "\"";
		}

		return str;
	}
}
