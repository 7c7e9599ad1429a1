/*
 * Reads one parenthesised CSS function expression from a token string, starting at a given index,
 * and collects its comma-separated arguments as CSSPrimitiveValue items. parse scans character by
 * character and keeps a stack of open parentheses. It drops whitespace and comments, copies quoted
 * strings whole, and stops once the parentheses balance. The result comes back in
 * CSSValueExpressionInfo: the compacted expression text, the index of the last character consumed,
 * an error code, and the argument list. That list is a CSSTransformValue when type is 0.
 */
package com.ibm.vida.rave.core.internal.css;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.css.om.CSSPrimitiveValue;
import com.ibm.vida.rave.core.internal.css.om.CSSTransformValue;
import com.ibm.vida.rave.core.internal.css.om.CSSValue;
import com.ibm.vida.rave.core.internal.css.om.CSSValueList;
import com.ibm.vida.rave.core.internal.nativeImpl.RegExp;

public final class CSSValueParser {
	private int type;
	private String _token;
	private int _idx;
	private String name; //property name
	private static final int UNDEF = 0;
	private static final int INSIDE_FUNCTION = 1;

	/**
	 * Created once in the constructor and appended to by parse, so calling parse twice on one
	 * instance accumulates arguments.
	 */
	private final CSSValueList valueList;

	public CSSValueParser(int type, String name, String token, int idx) {
		super();
		this.type = type;
		this._token = token;
		this._idx = idx;
		this.name = name;
		this.valueList = this.createArgumentContainer();
	}

	/**
	 * error is 0 on success, -1 when the token ends before the parentheses close, and -2 for an
	 * unterminated comment.
	 */
	public class CSSValueExpressionInfo {
		public String expression;
		public int idx;
		public int error;
		public CSSValueList cssValue;
	}

	public CSSValueExpressionInfo parse() {
		String token = this._token;
		int idx = this._idx;
		int state = UNDEF;
		String expression = "";
		String currentArg = "";
		int error = 0;
		char character;
		JSCommentStruct info;
		String strSep;
		ArrayEx<Character> paren = new ArrayEx<Character>();

		while (true) {
			// reached the end without closing all parentheses
			if (idx == token.length()) {
				error = -1;
				break;
			}

			character = token.charAt(idx);

			switch (character) {
			case '(': {
				state = INSIDE_FUNCTION;
				paren.push(character);
				expression += character;
				break;
			}

			case ')': {
				// A closing parenthesis ends the current argument, so "scale(2,3)" yields the
				// items "2" and "3".
				if (state == INSIDE_FUNCTION) {
					this.valueList.append(this.createValue(currentArg));
					currentArg = "";
				}
				state = UNDEF;
				paren.pop();
				expression += character;
				break;
			}

			case ' ':
			case '\f':
			case '\n':
			case '\r':
			case '\t':

				// Whitespace is dropped from both the expression and the argument text, so
				// "translate( 1 , 2 )" gives the arguments "1" and "2".
				break;
			// a quote starts a string literal
			case '"':
			case '\'': {

				strSep = character + "";
				// Quoted text goes into the expression only, never into currentArg; an unmatched
				// quote is kept as one character and scanning continues.
				info = this._parseJSString(token, idx, strSep);
				if (info != null) {
					idx = info.idx;
					expression += info.text;
				} else {
					expression += character;
				}

				break;
			}

			case '/': {
				if ((info = this._parseJSComment(token, idx)) != null) {
					if (info.error != 0) {
						error = -2;
						// This break leaves only the switch; the error check after it ends the
						// loop.
						break;
					} else {
						// The comment text is skipped entirely, and idx points at its last
						// character so the idx++ below moves past it.
						idx = info.idx;
					}
				} else {
					expression += character;
				}

				break;
			}

			case ',': {
				if (state == INSIDE_FUNCTION) {
					this.valueList.append(this.createValue(currentArg));
					currentArg = "";
				}
				expression += character;
				break;
			}

			default:
				switch (state) {
				case INSIDE_FUNCTION: {
					currentArg += character;
					break;
				}
				default:
					break;
				}

				expression += character;

				break;
			}
			// With a start on '(', this stops at the matching ')', and idx is left on that ')'
			// rather than past it; a start on any other character stops after one character.
			if (error != 0 || paren.size() == 0) {
				break;
			}
			idx++;
		}

		CSSValueExpressionInfo ret = new CSSValueExpressionInfo();

		ret.error = error;
		ret.idx = idx;
		ret.expression = expression;
		ret.cssValue = this.valueList;
		return ret;

	}

	private class JSCommentStruct {
		int idx;
		String text;
		int error;
	}

	private JSCommentStruct _parseJSComment(String token, int idx) {
		char nextChar = token.charAt(idx + 1);
		if (nextChar != '/' && nextChar != '*') {
			return null;
		}
		String commentEndChar = null;
		if (nextChar == '/') {
			commentEndChar = "\n";
		} else if (nextChar == '*') {
			commentEndChar = "*/";
		}

		JSCommentStruct struct = new JSCommentStruct();
		if (commentEndChar != null) {
			int startIdx = idx;
			int endIdx = token.indexOf(commentEndChar, startIdx + 1 + 1);
			if (endIdx != -1) {
				endIdx = endIdx + commentEndChar.length() - 1;
				String text = token.substring(idx, endIdx + 1);
				struct.idx = endIdx;
				struct.text = text;
			} else {
				struct.error = -1;
			}
		} else {
			struct.error = -1;
		}
		return struct;

	}

	private JSCommentStruct _parseJSString(String token, int idx, String sep) {
		int endIdx = _findMatchedIdx(token, idx, sep);
		String text;
		JSCommentStruct struct;

		if (endIdx == -1) {
			return null;
		} else {
			// The text includes both quotes, and idx is left on the closing quote.
			text = token.substring(idx, endIdx + sep.length());
			struct = new JSCommentStruct();
			struct.idx = endIdx;
			struct.text = text;
			return struct;
		}
	}

	private CSSValueList createArgumentContainer() {
		switch (this.type) {
		// The transform type gets a container named after the property; every other type gets a
		// plain list.
		case 0: // transform expression
			return new CSSTransformValue(this.name);
		default:
			return new CSSValueList();
		}
	}

	private CSSValue createValue(String value) {
		CSSValue val = null;
		switch (this.type) {
		default:
			// Every type currently produces a primitive value holding the raw argument text.
			val = new CSSPrimitiveValue(value);
			break;
		}
		return val;
	}

	/**
	 * Returns the index of the closing separator, or -1 when none is found or a newline comes
	 * first.
	 */
	private static int _findMatchedIdx(String token, int idx, String sep) {
		int tmp = -1;
		int _idx = -1;
		int startIdx = idx;
		final int NOT_FOUND = -1;
		RegExp result = new RegExp("\\+$", "");
		while (true) {
			tmp = token.indexOf(sep, startIdx + 1);
			if (tmp == NOT_FOUND) {
				_idx = NOT_FOUND;
				break;
			}
			String text = token.substring(idx + 1, tmp);
			RegExp.RegExpResult _token = result.exec(text);

			if (_token != null && _token.size() != 1) {
				startIdx = tmp;
			} else {
				_idx = tmp;
				break;
			}
		}
		// a string literal must not span a line break
		tmp = token.indexOf("\n", idx + 1);
		if (tmp != NOT_FOUND && tmp < _idx) {
			_idx = NOT_FOUND;
		}
		return _idx;
	}
}
