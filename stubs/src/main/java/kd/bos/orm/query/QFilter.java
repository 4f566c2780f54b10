// Stand-in of the host API (kd.bos): a query condition, evaluated by the stand-in over its stored records.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.stub.Values;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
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

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property this filter and its nested filters name. */
    public List<String> properties() {
        List<String> names = new ArrayList<>();
        names.add(property);
        for (Object[] nest : nests) {
            names.addAll(((QFilter) nest[1]).properties());
        }
        return names;
    }

    /**
     * Whether a record matches, reading each property through RESOLVER. A property that runs through entry rows
     * resolves to the list of their values, and matches when one of them does. The nested filters apply in turn,
     * left to right.
     */
    public boolean test(Function<String, Object> resolver) {
        boolean result = matches(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(Object actual) {
        if (actual instanceof Collection) {
            for (Object one : (Collection<?>) actual) {
                if (matchesOne(one)) {
                    return true;
                }
            }
            return false;
        }
        return matchesOne(actual);
    }

    private boolean matchesOne(Object actual) {
        actual = Values.plain(actual);
        switch (cp) {
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "in":
                return contains(actual);
            case "not in":
                return !contains(actual);
            case "like":
                return actual != null && like(actual.toString());
            case "not like":
                return actual == null || !like(actual.toString());
            default:
                break;
        }
        if (value == null) {
            return ("=".equals(cp)) == (actual == null || "".equals(actual));
        }
        if (actual == null) {
            return "!=".equals(cp) || "<>".equals(cp);
        }
        int c;
        try {
            c = Values.compare(actual, value);
        } catch (RuntimeException e) {
            return "!=".equals(cp) || "<>".equals(cp);
        }
        switch (cp) {
            case "=": return c == 0;
            case "!=": case "<>": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: throw new IllegalArgumentException("Unknown compare operator " + cp);
        }
    }

    private boolean contains(Object actual) {
        for (Object one : values()) {
            try {
                if (Values.compare(actual, one) == 0) {
                    return true;
                }
            } catch (RuntimeException e) {
                // values of kinds that do not compare are not equal
            }
        }
        return false;
    }

    private List<Object> values() {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private boolean like(String actual) {
        StringBuilder regex = new StringBuilder();
        for (char ch : value.toString().toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual).matches();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
