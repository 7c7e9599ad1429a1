/*
 * Turns a CSS transform string into a single Matrix. parse hands the text to CSSParser as a
 * "transform" declaration and walks each value list. For every transform function in the list it
 * asks create for that function's matrix, and convert reduces each argument to a plain number. The
 * matrices are folded left to right, with the running product multiplied by each new one. parse
 * returns null when nothing was parsed.
 */
package com.ibm.vida.rave.core.internal.css;

import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.internal.css.om.CSSPrimitiveValue;
import com.ibm.vida.rave.core.internal.css.om.CSSStyleDeclarationImpl;
import com.ibm.vida.rave.core.internal.css.om.CSSTransformValue;
import com.ibm.vida.rave.core.internal.css.om.CSSValue;
import com.ibm.vida.rave.core.internal.css.om.CSSValueList;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.transform.Matrix;
import com.ibm.vida.rave.core.transform.MatrixUtil;

import java.util.ArrayList;
import java.util.List;

public class CSSTransformParser {
	
	public static Matrix parse(String style) {
		// One-element array so the anonymous handlers, which may only capture final locals, can
		// still replace the running product; it stays null until the first function is seen.
		final Matrix[] matrix = new Matrix[1];
		final CSSStyleDeclarationImpl declaration = (CSSStyleDeclarationImpl) CSSParser.parseStyle("transform", style);
		if (declaration != null){
			declaration.each(new CSSValue.CSSValueHandler(){
				@Override
				public void handle(String name, CSSValue value, int i) {
					final CSSValueList valueList = (CSSValueList) value;
					if (valueList != null){
						valueList.each(new CSSValue.CSSValueHandler(){
	
							@Override
							public void handle(String functionName, CSSValue item, int index) {
								
								CSSTransformValue transformValue = (CSSTransformValue) item;
								Matrix temp = create(functionName, transformValue);
								if (matrix[0] != null){
									// The running product stays on the left, so with
									// "translate(...) scale(...)" the result is translate·scale.
									temp = matrix[0].multiply(temp);
								}
								matrix[0] = temp;
							}
						});
					}
				}
			});
		}
		return matrix[0];
	}
	
	static Matrix create(String operator, CSSTransformValue transformValue){
		 // Starts from identity, so an unknown function or an argument count a case doesn't accept
		 // returns identity, e.g. scale with three values, rotate with two, or skew with one.
		 Matrix result = MatrixUtil.identity();
		 final List<CSSPrimitiveValue> values = new ArrayList<CSSPrimitiveValue>();
		 transformValue.each(new CSSValue.CSSValueHandler(){
			@Override
			public void handle(String name, CSSValue value, int index) {
				values.add((CSSPrimitiveValue) value);
			}
		 });
		 if (values.size() > 0) {
			 // Converted once up front because every case uses it; the size guard means a function
			 // with no arguments yields identity.
			 double firstValue = convert(values, 0);
			 switch (CSSTransformValue.determineType(operator)) {
			    case 11: // matrix
			      if (values.size() == 6) {
			        result = MatrixUtil.create(firstValue, convert(values, 1), convert(values, 2), convert(values, 3), convert(values, 4), convert(values, 5));
			      }
			      break;
			    case 4: // rotate
			      // More than two values use the three-argument rotate; values past the third are
			      // ignored.
			      if (values.size() > 2) {
			    	  result = result.rotate(firstValue, convert(values, 1), convert(values, 2));
			      } else if (values.size() == 1) {
			    	  result = result.rotate(firstValue);
			      }
			      break;
			    case 5: // scale
			      if (values.size() == 1) {
			    	  result = result.scale(firstValue);
			      } else if (values.size() == 2) {
			    	  result = result.scaleNonUniform(firstValue, convert(values, 1));
			      }
			      break;
			    case 6: // scaleX
			      result = result.scaleNonUniform(firstValue, 1);
			      break;
			    case 7: // scaleY
			      result = result.scaleNonUniform(1, firstValue);
			      break;
			    case 8: // skew
			      if (values.size() > 1) {
			        result = result.skewX(firstValue).skewY(convert(values, 1));
			      }
			      break;
			    case 9: // skewX
			      result = result.skewX(firstValue);
			      break;
			    case 10: // skewY
			      result = result.skewY(firstValue);
			      break;
			    case 1: // translate
			      if (values.size() > 1) {
			        result =  result.translate(firstValue, convert(values, 1));
			      } else {
			        result = result.translate(firstValue, 0);
			      }
			      break;
			    case 2: // translateX
			    	result = result.translate(firstValue, 0);
			      break;
			    case 3: // translateY
			    	result = result.translate(0, firstValue);
			      break;
			     default:
			      break;
			  }
		 }
		  return result;
	}
	
	private static double convert(List<CSSPrimitiveValue> values, int index){
		// Only the number is kept and the unit is dropped: "10deg" gives 10 because parseSize
		// strips trailing non-digits, and "50%" gives 50. Unparseable text gives 0 rather than an
		// error.
		CSSSize size = CSSUtil.parseSize(values.get(index).value);
		if (size == null) {
			return 0;
		}
		return ObjectConverter.toDouble(size.value);
	}
}
