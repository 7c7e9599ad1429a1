/*
 * Describes a group of property presentation items that can nest. Each item is either a reference
 * to a property by id or another group, and parse builds the tree recursively from a
 * presentationItems JSON array. name and description are translated through the shared messages
 * registry when read. validateProperties prunes references to hidden properties throughout the
 * tree, and copy duplicates the group tree while sharing reference items.
 */
package com.ibm.vida.rave.library.framework.meta.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.framework.meta.PresentationItems;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;
import com.ibm.vida.rave.library.property.PropertyImpl;
import com.ibm.vida.rave.library.property.PropertySet;

public class PropertyGroupMeta implements PresentationItems{
	
	private String groupID;
	private String groupName;
	private String groupDescription;
	private String[] groupTags;
	private String groupIcon;
	
	private MessagesRegistry messagesRegistry;

	private ArrayEx<PresentationItems> groupPresentationItems;
	
	public PropertyGroupMeta(MessagesRegistry registry){
		this.messagesRegistry = registry;
	}

	
	@Override
	public String id(){
		return groupID;
	}
	
	@Override
	public String type(){
		return "group";
	}
	
	@Override
	public String name(){
		// The stored label is passed to the registry as both key and default text.
		return messagesRegistry._nls(this.groupName,this.groupName);
	}
	
	@Override
	public String description(){
		return messagesRegistry._nls(groupDescription,groupDescription);
	}

	@Override
	public String[] tags(){
		return groupTags;
	}

	@Override
	public String icon(){
		return groupIcon;
	}
	
	@Override
	public PresentationItems[] presentationItems(){
		PresentationItems[] presentationItems = new PresentationItems[groupPresentationItems.size()];
		int i=0;
		for(PresentationItems item:groupPresentationItems){
			presentationItems[i++] = item;
		}
		return presentationItems;
	}
	
	public void setID(String id){
		this.groupID = id;
	}
	
	public void setGroupName(String group){
		this.groupName = group;
	}
	
	
	public void setGroupDescription(String description){
		this.groupDescription = description;
	}
	
	public void setGroupTags(String[] tags){
		this.groupTags = tags;
	}
	
	public void setGroupIcon(String icon){
		this.groupIcon = icon;
	}
	
	public void parse(JSONArray pItems){
		if(pItems != null){
			int len = pItems.size();
			// Each call starts a fresh list, so a second parse replaces earlier items instead of
			// adding to them.
			groupPresentationItems = new ArrayEx<PresentationItems>();
			for(int i=0;i<len;i++){
				JSONObject item = (JSONObject)pItems.get(i);
				// An item with a propertyID becomes a reference. Any other item is expected to
				// carry a propertyGroup object, whose label becomes the group name.
				String propertyRef = ObjectConverter.asString(item.get("propertyID"));
				if(propertyRef!=null){
					PropertyReferenceMeta property = new PropertyReferenceMeta();
					property.setID(propertyRef);
					groupPresentationItems.add(property);
				}else{					
					PropertyGroupMeta propertyGroup = new PropertyGroupMeta(this.messagesRegistry);
					JSONObject propertyGroupMeta = (JSONObject)item.get("propertyGroup");
					propertyGroup.setID(ObjectConverter.asString(propertyGroupMeta.get("id")));
					propertyGroup.setGroupName(ObjectConverter.asString(propertyGroupMeta.get("label")));
					
					propertyGroup.setGroupDescription(ObjectConverter.asString(propertyGroupMeta.get("description")));
					
					propertyGroup.setGroupIcon(ObjectConverter.asString(propertyGroupMeta.get("icon")));
					
					// A missing tags array gives the nested group null tags rather than an empty
					// array.
					JSONArray gTags = (JSONArray)propertyGroupMeta.get("tags");
					if(gTags!=null){
						int glen = gTags.size();
						String[] groupTagsArray = new String[glen];
						for(int j=0;j<glen;j++){
							groupTagsArray[j] = ObjectConverter.asString(gTags.get(j));
						}
						propertyGroup.setGroupTags(groupTagsArray);
					}else{
						propertyGroup.setGroupTags(null);
					}
					
					JSONArray groupPItems = (JSONArray)propertyGroupMeta.get("presentationItems");
					// Recursion builds the whole nested tree; a group without presentationItems
					// ends up with a null item list.
					propertyGroup.parse(groupPItems);
					groupPresentationItems.add(propertyGroup);
				}
			}
		}else{
			groupPresentationItems = null;
		}
	}


	protected PropertyGroupMeta copy()
	{
		PropertyGroupMeta pgm = new PropertyGroupMeta(this.messagesRegistry);
		pgm.groupDescription = this.groupDescription;
		pgm.groupIcon = this.groupIcon;
		pgm.groupID = this.groupID;
		pgm.groupName = this.groupName;
		int i=0;
		if (this.groupTags != null)
		{
			pgm.groupTags = new String[this.groupTags.length];
			for (String tag : this.groupTags)
			{
				pgm.groupTags[i++] = tag;
			}
		}
		// The copy always gets a non-null item list, empty when this group has none.
		pgm.groupPresentationItems = new ArrayEx<PresentationItems>();
		if (this.groupPresentationItems != null)
		{
			for(PresentationItems item : this.groupPresentationItems)
			{
				// Reference items are shared between original and copy, while nested groups are
				// copied recursively. Because validateProperties only edits item lists, running it
				// on the copy leaves this tree unchanged.
				if (item.type().equals("reference"))
				{
					pgm.groupPresentationItems.add(item);
				}
				else
				{
					pgm.groupPresentationItems.add(((PropertyGroupMeta) item).copy());
				}
			}
		}
		return pgm;
	}

	public void validateProperties(PropertySet properties)
	{
		// Hidden references are gathered first and removed after the loop, since removing from the
		// list while iterating over it would disturb the iteration.
		ArrayEx<PresentationItems> itemsToRemove = null;
		for (PresentationItems item : groupPresentationItems)
		{
			if (item.type().equals("reference"))
			{
				// The referenced property is looked up by id. Groups themselves are never removed,
				// even when all their references turn out hidden.
				PropertyImpl p = (PropertyImpl) properties.property(item.id());
				if (p.hidden())
				{
					if (itemsToRemove == null)
					{
						itemsToRemove = new ArrayEx<PresentationItems>();
					}
					itemsToRemove.add(item);
				}
			}
			else
			{
				((PropertyGroupMeta) item).validateProperties(properties);
			}
		}

		if (itemsToRemove != null)
		{
			for (PresentationItems item : itemsToRemove)
			{
				// Each removal is located by index in the current list, so positions shifted by
				// earlier removals do not matter.
				int index = groupPresentationItems.indexOf(item);
				groupPresentationItems.remove(index);
			}
		}
	}
}
