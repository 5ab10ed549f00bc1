/*
 * Converts between editor conditions (a field, an operator and the inputs typed for them) and
 * `Filter` predicate trees. `build` first uses the `ValueKind` of the field and operator pair to
 * check that the needed inputs are present. It then picks a predicate, wrapping it in `Filter.Not`
 * for the negative operators. `parse` goes the other way: it unwraps at most one `Not` and maps
 * the inner predicate back to a field, operator and `Value`, yielding empty for shapes no
 * condition stands for. Day counts become millisecond durations via `DAY_MILLIS`, and dates become
 * epoch milliseconds in the system default time zone.
 */
package com.callera.filter;

import static com.callera.filter.Condition.Operator.*;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Catalog of filter conditions: what each field can be compared with (operator) and what input that
 * comparison needs (value), plus the mapping to/from the {@link Filter} domain model.
 *
 * <p>Not every filter expression maps to a condition; see {@link #parse}.
 */
public final class Condition {

    /**
     * Each constant carries the phrase shown to the user; which operators a field offers is set by
     * `Field.operators`, and `Field.valueKind` decides what input each one needs.
     */
    public enum Operator {
        IS("is"),
        IS_NOT("is not"),
        CONTAINS("contains"),
        NOT_CONTAINS("does not contain"),
        STARTS_WITH("starts with"),
        ENDS_WITH("ends with"),
        IS_EMPTY("is empty"),
        IS_NOT_EMPTY("is not empty"),
        IS_TRUE("is true"),
        IS_FALSE("is false"),
        GREATER_THAN("greater than"),
        AT_LEAST("at least"),
        LESS_THAN("less than"),
        AT_MOST("at most"),
        IN_LAST("in the last"),
        NOT_IN_LAST("not in the last"),
        ON_OR_AFTER("on or after"),
        BEFORE("before"),
        BETWEEN("between");

        public final String label;

        Operator(String label) {
            this.label = label;
        }
    }

    /** What (if anything) the editor must collect for a condition. */
    public enum ValueKind {
        /**
         * `build` reads this to decide which inputs must be present before it creates a predicate;
         * `NONE` needs no input.
         */
        NONE, TAG, TEXT, INTEGER, DAYS, DATE, DATE_RANGE, FORMAT, ORIENTATION
    }

    /**
     * `build` does not look up `operators` itself; an operator handled by no explicit case falls
     * into that field's default branch.
     */
    public enum Field {
        TAG("Tag", List.of(IS, IS_NOT, IS_EMPTY, IS_NOT_EMPTY)),
        NAME("File name", List.of(CONTAINS, NOT_CONTAINS, STARTS_WITH, ENDS_WITH, IS, IS_NOT)),
        CREDIT("Credit", List.of(CONTAINS, NOT_CONTAINS, IS_EMPTY, IS_NOT_EMPTY)),
        NOTES("Notes", List.of(CONTAINS, NOT_CONTAINS, IS_EMPTY, IS_NOT_EMPTY)),
        FAVORITE("Favorite", List.of(IS_TRUE, IS_FALSE)),
        ORIENTATION("Orientation", List.of(IS, IS_NOT)),
        FORMAT("Format", List.of(IS, IS_NOT)),
        IMPORTED("Imported", List.of(IN_LAST, NOT_IN_LAST, ON_OR_AFTER, BEFORE, BETWEEN)),
        LAST_SEEN("Last seen", List.of(IN_LAST, NOT_IN_LAST)),
        TIMES_SEEN("Times seen", List.of(IS, IS_NOT, GREATER_THAN, AT_LEAST, LESS_THAN, AT_MOST));

        public final String label;
        public final List<Operator> operators;

        Field(String label, List<Operator> operators) {
            this.label = label;
            this.operators = operators;
        }

        /** The value widget this operator needs for this field. */
        public ValueKind valueKind(Operator op) {
            // Kinds set by the operator win over the field, so `IMPORTED` with `IN_LAST` gives
            // `DAYS`, while `TIMES_SEEN` with `IS` reaches the inner default and gives `INTEGER`.
            return switch (op) {
                case IS_EMPTY, IS_NOT_EMPTY, IS_TRUE, IS_FALSE -> ValueKind.NONE;
                case IN_LAST, NOT_IN_LAST -> ValueKind.DAYS;
                case ON_OR_AFTER, BEFORE -> ValueKind.DATE;
                case BETWEEN -> ValueKind.DATE_RANGE;
                default -> switch (this) {
                    case TAG -> ValueKind.TAG;
                    case NAME, CREDIT, NOTES -> ValueKind.TEXT;
                    case ORIENTATION -> ValueKind.ORIENTATION;
                    case FORMAT -> ValueKind.FORMAT;
                    default -> ValueKind.INTEGER;
                };
            };
        }

        /**
         * Suffix shown after a numeric input, or null when there is none: `LAST_SEEN` with
         * `IN_LAST` gives "days", and `TIMES_SEEN` with `AT_LEAST` gives "times".
         */
        public String unit(Operator op) {
            return switch (valueKind(op)) {
                case DAYS -> "days";
                case INTEGER -> "times";
                default -> null;
            };
        }
    }

    /**
     * Choices offered for the format value; `build` passes the text to `FormatPredicate` without
     * checking it against this list.
     */
    public static final List<String> FORMATS = List.of("png", "jpg", "gif", "bmp", "webp");
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000. It turns day counts into durations, and
     * `parse` uses it to test whether a duration is a whole number of days.
     */
    private static final long DAY_MILLIS = 86_400_000L;

    private Condition() {
    }

    /** All editor inputs; each field/op reads only what it needs. */
    public record Value(Integer tagId, boolean includeSubTags, String text, LocalDate from, LocalDate to) {

        /**
         * Holds no tag, text or dates, so it only suits operators whose kind is `NONE`.
         */
        public static Value empty() {
            return new Value(null, true, "", null, null);
        }

        public static Value tag(int tagId, boolean includeSubTags) {
            return new Value(tagId, includeSubTags, "", null, null);
        }

        public static Value text(String text) {
            return new Value(null, true, text, null, null);
        }

        public static Value dates(LocalDate from, LocalDate to) {
            return new Value(null, true, "", from, to);
        }
    }

    /**
     * Result of `parse`, holding its inputs in the same form `build` reads them.
     */
    public record Spec(Field field, Operator operator, Value value) {
    }

    /**
     * Builds the predicate for a condition, or empty when the inputs are incomplete or invalid.
     */
    public static Optional<Filter> build(Field field, Operator op, Value v) {
        ValueKind kind = field.valueKind(op);
        // Null text counts as empty, and the text is trimmed, so input made only of spaces fails
        // the emptiness check below.
        String text = v.text() == null ? "" : v.text().trim();
        if (kind == ValueKind.TAG && v.tagId() == null) return Optional.empty();
        if ((kind == ValueKind.DATE || kind == ValueKind.DATE_RANGE) && v.from() == null) return Optional.empty();
        if (kind == ValueKind.DATE_RANGE && v.to() == null) return Optional.empty();
        // Numbers, day counts, formats and orientations are all typed as text, so each of these
        // kinds needs non-empty text.
        if ((kind == ValueKind.TEXT || kind == ValueKind.INTEGER || kind == ValueKind.DAYS
                || kind == ValueKind.FORMAT || kind == ValueKind.ORIENTATION) && text.isEmpty()) {
            return Optional.empty();
        }
        // `NumberFormatException` from `parseLong` and the exception from `Orientation.valueOf`
        // both extend `IllegalArgumentException`, so text like "abc" gives empty instead of
        // throwing.
        try {
            return switch (field) {
                case TAG -> Optional.of(switch (op) {
                    case IS_NOT -> new Filter.Not(new Filter.TagPredicate(v.tagId(), v.includeSubTags()));
                    case IS_EMPTY -> new Filter.UntaggedPredicate();
                    case IS_NOT_EMPTY -> new Filter.Not(new Filter.UntaggedPredicate());
                    // `IS` lands here.
                    default -> new Filter.TagPredicate(v.tagId(), v.includeSubTags());
                });
                case NAME -> Optional.of(switch (op) {
                    case IS -> new Filter.NamePredicate(Filter.TextMatch.EQUALS, text);
                    case IS_NOT -> new Filter.Not(new Filter.NamePredicate(Filter.TextMatch.EQUALS, text));
                    case NOT_CONTAINS -> new Filter.Not(new Filter.NamePredicate(Filter.TextMatch.CONTAINS, text));
                    case STARTS_WITH -> new Filter.NamePredicate(Filter.TextMatch.STARTS_WITH, text);
                    case ENDS_WITH -> new Filter.NamePredicate(Filter.TextMatch.ENDS_WITH, text);
                    // `CONTAINS` lands here.
                    default -> new Filter.NamePredicate(Filter.TextMatch.CONTAINS, text);
                });
                case CREDIT, NOTES -> {
                    var detail = field == Field.CREDIT ? Filter.DetailField.CREDIT : Filter.DetailField.NOTES;
                    yield Optional.of(switch (op) {
                        case NOT_CONTAINS -> new Filter.Not(new Filter.DetailPredicate(detail, text));
                        // An empty search text matches entries that have the field set,
                        // so its negation matches the empty ones.
                        case IS_EMPTY -> new Filter.Not(new Filter.DetailPredicate(detail, ""));
                        case IS_NOT_EMPTY -> new Filter.DetailPredicate(detail, "");
                        default -> new Filter.DetailPredicate(detail, text);
                    });
                }
                // The value is ignored; any operator other than `IS_FALSE` gives the plain
                // favorite predicate.
                case FAVORITE -> Optional.<Filter>of(op == IS_FALSE
                        ? new Filter.Not(new Filter.FavoritePredicate())
                        : new Filter.FavoritePredicate());
                // `valueOf` needs the exact constant name, such as "PORTRAIT"; other spellings
                // throw and are caught above.
                case ORIENTATION -> Optional.of(negateIf(op == IS_NOT,
                        new Filter.OrientationPredicate(Filter.Orientation.valueOf(text))));
                case FORMAT -> Optional.of(negateIf(op == IS_NOT, new Filter.FormatPredicate(text)));
                case IMPORTED -> Optional.of(switch (op) {
                    // A count of "7" becomes 7 × 86,400,000 = 604,800,000 ms.
                    case IN_LAST -> new Filter.ImportedWithinPredicate(Long.parseLong(text) * DAY_MILLIS);
                    case NOT_IN_LAST -> new Filter.Not(
                            new Filter.ImportedWithinPredicate(Long.parseLong(text) * DAY_MILLIS));
                    // `Long.MAX_VALUE` as the upper bound is the marker `parseImportedBetween`
                    // uses to recognise `ON_OR_AFTER`.
                    case ON_OR_AFTER -> new Filter.ImportedBetweenPredicate(startOf(v.from()), Long.MAX_VALUE);
                    // Ends one millisecond before local midnight at the start of the chosen date,
                    // so that date itself is excluded; `parseImportedBetween` adds the millisecond
                    // back.
                    case BEFORE -> new Filter.ImportedBetweenPredicate(0, startOf(v.from()) - 1);
                    default -> {
                        // Dates given in either order are accepted. Both whole days are included:
                        // for 3 to 5 March, the range runs from midnight on the 3rd to one
                        // millisecond before midnight on the 6th.
                        LocalDate earlier = v.from().isAfter(v.to()) ? v.to() : v.from();
                        LocalDate later = v.from().isAfter(v.to()) ? v.from() : v.to();
                        yield new Filter.ImportedBetweenPredicate(startOf(earlier), startOf(later.plusDays(1)) - 1);
                    }
                });
                case LAST_SEEN -> {
                    // "Seen in the last N days" is the negation of "not seen for N days", while
                    // `NOT_IN_LAST` uses the predicate directly; `parse` reverses this pairing.
                    Filter notSeen = new Filter.NotSeenSincePredicate(Long.parseLong(text) * DAY_MILLIS);
                    yield Optional.of(op == IN_LAST ? new Filter.Not(notSeen) : notSeen);
                }
                case TIMES_SEEN -> Optional.of(seenCount(op, Long.parseLong(text)));
            };
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Decomposes a predicate into an editable condition, or empty when the expression has no
     * matching condition.
     */
    public static Optional<Spec> parse(Filter leaf) {
        // Only one `Not` is unwrapped; for a double negation the inner value is still a `Not`,
        // reaches the default case and gives empty.
        boolean negated = leaf instanceof Filter.Not;
        Filter inner = leaf instanceof Filter.Not n ? n.child() : leaf;
        // A null from any branch means no condition matches, and this call turns it into empty.
        return Optional.ofNullable(switch (inner) {
            case Filter.TagPredicate p -> new Spec(Field.TAG,
                    negated ? IS_NOT : IS, Value.tag(p.tagId(), p.includeDescendants()));
            case Filter.UntaggedPredicate p -> new Spec(Field.TAG, negated ? IS_NOT_EMPTY : IS_EMPTY, Value.empty());
            case Filter.FavoritePredicate p -> new Spec(Field.FAVORITE, negated ? IS_FALSE : IS_TRUE, Value.empty());
            case Filter.NamePredicate p -> {
                Operator op = switch (p.match()) {
                    case EQUALS -> negated ? IS_NOT : IS;
                    case CONTAINS -> negated ? NOT_CONTAINS : CONTAINS;
                    // Negated starts-with and ends-with tests have no operator, so they give null
                    // and thus empty.
                    case STARTS_WITH -> negated ? null : STARTS_WITH;
                    case ENDS_WITH -> negated ? null : ENDS_WITH;
                };
                yield op == null ? null : new Spec(Field.NAME, op, Value.text(p.text()));
            }
            case Filter.DetailPredicate p -> {
                Field f = p.field() == Filter.DetailField.CREDIT ? Field.CREDIT : Field.NOTES;
                // Blank text means an emptiness test, mirroring how `build` encodes `IS_EMPTY` and
                // `IS_NOT_EMPTY` with "".
                yield p.text().isBlank()
                        ? new Spec(f, negated ? IS_EMPTY : IS_NOT_EMPTY, Value.empty())
                        : new Spec(f, negated ? NOT_CONTAINS : CONTAINS, Value.text(p.text()));
            }
            case Filter.OrientationPredicate p -> new Spec(Field.ORIENTATION,
                    negated ? IS_NOT : IS, Value.text(p.orientation().name()));
            case Filter.FormatPredicate p -> new Spec(Field.FORMAT, negated ? IS_NOT : IS, Value.text(p.format()));
            case Filter.SeenCountPredicate p -> parseSeenCount(p, negated);
            // A duration that is not whole days can't be shown as a day count; for example, 36
            // hours (129,600,000 ms) leaves a remainder and gives null.
            case Filter.ImportedWithinPredicate p -> p.durationMillis() % DAY_MILLIS != 0 ? null
                    : new Spec(Field.IMPORTED, negated ? NOT_IN_LAST : IN_LAST,
                    Value.text(String.valueOf(p.durationMillis() / DAY_MILLIS)));
            // The mapping is the reverse of `build`'s: a negated predicate is `IN_LAST`, and a
            // plain one is `NOT_IN_LAST`.
            case Filter.NotSeenSincePredicate p -> p.durationMillis() % DAY_MILLIS != 0 ? null
                    : new Spec(Field.LAST_SEEN, negated ? IN_LAST : NOT_IN_LAST,
                    Value.text(String.valueOf(p.durationMillis() / DAY_MILLIS)));
            case Filter.ImportedBetweenPredicate p -> parseImportedBetween(p, negated);
            default -> null;
        });
    }

    /**
     * Negation is folded into the opposite comparison instead of being kept as a `Not`. For
     * example, a negated `GT` 3 becomes `AT_MOST` 3, which `build` turns back into a plain `LE`
     * predicate.
     */
    private static Spec parseSeenCount(Filter.SeenCountPredicate p, boolean negated) {
        Operator op = switch (p.comparison()) {
            case EQ -> negated ? IS_NOT : IS;
            case GT -> negated ? AT_MOST : GREATER_THAN;
            case GE -> negated ? LESS_THAN : AT_LEAST;
            case LT -> negated ? AT_LEAST : LESS_THAN;
            case LE -> negated ? GREATER_THAN : AT_MOST;
        };
        return new Spec(Field.TIMES_SEEN, op, Value.text(String.valueOf(p.count())));
    }

    private static Spec parseImportedBetween(Filter.ImportedBetweenPredicate p, boolean negated) {
        // No operator stands for a negated date range.
        if (negated) return null;
        if (p.toMillis() == Long.MAX_VALUE) {
            return new Spec(Field.IMPORTED, ON_OR_AFTER, Value.dates(dateOf(p.fromMillis()), null));
        }
        // A start at or before the epoch is read as `BEFORE`. Adding 1 undoes `build`'s −1, so the
        // bound returns to midnight of the chosen date.
        if (p.fromMillis() <= 0) {
            return new Spec(Field.IMPORTED, BEFORE, Value.dates(dateOf(p.toMillis() + 1), null));
        }
        // The upper bound is the last millisecond of the later day, so `dateOf` recovers that day.
        return new Spec(Field.IMPORTED, BETWEEN,
                Value.dates(dateOf(p.fromMillis()), dateOf(p.toMillis())));
    }

    /**
     * `IS`, and any operator without its own case, compares for equality.
     */
    private static Filter seenCount(Operator op, long count) {
        return switch (op) {
            case IS_NOT -> new Filter.Not(new Filter.SeenCountPredicate(Filter.Comparison.EQ, count));
            case GREATER_THAN -> new Filter.SeenCountPredicate(Filter.Comparison.GT, count);
            case AT_LEAST -> new Filter.SeenCountPredicate(Filter.Comparison.GE, count);
            case LESS_THAN -> new Filter.SeenCountPredicate(Filter.Comparison.LT, count);
            case AT_MOST -> new Filter.SeenCountPredicate(Filter.Comparison.LE, count);
            default -> new Filter.SeenCountPredicate(Filter.Comparison.EQ, count);
        };
    }

    private static Filter negateIf(boolean negate, Filter f) {
        return negate ? new Filter.Not(f) : f;
    }

    /**
     * Local midnight in the system default zone, so the same date gives different milliseconds in
     * different zones.
     */
    private static long startOf(LocalDate date) {
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static LocalDate dateOf(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** "PORTRAIT" → "Portrait". */
    public static String orientationLabel(String name) {
        // The first character is kept unchanged and the rest is lowercased; an empty name throws
        // `StringIndexOutOfBoundsException`.
        return name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT);
    }
}
