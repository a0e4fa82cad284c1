/*
 * Stand-in for the host platform: a query condition on the field paths of an entity, turned into
 * SQL with parameters by toSql (isField: the value names another field). and/or add to this filter and return it; they read left to right,
 * a.and(b).or(c) being (a and b) or c. of takes an expression whose field paths become columns
 * and whose ? take the given values; sqlExpress compares a field with SQL text (a bare column name is taken from the entity's table); join keeps the
 * rows whose field is among the values of another entity's field where a filter holds.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_.]*|\\?");
    private static final Set<String> WORDS = Set.of("and", "or", "not", "in", "is", "null", "like", "between",
            "exists", "select", "from", "where", "true", "false", "case", "when", "then", "else", "end");

    private final String property;
    private final String cp;
    private final Object value;
    private String kind = "value";
    private Object[] params;
    private QFilter joined;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** With isField, value names another field to compare with. */
    public QFilter(String property, String cp, Object value, boolean isField) {
        this(property, cp, value);
        kind = isField ? "field" : "value";
    }

    private static QFilter of(String kind, String property, String cp, Object value) {
        QFilter f = new QFilter(property, cp, value);
        f.kind = kind;
        return f;
    }

    /** An expression such as "id <> masterid" or "org.id = ?" with its values. */
    public static QFilter of(String expression, Object... params) {
        QFilter f = of("expr", expression, "", null);
        f.params = params;
        return f;
    }

    public static QFilter sqlExpress(String property, String cp, String sql) {
        return of("sql", property, cp, sql);
    }

    /** property in (select field of the entity named before the dot of target, where filter). */
    public static QFilter join(String property, String target, QFilter filter) {
        QFilter f = of("join", property, "in", target);
        f.joined = filter;
        return f;
    }

    public static QFilter emptyOrNotExists(String property) {
        return of("empty", property, "", null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The SQL of this filter and its nested ones, adding parameters to the context. */
    public String toSql(SqlContext ctx) {
        String sql = "(" + self(ctx) + ")";
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(ctx) + ")";
        }
        return sql;
    }

    /** The SQL of filters joined by and, or null when there are none. */
    public static String toSql(SqlContext ctx, QFilter[] filters) {
        StringJoiner where = new StringJoiner(" and ");
        where.setEmptyValue("");
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                where.add(f.toSql(ctx));
            }
        }
        return where.length() == 0 ? null : where.toString();
    }

    private String self(SqlContext ctx) {
        switch (kind) {
            case "expr":
                return expression(ctx);
            case "empty": {
                String c = ctx.column(property);
                return c + " is null or " + c + " = '' or " + c + " = ' '";
            }
            case "field":
                return ctx.column(property) + " " + ("<>".equals(cp) ? "!=" : cp) + " " + ctx.column(value.toString());
            case "sql": {
                String sql = value.toString().trim();
                if (sql.matches("[A-Za-z_]\\w*")) {
                    sql = ctx.mainAlias() + "." + sql;
                }
                boolean list = cp.endsWith("in") && !sql.startsWith("(");
                return ctx.column(property) + " " + cp + " " + (list ? "(" + sql + ")" : sql);
            }
            case "join": {
                String target = value.toString();
                int dot = target.indexOf('.');
                SqlContext sub = ctx.subContext(EntityMetadataCache.getDataEntityType(target.substring(0, dot)));
                String left = ctx.column(property);
                String col = sub.column(target.substring(dot + 1));
                String where = joined == null ? null : joined.toSql(sub);
                return left + " in (select " + col + " from " + sub.from() + (where == null ? "" : " where " + where) + ")";
            }
            default:
                return compare(ctx);
        }
    }

    private String compare(SqlContext ctx) {
        SqlContext.Field field = ctx.resolve(property);
        String c = field.column;
        if (cp.startsWith("is")) {
            return c + " " + cp;
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : value != null && value.getClass().isArray() ? primitives(value) : Arrays.asList(value);
            if (values.isEmpty()) {
                return "in".equals(cp) ? "1 = 0" : "1 = 1";
            }
            StringJoiner list = new StringJoiner(", ", c + " " + cp + " (", ")");
            for (Object v : values) {
                list.add("?");
                ctx.params.add(param(field.property, v));
            }
            return list.toString();
        }
        if (value == null) {
            return c + ("=".equals(cp) ? " is null" : " is not null");
        }
        ctx.params.add(param(field.property, value));
        return c + " " + ("<>".equals(cp) ? "!=" : cp) + " ?";
    }

    private static List<Object> primitives(Object array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
            list.add(java.lang.reflect.Array.get(array, i));
        }
        return list;
    }

    /** A value in the form of the field's column. */
    private static Object param(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (p instanceof BasedataProp) {
            p = (DynamicProperty) ((BasedataProp) p).getComplexType().getPrimaryKey();
        }
        String kind = p.getKind();
        if (("varchar".equals(kind) || "text".equals(kind) || "locale".equals(kind)) && !(v instanceof String)) {
            return v.toString();
        }
        if ("long".equals(kind) && v instanceof String && ((String) v).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) v).trim());
        }
        return v;
    }

    private String expression(SqlContext ctx) {
        Matcher m = TOKEN.matcher(property);
        StringBuilder sql = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String token = m.group();
            String text = token;
            if ("?".equals(token)) {
                ctx.params.add(params[next++]);
            } else if (!token.startsWith("'") && !WORDS.contains(token.toLowerCase(Locale.ROOT))) {
                try {
                    text = ctx.column(token);
                } catch (IllegalArgumentException e) {
                    text = token;
                }
            }
            m.appendReplacement(sql, Matcher.quoteReplacement(text));
        }
        m.appendTail(sql);
        return sql.toString();
    }

    @Override
    public String toString() {
        return kind + ":" + property + " " + cp + " " + value + nests.size();
    }
}
