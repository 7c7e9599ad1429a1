/*
 * Reads the previews section of a component's JSON into two lists, one for svg entries and one for
 * every other key, and collects each tag seen into a shared tag list. getPreview picks the preview
 * whose tags best match a requested set. getPreviews and getSvgPreviewMeta return fresh lists over
 * the stored entries. configure repeats populate, so it replaces both preview lists rather than
 * merging.
 */
package com.ibm.vida.rave.library.framework.meta.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.meta.PreviewsMetadata;

public class PreviewsMetadataImpl implements PreviewsMetadata{

	private final ArrayEx<PreviewMeta> svgPreview;
	private final ArrayEx<PreviewMeta> imgPreview;
	private final ArrayEx<String> allTags;
	
	public PreviewsMetadataImpl(){
		this.svgPreview = new ArrayEx<PreviewMeta>();
		this.imgPreview = new ArrayEx<PreviewMeta>();
		this.allTags = new ArrayEx<String>();
	}
	
	public final void populate(JSONObject json){
		
		// Both preview lists are emptied first; allTags is not cleared and keeps tags from earlier
		// passes.
		svgPreview.clear();
		imgPreview.clear();
		
		JSONObject previews = (JSONObject) json.get("previews");
		if (previews != null)
		{
			String key;
			for (Object k : previews.keySet())
			{
				key = ObjectConverter.asString(k);
				
				if(key.equals("svg")){
					JSONArray svgArray = (JSONArray) previews.get(key);
					for(Object svg: svgArray){
						processPreview(svg,"svg");					
					}	
					continue;
				}
				
				// Any key other than svg, whatever its name, is read as an image list and stored
				// with format image.
				JSONArray imgArray = (JSONArray) previews.get(key);
				for(Object img: imgArray){
					processPreview(img,"image");
				}
			}
		}
		
		
	}
	
	private void processPreview(Object object,String format){
		
		JSONObject jsonObj = (JSONObject)object;
		String file = ObjectConverter.toString(jsonObj.get("file"));
		JSONArray tagsArray =(JSONArray)jsonObj.get("tags");
		ArrayEx<String> tags = new ArrayEx<String>();
		for(Object t: tagsArray){
			String tag = ObjectConverter.toString(t);
			tags.add(tag);
			if (!allTags.contains(tag))
			{
				allTags.add(tag);
			}
		}
		
		if(format.equals("svg")){
			svgPreview.add(new PreviewMeta(file,tags,format));
		}
		else{
			imgPreview.add(new PreviewMeta(file,tags,format));
		}
	}
	
	@Override
	public final void configure(JSONObject json)
	{
		populate(json);
	}

	@Override
	public ArrayEx<String> getAllTags() {
		return this.allTags;
	}

	@Override
	public ArrayEx<String> getPreviews(String format) {
		// Any format other than svg, including unknown names, selects the image list here.
		ArrayEx<PreviewMeta> previews = format.equals("svg") ? this.svgPreview : this.imgPreview;
		ArrayEx<String> result = new ArrayEx<String>();
		for(PreviewMeta view: previews){
			result.add(view.file());
		}
		return result;
	}
	
	@Override
	public String getPreview(String format, ArrayEx<String> tags) {
		
		ArrayEx<PreviewMeta> previews = null;
		// A null format defaults to svg. A format that is neither svg nor image leaves previews
		// null, which logs an error and returns null.
		if(format == null || format.equals("svg")){
			previews = this.svgPreview;
		}
		else{
			if(format.equals("image")){
				previews = this.imgPreview;
			}
		}		
		if(previews == null){
			Library.logError(302);
			return null;
		}
		else{
			if(tags == null){
				if(previews.size() > 0){
					PreviewMeta preview = previews.get(0);//default will get the first preview in the array.
					return preview.file();
				}
				else{
					return null;
				}
			}
			
			// Starting at -1 means the first preview is taken even with zero matching tags, and
			// only a strictly higher count replaces it, so ties go to the earlier entry. For
			// requested tags [dark, small] and previews A [dark] and B [dark, small], counts are 1
			// and 2, so B's file is returned.
			int maxCount = -1;
			PreviewMeta result = null;
			for(PreviewMeta meta:previews){
				ArrayEx<String> metaTags = meta.tags();				
				int count = MatchTags(metaTags, tags);
				if(count > maxCount){
					maxCount = count;
					result = meta;
				}
			}
			return result == null? null:result.file();			
		}
	}
	
	public ArrayEx<PreviewMeta> getSvgPreviewMeta(){
		ArrayEx<PreviewMeta> result = new ArrayEx<PreviewMeta>();
		for(PreviewMeta view: this.svgPreview){
			result.add(view);
		}
		return result;
	}
	
	
	/**
	 * Counts requested tags found in the preview's tags, each requested entry counted separately.
	 */
	private int MatchTags(ArrayEx<String> available, ArrayEx<String> expected){
		
		int result  = 0;
		
		for(String tag: expected){
			if(available.contains(tag)){
				result++;
			}
		}
		
		return result;		
	}
	

	public PreviewsMetadataImpl copy()
	{
		PreviewsMetadataImpl result = new PreviewsMetadataImpl();
		for (String t : this.allTags)
		{
			result.allTags.add(t);
		}
		
		for (PreviewMeta meta : this.svgPreview)
		{
			PreviewMeta m = meta.copy();
			result.svgPreview.add(m);
		}
		
		for (PreviewMeta meta : this.imgPreview)
		{
			PreviewMeta m = meta.copy();
			result.imgPreview.add(m);
		}
		return result;
	}
}
