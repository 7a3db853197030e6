/*
 * Compiles an infix filter expression into a tree of Node objects that each test an event. The
 * constructor tokenizes the whole string up front into a list that ends with an EOF token. parse
 * then walks that list by recursive descent through the shared index field, with or binding looser
 * than and, and and binding looser than not. Leaf nodes read event values through resolve, which
 * follows a dotted path through maps, getters and public fields, and through compare, which orders
 * an event value against a literal. Because the cursor lives in the instance, a second parse on
 * the same parser fails at the EOF token.
 */
package com.netflix.eventbus.filter.lang.infix;

import com.netflix.eventbus.filter.lang.infix.antlr.EventFilterParsingException;
import com.netflix.eventbus.filter.lang.infix.antlr.UnexpectedTokenException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Parser of the infix filter language (see
 * {@link com.netflix.eventbus.filter.EventFilterCompiler#compileInfixNotation(String)}):
 * <pre>
 * expr      := and ('or' and)*
 * and       := not ('and' not)*
 * not       := 'not' not | '(' expr ')' | 'true' | 'false' | predicate
 * predicate := path (op value | 'in' '(' value (',' value)* ')' | 'matches' string | 'exists')
 * op        := '=' | '!=' | '&gt;' | '&gt;=' | '&lt;' | '&lt;='
 * value     := string | number | 'true' | 'false' | 'null'
 * </pre>
 * Keywords are case insensitive.
 */
public class InfixFilterParser {

    /**
     * A node of a compiled expression; its toString is the expression in normal form.
     */
    public interface Node {
        /**
         * Leaf nodes built below treat a missing path or an uncomparable value as no match, except
         * != which counts it as a match.
         */
        boolean matches(Object event);
    }

    /**
     * WORD covers keywords, constants and property paths alike; isWord tells them apart later.
     */
    private enum TokenType { LPAREN, RPAREN, COMMA, OP, STRING, NUMBER, WORD, EOF }

    /**
     * position is the offset of the token's first character and is used in error messages; for
     * STRING tokens, text holds the content with the quotes removed and escapes resolved.
     */
    private static class Token {
        final TokenType type;
        final String text;
        final int position;

        Token(TokenType type, String text, int position) {
            this.type = type;
            this.text = text;
            this.position = position;
        }

        /**
         * Only WORD tokens qualify, so a quoted 'and' is a string value and never a keyword.
         */
        boolean isWord(String word) {
            return type == TokenType.WORD && text.equalsIgnoreCase(word);
        }
    }

    private final List<Token> tokens;
    /**
     * Cursor into tokens. Every path that consumes the EOF token throws, so index never moves past
     * the end of the list.
     */
    private int index;

    public InfixFilterParser(String expression) {
        this.tokens = tokenize(expression);
    }

    /**
     * Anything left after a complete expression is an error. For example, in "a exists)" parseOr
     * returns at the ')', which is then reported as unexpected.
     */
    public Node parse() {
        Node node = parseOr();
        Token token = peek();
        if (token.type != TokenType.EOF) {
            throw new UnexpectedTokenException(token.text, "end of expression", token.position);
        }
        return node;
    }

    /**
     * Scans the expression left to right, one character class at a time, with whitespace only
     * separating tokens. For example, "x.y >= 3" gives WORD x.y at 0, OP >= at 4, NUMBER 3 at 7
     * and EOF at 8.
     */
    private static List<Token> tokenize(String s) {
        List<Token> toReturn = new ArrayList<Token>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                toReturn.add(new Token(TokenType.LPAREN, "(", i++));
            } else if (c == ')') {
                toReturn.add(new Token(TokenType.RPAREN, ")", i++));
            } else if (c == ',') {
                toReturn.add(new Token(TokenType.COMMA, ",", i++));
            } else if (c == '=' ) {
                toReturn.add(new Token(TokenType.OP, "=", i++));
            } else if (c == '!' || c == '<' || c == '>') {
                // '!' is valid only as part of '!=', while '<' and '>' may stand alone; "a<=1"
                // yields OP "<=" at the '<' and advances i by 2.
                boolean withEquals = i + 1 < s.length() && s.charAt(i + 1) == '=';
                if (c == '!' && !withEquals) {
                    throw new EventFilterParsingException("Expected '!=' at position " + i + ".");
                }
                toReturn.add(new Token(TokenType.OP, withEquals ? c + "=" : String.valueOf(c), i));
                i += withEquals ? 2 : 1;
            } else if (c == '\'' || c == '"') {
                // Either quote character opens a string, and only the same character closes it. A
                // backslash makes the next character literal, so 'it\'s' yields it's.
                StringBuilder value = new StringBuilder();
                int start = i++;
                while (i < s.length() && s.charAt(i) != c) {
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) {
                        i++;
                    }
                    value.append(s.charAt(i++));
                }
                if (i >= s.length()) {
                    throw new EventFilterParsingException("Unterminated string starting at position " + start + ".");
                }
                // Skips the closing quote; the token's position is that of the opening quote.
                i++;
                toReturn.add(new Token(TokenType.STRING, value.toString(), start));
            } else if (Character.isDigit(c) || ((c == '-' || c == '.') && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                int start = i++;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                toReturn.add(new Token(TokenType.NUMBER, s.substring(start, i), start));
            } else if (Character.isJavaIdentifierStart(c)) {
                int start = i++;
                // Dots and hyphens are allowed after the first character, which is what keeps a
                // path like user.id or a-b a single WORD.
                while (i < s.length() && (Character.isJavaIdentifierPart(s.charAt(i)) || s.charAt(i) == '.' || s.charAt(i) == '-')) {
                    i++;
                }
                toReturn.add(new Token(TokenType.WORD, s.substring(start, i), start));
            } else {
                // Any other character, such as '&', stops tokenizing at once.
                throw new EventFilterParsingException("Unexpected character '" + c + "' at position " + i + ".");
            }
        }
        // The EOF position equals the input length, so errors at the end of the expression point
        // just past the last character.
        toReturn.add(new Token(TokenType.EOF, "<end>", s.length()));
        return toReturn;
    }

    private Token peek() {
        return tokens.get(index);
    }

    private Token next() {
        return tokens.get(index++);
    }

    /**
     * Consumes the token even when it does not match; the exception ends parsing anyway.
     */
    private Token expect(TokenType type, String expected) {
        Token token = next();
        if (token.type != type) {
            throw new UnexpectedTokenException(token.text, expected, token.position);
        }
        return token;
    }

    private Node parseOr() {
        Node left = parseAnd();
        // Left-associative: "a exists or b exists or c exists" builds Logical(or, Logical(or, a,
        // b), c). Each operand is a full parseAnd, which is what makes and bind tighter.
        while (peek().isWord("or")) {
            next();
            left = new Logical(false, left, parseAnd());
        }
        return left;
    }

    private Node parseAnd() {
        Node left = parseNot();
        while (peek().isWord("and")) {
            next();
            left = new Logical(true, left, parseNot());
        }
        return left;
    }

    private Node parseNot() {
        Token token = peek();
        // not covers only the next not-level term, so "not a exists and b exists" means (not a)
        // and b; the recursion allows "not not x".
        if (token.isWord("not")) {
            next();
            return new Not(parseNot());
        }
        if (token.type == TokenType.LPAREN) {
            next();
            Node inner = parseOr();
            expect(TokenType.RPAREN, "')'");
            // A Group node keeps the parentheses so that toString reproduces them.
            return new Group(inner);
        }
        // Checked before parsePredicate, so a path spelled true or false is always read as a
        // constant.
        if (token.isWord("true") || token.isWord("false")) {
            next();
            return new Constant(token.text.equalsIgnoreCase("true"));
        }
        return parsePredicate();
    }

    private Node parsePredicate() {
        // The path must be a WORD that is not a reserved word, and the token after it selects the
        // predicate form.
        Token path = expect(TokenType.WORD, "a property path");
        if (isKeyword(path.text)) {
            throw new UnexpectedTokenException(path.text, "a property path", path.position);
        }
        Token operator = next();
        if (operator.type == TokenType.OP) {
            // The literal comes from parseValue. The Compare constructor rejects null with an
            // ordering operator, so "a > null" fails here.
            return new Compare(path.text, operator.text, parseValue());
        }
        if (operator.isWord("exists")) {
            return new Exists(path.text);
        }
        if (operator.isWord("matches")) {
            Token regex = expect(TokenType.STRING, "a quoted regular expression");
            try {
                // The regex is compiled once, at parse time. A syntax error becomes
                // EventFilterParsingException and reports the position of the opening quote.
                return new Matches(path.text, Pattern.compile(regex.text));
            } catch (PatternSyntaxException e) {
                throw new EventFilterParsingException("Invalid regular expression at position " + regex.position + ": " + e.getDescription(), e);
            }
        }
        if (operator.isWord("in")) {
            expect(TokenType.LPAREN, "'('");
            List<Object> values = new ArrayList<Object>();
            // The list needs at least one value; "a in ()" fails in parseValue on the ')'.
            values.add(parseValue());
            while (peek().type == TokenType.COMMA) {
                next();
                values.add(parseValue());
            }
            expect(TokenType.RPAREN, "')'");
            return new In(path.text, values);
        }
        throw new UnexpectedTokenException(operator.text, "an operator (= != > >= < <= in matches exists)", operator.position);
    }

    /**
     * Reserved words that cannot start a path. true and false are handled earlier, in parseNot.
     */
    private static boolean isKeyword(String word) {
        for (String keyword : new String[] {"and", "or", "not", "in", "matches", "exists", "null"}) {
            if (keyword.equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a literal token to a Java value: STRING to String, NUMBER to BigDecimal, true or false
     * to Boolean, and null to null. Any other word, as in "a = b", is rejected.
     */
    private Object parseValue() {
        Token token = next();
        switch (token.type) {
            case STRING:
                return token.text;
            case NUMBER:
                try {
                    return new BigDecimal(token.text);
                } catch (NumberFormatException e) {
                    throw new EventFilterParsingException("Invalid number '" + token.text + "' at position " + token.position + ".");
                }
            case WORD:
                if (token.isWord("true") || token.isWord("false")) {
                    return Boolean.valueOf(token.text.toLowerCase());
                }
                if (token.isWord("null")) {
                    return null;
                }
                // fall through
            default:
                throw new UnexpectedTokenException(token.text, "a value (quoted string, number, true, false or null)", token.position);
        }
    }

    /**
     * Reads a dotted path from the event: each part is a map key (looked up by its string form) or
     * a bean property (getter or public field).
     */
    static Object resolve(Object event, String path) {
        // A null at any step ends the walk with null, so "user.name" on an event with no user
        // resolves to null instead of throwing.
        Object current = event;
        for (String part : path.split("\\.")) {
            if (null == current) {
                return null;
            }
            current = readPart(current, part);
        }
        return current;
    }

    private static Object readPart(Object target, String part) {
        // Maps are searched first with get, then by comparing each key's String.valueOf with the
        // part, so a map with Integer key 5 is found by part "5". A null from get cannot be told
        // apart from a missing key, so the scan runs in that case too.
        if (target instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) target;
            Object value = null;
            try {
                // For some maps, get throws ClassCastException when the key has another type; that
                // case falls through to the scan.
                value = map.get(part);
            } catch (ClassCastException e) {
                // Keys of another type; fall back to the scan below.
            }
            if (null != value) {
                return value;
            }
            try {
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (null != entry.getKey() && part.equals(String.valueOf(entry.getKey()))) {
                        return entry.getValue();
                    }
                }
            } catch (UnsupportedOperationException e) {
                // A map that supports only get.
            }
            return null;
        }
        if (part.isEmpty()) {
            return null;
        }
        // Public no-argument methods are tried in the order getX, isX, then x itself, so part
        // "active" tries getActive, isActive and active. Any failure other than a missing method,
        // such as the getter throwing, returns null without trying the later forms.
        String suffix = Character.toUpperCase(part.charAt(0)) + part.substring(1);
        for (String getter : new String[] {"get" + suffix, "is" + suffix, part}) {
            try {
                Method method = target.getClass().getMethod(getter);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (Exception e) {
                return null;
            }
        }
        try {
            // Finally a public field with the exact part name; anything else resolves to null.
            Field field = target.getClass().getField(part);
            return field.get(target);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Numbers and numeric strings are converted through their trimmed toString, so Integer 42 and
     * " 42 " both become 42. Other types and unparsable strings give null.
     */
    private static BigDecimal asNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Writes a literal back as source text. Strings are single-quoted, with backslashes and quotes
     * escaped so the tokenizer reads back the same text; BigDecimal keeps the scale as written,
     * for example 1.50; null prints as null.
     */
    private static String quote(Object value) {
        if (value instanceof String) {
            return "'" + ((String) value).replace("\\", "\\\\").replace("'", "\\'") + "'";
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    /**
     * Compares an event value with a literal: -1, 0, 1, or null when they can not be compared.
     */
    static Integer compare(Object actual, Object literal) {
        // Two nulls compare equal, so "a = null" matches a missing path, while exactly one null
        // makes the pair uncomparable.
        if (null == actual || null == literal) {
            return null == actual && null == literal ? 0 : null;
        }
        // Numeric literals compare by value with compareTo, which ignores scale, so an actual 2.0
        // against 2 gives 0; a non-numeric actual gives null.
        if (literal instanceof BigDecimal) {
            BigDecimal number = asNumber(actual);
            return null == number ? null : number.compareTo((BigDecimal) literal);
        }
        if (literal instanceof Boolean) {
            // A Boolean literal is equal only to a value whose string form matches it ignoring
            // case, such as Boolean.TRUE or "TRUE"; anything else is uncomparable.
            return String.valueOf(actual).equalsIgnoreCase(literal.toString()) ? 0 : null;
        }
        // String literals compare the string forms lexicographically and return the sign of
        // String.compareTo. For example, actual 10 against '9' is negative because "10" sorts
        // before "9".
        return String.valueOf(actual).compareTo(literal.toString());
    }

    private static class Compare implements Node {
        private final String path;
        private final String operator;
        private final Object value;

        Compare(String path, String operator, Object value) {
            if (null == value && !operator.equals("=") && !operator.equals("!=")) {
                throw new EventFilterParsingException("null can only be compared with = or !=.");
            }
            this.path = path;
            this.operator = operator;
            this.value = value;
        }

        @Override
        public boolean matches(Object event) {
            Integer result = compare(resolve(event, path), value);
            if (operator.equals("!=")) {
                // != is true when the values differ or cannot be compared, so "a != 5" also
                // matches events where a is missing or not numeric.
                return null == result || result != 0;
            }
            if (null == result) {
                return false;
            }
            if (operator.equals("=")) {
                return result == 0;
            } else if (operator.equals(">")) {
                return result > 0;
            } else if (operator.equals(">=")) {
                return result >= 0;
            } else if (operator.equals("<")) {
                return result < 0;
            }
            // Only "<=" reaches this point, because the tokenizer emits no other OP text.
            return result <= 0;
        }

        @Override
        public String toString() {
            return path + " " + operator + " " + quote(value);
        }
    }

    private static class In implements Node {
        private final String path;
        private final List<Object> values;

        In(String path, List<Object> values) {
            this.path = path;
            this.values = values;
        }

        @Override
        public boolean matches(Object event) {
            Object actual = resolve(event, path);
            // True as soon as any listed value compares equal. The list may mix types, for example
            // (1, 'x'), and "a in (null)" matches a missing path.
            for (Object value : values) {
                Integer result = compare(actual, value);
                if (null != result && result == 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(path).append(" in (");
            for (int i = 0; i < values.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(quote(values.get(i)));
            }
            return sb.append(')').toString();
        }
    }

    private static class Matches implements Node {
        private final String path;
        private final Pattern pattern;

        Matches(String path, Pattern pattern) {
            this.path = path;
            this.pattern = pattern;
        }

        @Override
        public boolean matches(Object event) {
            Object actual = resolve(event, path);
            // Uses Matcher.matches, so the whole string form must match: pattern 'ab' does not
            // match "abc". A missing value never matches.
            return null != actual && pattern.matcher(String.valueOf(actual)).matches();
        }

        @Override
        public String toString() {
            return path + " matches " + quote(pattern.pattern());
        }
    }

    private static class Exists implements Node {
        private final String path;

        Exists(String path) {
            this.path = path;
        }

        @Override
        public boolean matches(Object event) {
            // A map entry holding null counts as absent, the same as a missing key or property.
            return null != resolve(event, path);
        }

        @Override
        public String toString() {
            return path + " exists";
        }
    }

    private static class Logical implements Node {
        private final boolean and;
        private final Node left;
        private final Node right;

        Logical(boolean and, Node left, Node right) {
            this.and = and;
            this.left = left;
            this.right = right;
        }

        @Override
        public boolean matches(Object event) {
            // Uses Java short-circuit evaluation, so the right side is not evaluated when the left
            // side already decides the result.
            return and ? left.matches(event) && right.matches(event) : left.matches(event) || right.matches(event);
        }

        @Override
        public String toString() {
            // Adds no parentheses of its own. They come only from Group nodes, which the parser
            // creates where the input had them, so the printed form parses back to the same tree.
            return left + (and ? " and " : " or ") + right;
        }
    }

    private static class Not implements Node {
        private final Node inner;

        Not(Node inner) {
            this.inner = inner;
        }

        @Override
        public boolean matches(Object event) {
            return !inner.matches(event);
        }

        @Override
        public String toString() {
            return "not " + inner;
        }
    }

    private static class Group implements Node {
        private final Node inner;

        Group(Node inner) {
            this.inner = inner;
        }

        @Override
        public boolean matches(Object event) {
            return inner.matches(event);
        }

        @Override
        public String toString() {
            return "(" + inner + ")";
        }
    }

    private static class Constant implements Node {
        private final boolean value;

        Constant(boolean value) {
            this.value = value;
        }

        @Override
        public boolean matches(Object event) {
            // Ignores the event.
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
}
