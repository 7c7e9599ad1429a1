package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.css.CSSStyleDeclaration;
import com.ibm.vida.rave.core.css.CSSStyleRule;
import com.ibm.vida.rave.core.css.CSSStyleSheet;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.event.EventListener;
import com.ibm.vida.rave.core.geom.NodeRect;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.css.CSSParser;
import com.ibm.vida.rave.core.internal.css.CSSStyle;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.transform.Matrix;
import com.ibm.vida.rave.core.transform.MatrixUtil;
import com.ibm.vida.rave.render.AbstractRenderer;
import com.ibm.vida.rave.render.internal.properties.DynamicAttributesCollection;
import com.ibm.vida.rave.render.internal.properties.SceneNodeAttributes;
import com.ibm.vida.rave.render.internal.properties.SceneNodeDefaultStyles;
import com.ibm.vida.rave.render.internal.style.ShadowStyle;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSceneNode extends SceneNode {

    /* Static Extension Implementations */

	private static final SetPropertyExtension SET_PROPERTY_EXT = 
			new SetPropertyExtension() {
		public void setProperty(SceneNode context, String key, Object value) {
			// a change of the mirrored property invalidates the layout
			if ("__rave-mirrored__".equals(key)) {
				((AbstractSceneNode)context).invalidateLayout();
			}
			((AbstractSceneNode) context).getPropertyBag().put(key, value);
		}
	};
	private static final RemovePropertyExtension REMOVE_PROPERTY_EXT = 
			new RemovePropertyExtension() {
		public void removeProperty(SceneNode context, String key) {
			((AbstractSceneNode) context).getPropertyBag().remove(key);
		}
	};
	private static final AppendChildExtension APPEND_CHILD_EXT = new AppendChildExtension() {
		public void appendChild(SceneNode context, SceneNode node) {
			((AbstractSceneNode)context).internalAppendChild(node);
			((AbstractSceneNode)node).notifyAfterUpdate(1001, 3000, null, null, null);
		}
	};

	private static final InsertBeforeExtension INSERT_BEFORE_EXT = new InsertBeforeExtension() {
		public void insertBefore(SceneNode context, SceneNode node, SceneNode before) {
			((AbstractSceneNode)context).insertChildBefore(node, before);
			((AbstractSceneNode)node).notifyAfterUpdate(1001, 3000, null, null, null);
		}
	};

	private static final GetNextSiblingExtension GET_NEXT_SIBLING_EXT = new GetNextSiblingExtension() {
		public SceneNode getNextSibling(SceneNode context) {
			return ((AbstractSceneNode)context).getSibling(1);
		}
	};
	private static final GetPreviousSiblingExtension GET_PREVIOUS_SIBLING_EXT = 
			new GetPreviousSiblingExtension() {
		public SceneNode getPreviousSibling(SceneNode context) {
			return ((AbstractSceneNode)context).getSibling(-1);
		}
	};
	private static final GetFirstChildExtension GET_FIRST_CHILD = 
			new GetFirstChildExtension() {
		public SceneNode getFirstChild(SceneNode context) {
			AbstractSceneNode asc = (AbstractSceneNode) context;
			if ((asc.children != null) && (asc.children.size() > 0)) {
				return (SceneNode)asc.children.get(0);
			}
			return null;
		}
	};
	private static final HasChildNodesExtension HAS_CHILD_NODES_EXT = new HasChildNodesExtension() {
		public boolean hasChildNodes(SceneNode context) {
			AbstractSceneNode asc = (AbstractSceneNode) context;
			return (asc.children != null) && (asc.children.size() > 0);
		}
	};
	private static final GetChildNodesExtension GET_CHILD_NODES_EXT = new GetChildNodesExtension() {
		public List<SceneNode> getChildNodes(SceneNode context) {
			AbstractSceneNode asc = (AbstractSceneNode) context;
			if (asc.children == null) {
				asc.createChildren();
			}
			return asc.children;
		}

	};
	
	private static final RemoveChildExtension REMOVE_CHILD_EXT = 
			new RemoveChildExtension(){
		public boolean removeChild(SceneNode context, SceneNode node) {
			AbstractSceneNode asc = (AbstractSceneNode) context;
			boolean removed = false;
			int idx = asc.children.indexOf(node);
			if (idx >= 0) {
				// The node is marked dirty while still attached, so the layout invalidation
				// reaches the old parent. The notification is sent before setParentNode(null),
				// which can clear the node's context.
				removed = true;
				((AbstractSceneNode)node).setDirty(true, true);
				asc.children.remove(idx);
				((AbstractSceneNode)node).notifyAfterUpdate(1002, 3000, null, null, null);
				node.setParentNode(null);
			}
			return removed;
		}
	};	

	private static final GetParentNodeExtension PARENT_NODE_EXT = 
			new GetParentNodeExtension() {
		public SceneNode getParentNode(SceneNode context) {
			return ((AbstractSceneNode) context).parent;
		}
	};
	
	private static final SetTextExtension SET_TEXT_EXT = 
			new SetTextExtension() {
		public void setText(SceneNode context, String text) {
			((AbstractSceneNode)context).setDirty(true, true);
			Object oldValue = ((AbstractSceneNode)context).text;
			String newValue = text == null ? "" : text;
			
			//shallow copy is used to prevent concurrent modification
        	ArrayEx<SceneNode> copy = new ArrayEx<SceneNode>();
        	// Children are copied first because removeChild changes the list being iterated.
        	// Setting text always removes every child, and null text is stored as "".
        	for( SceneNode child : ((AbstractSceneNode)context).getChildNodes() ){
        		copy.add( child );
        	}
        	
        	for( SceneNode child : copy ){
        		((AbstractSceneNode)context).removeChild( child );
        	}
    		
			((AbstractSceneNode)context).text = newValue;
			((AbstractSceneNode)context).notifyAfterUpdate(1000, 2004, "text", newValue, oldValue);
		}
	};
	
	private static final SetAttributeExtension SET_ATTRIBUTE_EXT = 
			new SetAttributeExtension() {
		@Override
		public void setAttribute(SceneNode context, String key, Object value) {
			if (key != null) {
				String k = key.toLowerCase();
				AbstractSceneNode acontext = (AbstractSceneNode) context;
				int index = acontext.attributes.getIndex(k);
				switch (index) {
				case 1: // style
					acontext.styleManager.removeAllInlineStyles();
					
					// The value is wrapped as a rule body so the parser can read it:
					// "fill:red;stroke:blue" becomes "a{fill:red;stroke:blue}". All earlier inline
					// styles are removed first, so the attribute replaces them rather than
					// merging.
					CSSStyleSheet styleSheet = CSSParser.parse("a{" + ObjectConverter.toString(value) + "}");
					
					for (CSSStyleRule rule : styleSheet.getCssRules()) {
						CSSStyleDeclaration styleDecl = rule.getStyle();
						for (int i = 0; i < styleDecl.length(); i++) {
							String styleName = styleDecl.item(i);
							acontext.setStyle(styleName, styleDecl.getPropertyValue(styleName), styleDecl.getPropertyPriority(styleName));
						}
					}
					break;
				case 2: // class
					if (acontext.classList != null) {
						acontext.classList = null;
					}
					if (value != null) {
						// The class attribute is not written here because it is stored below with
						// the raw value.
						acontext.addClassAndUpdateClassAttr(ObjectConverter.toString(value), false);
					} else {
						// Force a change to the styles
						acontext.setDirty(true, false);
					}
					break;
				default: {
					int styleIndex = SceneNodeDefaultStyles.getIndex(k);
					// An attribute named after a default style becomes an inline style marked
					// fromAttribute. An existing inline style set through setStyle, not from an
					// attribute, is left as it is, so it takes precedence over the attribute.
					if (styleIndex >= 0) {
						CSSStyle style = acontext.styleManager.getStyleByIndex(styleIndex);
						if (style == null) {
							// an inline style hasn't been set yet for this attribute, set one
							acontext.setStyle(k, value, null);
							style = acontext.styleManager.getStyleByIndex(styleIndex);
							if (style != null) {
								style.fromAttribute = true;
							}
						} else if (style.fromAttribute) {
							acontext.setStyle(k,  value,  null);
							style.fromAttribute = true;
						}
					} else {
						acontext.setDirty(true, true); // non-style attribute has changed, that could affect the style of the node
					}
					break;
				
				}
				}
				Object oldValue;
				// A null value is stored too, not removed; removeAttribute depends on this to keep
				// attribute order.
				if (index == -1) {
					// not found, make a new one
					oldValue = acontext.attributes.get(k);
					index = acontext.attributes.put(k, value);
				} else {
					oldValue = acontext.attributes.getByIndex(index);
					acontext.attributes.setPropertyValue(index, value);
				}
				acontext.notifyAfterUpdate(1000, 2000, k, value, oldValue);
			}
		}
	};
	private static final SetStyleExtension SET_STYLE_EXT = new SetStyleExtension(){
		public void setStyle(SceneNode context, String styleName, Object value,
				String priority) {
			((AbstractSceneNode)context).styleManager.setStyle(context, styleName, value, priority);
		}
	};

	private static final GetCTMExtension GET_CTM_EXT = new GetCTMExtension() {
		public Matrix getCTM(SceneNode context) {
			AbstractSceneNode abstractContext = (AbstractSceneNode) context;
			if (abstractContext.cachedCTM == null) {
				abstractContext.cachedCTM = abstractContext.computeCTM(context, false);
			}
			return abstractContext.cachedCTM;
		}
	};

	private static final GetScreenCTMExtension GET_SCREEN_CTM_EXT = new GetScreenCTMExtension() {
		public Matrix getScreenCTM(SceneNode context) {
			AbstractSceneNode abstractContext = (AbstractSceneNode) context;
			if (abstractContext.cachedScreenCTM == null) {
				abstractContext.cachedScreenCTM = abstractContext.computeCTM(context, true);
			}
			return abstractContext.cachedScreenCTM;
		}
	};
	
	private static class ListenerInfo {
        final String id;
        final String type;
        final EventListener listener;
        final boolean capture;
        boolean isRemoved;

        /* Constructor */
        ListenerInfo(String id, String type, EventListener listener, boolean capture) {
            this.id = id;
            this.type = type;
            this.listener = listener;
            this.capture = capture;
        }
    }
	/* Static Methods */

	/**
	 * Generates a unique key for an event and its group
	 * 
	 * @param eventType
	 * @param group
	 * @return A string that uniquely identifies the event type and group combination.
	 */
	private static final String createEventId(String eventType, String group) {
		return eventType + (group != null ? "." + group : "");
	}

	/**
	 * Dispatches the given event to a list of target scene nodes
	 * 
	 * @param targetList
	 * @param capturing
	 *            Flag indicating the direction, ancestor to descendant, or descendant to ancestor
	 * @param atTargetPhase
	 *            Flag indicates whether or not it's the target phase (listeners set to "current" capture
	 *            receive the event)
	 * @return false if propagation was stopped
	 */
	private static boolean dispatchToTargets(Event event, List<AbstractSceneNode> targetList,
			boolean capturing, boolean atTargetPhase) {
		int start = 0;
		int inc = 1;
		int end = targetList.size();
		// The target list runs from the nearest parent to the root. Capturing walks it backwards,
		// so the root hears the event first; bubbling walks it forwards.
		if (capturing) {
			// loop over the list in reverse if eventCapture is specified
			start = targetList.size() - 1;
			end = -1;
			inc = -1;
		}
		for (int i = start; i != end; i += inc) {
			if (event.propagationStopped || event.immediatePropagationStopped) {
				break;
			}
			dispatchToTarget(event, targetList.get(i), capturing, atTargetPhase);
		}
		return !event.propagationStopped;
	}

	private static boolean dispatchToTarget(Event event, AbstractSceneNode currentTarget,
			boolean capturing, boolean atTargetPhase) {
		if (currentTarget.listenersByType != null) {
			ArrayEx<ListenerInfo> list = currentTarget.listenersByType.get(event.type);
			if (list != null) {
				list = list.slice();
				int currentListener = list.size();

				// Listeners on one node run from last registered to first. The loop runs over a
				// copy, so listeners added during dispatch wait for the next event, and those
				// removed during dispatch are skipped through their isRemoved flag.
				while (--currentListener >= 0) {
					ListenerInfo info = list.get(currentListener);
					if (info.isRemoved) {
						// this listener was removed from the item, don't process
						continue;
					}

					// In the target phase both capturing and non-capturing listeners fire;
					// otherwise only those whose capture flag matches the phase.
					if (atTargetPhase || info.capture == capturing) {
						event.currentTarget = currentTarget;
						info.listener.onEvent(currentTarget, event);
					}
				}
			}
		}
		return !event.propagationStopped;
	}

	/**
     * Dispatches the event through the capturing, target and bubbling phases.
     * 
     * @param event
     *            The event to dispatch.
     * @return true if the default action of the event was prevented
     */
    @Override
    public boolean dispatchEvent( Event event )
    {
        if( event == null ) { throw new RuntimeException( "Null event" ); }
        if( event.type == null || event.type.length() == 0 ) { throw new RuntimeException(
                "Uninitialized event" ); }

        List<AbstractSceneNode> targetList = new ArrayList<AbstractSceneNode>();

        event.target = this;

        // define the list of listeners from the current target to the outermost parent
        SceneNode targetParent = getParentNode();
        while( targetParent instanceof AbstractSceneNode )
        {
            targetList.add( (AbstractSceneNode) targetParent );
            targetParent = targetParent.getParentNode();
        }
        event.eventPhase = 1; // capturing phase
        if( dispatchToTargets( event, targetList, true, false ) )
        {
            // only dispatch these once if we need to
            event.eventPhase = 2; // at target
            // Bubbling happens only for bubbling events, and only if no listener stopped
            // propagation during the capture or target phase.
            if( dispatchToTarget( event, this, false, true ) && event.bubbles )
            {
                if( !event.propagationStopped )
                {
                    event.eventPhase = 3; // bubbling phase
                    dispatchToTargets( event, targetList, false, false );
                }
            }
        }
        // Phase and current target are reset after dispatch whether or not propagation was
        // stopped.
        event.currentTarget = null;
        event.eventPhase = 0;

        return event.defaultPrevented;
    }
    
    public EventListener<?> getEventListener( String eventType )
    {
        ListenerInfo info = eventListeners != null ? eventListeners.get( eventType ) : null;
        return info != null ? info.listener : null;
    }

	public void addEventListener(String eventType, EventListener<?> listener, boolean useCapture) {
		addEventListener(eventType, listener, useCapture, null);
	}

    public void addEventListener( String eventType, EventListener<?> listener )
    {
        addEventListener( eventType, listener, false, null );
    }

    /**
     * Adds an event listener for a specified event in a group.
     * 
     * @param eventType
     *            The type of event to register.
     * @param listener
     *            Callback to invoke for the event
     * @param useCapture
     *            Whether the event is captured.
     * @param group
     *            (optional) The group under which to register this listener.
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
	public void addEventListener( String eventType, EventListener<?> listener, boolean useCapture, String group )
    {
        String eventId = createEventId(eventType, group);

        // The three listener maps are created together, so eventListeners being non-null means all
        // three exist. Registering an already used type and group pair replaces the earlier
        // listener.
        if (eventListeners == null) {
			eventListeners = new OMap<String, ListenerInfo>();
			listenersByGroup = new OMap<String, List<ListenerInfo>>();
			listenersByType = new OMap<String, ArrayEx<ListenerInfo>>();
        } else if (eventListeners.containsKey(eventId)) {
            // same id registered, remove the previous listener
            removeEventListener(eventType, group);
        }
        // save the listener in an internal list so we can remove it later by eventType
        ListenerInfo info = new ListenerInfo(eventId, eventType, listener, useCapture);
        eventListeners.put(eventId, info);

        List<ListenerInfo> groupList = listenersByGroup.get(group);
        if (groupList == null) {
			groupList = new ArrayList<ListenerInfo>();
			listenersByGroup.put(group, groupList);
        }
        groupList.add(info);
        
        ArrayEx<ListenerInfo> typeList = listenersByType.get(eventType);
        // The renderer hears of a type only when its first listener arrives; removal tells it only
        // when the last one of that type goes.
        if (typeList == null) {
			typeList = new ArrayEx<ListenerInfo>();
			listenersByType.put(eventType, typeList);
        	
			// notify the renderer about the new event so it can register listener on the DOM
			AbstractRenderer renderer = sceneTreeContext != null ? sceneTreeContext.getRenderer() : null;
			if (renderer != null) {
				renderer.registerEvent(eventType, this);
			}
        }
        typeList.add( info );
    }
    
    /**
     * Removes the listener of a given type registered without a group from an {@link SceneNode}
     * 
     * @param eventType
     *            The type of event to remove.
     */
    public void removeEventListener( final String eventType )
    {
        if( eventListeners != null )
        {
            // Only the listener registered with no group is removed; grouped listeners of the same
            // type stay.
            removeEventListener( eventType, null );
        }
    }

    /**
     * Removes an event listener registered by {@link #addEventListener(String, EventListener, boolean, String)}
     * 
     * @param eventType
     *            The type of the event
     * @param group
     *            (optional) Group under which the listener was registered
     */
    public void removeEventListener( final String eventType, final String group )
    {
        if( eventListeners != null )
        {
            String eventId = createEventId( eventType, group );
            ListenerInfo info = eventListeners.get( eventId );
            if( info != null )
            {
                // unregister the specified handler
                eventListeners.remove( eventId );
                // The flag lets a dispatch that is already in progress skip this listener, even
                // though it still holds a copy of the list.
                info.isRemoved = true;
                
                List<ListenerInfo> byGroupList = listenersByGroup.get( group );
                if ( com.ibm.vida.rave.core.internal.util.CollectionsUtil.remove( byGroupList, info ) && byGroupList.size() == 0 ) {
                	listenersByGroup.remove( group );
                }
                
                List<ListenerInfo> byTypeList = listenersByType.get( eventType );
                if ( com.ibm.vida.rave.core.internal.util.CollectionsUtil.remove( byTypeList, info ) && byTypeList.size() == 0 ) {
                	listenersByType.remove( eventType );
                	// notify the renderer about the removed event so it can unregister listener on the DOM
                	AbstractRenderer renderer = sceneTreeContext != null ? sceneTreeContext.getRenderer() : null;
                	if ( renderer != null ) {
                		renderer.unregisterEvent( eventType, this );
                	}
                }
            }
        }
    }

	/**
     * Removes all event listeners registered under the given group, whatever their type.
     * 
     * @param group
     *            (optional) Group for the listener
     */
    public void removeEventListeners( String group )
    {
        if( listenersByGroup != null )
        {
            List<ListenerInfo> list = listenersByGroup.get( group );
            if( list != null )
            {
                AbstractRenderer renderer = sceneTreeContext != null ? sceneTreeContext.getRenderer() : null;
                for ( ListenerInfo info : list )
                {
                    eventListeners.remove(info.id);
                    info.isRemoved = true;
                    
                    List<ListenerInfo> byTypeList = listenersByType.get( info.type );
                    if ( com.ibm.vida.rave.core.internal.util.CollectionsUtil.remove( byTypeList, info ) && byTypeList.size() == 0 ) {
                    	listenersByType.remove( info.type );
                    	if ( renderer != null ) {
                    		// notify the renderer about the removed event so it can unregister listener on the DOM
                    		renderer.unregisterEvent( info.type, this );
                    	}
                    }
                }
                
                // The group entry is removed after the loop so that the list is not changed while
                // it is being iterated.
                listenersByGroup.remove( group );
            }
        }
    }

	/* Fields */
	protected RaveRect cachedBBox;
	private NodeRect cachedBoundingClientRect;

	/** The parent node. */
	@SwiftWeak
	private SceneNode parent;

	/**
	 * The owner node set by clip path and maybe something else.
	 * <p>
	 * For clip path, the owner CP defines the coordinate system under which the clip bounds are resolved.
	 * </p>
	 */
	@SwiftWeak
	private SceneNode owner;

	/** The children. */
	@SwiftWeak( false )
	protected List<SceneNode> children;

	/** The namespace uri. */
	protected String namespaceURI;

	/** The attributes. */
	protected DynamicAttributesCollection<Object> attributes = new SceneNodeAttributes();

	/** A map of property values */
	private OMap<String, Object> propertyBag;

	/** A set of class names */
	private List<String> classList;

	/** The event listeners for this node keyed by event type (and optional group) */
	protected OMap<String, ListenerInfo> eventListeners;

	/** All the event listeners for this node organized by group */
	protected OMap<String, List<ListenerInfo>> listenersByGroup;

	/** All the event listeners for this node organized by type */
	protected OMap<String, ArrayEx<ListenerInfo>> listenersByType;

	/** The qualified name. */
	private String qname;

	/** The text. */
	protected String text = "";
	/** The html. */
	protected String html = "";

	@SwiftWeak( false )
	private SceneTreeContext sceneTreeContext;

	/** Renderer specific data */
	public Object nativeSceneNode;

	final SceneNodeStyleManager styleManager;

	boolean invalidLayout = true;

	boolean dirty;

	/** The cached ctm. */
	protected Matrix cachedCTM;

	/** The cached screen ctm. */
	protected Matrix cachedScreenCTM;

	/* Public Methods */
	public final String getId() {
		// Attribute slot 0 is read as the id; null means the node has no id.
		Object id = this.attributes.getByIndex(0);
		if (id == null) {
			return null;
		}
		return ObjectConverter.toString(id);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasProperty(String propName) {
		return propertyBag != null ? propertyBag.containsKey(propName) : false;
	}

	/** {@inheritDoc} */
	@Override
	public final Object getAttribute(String attribute) {
		return attribute != null ? this.attributes.get(attribute) : null;
	}

	/* Constructors */
	/**
	 * Instantiates a new abstract scene node.
	 * 
	 * @param nsuri
	 *            the nsuri
	 * @param context
	 *            a node whose scene tree context is shared, may be null
	 */
	public AbstractSceneNode(String nsuri, SceneNode context) {
		// Extensions are set up before anything else. A non-null context node shares its tree
		// context with this node.
		initExtensions();
		this.namespaceURI = nsuri;
		
		if (context != null) {
			this.sceneTreeContext = ((AbstractSceneNode)context).sceneTreeContext;
		}
		this.styleManager = new SceneNodeStyleManager(this);
	}

	/* Private Methods */
	/**
	 * Creates the children array.
	 */
	private final void createChildren() {
		this.children = new ArrayList<SceneNode>();
	}

	/**
	 * Sets the Raveelement as dirty and forces a re-render of the item
	 * 
	 * @param dirtyFlag
	 *            the dirty flag to set
	 * @param invalidateLayout
	 *            whether the layout and transforms are invalidated as well
	 */
	public void setDirty(boolean dirtyFlag, boolean invalidateLayout) {
		if (dirtyFlag) {
			boolean notifyChildren = false;
			// The renderer is told, and children are marked dirty, only when the flag goes from
			// clean to dirty. Layout is still invalidated on every call that asks for it. Children
			// are marked dirty without invalidating their layout.
			if (!this.dirty) {
				this.dirty = true;
				notifyChildren = true;
				switch (this.getDrawType())
				{
					case -1: // these types don't need to be redrawn
					case 1004:
					case 1015:
						break;
					default:
						if (sceneTreeContext != null && sceneTreeContext.getRenderer() != null) {
							sceneTreeContext.getRenderer().makeDirty(this);
						}
						break;
				}
			}
			if (invalidateLayout) {
				this.invalidateLayout();
				this.invalidateTransform();
			}
			if (notifyChildren && hasChildNodes()) {
				for (SceneNode child : getChildrenArray()) {
                    ((AbstractSceneNode)child).setDirty(true, false);
                }
			}
		} else {
			this.dirty = false;
		}
	}

	public final void setSceneTreeContext(SceneTreeContext stc) {
		this.sceneTreeContext = stc;
		if (this.children != null) {
			for (SceneNode child : this.children) {
				((AbstractSceneNode)child).setSceneTreeContext(stc);
			}
		}
	}

	public int getSiblingIndex() {
		return this.parent.getChildNodes().indexOf(this);
	}

	/**
	 * Notify after update.
	 * 
	 * @param type
	 *            the type
	 * @param subType
	 *            the sub type
	 * @param key
	 *            the key
	 * @param toValue
	 *            the to value
	 * @param fromValue
	 *            the from value
	 */
	protected void notifyAfterUpdate(int type, int subType, String key, Object toValue, Object fromValue) {
		if (this.sceneTreeContext != null) 
		{
            if (this.sceneTreeContext.getCacheManager() != null) {
				this.sceneTreeContext.getCacheManager().afterUpdate(type, subType, key, toValue, fromValue, this);
            }
			if (this.sceneTreeContext.getRenderer() != null) {
				this.sceneTreeContext.getRenderer().handleDrawEvent(type, this);
			}
        }
    }

	/**
	 * {@inheritDoc}
	 */
	public final Object getStyle(String attribute) {
		CSSStyle style = this.styleManager.getStyleByName(attribute);
		// Styles that came from attributes are reported as "" here.
		if (style != null && !style.fromAttribute) {
			return style.value != null ? style.value.toString() : "";
		}

		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	public final Object computeStyleValue(int id) {
		computeStylesToRoot();
		return this.styleManager.getComputedCSSStyle(id).value;
	}
	
    /** Return the full blow computed style but calculate the entire parent tree first since that is necessary */
    protected final CSSStyle computeCSSStyle(int id)
    {
        computeStylesToRoot();
        return this.styleManager.getComputedCSSStyle(id);
    }
	
	public final Object getComputedStyleValue(int id) {
		return this.styleManager.getComputedStyleValue(id);
	}
	
    /** Return the full blow computed style without calculating the parent tree */
    protected final CSSStyle getComputedCSSStyle(int id)
    {
        return this.styleManager.getComputedCSSStyle( id );
    }

	public final Object getComputedStyle(String attribute) {
		computeStylesToRoot();
		int id = SceneNodeDefaultStyles.getIndex(attribute);

		CSSStyle cssStyle = this.styleManager.getComputedCSSStyle(id);

		return cssStyle != null ? (cssStyle.value != null ? cssStyle.value.toString() : "") : Lang.undefined();
	}
	
	public final OMap<String, String> getComputedStyles()
	{
		computeStylesToRoot();
		
		OMap<String, String> results = new OMap<String, String>();
		
		for (Integer index : this.styleManager.computedStyles.keySet()) {
			CSSStyle style = this.styleManager.computedStyles.get(index);
			String value = null;
			// An array value is joined with commas, e.g. [1, 2] becomes "1,2".
			if (!(style.value instanceof String) && !(style.value instanceof Number))
			{
				if (Lang.isArray(style.value))
				{
					value = "";
					Object[] array = (Object[])style.value;
					for (int i = 0; i < array.length; i++)
					{
						value += array[i].toString();
						if (i < array.length - 1) 
						{
							value += ",";
						}
					}
				}
				else
				{
					value = style.value == null ? "" : style.value.toString();
				}
			}
			else
			{
				value = ObjectConverter.toString(style.value);
			}
			
			results.put(style.name, value);
		}
		
		return results;
	}

	/**
	 * Recursing before computeStyles makes the root compute first and this node last.
	 */
	protected void computeStylesToRoot() {
		SceneNode parentNode = getParentNode();
		if (parentNode != null) {
			((AbstractSceneNode)parentNode).computeStylesToRoot();
		}
		computeStyles();
	}

	/* PSEUDO-DOM IMPLEMENTATION */
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getText() {
		// The node's own text comes first, then the text of each child, recursively.
		String result = this.text;
		for (SceneNode child : this.getChildNodes()) {
			result = result + child.getText();
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getHtml() {
		StringBuilder builder = new StringBuilder();

		builder.append("<" + getName() + " " + this.attributes.serialize() + " " + this.styleManager.serialize());

		if (this.hasChildNodes()) {
			builder.append(">");
			for (SceneNode child : this.getChildNodes()) {
				builder.append(((AbstractSceneNode)child).getHtml());
			}
			// Text is written after the child markup.
			builder.append(this.text + "</" + getName() + ">");
		} else if (this.text != null && this.text.length() > 0) {
			builder.append(">" + this.text + "</" + getName() + ">");
		} else {
			builder.append("/>");
		}
		return builder.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setHtml(String html) {
		this.setDirty(true, true);

		String newValue = html == null ? "" : html;
		this.html = newValue;
		notifyAfterUpdate(1000, 2003, "html", newValue, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean addClass(String className) {
		return addClassAndUpdateClassAttr(className, true);
	}
	
	private boolean addClassAndUpdateClassAttr(String className, boolean updateClassAttr) {
		boolean added = false;

		// Class names are split on whitespace. Empty tokens and names already present are skipped.
		// The dirty marking and style update happen once, on the first new name. Example: with
		// class "a", adding "b a c" gives the attribute "a b c".
		String[] classes = className.split("\\s+");

		if (classes.length > 0) {
			if (this.classList == null) {
				this.classList = new ArrayList<String>();
			}

			String newClassName = null;

			for (String clazz : classes) {
				if (!(clazz.length() > 0 && !this.classList.contains(clazz))) {
					continue;
				}

				if (!added) {
					added = true;

					this.setDirty(true, true);

					// Tell the style manager that things have changed
					this.styleManager.setDirtyExternalStyles(true);

					newClassName = (String) this.attributes
							.getByIndex(2);

					if (newClassName == null) {
						newClassName = "";
					}
				}

				if (newClassName.length() > 0) {
					newClassName = newClassName + " ";
				}
				newClassName = newClassName + clazz;
				this.classList.add(clazz);
				
				notifyAfterUpdate(1001, 2001, "class", clazz, null);
			}

			if (added && updateClassAttr) {
				this.attributes.setPropertyValue(2, 
								newClassName);
			}
		}

		return added;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean removeClass(String className) {
		boolean removed = false;

		if (this.classList != null && this.classList.size() > 0) {

			String[] classes = className.split("\\s+");

			if (classes.length > 0) {
				for (String clazz : classes) {
					if (!(clazz.length() > 0 && this.classList.contains(clazz))) {
						continue;
					}

					if (!removed) {
						removed = true;

						this.setDirty(true, true);

						// Tell the style manager that things have changed
						this.styleManager.setDirtyExternalStyles(true);
					}

					com.ibm.vida.rave.core.internal.util.CollectionsUtil.remove(this.classList, clazz);
					notifyAfterUpdate(1002, 2001, "class", null, clazz);
				}

				if (removed) {
					// The attribute is rebuilt from the remaining names joined by single spaces.
					this.attributes.setPropertyValue(2,
										Lang.join(this.classList, " "));
				}
			}
		}

		return removed;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean containsClass(String className) {
		if (this.classList == null) {
			return false;
		}

		// This is true only if every given name is in the list.
		String[] classes = className.trim().split("\\s");
		for (String clazz : classes) {
			if (!this.classList.contains(clazz.trim())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getNamespaceURI() {
		return namespaceURI;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getQualifiedName() {
		// The qualified name is computed once and then cached.
		if (this.qname == null) {
			this.qname = this.namespaceURI + ":" + this.getName();
		}
		return this.qname;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getAttributeNS(String namespace, String attribute) {
		return this.getAttribute(namespace + ":" + attribute);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAttributeNS(String namespace, String attribute, Object value) {
		this.setAttribute(namespace + ":" + attribute, value);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeAttribute(String attribute) {
		Object oldValue = this.attributes.get(attribute);
		if (oldValue == null) {
			return;
		}

		// mark attributes to be removed as having a null value in order to preserve
		// the ordering of the property collection
		setAttribute(attribute, null);
		notifyAfterUpdate(1002, 2000, attribute, null, oldValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeAttributeNS(String namespace, String attribute) {
		this.removeAttribute(namespace + ":" + attribute);
	}

	/**
	 * {@inheritDoc}
	 */
	public final void removeStyle(String styleName) {
		this.styleManager.removeStyle(styleName);
	}

	/**
	 * {@inheritDoc}
	 */
	public final void computeStyles() {
		this.styleManager.computeStyles();
	}

	/**
	 * Retrieves a property value.
	 * 
	 * @param key
	 *            The key for the property.
	 * @return Object Returns the property value if it exists.
	 */
	@Override
	public Object getProperty(String key) {
		return this.propertyBag != null ? this.propertyBag.get(key) : null;
	}

	/**
	 * Return the current class list.
	 * 
	 * @return Array<String> The array of classes.
	 */
	public final List<String> getClassList() {
		if (this.classList == null) {
			this.classList = new ArrayList<String>();

		}

		return this.classList;
	}

	/**
	 * Gets the properties.
	 * 
	 * @return the properties
	 */
	protected final OMap<String, Object> getPropertyBag() {
		if (this.propertyBag == null) {
			this.propertyBag = new OMap<String, Object>();
		}
		return this.propertyBag;
	}

	@Override
	public final void setParentNode(SceneNode parent) {
		boolean rendererSet = false;
		if (this.sceneTreeContext == null && parent != null) {
			SceneTreeContext r = ((AbstractSceneNode)parent).sceneTreeContext;
			if (r != null) {
				setSceneTreeContext(r);
				rendererSet = true;
			}
		}
		if (this.sceneTreeContext != null && this.sceneTreeContext.getRenderer() != null) {
			// Events are registered when the node gains a parent or first inherits a context, and
			// unregistered when it is detached. Unregistering must come before the context is
			// cleared, because it reads the renderer from the context.
			if ((this.parent == null && parent != null)
					|| rendererSet) {
				// From no parent to given parent
				// register event listener on DOM
				recursiveRegisterEventListeners();
			} else if (this.parent != null && parent == null) {
				// unregister event listener on DOM
				recursiveUnregisterEventListeners();
			}
			if (parent == null) {
				setSceneTreeContext(null);
			}
		}
		// The parent is assigned last because the checks above compare the old parent with the new
		// one.
		this.parent = parent;
	}

	/**
	 * Gets the owner.
	 * 
	 * @return the owner, or the owner of the parent node if none is set; null if there is neither.
	 */
	@Override
	public final SceneNode getOwner() {
		// Without its own owner, a node uses the owner of its nearest ancestor.
		return (this.owner != null) ? this.owner : (this.getParentNode() == null ? null : this.getParentNode().getOwner());
	}

	/**
	 * Sets the owner.
	 * 
	 * @param owner
	 *            the owner to set
	 */
	public final void setOwner(SceneNode owner) {
		this.owner = owner;
	}

	/**
	 * Computes the transform matrix of the node combined with the one of its parent.
	 * 
	 * @param context
	 *            the node
	 * @param isScreenCTM
	 *            whether the parent's screen CTM is used instead of its CTM
	 */
	Matrix computeCTM(SceneNode context, boolean isScreenCTM) {
		AbstractSceneNode abstractContext = (AbstractSceneNode) context;
		Matrix ctm = MatrixUtil.identity();
		// style 11 holds the node's own transform
		Matrix t = (Matrix) abstractContext.computeStyleValue(11);
		if (t != null) {
			ctm = t;
		}
		SceneNode parent = context.getParentNode();
		if (parent != null) {
			Matrix pctm = isScreenCTM ? parent.getScreenCTM() : parent.getCTM();
			if (pctm != null) {
				if (ctm == null) {
					ctm = pctm;
				} else if (!MatrixUtil.isIdentityMatrix(pctm)) {
					// The parent matrix is applied on the left: ctm = parentCTM × own transform.
					// An identity parent is skipped.
					ctm = pctm.multiply(ctm);
				}
			}
		}
		return ctm != null ? ctm : MatrixUtil.identity();
	}

	/** Registers the event types of this node and its descendants with the renderer */
	private void recursiveRegisterEventListeners() {
		if (this.eventListeners != null) {
			AbstractRenderer renderer = this.sceneTreeContext.getRenderer();
			for (String type : this.listenersByType.keySet()) {
				renderer.registerEvent(type, this);
			}
		}
		if (this.children != null) {
			for (SceneNode child : this.children) {
				((AbstractSceneNode)child).recursiveRegisterEventListeners();
			}
		}
	}

	/** Unregisters the event types of this node and its descendants from the renderer */
	private void recursiveUnregisterEventListeners() {
		if (this.eventListeners != null) {
			AbstractRenderer renderer = this.sceneTreeContext.getRenderer();
			for (String type : this.listenersByType.keySet()) {
				renderer.unregisterEvent(type, this);
			}
		}
		if (this.children != null) {
			for (SceneNode child : this.children) {
				((AbstractSceneNode)child).recursiveUnregisterEventListeners();
			}
		}
	}

	private void internalRemoveChild(SceneNode child) {
		int idx = this.children.indexOf(child);
		if (idx >= 0) {
			this.children.remove(idx);
		}
	}

	/**
	 * Appends the item, detaching it from its previous parent first.
	 * 
	 * @return the index of the appended item
	 */
	private int internalAppendChild(SceneNode item) {
		if (this.children == null) {
			createChildren();
		}
		setDirty(true, true);
		// The item is detached from its old parent first, so it is never listed under two parents.
		if (item.getParentNode() != null) {
			item.getParentNode().removeChild(item);
		}
		this.children.add(item);
		item.setParentNode(this);
		return this.children.size() - 1;
	}

	/**
	 * Inserts the item before the given child, or appends it if that is not a child of this node.
	 * 
	 * @return the index of the inserted item
	 */
	private int insertChildBefore(SceneNode item, SceneNode before) {
		if (this.children == null) {
			createChildren();
		}
		// When "before" is not a child of this node, or is null, the item is appended.
		int bidx = this.children.indexOf(before);
		if (before != null && bidx >= 0) {
			// Inserting a node before itself changes nothing and returns its current index.
			if (item == before) {
				return bidx;
			}
			setDirty(true, true);
			if (item.getParentNode() != null) {
				item.getParentNode().removeChild(item);
			}
			// This ensures the item is not listed twice before it is inserted.
			internalRemoveChild(item);
			// The index is read again because removing the item from this node may have moved
			// "before" down one place.
			bidx = this.children.indexOf(before);
			item.setParentNode(this);
			this.children.add(bidx, item);
			return bidx;
		}
		setDirty(true, true);
		if (item.getParentNode() != null) {
			item.getParentNode().removeChild(item);
		}
		this.children.add(item);
		item.setParentNode(this);
		return this.children.size() - 1;
	}

	/** Returns the sibling at the given offset from this node, or null */
	private SceneNode getSibling(int offset) {
		SceneNode sibling = null;
		if (this.parent != null) {
			List<SceneNode> siblings = this.parent.getChildNodes();
			int idx = siblings.indexOf(this);
			int idxOffset = idx + offset;
			if (idx > -1 && idxOffset >= 0 && idxOffset < siblings.size()) {
				sibling = siblings.get(idxOffset);
			}
		}
		return sibling;
	}

	/** Collects all leaf nodes hit by the rectangle, topmost first */
	private void _detectHits(ArrayEx<SceneNode> list, RectStruct rectangle) {
		if (_hitDetectionEntryTest()) {
			return;
		}
		if (intersects(rectangle)) {
			if (hasChildNodes()) {
				List<SceneNode> childNodes = getChildrenArray();
				// Children are visited last to first, so nodes drawn later (on top) are found
				// first. The rectangle is mapped into each child's space with the inverse of the
				// child's transform.
				for (int i = childNodes.size() - 1; i >= 0; i--) {
					AbstractSceneNode child = (AbstractSceneNode)childNodes.get(i);
					Matrix ctm = (Matrix) child.getComputedStyleValue(11);
					child._detectHits(list,
							ctm != null ? MatrixUtil.transformBounds(rectangle, ctm.inverse()) : rectangle);
				}
			} else if (!"none".equals(getComputedStyleValue(42))) {
				list.add(this);
			}
		}
	}

	/** Returns the topmost node hit by the rectangle */
	private AbstractSceneNode _detectHit(RectStruct rectangle) {
		if (_hitDetectionEntryTest()) {
			return null;
		}
		if (intersects(rectangle)) {
			if (hasChildNodes()) {
				List<SceneNode> childNodes = getChildrenArray();
				for (int i = childNodes.size() - 1; i >= 0; i--) {
					AbstractSceneNode child = (AbstractSceneNode)childNodes.get(i);
					Matrix ctm = (Matrix) child.getComputedStyleValue(11);
					AbstractSceneNode hit = child._detectHit(ctm != null
							? MatrixUtil.transformBounds(rectangle, ctm.inverse()) : rectangle);
					if (hit != null) {
						return hit;
					}
				}
			} else if (!"none".equals(getComputedStyleValue(42))) {
				return this;
			}
			// the root node is hit when nothing else is
			return getParentNode() == null ? this : null;
		}
		return null;
	}

	private boolean _hitDetectionEntryTest() {
		return !isVisible() || "none".equals(getComputedStyleValue(26));
	}

	protected boolean intersects(RectStruct rect) {
		if (!"none".equals(computeStyleValue(26)) && !"none".equals(getComputedStyleValue(42)) && intersectsClip(rect)) {
			RaveRect r = getBBox();
			return r.intersects(rect);
		}
		return false;
	}

	/** Checks the rectangle against the clip path of this node, if any */
	protected final boolean intersectsClip(RectStruct rect) {
		ClipPathSceneItem clip = (ClipPathSceneItem) NodeUtil.findSceneNode(this, (String) getComputedStyleValue(44),
				new int[] { 1014 });
		return clip == null || clip.intersects(rect);
	}

	public final ArrayEx<SceneNode> intersectionList(RectStruct r) {
		ArrayEx<SceneNode> list = new ArrayEx<SceneNode>();
		_detectHits(list, r);
		return list;
	}

	@Override
	public final SceneNode intersection(double x, double y) {
		// A point is tested as a 0.5 by 0.5 rectangle whose corner is at (x, y).
		return _detectHit(new RectStruct(x, y, 0.5, 0.5));
	}

	/** Installs the extension implementations of this node */
	public void initExtensions() {
		setPropertyExt = SET_PROPERTY_EXT;
		removePropertyExt = REMOVE_PROPERTY_EXT;
		appendChildExt = APPEND_CHILD_EXT;
		getParentNodeExt = PARENT_NODE_EXT;
		insertBeforeExt = INSERT_BEFORE_EXT;
		getNextSiblingExt = GET_NEXT_SIBLING_EXT;
		getPreviousSiblingExt = GET_PREVIOUS_SIBLING_EXT;
		getFirstChildExt = GET_FIRST_CHILD;
		hasChildNodesExt = HAS_CHILD_NODES_EXT;
		getChildNodesExt = GET_CHILD_NODES_EXT;
		removeChildExt = REMOVE_CHILD_EXT;
		setStyleExt = SET_STYLE_EXT;
		setAttributeExt = SET_ATTRIBUTE_EXT;
		setTextExt = SET_TEXT_EXT;
		getCTMExt = GET_CTM_EXT;
		getScreenCTMExt = GET_SCREEN_CTM_EXT;
	}

	/**
	 * {@inheritDoc}
	 */
	public abstract void paint(AbstractRenderer renderer);
	public void postPaint(AbstractRenderer renderer) { /* Do nothing */ }

	public double getSizePx(CSSSize size)
	{
		double value = 0;
		if (size != null)
		{
			value =  size.value;
			switch (size.unit.type)
			{
				case 3: // in
					// CSS uses 96 px per inch, so 2in gives 192px. 1cm is 96 / 2.54 ≈ 37.795px,
					// 1pt is 96 / 72 ≈ 1.333px, and 1pc (12pt) is 16px. Other units are returned
					// unchanged, and a null size gives 0.
					value = 96.0 * value;
					break;
				case 4: // cm
					value = 37.795275590399996 * value;
					break;
				case 5: // mm
					value = 3.7795275551999996 * value;
					break;
				case 6: // pt
					value = 1.3333333344 * value;
					break;
				case 7: // pc
					value = 16.0000000032 * value;
					break;
				default:
					break;
			}
		}
		
		return value;
	}

	public double getComputedSizePx(int   styleName)
	{
		// Unlike computeCSSStyle, this does not compute ancestor styles first.
		CSSSize size = (CSSSize) getComputedCSSStyle(styleName).value;
		return getSizePx(size);
	}

	/** Calculate the bounding box of this item and cache the result */
	@Override
	public RaveRect getBBox()
	{
		// A pending layout is run first because layout clears cachedBBox through invalidateLayout.
		if (invalidLayout) { layout(); }
		if (cachedBBox == null)
		{
			cachedBBox = calculateBBox();
		}
		return cachedBBox;
	}
	
	/** Calculate the bounding box of this item */
	protected abstract RaveRect calculateBBox();

	/**
	 * Gets the bounding box as used in getBoundingClientRect. Defaults to {@link #getBBox()}.
	 */
	public RaveRect getBoundingClientRectBBox() {
		return getBBox();
	}

	/**
	 * Layout.
	 * <p>
	 * <b>Note:</b> calls {@link AbstractSceneNode}.doLayout
	 * </p>
	 */
	public final void layout()
	{
		if (this.invalidLayout)
		{
			// Styles are computed from the root down first, since inherited values depend on the
			// ancestors.
			this.computeStylesToRoot();
			this.doLayout();
		}
		this.invalidLayout = false;
	}

	/**
	 * Do layout.
	 */
	protected abstract void doLayout();

	/**
	 * Invalidate layout up the tree
	 */
	protected void invalidateLayout()
	{
		this.invalidLayout = true;
		this.cachedBBox = null;

		SceneNode parent = this;
		// Invalidation moves up the tree and stops at the first parent already invalid, on the
		// rule that its ancestors were invalidated with it.
		if ((parent = parent.getParentNode()) != null && !((AbstractSceneNode)parent).invalidLayout)
		{
			((AbstractSceneNode)parent).invalidateLayout();
		}
	}

	/**
	 * Transforms are cleared down the tree because each child's CTM is built from its parent's.
	 */
	private void invalidateTransform()
	{
		this.cachedBoundingClientRect = null;
		this.cachedScreenCTM = null;
		this.cachedCTM = null;
		
		if (hasChildNodes())
		{
			for (SceneNode child : getChildrenArray())
			{
				((AbstractSceneNode)child).invalidateTransform();
			}
		}
	}
	
	@Override
	public NodeRect getBoundingClientRect()
	{
		if (invalidLayout) { layout(); }
		if (cachedBoundingClientRect == null)
		{
			RaveRect bb = getBoundingClientRectBBox();
			
			double ownerLeft = 0;
			double ownerTop = 0;
			SceneNode ownerNode = getOwner();
			// The rect is offset by the owner's client rect. The node itself as owner is skipped,
			// which stops it from recursing into itself.
			if (ownerNode != null && ownerNode != this)
			{
				NodeRect ownerRect = ownerNode.getBoundingClientRect();
				ownerLeft = ownerRect.left;
				ownerTop = ownerRect.top;
			}
			
			RectStruct bstruct = MatrixUtil.transformBounds(new RectStruct(bb.x, bb.y, bb.width, bb.height), this.getCTM());

			double left = bstruct.x + ownerLeft;
			double right = left + bstruct.width;
			double top = bstruct.y + ownerTop;
			double bottom = top + bstruct.height;
			
			cachedBoundingClientRect = new NodeRect(left, right, bottom, top, bstruct.width, bstruct.height);
		}
		return cachedBoundingClientRect;
	}
	
	public boolean isVisible() {
		return styleManager.isVisible();
	}
	
	/** Check if this node has changed since the last draw through the main loop */
	public boolean isDirty() {
		return dirty;
	}
	
	public boolean isDrawable() {
		// by default, everything is drawable
		return true;
	}
	
	public List<SceneNode> getChildrenArray() {
		return children;
	}

	/** Return the shadow style as a representation used in the painters */
	public ShadowStyle getShadow()
	{
		Object spec = this.getProperty("_rave_drop_shadow");
		return ShadowStyle.parse(spec);
	}

}
