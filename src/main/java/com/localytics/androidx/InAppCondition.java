/*
 * Decides whether one targeting rule holds for the current user and device. The constructor turns
 * the wire codes for type and operator into enums, and matches() sends dimension rules to
 * matchesDimension and attribute rules to a lookup in the custom-attribute map. Dimension values
 * come from InAppDimension.resolveValue and are routed by their runtime type: Version goes to
 * matchesVersion, String to matchesString, Number to matchesNumber and Set to matchesSet.
 * Attribute values always go through matchesString, whose comparison operators fall back to
 * numeric matching. Each false result from matches is also reported through
 * logger.logFailedCondition, and prefix must be set before matches for the prefixed attribute
 * fallback to use it.
 */
package com.localytics.androidx;

import android.os.Build;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * InAppCondition encapsulates the criteria needed to determine if a message should be displayed.
 */
final class InAppCondition {
    /**
     * Null until setPrefix runs; read only in matches to build the fallback key "prefix:key".
     */
    private String prefix;
    private Logger logger;

    /**
     * Picked by parseType from the wire code, not by name.
     */
    enum ConditionType {
        ATTRIBUTE, DIMENSION
    }

    /**
     * INVALID is what parseOperator returns for an unknown code; no matcher has a branch that
     * returns true for it.
     */
    private enum Operator {
        INVALID, EQUAL, NOT_EQUAL, GREATER_THAN, GREATER_THEN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL, BETWEEN, IN_LIST
    }

    /**
     * Predefined and custom in-app dimensions, looked up by key, whose values are resolved
     * from an {@link EvaluationContext}.
     */
    private enum InAppDimension {
        /**
         * Each constant carries its wire key, a custom slot index (-1 for built-in dimensions) and
         * usesAttribute, which makes string comparison in matchesDimension case-sensitive.
         */
        DAY_OF_WEEK("day_of_week", -1, false),
        COUNTRY("country", -1, false),
        LANGUAGE("locale_language", -1, false),
        APP_VERSION("app_version", -1, false),
        OS_VERSION("os_version", -1, false),
        LIBRARY_VERSION("client_library", -1, false),
        PUSH_ENABLED("push_enabled", -1, false),
        LOCATION_PERMISSION_GRANTED("location_permission_granted", -1, false),
        PLATFORM("platform", -1, false),
        ACTIVE_GEOFENCE("geofence", -1, true),
        // Wallet dimensions
        WALLET_ENABLED("wallet_enabled", -1, false),
        WALLET_PASS_INSTALLED("wallet_pass_installed", -1, true /* uses attribute */),
        // Custom dimensions
        CUSTOM_0("custom_0_dimension", 0, true),
        CUSTOM_1("custom_1_dimension", 1, true),
        CUSTOM_2("custom_2_dimension", 2, true),
        CUSTOM_3("custom_3_dimension", 3, true),
        CUSTOM_4("custom_4_dimension", 4, true),
        CUSTOM_5("custom_5_dimension", 5, true),
        CUSTOM_6("custom_6_dimension", 6, true),
        CUSTOM_7("custom_7_dimension", 7, true),
        CUSTOM_8("custom_8_dimension", 8, true),
        CUSTOM_9("custom_9_dimension", 9, true),
        CUSTOM_10("custom_10_dimension", 10, true),
        CUSTOM_11("custom_11_dimension", 11, true),
        CUSTOM_12("custom_12_dimension", 12, true),
        CUSTOM_13("custom_13_dimension", 13, true),
        CUSTOM_14("custom_14_dimension", 14, true),
        CUSTOM_15("custom_15_dimension", 15, true),
        CUSTOM_16("custom_16_dimension", 16, true),
        CUSTOM_17("custom_17_dimension", 17, true),
        CUSTOM_18("custom_18_dimension", 18, true),
        CUSTOM_19("custom_19_dimension", 19, true);

        /**
         * Built once when the enum class initializes; every key is distinct, so no entry
         * overwrites another.
         */
        private final static Map<String, InAppDimension> BY_KEY = buildLookup();

        private final String key;
        private final int customIndex;
        private final boolean usesAttribute;

        InAppDimension(String key, int customIndex, boolean usesAttribute) {
            this.key = key;
            this.customIndex = customIndex;
            this.usesAttribute = usesAttribute;
        }

        private static Map<String, InAppDimension> buildLookup() {
            Map<String, InAppDimension> byKey = new HashMap<>();
            for (InAppDimension value : InAppDimension.values()) {
                byKey.put(value.key, value);
            }
            return byKey;
        }

        /**
         * Returns null for an unknown key, which matchesDimension and matches treat as a failed
         * condition.
         */
        public static InAppDimension fromKey(String key) {
            return BY_KEY.get(key);
        }

        /**
         * Resolves the current value of this dimension.
         */
        public Object resolveValue(EvaluationContext context, Logger logger) {
            switch (this) {
                case DAY_OF_WEEK:
                    return context.getCalendar().get(Calendar.DAY_OF_WEEK);
                case COUNTRY:
                    return Locale.getDefault().getCountry();
                case LANGUAGE:
                    return Locale.getDefault().getLanguage();
                case APP_VERSION:
                    return new Version(AppUtils.getAppVersion(context.getAppContext()), logger);
                case OS_VERSION:
                    return new Version(Build.VERSION.RELEASE, logger);
                case LIBRARY_VERSION:
                    return LibraryInfo.VERSION;
                case PUSH_ENABLED:
                    // Push counts as enabled only with a non-empty token and push not disabled;
                    // for example a token "abc" with push disabled gives 0.
                    return TextUtils.isEmpty(context.getPushToken()) || context.isPushDisabled() ? 0 : 1;
                case LOCATION_PERMISSION_GRANTED:
                    return AppUtils.hasLocationPermission(context.getAppContext()) ? 1 : 0;
                case PLATFORM:
                    return "Android";
                case ACTIVE_GEOFENCE:
                    List<Geofence> fences = context.getActiveGeofences();
                    Set<String> activeGeofences = new HashSet<>();
                    for (Geofence geofence : fences) {
                        activeGeofences.add(String.valueOf(geofence.getId()));
                    }
                    return activeGeofences;
                case WALLET_ENABLED:
                    return  1 /* Android always enabled */;
                case WALLET_PASS_INSTALLED:
                    return null;
                default: {
                    // Built-in constants all return in earlier cases, so only CUSTOM_0 to
                    // CUSTOM_19 reach this slot lookup.
                    if (customIndex >= 0 && customIndex < 20) {
                        return context.getCustomDimensions().get(customIndex);
                    }
                }
            }
            // Reached when a custom slot index is out of range; matchesDimension treats null as an
            // unset value.
            return null;
        }

        public boolean isWalletPassInstalled() {
            return this == WALLET_PASS_INSTALLED;
        }
    }

    private final ConditionType type;
    private final String key;
    private final Operator operator;
    /**
     * Operand strings from the rule. EQUAL and the comparison operators read values.get(0), and
     * version BETWEEN also reads values.get(1), so the list must hold that many entries.
     */
    private final List<String> values;

    /**
     * parseType and parseOperator call equals on their argument, so type and operator must not be
     * null.
     */
    InAppCondition(String type, String key, String operator, List<String> values, Logger logger) {
        this.type = parseType(type);
        this.key = key;
        this.operator = parseOperator(operator);
        this.values = values;
        this.logger = logger;
    }

    /**
     * NOT_EQUAL with an empty list fits neither this nor isSingleValueNotEqual, so every matcher
     * falls through to false.
     */
    private boolean isMultiValueNotEqual() {
        return operator == Operator.NOT_EQUAL && values.size() > 1;
    }

    private boolean isSingleValueNotEqual() {
        return operator == Operator.NOT_EQUAL && values.size() == 1;
    }

    private boolean matchesDimension(final EvaluationContext context) {
        final InAppDimension dimension = InAppDimension.fromKey(key);
        if (dimension == null) {
            logger.log(InAppLog.Level.WARN,
                    String.format("In-app dimension name %s is invalid.", key));
            return false;
        } else {
            // Checked before resolveValue because this dimension resolves to null, which would
            // otherwise count as an unset value and fail.
            if (dimension.isWalletPassInstalled()) {
                /*
                 * This dimension is not evaluated on Android.
                 */
                return true;
            }

            Object value = dimension.resolveValue(context, logger);
            if (value == null) {
                logger.log(InAppLog.Level.WARN,
                        String.format("In-app custom dimension value for %s has not been set.", key));
                return false;
            } else if (value instanceof Version) {
                return matchesVersion((Version) value);
            } else if (value instanceof String) {
                final String stringValue = (String) value;
                return matchesString(stringValue, new ValuePredicate<String>() {
                    @Override
                    public boolean test(String other) {
                        // Built-in dimensions compare case-insensitively, so COUNTRY "us" matches
                        // a rule value "US"; custom dimensions require the exact case.
                        return dimension.usesAttribute ? stringValue.equals(other) :
                                stringValue.equalsIgnoreCase(other);
                    }
                });
            } else if (value instanceof Number) {
                // Numbers go through their decimal text, so an Integer 7 becomes "7" and is parsed
                // again as a BigDecimal.
                return matchesNumber(value.toString());
            } else if (value instanceof Set) {
                return matchesSet((Set) value);
            } else {
                logger.log(InAppLog.Level.WARN,
                        String.format("Invalid value type for dimension %s: %s", key, value.getClass().getCanonicalName()));
                return false;
            }
        }
    }

    /**
     * Only EQUAL and IN_LIST can be true; every other operator leaves result false.
     */
    private boolean matchesSet(Set set) {
        boolean result = false;
        switch (operator) {
            case EQUAL:
                // Starts true only when both the rule list and the set are empty; otherwise it is
                // false, and the &= loop cannot raise it, so EQUAL ends up true either when both
                // are empty or when any listed value is in the set.
                result = values.isEmpty() && set.isEmpty();
                for (String value : values) {
                    result &= set.contains(value);
                }
                // Falls through: any listed value contained in the set also matches.
            case IN_LIST:
                // For example values ["5","9"] with active set {"9"} gives true; an empty values
                // list gives false here.
                for (String value : values) {
                    result |= set.contains(value);
                }
                break;
            default:
                break;
        }
        return result;
    }

    private boolean matchesNumber(final String value) {
        // The value and every operand are parsed as BigDecimal, so non-numeric text throws
        // NumberFormatException instead of returning false.
        final BigDecimal decimalValue = new BigDecimal(value);
        // BigDecimal.compareTo ignores scale, so "7" and "7.0" compare as equal.
        final int comparator1 = decimalValue.compareTo(new BigDecimal(values.get(0)));
        // With a single operand this stays 0, so BETWEEN then checks only the lower bound.
        final int comparator2 = (values.size() > 1) ? decimalValue.compareTo(new BigDecimal(values.get(1))) : 0;

        switch (operator) {
            case EQUAL:
                return comparator1 == 0;
            case NOT_EQUAL:
                if (isSingleValueNotEqual()) {
                    return comparator1 != 0;
                } else if (isMultiValueNotEqual()) {
                    // True only when no listed operand equals the value; for example 3 against
                    // ["1","3"] gives false.
                    for (String other : values) {
                        if (decimalValue.compareTo(new BigDecimal(other)) == 0) {
                            return false;
                        }
                    }
                    return true;
                }
                break;
            case IN_LIST:
                for (String other : values) {
                    if (decimalValue.compareTo(new BigDecimal(other)) == 0) {
                        return true;
                    }
                }
                break;
            case GREATER_THAN:
                return comparator1 > 0;
            case GREATER_THEN_OR_EQUAL:
                return comparator1 >= 0;
            case LESS_THAN:
                return comparator1 < 0;
            case LESS_THAN_OR_EQUAL:
                return comparator1 <= 0;
            case BETWEEN:
                // Both bounds are inclusive: values ["10","20"] with 20 gives comparator1 = 1 and
                // comparator2 = 0, so it matches.
                return comparator1 >= 0 && comparator2 <= 0;
        }

        return false;
    }

    private boolean matchesVersion(final Version version) {
        switch (operator) {
            case EQUAL:
                // Equality compares the raw text, so "1.0" does not equal "1.0.0" here, even
                // though compareGreater(true, …) treats them as equal.
                return version.getText().equals(values.get(0));
            case NOT_EQUAL:
                if (isSingleValueNotEqual()) {
                    return !version.getText().equals(values.get(0));
                } else if (isMultiValueNotEqual()) {
                    for (String text : values) {
                        if (version.getText().equals(text)) {
                            return false;
                        }
                    }
                    return true;
                }
                break;
            case IN_LIST:
                for (String text : values) {
                    if (version.getText().equals(text)) {
                        return true;
                    }
                }
                break;
            case GREATER_THAN:
                // The operand is parsed into its own Version; if either side has no parts,
                // compareGreater and compareLess both return false.
                return version.compareGreater(false, new Version(values.get(0), logger));
            case GREATER_THEN_OR_EQUAL:
                return version.compareGreater(true, new Version(values.get(0), logger));
            case LESS_THAN:
                return version.compareLess(false, new Version(values.get(0), logger));
            case LESS_THAN_OR_EQUAL:
                return version.compareLess(true, new Version(values.get(0), logger));
            case BETWEEN:
                boolean compareGreater = version.compareGreater(true, new Version(values.get(0), logger));
                String upper = values.get(1);
                // An empty upper bound leaves the range open above, so only the lower bound
                // applies.
                if (TextUtils.isEmpty(upper)) {
                    return compareGreater;
                } else {
                    return compareGreater && version.compareLess(true, new Version(upper, logger));
                }
        }

        return false;
    }

    /**
     * Callers supply the equality rule through predicate, which sets the case rules; attribute is
     * used only by the numeric fallback.
     */
    private boolean matchesString(final String attribute, final ValuePredicate<String> predicate) {
        switch (operator) {
            case EQUAL:
                return predicate.test(values.get(0));
            case NOT_EQUAL:
                if (isSingleValueNotEqual()) {
                    return !predicate.test(values.get(0));
                } else if (isMultiValueNotEqual()) {
                    for (String otherValue : values) {
                        if (predicate.test(otherValue)) {
                            return false;
                        }
                    }
                    return true;
                }
                break;
            case IN_LIST:
                for (String otherValue : values) {
                    if (predicate.test(otherValue)) {
                        return true;
                    }
                }
                break;
            default:
                // Comparison operators, and INVALID, compare numerically. For example attribute
                // "12" with gt ["9"] is true, where string order would put "12" first.
                return matchesNumber(attribute);
        }

        return false;
    }

    /**
     * Codes must match exactly, case included; anything else, such as "EQ", becomes INVALID.
     */
    private Operator parseOperator(String operator) {
        if (operator.equals("eq")) {
            return Operator.EQUAL;
        } else if (operator.equals("neq")) {
            return Operator.NOT_EQUAL;
        } else if (operator.equals("gt")) {
            return Operator.GREATER_THAN;
        } else if (operator.equals("gte")) {
            return Operator.GREATER_THEN_OR_EQUAL;
        } else if (operator.equals("lt")) {
            return Operator.LESS_THAN;
        } else if (operator.equals("lte")) {
            return Operator.LESS_THAN_OR_EQUAL;
        } else if (operator.equals("btw")) {
            return Operator.BETWEEN;
        } else if (operator.equals("in")) {
            return Operator.IN_LIST;
        }
        return Operator.INVALID;
    }

    /**
     * Only "1" and "dim" select DIMENSION; any other code falls back to ATTRIBUTE.
     */
    static ConditionType parseType(String type) {
        if (type.equals("1") || type.equals("dim")) {
            return ConditionType.DIMENSION;
        } else {
            return ConditionType.ATTRIBUTE;
        }
    }

    /**
     * campaignId is used only in failure logging. customAttributes is read only for attribute
     * conditions, so dimension rules may pass null.
     */
    boolean matches(final Map<String, String> customAttributes, final EvaluationContext context, int campaignId) {
        if (type.equals(ConditionType.DIMENSION)) {
            boolean result = matchesDimension(context);
            if (!result) {
                // The dimension is resolved again so that the failure log records the value that
                // was compared, or null when the key is unknown.
                InAppDimension foundDimension = InAppDimension.fromKey(key);
                if (foundDimension == null) {
                    logger.logFailedCondition(campaignId, type, operator.name(), key, values, null);
                } else {
                    logger.logFailedCondition(campaignId, type, operator.name(), key, values, foundDimension.resolveValue(context, logger));
                }
            }
            return result;
        } else {
            if (customAttributes == null) {
                logger.logFailedCondition(campaignId, type, operator.name(), key, values, null);
                return false;
            }

            /* Plain key first, then fall back on the prefixed key */
            String attributeValue = customAttributes.get(key);
            // If prefix was never set, the fallback key becomes "null:" followed by the key.
            if (attributeValue == null) {
                attributeValue = customAttributes.get(prefix + ":" + key);
            }

            if (attributeValue == null) {
                logger.log(InAppLog.Level.WARN, String.format("Could not find the in-app condition %s in the attributes dictionary.", key));
                logger.logFailedCondition(campaignId, type, operator.name(), key, values, null);
                return false;
            }

            final String attribute = attributeValue;
            boolean result = matchesString(attribute, new ValuePredicate<String>() {
                @Override
                public boolean test(String value) {
                    // Attribute equality is exact and case-sensitive, unlike built-in dimensions.
                    return attribute.equals(value);
                }
            });

            if (!result) {
                logger.logFailedCondition(campaignId, type, operator.name(), key, values, attribute);
            }
            return result;
        }
    }

    void setPrefix(final String prefix) {
        this.prefix = prefix;
    }

    /**
     * Splits dotted text into integers for ordered comparison, keeping the raw text for equality
     * checks. For example "1.2.3" gives [1,2,3]. Any non-numeric part, as in "1.2-beta", logs a
     * warning and leaves parts empty.
     */
    static class Version {
        private String text;
        private int[] parts;

        Version(String text, Logger logger) {
            this.text = text;
            String[] strparts = text.split("[.]");
            parts = new int[strparts.length];
            for (int i = 0; i < strparts.length; i++) {
                String part = strparts[i];
                try {
                    parts[i] = Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    logger.logException(InAppLog.Level.WARN, String.format("Failed to parse version string integer: %s in version string: %s", part, text), e);
                    parts = new int[] {};
                    break;
                }
            }
        }

        /**
         * True when every part from start onward is 0 or start is past the end; for example
         * [1,0,0] from 1 gives true. This makes trailing zeros count as equal.
         */
        boolean isZeroFrom(int start) {
            if (start >= parts.length) {
                return true;
            }

            boolean allZero = true;
            for (int i = start; i < parts.length; i++) {
                allZero &= parts[i] == 0;
            }

            return allZero;
        }

        String getText() {
            return text;
        }

        int[] getParts() {
            return parts;
        }

        /**
         * Walks the parts in order, and the first differing part decides. Example "1.2.1" against
         * "1.2": the first two parts match, then other runs out at i = 2 and this has a non-zero
         * tail, so the result is true. "1.2.0" against "1.2" is true only when or_equal is set.
         */
        boolean compareGreater(boolean or_equal, Version other_version) {
            int[] other_parts = other_version.getParts();

            if (parts.length == 0 || other_parts.length == 0) {
                return false;
            }

            for (int i = 0; i < parts.length; ++i) {
                int other_value;
                int value = parts[i];

                if (i >= other_parts.length) {
                    return or_equal || (!isZeroFrom(other_parts.length));
                } else {
                    other_value = other_parts[i];
                }

                if (value != other_value) {
                    return value > other_value;
                }
            }

            // All of this version's parts matched and other is at least as long, so strict greater
            // is impossible.
            if (!or_equal) {
                return false;
            }

            if (parts.length == other_parts.length) {
                return true;
            } else {
                // Equal only if other's extra parts are zero: "1.2" >= "1.2.0" is true, "1.2" >=
                // "1.2.1" is false.
                return other_version.isZeroFrom(parts.length);
            }
        }

        /**
         * Mirror of compareGreater. Example "1.4" < "1.10" is true because 4 < 10 compares
         * numerically, not as text.
         */
        boolean compareLess(boolean or_equal, Version other_version) {
            int[] other_parts = other_version.getParts();

            if (parts.length == 0 || other_parts.length == 0) {
                return false;
            }

            for (int i = 0; i < parts.length; ++i) {
                int other_value;
                int value = parts[i];

                if (i >= other_parts.length) {
                    // This version is longer and its leading parts match, so it can never be less;
                    // it counts as equal only with a zero tail, as in "1.2.0" <= "1.2".
                    return (or_equal && isZeroFrom(other_parts.length));
                } else {
                    other_value = other_parts[i];
                }

                if (value != other_value) {
                    return value < other_value;
                }
            }

            if (parts.length == other_parts.length) {
                // Same length with every part equal means the versions are equal.
                return or_equal;
            }

            // The other version is longer; it is greater only if a non-zero part remains.
            if (!other_version.isZeroFrom(parts.length)) {
                return true;
            } else {
                // Example: "1.2" < "1.2.3" returns true above, while "1.2" < "1.2.0" gives
                // or_equal, since trailing zeros count as equal.
                return or_equal;
            }
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
