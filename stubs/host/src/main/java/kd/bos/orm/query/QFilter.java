/** Stand-in for the host platform's query filter: a condition on a property, with nested conditions joined by and/or. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A filter is its own condition (property, operator, value) followed by nested filters, each joined to everything
 * before it by "and" or "or" (so {@code a.and(b).or(c)} means {@code (a and b) or c}). A filter with no property is no
 * condition. {@link #of(String, Object...)} reads an expression such as {@code "number=? and custom_id=?"},
 * {@code "refid='1'"} or {@code "status in ('1','2')"}, with the usual precedence of "and" over "or".
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter of(String expression, Object... params) {
        return new Parser(expression == null ? "" : expression, params == null ? new Object[0] : params).parse();
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The nested filters, in order; the flag is kept for the callers' sake (the ops are always included). */
    public List<QFilterNest> getNests(boolean withOp) {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (property != null && !property.isEmpty()) {
            sb.append(property).append(' ').append(cp).append(' ').append(value instanceof QEmptyValue ? "" : value);
        }
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return sb.toString().trim();
    }

    /** A nested filter and the operator joining it. */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** Reads the expressions of {@link #of}. */
    private static final class Parser {
        private final String text;
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String text, Object[] params) {
            this.text = text;
            this.params = params;
        }

        QFilter parse() {
            skipBlanks();
            if (pos == text.length()) {
                return new QFilter(null, null, null);
            }
            QFilter filter = orGroup();
            skipBlanks();
            if (pos < text.length()) {
                throw error("unexpected text");
            }
            if (param != params.length) {
                throw new IllegalArgumentException("QFilter.of(\"" + text + "\") has " + param + " '?' but got " + params.length + " values");
            }
            return filter;
        }

        private QFilter orGroup() {
            QFilter first = andGroup();
            while (keyword("or")) {
                first.or(andGroup());
            }
            return first;
        }

        private QFilter andGroup() {
            QFilter first = primary();
            while (keyword("and")) {
                first.and(primary());
            }
            return first;
        }

        private QFilter primary() {
            skipBlanks();
            if (peek() == '(') {
                pos++;
                QFilter inner = orGroup();
                expect(')');
                // A group is kept as one nested filter so that it is joined as a whole.
                return new QFilter(null, null, null).and(inner);
            }
            String prop = identifier();
            String op = operator();
            Object val;
            if (op.equals("is null") || op.equals("is not null")) {
                val = QEmptyValue.value;
            } else if (op.equals("in") || op.equals("not in")) {
                expect('(');
                List<Object> items = new ArrayList<>();
                skipBlanks();
                if (peek() != ')') {
                    do {
                        Object item = operand();
                        if (item instanceof Collection) {
                            items.addAll((Collection<?>) item);
                        } else if (item instanceof Object[]) {
                            items.addAll(Arrays.asList((Object[]) item));
                        } else {
                            items.add(item);
                        }
                        skipBlanks();
                    } while (consume(','));
                }
                expect(')');
                val = items;
            } else {
                val = operand();
            }
            return new QFilter(prop, op, val);
        }

        private String identifier() {
            skipBlanks();
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw error("property expected");
            }
            return text.substring(start, pos);
        }

        private String operator() {
            skipBlanks();
            for (String op : new String[]{">=", "<=", "<>", "!=", "=", ">", "<"}) {
                if (text.startsWith(op, pos)) {
                    pos += op.length();
                    return op;
                }
            }
            if (keyword("is")) {
                return keyword("not") ? expectNull("is not null") : expectNull("is null");
            }
            if (keyword("not")) {
                if (keyword("in")) {
                    return "not in";
                }
                if (keyword("like")) {
                    return "not like";
                }
                throw error("'in' or 'like' expected");
            }
            if (keyword("in")) {
                return "in";
            }
            if (keyword("like")) {
                return "like";
            }
            throw error("operator expected");
        }

        private String expectNull(String op) {
            if (!keyword("null")) {
                throw error("'null' expected");
            }
            return op;
        }

        private Object operand() {
            skipBlanks();
            char c = peek();
            if (c == '?') {
                pos++;
                if (param >= params.length) {
                    throw error("no value for '?'");
                }
                return params[param++];
            }
            if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (true) {
                    if (pos >= text.length()) {
                        throw error("unclosed text");
                    }
                    char ch = text.charAt(pos++);
                    if (ch == '\'') {
                        if (peek() == '\'') {
                            sb.append('\'');
                            pos++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                return sb.toString();
            }
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '.' || text.charAt(pos) == '-')) {
                pos++;
            }
            String word = text.substring(start, pos);
            if (word.isEmpty()) {
                throw error("value expected");
            }
            if (word.equalsIgnoreCase("null")) {
                return null;
            }
            try {
                BigDecimal number = new BigDecimal(word);
                return number.scale() <= 0 ? (Object) number.longValueExact() : number;
            } catch (ArithmeticException | NumberFormatException e) {
                throw error("value expected");
            }
        }

        private boolean keyword(String word) {
            skipBlanks();
            int end = pos + word.length();
            if (text.regionMatches(true, pos, word, 0, word.length())
                    && (end == text.length() || !(Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'))) {
                pos = end;
                return true;
            }
            return false;
        }

        private boolean consume(char c) {
            skipBlanks();
            if (peek() == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!consume(c)) {
                throw error("'" + c + "' expected");
            }
        }

        private char peek() {
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private void skipBlanks() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("QFilter.of(\"" + text + "\"): " + what + " at " + pos);
        }
    }
}
