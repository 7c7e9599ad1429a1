package com.ibm.vida.rave.render.internal.select.jsoup.select;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a CSS selector into an {@link Evaluator}. Understood are: <code>*</code>, type, <code>#id</code>,
 * <code>.class</code>, the attribute forms <code>[a]</code>, <code>[a=v]</code>, <code>[a!=v]</code>,
 * <code>[a^=v]</code>, <code>[a$=v]</code>, <code>[a*=v]</code> (values plain or
 * quoted), <code>:first-child</code>, <code>:not(selectors)</code>, <code>:has(selectors)</code>, the
 * descendant, child (<code>&gt;</code>), adjacent (<code>+</code>) and general sibling (<code>~</code>)
 * combinators and groups (<code>a, b</code>).
 */
public final class QueryParser {

    private final String query;
    private int pos;

    private QueryParser(String query) {
        this.query = query;
    }

    /**
     * @return the evaluator of the selector
     * @throws IllegalArgumentException
     *             if the selector is empty or not understood
     */
    public static Evaluator parse(String query) {
        // Trimming keeps leading white space from being read as a descendant combinator and
        // trailing white space from being left over.
        QueryParser parser = new QueryParser(query.trim());
        Evaluator result = parser.parseGroup();
        // parseGroup also stops at a closing parenthesis. A stray one at the top level, as in
        // "a)", is left over and rejected here.
        if (parser.pos < parser.query.length()) {
            throw parser.error();
        }
        return result;
    }

    /** Parses selectors separated by commas, up to the end or a closing parenthesis */
    private Evaluator parseGroup() {
        List<Evaluator> selectors = new ArrayList<Evaluator>();
        selectors.add(parseSelector());
        // An empty selector after a comma, as in "a,", throws in parseSelector.
        while (pos < query.length() && query.charAt(pos) == ',') {
            pos++;
            selectors.add(parseSelector());
        }
        // A single selector is returned as it is, without an Or around it.
        return selectors.size() == 1 ? selectors.get(0) : new CombiningEvaluator.Or(selectors);
    }

    /** Parses compound selectors joined by combinators, up to a comma, a closing parenthesis or the end */
    private Evaluator parseSelector() {
        Evaluator current = null;
        char combinator = 0;
        while (true) {
            // White space matters only as a descendant combinator. It is ignored next to an
            // explicit combinator.
            boolean space = skipWhitespace();
            if (pos >= query.length() || query.charAt(pos) == ',' || query.charAt(pos) == ')') {
                break;
            }
            char c = query.charAt(pos);
            if (c == '>' || c == '+' || c == '~') {
                // Two combinators in a row, as in "a > + b", are rejected.
                if (combinator != 0) {
                    throw error();
                }
                if (current == null) {
                    // a leading combinator relates to the element queried from, e.g. "> rect"
                    current = new StructuralEvaluator.Root();
                }
                combinator = c;
                pos++;
                continue;
            }
            // Two compounds can only follow each other without white space if parseCompound
            // stopped early, as in "a*". That case is rejected.
            if (current != null && combinator == 0) {
                if (!space) {
                    throw error();
                }
                combinator = ' ';
            }
            Evaluator compound = parseCompound();
            // Combining is left to right, so "a b > c" becomes c and ImmediateParent(b and
            // Parent(a)).
            current = current == null ? compound : combine(current, combinator, compound);
            combinator = 0;
        }
        // An empty selector or a trailing combinator, as in "a >", is rejected.
        if (current == null || combinator != 0) {
            throw error();
        }
        return current;
    }

    /** @return an evaluator of the element matched by right, related to one matched by left */
    private static Evaluator combine(Evaluator left, char combinator, Evaluator right) {
        Evaluator structural;
        switch (combinator) {
        case '>':
            structural = new StructuralEvaluator.ImmediateParent(left);
            break;
        case '+':
            structural = new StructuralEvaluator.ImmediatePreviousSibling(left);
            break;
        case '~':
            structural = new StructuralEvaluator.PreviousSibling(left);
            break;
        default:
            structural = new StructuralEvaluator.Parent(left);
            break;
        }
        // The right compound is tested first, so the element is checked before its relatives are
        // walked.
        return and(right, structural);
    }

    private static Evaluator and(Evaluator a, Evaluator b) {
        List<Evaluator> list = new ArrayList<Evaluator>();
        list.add(a);
        list.add(b);
        return new CombiningEvaluator.And(list);
    }

    /** Parses a type or <code>*</code> followed by ids, classes, attributes and pseudo classes */
    private Evaluator parseCompound() {
        List<Evaluator> parts = new ArrayList<Evaluator>();
        int start = pos;
        if (query.charAt(pos) == '*') {
            pos++;
        } else if (isNameChar(query.charAt(pos))) {
            parts.add(new Evaluator.Tag(consumeName()));
        }
        while (pos < query.length()) {
            char c = query.charAt(pos);
            if (c == '#') {
                pos++;
                parts.add(new Evaluator.Id(consumeName()));
            } else if (c == '.') {
                pos++;
                parts.add(new Evaluator.ClassName(consumeName()));
            } else if (c == '[') {
                pos++;
                parts.add(parseAttribute());
            } else if (c == ':') {
                pos++;
                parts.add(parsePseudo());
            } else {
                break;
            }
        }
        // Nothing was consumed, as for "!". Throwing here also keeps parseSelector from looping
        // forever at the same position.
        if (pos == start) {
            throw error();
        }
        // A lone "*" matches everything. In "*.a" the star adds nothing, so only the class is
        // tested.
        if (parts.isEmpty()) {
            return new Evaluator.AllElements();
        }
        return parts.size() == 1 ? parts.get(0) : new CombiningEvaluator.And(parts);
    }

    private Evaluator parsePseudo() {
        // Pseudo class names are compared case-insensitively.
        String name = consumeName().toLowerCase();
        if ("first-child".equals(name)) {
            return new Evaluator.FirstChild();
        }
        if (!"not".equals(name) && !"has".equals(name)) {
            throw error();
        }
        expect('(');
        // A whole group is allowed inside the parentheses. The group stops at the closing
        // parenthesis, which expect then consumes.
        Evaluator inner = parseGroup();
        expect(')');
        return "not".equals(name) ? new StructuralEvaluator.Not(inner) : new StructuralEvaluator.Has(inner);
    }

    /** Parses an attribute selector after its opening bracket */
    private Evaluator parseAttribute() {
        skipWhitespace();
        String key = consumeName();
        skipWhitespace();
        if (pos < query.length() && query.charAt(pos) == ']') {
            pos++;
            return new Evaluator.Attribute(key);
        }
        if (pos >= query.length()) {
            throw error();
        }
        char op = query.charAt(pos);
        if (op == '=') {
            pos++;
        } else if ("!^$*".indexOf(op) >= 0 && pos + 1 < query.length() && query.charAt(pos + 1) == '=') {
            pos += 2;
        } else {
            throw error();
        }
        skipWhitespace();
        String value = consumeValue();
        skipWhitespace();
        expect(']');
        switch (op) {
        case '!':
            // Because this is a negated equality, nodes that lack the attribute match too.
            return new StructuralEvaluator.Not(new Evaluator.AttributeWithValue(key, value));
        case '^':
            return new Evaluator.AttributeWithValueStarting(key, value);
        case '$':
            return new Evaluator.AttributeWithValueEnding(key, value);
        case '*':
            return new Evaluator.AttributeWithValueContaining(key, value);
        default:
            return new Evaluator.AttributeWithValue(key, value);
        }
    }

    /** Consumes a quoted string (without its quotes) or a plain value up to the closing bracket */
    private String consumeValue() {
        if (pos >= query.length()) {
            throw error();
        }
        char quote = query.charAt(pos);
        if (quote == '"' || quote == '\'') {
            // Quotes have no escapes. The value runs to the next quote of the same kind.
            int end = query.indexOf(quote, pos + 1);
            if (end < 0) {
                throw error();
            }
            String value = query.substring(pos + 1, end);
            pos = end + 1;
            return value;
        }
        int start = pos;
        // An unquoted value ends at ']' or white space and may be empty. For example, "[a=]" gives
        // "".
        while (pos < query.length() && query.charAt(pos) != ']' && !Character.isWhitespace(query.charAt(pos))) {
            pos++;
        }
        return query.substring(start, pos);
    }

    /** Consumes an identifier (a name, id or class), backslash escapes included */
    private String consumeName() {
        StringBuilder name = new StringBuilder();
        while (pos < query.length()) {
            char c = query.charAt(pos);
            // A backslash takes the next character literally, so "a\.b" is the name "a.b". A lone
            // trailing backslash ends the name.
            if (c == '\\' && pos + 1 < query.length()) {
                name.append(query.charAt(pos + 1));
                pos += 2;
            } else if (isNameChar(c)) {
                name.append(c);
                pos++;
            } else {
                break;
            }
        }
        if (name.length() == 0) {
            throw error();
        }
        return name.toString();
    }

    private static boolean isNameChar(char c) {
        // Every character above 127 counts as part of a name.
        return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c > 127;
    }

    private void expect(char c) {
        if (pos >= query.length() || query.charAt(pos) != c) {
            throw error();
        }
        pos++;
    }

    /** @return whether white space was skipped */
    private boolean skipWhitespace() {
        int start = pos;
        while (pos < query.length() && Character.isWhitespace(query.charAt(pos))) {
            pos++;
        }
        return pos > start;
    }

    /**
     * The exception is returned so callers can write "throw error()", and the compiler then sees
     * that the path ends. The message gives the position reached.
     */
    private IllegalArgumentException error() {
        return new IllegalArgumentException("Could not parse the selector '" + query + "' at position " + pos);
    }
}
