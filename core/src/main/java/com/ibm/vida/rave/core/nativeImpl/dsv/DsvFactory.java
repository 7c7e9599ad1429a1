package com.ibm.vida.rave.core.nativeImpl.dsv;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.nativeImpl.xhr.Xhr;
import com.ibm.vida.rave.core.nativeImpl.xhr.XhrResult;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * d3.dsv: creates parsers and formatters of delimiter-separated values, such as {@link Csv} and
 * {@link Tsv}.
 */
public final class DsvFactory {

	public static final DsvFactory INSTANCE = new DsvFactory();

	private DsvFactory() {
	}

	/**
	 * @param delimiter the field delimiter, a single character
	 * @param mimeType the type of content to request when loading
	 * @return the parser and formatter of the format
	 */
	public Dsv create(String delimiter, String mimeType) {
		return new Dsv(delimiter, mimeType);
	}

	/**
	 * Converts a parsed row; returning null drops the row.
	 * 
	 * @param <R> the type of the parsed row
	 * @param <T> the type of the converted row
	 */
	@FunctionClass("row")
	@SwiftClosure("row")
	public interface RowFunction<R, T> {
		T row(R row, int index);
	}

	/**
	 * Parser and formatter of delimiter-separated values: rows are separated by line breaks (\n,
	 * \r or \r\n), fields by the delimiter; a field in double quotes may hold delimiters, line
	 * breaks and doubled quotes.
	 */
	public static class Dsv {
		private final char delimiter;
		private final String mimeType;
		private final Pattern needsQuotes;

		protected Dsv(String delimiter, String mimeType) {
			// Only the first character splits fields; an empty delimiter throws
			// StringIndexOutOfBoundsException here.
			this.delimiter = delimiter.charAt(0);
			this.mimeType = mimeType;
			// A value holding a double quote, the delimiter or \n is quoted when formatted.
			this.needsQuotes = Pattern.compile("[\"" + Pattern.quote(delimiter) + "\n]");
		}

		/**
		 * Loads the url and parses its text with {@link #parse(String)}.
		 */
		public Xhr<ArrayEx<Map<String, String>>> create(String url, Xhr.Callback<ArrayEx<Map<String, String>>> callback) {
			final Dsv self = this;
			return new Xhr<ArrayEx<Map<String, String>>>(url, mimeType,
					new Xhr.ResponseConverter<ArrayEx<Map<String, String>>>() {
						@Override
						public ArrayEx<Map<String, String>> convert(XhrResult result) {
							return self.parse(result.responseText);
						}
					}, callback);
		}

		/**
		 * Parses text whose first row holds the column names.
		 * 
		 * @return a map from column name to field value for each following row (a missing field
		 *         is null)
		 */
		public ArrayEx<Map<String, String>> parse(String text) {
			return parse(text, null);
		}

		/**
		 * Parses text whose first row holds the column names, and converts each row (a map from
		 * column name to field value) with the row function.
		 */
		public <T> ArrayEx<T> parse(String text, final RowFunction<Map<String, String>, T> f) {
			final ArrayEx<String> names = new ArrayEx<String>();
			// A one-element array lets the anonymous row function change the flag. The first row
			// becomes the column names and is never returned.
			final boolean[] header = { true };
			return parseRows(text, new RowFunction<ArrayEx<String>, T>() {
				@SuppressWarnings("unchecked")
				@Override
				public T row(ArrayEx<String> row, int index) {
					if (header[0]) {
						header[0] = false;
						names.addAll(row);
						return null;
					}
					Map<String, String> object = new LinkedHashMap<String, String>();
					// Only columns named in the header are kept. With a duplicate column name, the
					// later column's value replaces the earlier one.
					for (int i = 0; i < names.size(); i++) {
						object.put(names.get(i), row.get(i));
					}
					// The header took index 0, so subtracting one passes the first data row as 0.
					return f != null ? f.row(object, index - 1) : (T) object;
				}
			});
		}

		/**
		 * @return the fields of each row
		 */
		public ArrayEx<ArrayEx<String>> parseRows(String text) {
			return parseRows(text, null);
		}

		/**
		 * @return the rows, each converted by the row function from its fields
		 */
		@SuppressWarnings("unchecked")
		public <T> ArrayEx<T> parseRows(String text, RowFunction<ArrayEx<String>, T> f) {
			ArrayEx<T> rows = new ArrayEx<T>();
			Tokenizer tokenizer = new Tokenizer(text);
			int n = 0;
			String t;
			// Empty text gives an empty array. A line break at the very end of the text adds no
			// empty row, because next() checks for EOF before EOL.
			while ((t = tokenizer.next()) != Tokenizer.EOF) {
				ArrayEx<String> fields = new ArrayEx<String>();
				// An empty line in the middle of the text gives a row with one empty field.
				while (t != Tokenizer.EOL && t != Tokenizer.EOF) {
					fields.add(t);
					t = tokenizer.next();
				}
				// n counts every row given to f, including rows it drops, so an index is the row's
				// position in the text.
				T row = f != null ? f.row(fields, n++) : (T) fields;
				if (row != null) {
					rows.add(row);
				}
			}
			return rows;
		}

		/**
		 * Formats rows of named fields: a header row of all field names (in the order they first
		 * appear) followed by the rows.
		 */
		public String format(List<? extends Map<String, ?>> rows) {
			// The header is the union of all rows' keys, in order of first appearance, so rows
			// with different keys share one header.
			Set<String> fields = new LinkedHashSet<String>();
			for (Map<String, ?> row : rows) {
				fields.addAll(row.keySet());
			}
			StringBuilder sb = new StringBuilder();
			appendRow(sb, fields);
			for (Map<String, ?> row : rows) {
				// The break goes before each data row, so there is no trailing line break. An
				// empty list formats as the empty string.
				sb.append('\n');
				ArrayEx<Object> values = new ArrayEx<Object>();
				for (String field : fields) {
					// A field missing from a row gives null, which is written as an empty field.
					values.add(row.get(field));
				}
				appendRow(sb, values);
			}
			return sb.toString();
		}

		private void appendRow(StringBuilder sb, Iterable<?> values) {
			boolean first = true;
			for (Object value : values) {
				if (!first) {
					sb.append(delimiter);
				}
				first = false;
				if (value != null) {
					// Strings are used as they are; other values go through
					// ObjectConverter.toString.
					String text = value instanceof String ? (String) value : ObjectConverter.toString(value);
					// Quotes are doubled inside the field, e.g. a"b is written as "a""b".
					sb.append(needsQuotes.matcher(text).find() ? "\"" + text.replace("\"", "\"\"") + "\"" : text);
				}
			}
		}

		/** Splits text into fields, with markers for the end of a row and of the text. */
		private final class Tokenizer {
			/**
			 * new String makes distinct objects, so the identity checks in parseRows cannot match
			 * a field whose text is EOL or EOF.
			 */
			static final String EOL = new String("EOL");
			static final String EOF = new String("EOF");

			private final String text;
			private final int length;
			private int pos;
			private boolean eol;

			Tokenizer(String text) {
				this.text = text;
				this.length = text.length();
			}

			String next() {
				if (pos >= length) {
					return EOF;
				}
				// The line break was consumed with the previous field; the end of row is reported
				// before reading on.
				if (eol) {
					eol = false;
					return EOL;
				}
				int j = pos;
				if (text.charAt(j) == '"') {
					// quoted field: up to the closing quote; "" stands for a quote
					int i = j;
					// Ends with i on the closing quote. A doubled quote is skipped, and an
					// unterminated field runs to the end of the text.
					while (++i < length) {
						if (text.charAt(i) == '"') {
							if (i + 1 >= length || text.charAt(i + 1) != '"') {
								break;
							}
							++i;
						}
					}
					// Skips the closing quote and the delimiter or line break after it. For
					// "a""b",c the field is a"b and pos lands on c.
					pos = i + 2;
					// The character after the closing quote; 0 at the end of the text.
					char c = i + 1 < length ? text.charAt(i + 1) : 0;
					if (c == '\r') {
						eol = true;
						if (i + 2 < length && text.charAt(i + 2) == '\n') {
							++pos;
						}
					} else if (c == '\n') {
						eol = true;
					}
					// Math.min covers an unterminated field, where i equals length.
					return text.substring(j + 1, Math.min(i, length)).replace("\"\"", "\"");
				}
				while (pos < length) {
					char c = text.charAt(pos++);
					// k is the length of the terminator cut from the field: 1 for a delimiter, \n
					// or \r, and 2 for \r\n.
					int k = 1;
					if (c == '\n') {
						eol = true;
					} else if (c == '\r') {
						eol = true;
						if (pos < length && text.charAt(pos) == '\n') {
							++pos;
							++k;
						}
					} else if (c != delimiter) {
						continue;
					}
					return text.substring(j, pos - k);
				}
				// The last field of the text, with no terminator.
				return text.substring(j);
			}
		}
	}
}
