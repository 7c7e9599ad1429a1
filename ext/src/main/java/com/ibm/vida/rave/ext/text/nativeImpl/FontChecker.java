/*
 * Checks whether each text node's current font can draw all of its text and, if not, switches the
 * node to the first font from the stylesheets' .vizlibrary font-family lists that can. On first
 * use, prepareFonts builds two static caches shared by all instances: installed fonts keyed by
 * lowercase family, and the ordered list of installed .vizlibrary fonts. replaceLimitedFonts then
 * tests the node's family and the list entries in order using Font.canDisplayUpTo. It records the
 * checked text and the chosen family as node properties, so a later pass can skip nodes whose text
 * and font have not changed.
 */
package com.ibm.vida.rave.ext.text.nativeImpl;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.css.CSSStyleDeclaration;
import com.ibm.vida.rave.core.css.CSSStyleRule;
import com.ibm.vida.rave.core.css.CSSStyleSheet;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.render.internal.properties.SceneNodeDefaultStyles;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FontChecker implements RunFunction<Selector> 
{
	private final static String FONT_FAMILY_SEPARATOR = ",";  
	private final static String FONT_FAMILY_SELECTOR = ".vizlibrary";
	private final static String FONT_FAMILY = "font-family";
	private final static String FONT = "font";
	private final static String FONT_CHECKED = "fontChecked";
	private final static String FONT_ORIGINAL = "origFontFamily";
	private final static String FONT_FAMILY_SET = "fontFamilySet";
	
	/**
	 * Maps a lowercase family name to the first Font that getAllFonts returned for that family.
	 */
	private static  HashMap<String, Font> FONTS = new HashMap<String, Font>();
	/**
	 * Installed fonts named in .vizlibrary font-family values, in stylesheet and rule order; a
	 * family listed twice appears twice.
	 */
	private static  ArrayEx<Font> CSS_FONTS;
    private static boolean _noCSS_Fonts = true;
	/**
	 * Used only when the node's own family is not installed and no list font can draw the text.
	 */
	private String FALLBACK_FONT = SceneNodeDefaultStyles.defaultStyles[21].rawValue.toString();
	
	
	// returns:
	//	true=a font-family style was set on the node
	//	false=nothing was changed
	public boolean replaceLimitedFonts(SceneNode textNode)
	{
		prepareFonts();

		if(_noCSS_Fonts) return false;

		String text = textNode.getText();

		if(text == null || "".equals(text)) { 
			return false;
		}

		boolean replace=false;;

		// capture previously set fontFamily if on retry
		String fontProp = (String) textNode.getProperty(FONT_CHECKED); 
		String familyName = (String) textNode.getStyle(FONT_FAMILY);

		// A node is skipped only when it was checked with this same text and fontHasChanged finds
		// the family it was given still in place.
		if(fontProp != null) { 
			if(fontProp.equals(text)) {
				if(!fontHasChanged(textNode, familyName)) {
					return false;  // nothing to change: is ok to use
				} else {
					textNode.removeProperty(FONT_CHECKED); // font changed, recheck
				}
			}
		}

		fontProp = (String) textNode.getProperty(FONT_ORIGINAL);
		if(fontProp != null) { 
			// use the original specified fontFamily as starting point 
			textNode.setStyle(FONT_FAMILY, fontProp);
		}

		Font font = null;
		int start;
		String newFamilyName=null;
		int CSS_Index=0;
		font = getFontFamily(familyName);
		
		// No installed family in the node's list: begin with the first list font, and let the loop
		// start at index 1 so that font is not tested twice.
		if(font == null) {
			CSS_Index=1;
			replace=true;
			font = CSS_FONTS.get(0);
		}
		newFamilyName = font.getFamily();
		textNode.setProperty(FONT_ORIGINAL, (String)textNode.getStyle(FONT_FAMILY)); // save original font-family
		// canDisplayUpTo returns -1 when every character can be drawn, otherwise the index of the
		// first character that cannot.
		start = font.canDisplayUpTo(text);

		boolean found=false;

		if(start < 0) found=true;

		// if current font does not render letters it will switch to next in CSS order to see if it works for all characters
		// else if stays with default/specified font -- or first in list if doing replacement
		while(!found && CSS_Index < CSS_FONTS.length()) {

			font = CSS_FONTS.get(CSS_Index++);

			start = font.canDisplayUpTo(text);
			newFamilyName = font.getFamily();

			if(start < 0) found=true;

		} // end - while not found


		// When nothing fits and the node's own family was installed, its style stays as it is, but
		// the checked properties below are still recorded.
		if(found) {
			setFontStyle(textNode, newFamilyName);
		} else if(replace) {
			newFamilyName = FALLBACK_FONT;
			setFontStyle(textNode, FALLBACK_FONT);
		}

		textNode.setProperty(FONT_CHECKED, textNode.getText());
		textNode.setProperty(FONT_FAMILY_SET, cleanFamilyName(newFamilyName));

		return found || replace;
	}
	
	
@Override
public Object run(Selector text, Object... args) {
	text.each(nodeFontChecker);
	return null;
}

/**
 * Runs the check on each node of a selection when this object is passed to Selector.each.
 */
public CallbackFunction<SceneNode> nodeFontChecker = new CallbackFunction<SceneNode>() {
	@Override
	public void run(SceneNode node, Object data, int index, int group) {
		replaceLimitedFonts(node);
	}
};

	private void setFontStyle(SceneNode textNode, String newFamilyName) {

		textNode.setStyle(FONT_FAMILY, newFamilyName, "important");

        String fontString = (String) textNode.getStyle(FONT);
        if(fontString == null || fontString.trim().equals("")) return; // nothing to update

        // Keeps the shorthand up to and including the space after the size or size/line-height,
        // then appends the new family: "bold 12px/14px Arial" becomes "bold 12px/14px " plus the
        // new name, and "italic 12px Arial" becomes "italic 12px " plus the new name.
        int pos = fontString.indexOf("/");
        if(pos < 0) pos = findFontSizePos(fontString);
        // If no size token is found, pos is -1 and the search starts at 0, so the cut falls after
        // the first space; with no space at all, pos becomes 0 and the whole shorthand is replaced
        // by the family.
        pos = fontString.indexOf(" ", pos) + 1;
        fontString = fontString.substring(0, pos) + newFamilyName;
        textNode.setStyle(FONT, fontString, "important");
	}	
	
	
	private static void prepareFonts() {
		
		if(FONTS.size() == 0) {
			
			// Double-checked on the map size so only one thread fills the caches.
			synchronized(FONTS) {
				
				if(FONTS.size() == 0) { // recheck after synch
					
					CSS_FONTS = new ArrayEx<Font>();
					
					HashMap<String,String> systemFonts = new HashMap<String, String>();
					
					Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
					
					for(Font font : fonts) {
						String family = font.getFamily().toLowerCase(Locale.ROOT);
						if(!FONTS.containsKey(family)) {
							FONTS.put(family,font); 
						}
					}
					
					// a list of system fonts
					for(String fontFamily : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()){
						systemFonts.put(fontFamily.toLowerCase(Locale.ROOT), fontFamily);
					}
					
					ArrayEx<CSSStyleSheet> styleSheets = Rave.css.styleSheets();

					for (CSSStyleSheet styleSheet : styleSheets) {
						List<CSSStyleRule> rules = styleSheet.getCssRules();
						for (CSSStyleRule rule : rules) {

							// A substring test, so any selector containing .vizlibrary, such as a
							// compound or descendant selector, contributes its families.
							if (rule.getSelectorText().contains(FONT_FAMILY_SELECTOR)) {

								CSSStyleDeclaration style = rule.getStyle();
								String fontstr = style.getPropertyValue(FONT_FAMILY);

								if (fontstr !=null) {
									String fontNames[] = fontstr.split(FONT_FAMILY_SEPARATOR);
									for(String font : fontNames) {
										font = cleanFamilyName(font);
										if(FONTS.containsKey(font)) {
											CSS_FONTS.add(FONTS.get(font));
										}
									}
								}
							}
						}
					}				
					_noCSS_Fonts = CSS_FONTS.size() == 0;
				}
			}
		}	
	}	
	

	// the font-size token of a font shorthand
	private static final Pattern FONT_SIZE = Pattern.compile("(?:^|\\s)((?:\\d*\\.?\\d+)(?:[a-z]+|%)|(?:xx?-)?(?:small|large)|medium|larger|smaller)(?=\\s)",
			Pattern.CASE_INSENSITIVE);

	// returns the start of the font-size token in a font shorthand, or -1 if none is recognised
	private static int findFontSizePos(String fontString) {
		Matcher m = FONT_SIZE.matcher(fontString);
		return m.find() ? m.start(1) : -1;
	}

	/**
	 * Example: " 'Times New Roman' " becomes "times new roman", the form used as FONTS keys.
	 */
	private static String cleanFamilyName(String name) {
		String fontName = name.trim();
		fontName = fontName.replaceAll("'", "");
		fontName = fontName.replaceAll("\"", "");
		
		return fontName.toLowerCase(Locale.ROOT);
	}

	private static boolean fontHasChanged(SceneNode textNode, String familyName) {
		
		String fontSet = (String) textNode.getProperty(FONT_FAMILY_SET);
		
		// if no fontFamily has been set or the fontFamily does not match - then consider font changed
		if(fontSet == null || !fontSet.equals(cleanFamilyName(familyName))) return true;
		
        String fontString = (String) textNode.getStyle(FONT);
    
        if(fontString != null) {
            // The family is read after the space following the "/", so a shorthand without a
            // line-height, or with "/" at index 0, always counts as changed.
            int pos = fontString.indexOf("/");
            if(pos > 0) {
                pos = fontString.indexOf(" ", pos) + 1;
                fontString = fontString.substring(pos, fontString.length());
        
                // An exact comparison, with no trimming or case folding.
                if(fontString.equals(familyName)) {
                    return false;
                }
            }
        }
        return true;
	}
	
	private static Font getFontFamily(String families) {
		
		if(families == null) return null;
		
		Font found;
		
		// Tries each comma-separated family in order and returns the first installed one: for
		// "Foo, Arial" with only Arial installed, the Arial font is returned.
		String familyStr = families + FONT_FAMILY_SEPARATOR; // add separator to handle last family item
		String choices[] = familyStr.split(FONT_FAMILY_SEPARATOR);
		
		for(String choice : choices) {
			found = FONTS.get(cleanFamilyName(choice));
			if(found != null) return found;	
		}	
		
		return null;
	}
}
