/*
 * Parses conditions from JSON, evaluates them against an EvaluationContext to a three-valued
 * result (TRUE, FALSE, or null when the answer cannot be decided), and writes them back to JSON.
 * fromJson reads a value source and an operator, then uses the operator-to-ValueType table to
 * decide how the operand is read. evaluate uses that ValueType to pick value, list, set, map,
 * compound or attribute evaluation, and compound conditions recurse into their sub-conditions.
 * JSON keys and log texts are read from a shared static string table that the last static
 * initializer fills in place. Templated sources are resolved by substituting user attributes into
 * a URL template, and getKeys gathers those resolved names across nested conditions.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are assigned only in the private constructor and never reassigned, so a Condition is
 * fixed once fromJson has built it.
 */
public class Condition {


    final static String logTag = Condition.class.getSimpleName();

    /**
     * Decides how each operator's operand is parsed, serialized and evaluated; typeFor maps any
     * operator missing from this table to NONE, and evaluate treats NONE as undecidable. It is
     * filled once here and only read afterwards.
     */
    private final static Map<ConditionOperator, ValueType> operatorTypes;

    static {
        operatorTypes = new HashMap<ConditionOperator, ValueType>();

        operatorTypes.put(ConditionOperator.EQUAL, ValueType.VALUE);
        operatorTypes.put(ConditionOperator.NOT_EQUAL, ValueType.VALUE);
        operatorTypes.put(ConditionOperator.MATCHES, ValueType.VALUE);
        operatorTypes.put(ConditionOperator.NOT_MATCHES, ValueType.VALUE);
        operatorTypes.put(ConditionOperator.GREATER_THAN, ValueType.VALUE);
        operatorTypes.put(ConditionOperator.GREATER_THAN_OR_EQUAL, ValueType.VALUE);
        operatorTypes.put(ConditionOperator.LESS_THAN, ValueType.VALUE);
        operatorTypes.put(ConditionOperator.LESS_THAN_OR_EQUAL, ValueType.VALUE);
        operatorTypes.put(ConditionOperator.IS_TRUE, ValueType.VALUE);

        // MAP_MATCH is the single MAP operator, and fromJson and toJson also test the operator
        // itself before treating an operand as a map.
        operatorTypes.put(ConditionOperator.MAP_MATCH, ValueType.MAP);

        operatorTypes.put(ConditionOperator.IN, ValueType.LIST);
        operatorTypes.put(ConditionOperator.NOT_IN, ValueType.LIST);

        // INTERSECTS is the single SET operator; fromJson requires both the type and this operator
        // before it reads a string set.
        operatorTypes.put(ConditionOperator.INTERSECTS, ValueType.SET);

        // Compound operators take a list of nested conditions as their operand instead of a plain
        // value, and need no source of their own.
        operatorTypes.put(ConditionOperator.AND, ValueType.COMPOUND);
        operatorTypes.put(ConditionOperator.OR, ValueType.COMPOUND);
        operatorTypes.put(ConditionOperator.NOT, ValueType.COMPOUND);
        operatorTypes.put(ConditionOperator.UNDEFINED, ValueType.COMPOUND);
        operatorTypes.put(ConditionOperator.DEFINED, ValueType.COMPOUND);

        // For these operators the operand is a name checked directly against the attribute store
        // or operator parser, not a value read through a source.
        operatorTypes.put(ConditionOperator.ATTRIBUTE_NULL, ValueType.ATTRIBUTE);
        operatorTypes.put(ConditionOperator.ATTRIBUTE_NOT_NULL, ValueType.ATTRIBUTE);
        operatorTypes.put(ConditionOperator.ATTRIBUTE_PRESENT, ValueType.ATTRIBUTE);
        operatorTypes.put(ConditionOperator.ATTRIBUTE_ABSENT, ValueType.ATTRIBUTE);
        operatorTypes.put(ConditionOperator.VALID_OPERATOR, ValueType.ATTRIBUTE);
        operatorTypes.put(ConditionOperator.INVALID_OPERATOR, ValueType.ATTRIBUTE);
    }

    /**
     * The regular expression used to grab numbers from a version string.
     */
    private static final Pattern numberPattern = Pattern.compile(decode(""));

    private ValueType valueType;
    private ConditionValueSource source;
    private ConditionOperator operator;
    /**
     * The runtime type follows valueType: List of Condition for COMPOUND, List of strings, numbers
     * or nulls for LIST, Set of String for SET, a Map for MAP, and a String or Number for VALUE
     * and ATTRIBUTE; it is null when the JSON had no usable operand.
     */
    private Object value;
    private Environment context;

    private Condition(ValueType valueType_,
                      ConditionValueSource source_,
                      ConditionOperator operator_,
                      Object value_,
                      Environment context_) {
        valueType = valueType_;
        source = source_;
        operator = operator_;
        value = value_;
        context = context_;
    }

    /**
     * Parses a Condition from the given JSON object.
     */
    public static Condition fromJson(JSONObject json, Environment context) {
        try {
            ConditionValueSource source = null;

            Object value = null;

            // The five source keys are checked one after another and a later one overwrites an
            // earlier source; input naming more than one of them is rejected by the count check
            // further down, after the operand has been read.
            final String jsonProperty = json.optString(strings[21], null);
            if(jsonProperty != null) {
                source = new PropertySource(jsonProperty);
            }

            final String jsonNamedObject = json.optString(strings[25], null);
            if(jsonNamedObject != null) {
                source = new NamedObjectSource(jsonNamedObject);
            }

            final String jsonCustomValue = json.optString(strings[31], null);
            if(jsonCustomValue != null) {
                source = new CustomValueSource(jsonCustomValue);
            }

            final String jsonInterpolatedValue = json.optString(strings[29], null);
            if(jsonInterpolatedValue != null) {
                source = new InterpolatedValueSource(jsonInterpolatedValue, context);
            }

            final String jsonTemplatedValue = json.optString(strings[30], null);
            if(jsonTemplatedValue != null) {
                source = new TemplatedValueSource(jsonTemplatedValue);
            }

            // The operator string decides the ValueType, and that type selects which branch below
            // reads the operand and from which key.
            final ConditionOperator operator = parseOperator(json.optString(strings[32]));
            final ValueType valueType = typeFor(operator);
            if (valueType == ValueType.COMPOUND) {
                // compound condition
                final JSONArray jsonArray = json.optJSONArray(strings[24]);
                // A missing array leaves the operand null, which evaluateCompound later turns into
                // an unknown result.
                if (jsonArray == null) {
                    value = null;
                } else {
                    List<Condition> valueList = new ArrayList<Condition>();
                    for (int ii = 0; ii != jsonArray.length(); ++ii) {
                        // A sub-condition that fails to parse becomes a null placeholder instead
                        // of failing the whole parse, so positions are kept; for example [valid,
                        // broken] becomes [Condition, null], and AND over that list is null when
                        // the first part is true.
                        try {
                            valueList.add(fromJson(jsonArray.getJSONObject(ii), context));
                        } catch (Exception ex) {
                            valueList.add(null);
                        }
                    }
                    // The list is wrapped read-only so the parsed operand cannot be changed
                    // through the condition.
                    value = Collections.unmodifiableList(valueList);
                }
            } else if (valueType == ValueType.LIST) {
                //array
                final JSONArray array = json.optJSONArray(strings[19]);
                if (array == null) {
                    value = null;
                } else {
                    List<Object> valueList = new ArrayList<Object>();
                    for (int ii = 0; ii != array.length(); ++ii) {
                        if (array.isNull(ii)) {
                            valueList.add(null);
                        } else {
                            final Object element = array.get(ii);
                            // Only strings and numbers are kept; booleans, objects and nested
                            // arrays become null entries, which evaluateAnyMatch counts as unknown
                            // unless another element matches.
                            if (element instanceof String || element instanceof Number) {
                                valueList.add(array.get(ii));
                            } else {
                                valueList.add(null);
                            }
                        }
                    }
                    value = Collections.unmodifiableList(valueList);
                }
            } else if (valueType == ValueType.SET && operator == ConditionOperator.INTERSECTS) {
                final JSONArray array = json.optJSONArray(strings[28]);
                if (array == null) {
                    value = null;
                } else {
                    Set<String> valueSet = new HashSet<String>();
                    for (int ii = 0; ii != array.length(); ++ii) {
                        if (array.isNull(ii)) {
                            valueSet.add(null);
                        } else {
                            // this should be a String or null
                            final Object element = array.get(ii);
                            // Numbers are stored as their text so the set holds only strings; 5 is
                            // stored as "5", while a Double 5.0 would be stored as "5.0". The
                            // Integer test is covered by the Number test as well.
                            if (element instanceof String) {
                                valueSet.add((String) array.get(ii));
                            } else if (element instanceof Integer || element instanceof Number) {
                                valueSet.add(array.get(ii).toString());
                            } else {
                                valueSet.add(null);
                            }
                        }
                    }
                    value = Collections.unmodifiableSet(valueSet);
                }
            } else if (valueType == ValueType.MAP && operator == ConditionOperator.MAP_MATCH) {
                final JSONObject jsonNestedObject = json.optJSONObject(strings[20]);
                if (jsonNestedObject == null) {

                    value = null;
                } else {
                    // The nested object is turned into a map whose values go through
                    // Utils.castValues with String.class, then wrapped read-only.
                    value = Collections.unmodifiableMap (Utils.castValues(JsonUtil.toMap(jsonNestedObject), String.class));
                }
            } else if (valueType == ValueType.VALUE || valueType == ValueType.ATTRIBUTE) {
                if (!json.isNull(strings[22])) {
                    value = json.get(strings[23]);
                    // value could be a string or a number, pick up any other type as null
                    if (!(value instanceof String || value instanceof Number)) {
                        value = null;
                    }
                } else {
                    value = null;
                }
            } else {
                // Reached for NONE, meaning an operator the table does not know: a warning is
                // logged and the raw value under the key is kept without any type check.
                ApptimizeLogger.warning(logTag, strings[26]);
                value = json.opt(strings[18]);
            }

            // The JSONException thrown here is caught just below and rethrown like any other
            // failure.
            if (Utils.countNonNull(jsonProperty, jsonNamedObject, jsonCustomValue, jsonInterpolatedValue, jsonTemplatedValue) > 1) {
                throw new JSONException(strings[27]);
            }

            return new Condition(valueType, source, operator, value, context);
        } catch (Throwable e) {
            // Every failure, including a checked JSONException, is rethrown as the same object
            // without wrapping, so callers see its original type although the method declares no
            // checked exception.
            throw Condition.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Return a JSONObject representing this Condition.
     */
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();

        // The source writes its own key and value into the object, so the JSON form depends on the
        // source kind.
        if (source != null) {
            source.writeJson(json);
        }
        json.put(strings[89], operatorName(operator));
        // A condition without an operand is written with only its source and operator, so it reads
        // back through fromJson without one as well.
        if (value == null) {
            return json;
        } else if (valueType == ValueType.COMPOUND) {
            final List<Condition> valueArray = (List<Condition>) value;
            final JSONArray array = new JSONArray();
            for (final Condition valueElement: valueArray) {
                if (valueElement == null) {
                    // Null placeholders left by failed sub-condition parses are written as JSON
                    // null, keeping the position of every element.
                    array.put(JSONObject.NULL);
                } else {
                    array.put(valueElement.toJson());
                }
            }
            json.put(strings[87], array);
        } else if (valueType == ValueType.LIST) {
            final List<Object> valueArray = (List<Object>) value;
            final JSONArray array = new JSONArray();
            for (final Object valueElement : valueArray) {
                array.put(valueElement);
            }
            json.put(strings[85], array);
        } else if (valueType == ValueType.SET) {
            final Set<String> valueArray = (Set<String>) value;
            final JSONArray array = new JSONArray();
            for (final String valueElement : valueArray) {
                array.put(valueElement);
            }
            json.put(strings[88], array);
        } else if (valueType == ValueType.MAP && operator == ConditionOperator.MAP_MATCH) {
            json.put(strings[86], new JSONObject((Map<String, Object>) value));
        } else {
            // e.g. numbers or strings
            json.put(strings[84], value);
        }
        return json;
    }

    /**
     * Serializes the conditions in list order; a null element in the list would throw a
     * NullPointerException at toJson.
     */
    public static JSONArray toJsonArray(List<Condition> conditions) throws JSONException {
        JSONArray result = new JSONArray();
        for (Condition condition: conditions) {
            result.put(condition.toJson());
        }
        return result;
    }

    /**
     * Only VALUE and LIST conditions are exported; any other type returns null, which
     * toJsonArrayFor skips. The live value is read through extractValue, which also asks the
     * source to report it when it is missing, and is written as null when there is no source.
     */
    public JSONObject toJsonWithValue(EvaluationContext properties) throws JSONException {
        if (valueType != ValueType.VALUE && valueType != ValueType.LIST) {
            return null;
        }
        JSONObject result = toJson();
        result.put(strings[0], source == null ? null : extractValue(properties));
        return result;
    }

    /**
     * Keeps only conditions that evaluate to TRUE, so false and unknown results are both left out;
     * the result is a HashSet, so list order is not kept.
     */
    public static Set<Condition> filterMatching(List<Condition> conditions, EvaluationContext properties) {
        Set<Condition> result = new HashSet<Condition>();
        for (Condition condition : conditions) {
            Boolean conditionMatch = condition.evaluate(properties);
            if (conditionMatch != null && conditionMatch) {
                result.add(condition);
            }
        }
        return result;
    }

    /**
     * Returns the conditions that are false or unknown, as the set of all conditions minus the
     * matching ones; each condition is evaluated once, inside filterMatching, and duplicates in
     * the list collapse into one entry.
     */
    public static Set<Condition> filterNotMatching(List<Condition> conditions, EvaluationContext properties) {
        Set<Condition> result = new HashSet<Condition>(conditions);
        result.removeAll(filterMatching(conditions, properties));
        return result;
    }

    /**
     * Builds one exported object per VALUE or LIST condition, in the collection's iteration order,
     * skipping those toJsonWithValue rejects.
     */
    public static JSONArray toJsonArrayFor(Collection<Condition> conditions, EvaluationContext properties) throws JSONException {
        JSONArray result = new JSONArray();
        for (Condition condition: conditions) {
            JSONObject conditionExport = condition.toJsonWithValue(properties);
            if (conditionExport != null) {
                result.put(conditionExport);
            }
        }
        return result;
    }

    /**
     * Returns TRUE, FALSE, or null when the answer cannot be decided, for example for an unknown
     * operator, a missing source or live value, or mismatched types. NONE is checked first, then
     * compound and attribute conditions, which need no source, and only then is a source required.
     */
    public Boolean evaluate(EvaluationContext live) {

        if (valueType == ValueType.NONE) {
            ApptimizeLogger.warning(logTag, strings[11]);
            return null;
        }
        if (valueType != ValueType.VALUE && valueType != ValueType.LIST && valueType != ValueType.MAP && valueType != ValueType.SET) {
            if (valueType == ValueType.COMPOUND) {
                return evaluateCompound(live);
            }
            if (valueType == ValueType.ATTRIBUTE) {
                return evaluateAttribute(live.getAttributes());
            }
            ApptimizeLogger.error(logTag, strings[12] + valueType);
            return null;
        }

        if (source == null) {
            ApptimizeLogger.error(logTag, strings[13]);
            return null;
        }

        // The flag is read before the value is extracted; it makes compareStrings order strings by
        // their numeric chunks instead of testing case-insensitive equality.
        boolean usesAlternateTemplateLookup = source.usesAlternateTemplateLookup(live);
        Object rawValue = extractValue(live);
        // A missing live value makes the whole condition unknown; extractValue has already made
        // the source report the gap.
        if (rawValue == null) {
            return null;
        }

        if (valueType == ValueType.VALUE) {
            return evaluateValue(rawValue, usesAlternateTemplateLookup);
        } else if (valueType == ValueType.LIST) {
            return evaluateAnyMatch(rawValue, usesAlternateTemplateLookup);
        } else if (valueType == ValueType.SET) {
            return evaluateSetIntersects(rawValue);
        } else {
            // Only MAP remains here, since the guard above already returned for every other type.
            return evaluateMapMatch(rawValue);
        }
    }

    private Boolean evaluateValue(Object value, boolean usesAlternateTemplateLookup)
            throws IllegalStateException {
        // The guard keeps a caller from applying a non-VALUE condition's operand as a single
        // value.
        if (valueType != ValueType.VALUE) {
            throw new IllegalStateException();
        }
        if (value == null) {
            ApptimizeLogger.warning(logTag, strings[83]);
            return null;
        }
        return compareValues(value, operator, this.value, usesAlternateTemplateLookup);
    }

    /**
     * Mixed number and string pairs are turned into numbers when the string parses, then the live
     * value's type picks the comparison. For example, live 3 with operand "3.0" turns the operand
     * into 3.0 and EQUAL gives true, while live "abc" with operand 2 stays a string against a
     * number and gives null.
     */
    private static Boolean compareValues(Object value, ConditionOperator operator, Object operand, boolean usesAlternateTemplateLookup)
            throws IllegalStateException {

        if (value == null) {
            return null;
        }
        if (value instanceof Number && operand instanceof String) {
            try {
                // If parsing fails the operand stays a String, and the number branch below returns
                // null for the mismatch.
                operand = Double.valueOf((String) operand);
            } catch (NumberFormatException ex) {
            }
        }
        if (value instanceof String && operand instanceof Number) {
            try {
                value = Double.valueOf((String) value);
            } catch (NumberFormatException ex) {
            }
        }
        if (value instanceof String) {
            if (operand == null) {
                ApptimizeLogger.debug(logTag, strings[55]);
                return null;
            }
            if (!(operand instanceof String)) {
                ApptimizeLogger.debug(logTag, strings[54] + operand + strings[64] + operand.getClass() + strings[61]);
                return null;
            }
            return compareStrings((String) value, operator, (String) operand, usesAlternateTemplateLookup);
        }
        if (value instanceof Number) {
            if (operand == null) {
                ApptimizeLogger.debug(logTag, strings[60]);
                return null;
            }
            if (!(operand instanceof Number)) {
                ApptimizeLogger.debug(logTag, strings[62] + operand + strings[59] + operand.getClass() + strings[58]);
                return null;
            }
            return compareNumbers(((Number) value).doubleValue(), operator, ((Number) operand).doubleValue());
        }
        if (value instanceof Boolean) {
            // With no operand, IS_TRUE returns the live boolean itself; otherwise the operand must
            // be one of two fixed strings, and compareBooleans accepts only EQUAL.
            if (operand == null && operator == ConditionOperator.IS_TRUE) {
                return (Boolean) value;
            }
            if (!(value instanceof Boolean)) {
                return null;
            }
            if (!(operand instanceof String)) {
                return null;
            }
            String stringRep = (String)operand;
            boolean boolValue;
            if (stringRep.equals(strings[57])) {
                boolValue = true;
            } else if (stringRep.equals(strings[56])) {
                boolValue = false;
            } else {
                ApptimizeLogger.debug(logTag, strings[63] + operand);
                return null;
            }
            return compareBooleans(((Boolean)value).booleanValue(), operator, boolValue);
        }
        // Any other live value type, such as a collection, cannot be compared and gives an unknown
        // result.
        return null;
    }


    /**
     * Only EQUAL is supported for booleans; NOT_EQUAL and every ordering operator give null.
     */
    private static Boolean compareBooleans(boolean lhs, ConditionOperator op, boolean rhs)
            throws IllegalStateException {
        ApptimizeLogger.verbose(logTag, strings[73] + operatorName(op) + strings[70] + lhs + strings[71] + rhs);

        if (op == ConditionOperator.EQUAL) {
            return lhs == rhs;
        }
        ApptimizeLogger.debug(logTag, strings[72] + op);
        return null;
    }

    /**
     * Comparisons use an absolute tolerance of 1e-8 instead of exact equality. For example, 0.1 +
     * 0.2 against 0.3 gives a delta near 5.5e-17, so EQUAL and GREATER_THAN_OR_EQUAL are true and
     * GREATER_THAN is false. A NaN on either side makes every listed operator false, and operators
     * such as MATCHES give null.
     */
    private static Boolean compareNumbers(double lhs, ConditionOperator op, double rhs) throws IllegalStateException {
        ApptimizeLogger.verbose(logTag, strings[67] + operatorName(op) + strings[68] + lhs + strings[69] + rhs);

        final double margin = 0.00000001;
        double delta = lhs - rhs;
        if (op == ConditionOperator.EQUAL) {
            return Math.abs(delta) < margin;
        } else if (op == ConditionOperator.NOT_EQUAL) {
            return Math.abs(delta) > margin;
        } else if (op == ConditionOperator.GREATER_THAN) {
            return delta > margin;
        } else if (op == ConditionOperator.GREATER_THAN_OR_EQUAL) {
            return delta > -margin;
        } else if (op == ConditionOperator.LESS_THAN) {
            return delta < -margin;
        } else if (op == ConditionOperator.LESS_THAN_OR_EQUAL) {
            return delta < margin;
        }

        return null;
    }

    private static Boolean compareStrings(String lhs, ConditionOperator op, String rhs, boolean usesAlternateTemplateLookup) throws IllegalStateException {
        ApptimizeLogger.verbose(logTag, strings[80] + operatorName(op) + strings[77] + lhs + strings[78] + rhs);

        // Regex operators are handled before the version flag is looked at, so they behave the
        // same either way.
        if (op == ConditionOperator.MATCHES) {
            return matchesRegex(lhs, rhs);
        }
        if (op == ConditionOperator.NOT_MATCHES) {
            Boolean matches = matchesRegex(lhs, rhs);
            if (matches == null) {
                return null;
            }
            return !matches;
        }
        // Without version comparison only case-insensitive (in)equality is supported.
        if (!usesAlternateTemplateLookup) {
            if (op == ConditionOperator.EQUAL) {
                // toLowerCase uses the default locale, so the outcome of case folding follows the
                // runtime locale.
                return lhs.toLowerCase().equals(rhs.toLowerCase());
            }
            if (op == ConditionOperator.NOT_EQUAL) {
                return !lhs.toLowerCase().equals(rhs.toLowerCase());
            }
            return null;
        }
        try {
            // Each branch calls compareVersions; a numeric chunk too large for an int raises
            // NumberFormatException, which the catch below turns into an unknown result.
            if (op == ConditionOperator.EQUAL) {
                return compareVersions(lhs, rhs) == 0;
            }
            if (op == ConditionOperator.NOT_EQUAL) {
                return compareVersions(lhs, rhs) != 0;
            }
            if (op == ConditionOperator.GREATER_THAN) {
                return compareVersions(lhs, rhs) > 0;
            }
            if (op == ConditionOperator.GREATER_THAN_OR_EQUAL) {
                return compareVersions(lhs, rhs) >= 0;
            }
            if (op == ConditionOperator.LESS_THAN) {
                return compareVersions(lhs, rhs) < 0;
            }
            if (op == ConditionOperator.LESS_THAN_OR_EQUAL) {
                return compareVersions(lhs, rhs) <= 0;
            }
        } catch (NumberFormatException e) {
            ApptimizeLogger.error(logTag, strings[79], e);
            return null;
        }

        return null;
    }

    /**
     * matches() requires the whole string to match the pattern, case-insensitively, and the
     * pattern is compiled again on every call; an invalid pattern gives null, so NOT_MATCHES is
     * then unknown too.
     */
    private static Boolean matchesRegex(String what, String pattern) {
        try {
            return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(what).matches();
        } catch (PatternSyntaxException e) {
            ApptimizeLogger.error(logTag, strings[45] + pattern);
            return null;
        }
    }

    /**
     * Compound conditions pass the set down to every non-null sub-condition; leaves add their
     * resolved template name, and null or empty names are skipped. A compound without a
     * sub-condition list takes the leaf path, and a MissingTemplateException from resolveTemplate
     * propagates to the caller.
     */
    private void collectNames(Set<String> names, EvaluationContext live) {
        if (value != null && valueType == ValueType.COMPOUND) {
            for (Condition subcondition : (List<Condition>) value) {
                if (subcondition != null) subcondition.collectNames(names, live);
            }
            return;
        }
        String key = resolveTemplate(live);
        if (key == null || "".compareTo(key) == 0) {
            return;
        }
        names.add(key);
    }

    /**
     * Only templated sources resolve to a name; others return null. The template name selects a
     * string from the context parameters, which is filled from user attributes and the context
     * version, and every failure, including a missing template or a non-string parameter, is
     * rethrown unchanged.
     */
    private String resolveTemplate(EvaluationContext live) {
        try {
            if (!(source instanceof TemplatedValueSource)) {
                return null;
            }

            String templateName = ((TemplatedValueSource)source).templateName;
            String template = null;
            if (templateName != null) {
                template = (String)live.getParameters().get(templateName);
            }

            if (template == null) {
                throw new MissingTemplateException(strings[76]);
            }

            return Condition.buildUrl(template, live.getUserAttributes(), live.getVersion());
        } catch (Throwable e) {
            throw Condition.<RuntimeException>sneakyThrow(e);
        }
    }


    /**
     * Returns null when any placeholder has no value in the properties; otherwise the result must
     * parse as a URL, or MalformedURLException is rethrown, and the integer argument is then
     * appended as a query value.
     */
    public static String buildUrl(String template, Map<String, Object> userProperties, int userId) {
        String string = Condition.substitutePlaceholders(template, userProperties);
        if (string == null) {
            return null;
        }
        URL url = null;
        try {
            url = new URL(string);
        } catch (java.net.MalformedURLException e) {
            throw Condition.<RuntimeException>sneakyThrow(e);
        }
        url = Condition.appendQuery(url, strings[15], Integer.toString(userId));
        return url.toString();
    }


    /**
     * Each placeholder's first group is looked up in locals, and a single missing key makes the
     * whole result null. URLEncoder output contains no dollar sign or backslash, so replaceFirst
     * does not treat the inserted text as a group reference.
     */
    static String substitutePlaceholders(String original, Map<String, Object> locals) {
        String outstring = original;
        Pattern placeholder = Pattern.compile(strings[42]);
        Matcher parser = placeholder.matcher(outstring);
        while (parser.find()) {
            Object value = locals.get(parser.group(1));
            if (value == null) {
                return null;
            }
            String v = null;
            String enc = null;
            try {
                enc = URLEncoder.encode(value.toString(), strings[41]);
                outstring = parser.replaceFirst(enc);
              } catch (Exception e) {
                throw Condition.<RuntimeException>sneakyThrow(e);
              }
            // The next search starts right after the inserted text; for example, a value "x y" is
            // encoded as "x+y", three characters long, so a match that began at index 5 moves the
            // search to index 8.
            int index = parser.start(0) + enc.length();
            parser = placeholder.matcher(outstring);
            parser.region(index, outstring.length());
        }
        return outstring;
    }

    /**
     * The name and value are URL-encoded with the charset names from the string table, added to
     * the original URL text, and the result is parsed again as a URL; any failure is rethrown
     * unchanged.
     */
    static URL appendQuery(URL original, String id, String value) {
        try {
            StringBuilder sb = new StringBuilder();
            String q = original.getQuery();
            boolean hasQuery = (q != null && q.length() != 0);
            sb.append(hasQuery ? "" : "")
                    .append(URLEncoder.encode(id.toString(), strings[1]))
                    .append("")
                    .append(URLEncoder.encode(value.toString(), strings[2]));
            return new URL(original.toString() + sb.toString());
        }catch (java.lang.Exception e) {
            throw Condition.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Returns the distinct resolved template names of this condition and its nested conditions,
     * and an empty set when none of them has a templated source.
     */
    public Set<String> getKeys(EvaluationContext live) {
        Set<String> result = new HashSet<String>();
        collectNames(result, live);
        return result;
    }

    /**
     * Successive matches of numberPattern are parsed as ints and compared pair by pair, and the
     * first unequal pair decides the result as -1 or 1. A side with no further match counts as 0,
     * so chunk sequences 1,2 and 1,2,0 compare equal, while 1,10 against 1,9 returns 1 at the
     * second pair.
     */
    static int compareVersions(String lhs, String rhs) {
        Matcher lhsMatcher = numberPattern.matcher(lhs);
        Matcher rhsMatcher = numberPattern.matcher(rhs);

        boolean lhsHasNumbers = true, rhsHasNumbers = true;
        while (lhsHasNumbers || rhsHasNumbers) {
            int lhsValue = 0;
            lhsHasNumbers = lhsMatcher.find();
            if (lhsHasNumbers) {
                lhsValue = Integer.parseInt(lhsMatcher.group());
            }

            int rhsValue = 0;
            rhsHasNumbers = rhsMatcher.find();
            if (rhsHasNumbers) {
                rhsValue = Integer.parseInt(rhsMatcher.group());
            }

            if (lhsValue < rhsValue) {
                return -1;
            }

            if (lhsValue > rhsValue) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * The live value is first tested with equals and then with compareValues using EQUAL, which
     * allows number and string coercion plus case-insensitive or chunk-based equality. A match
     * stops the loop, so an earlier unknown element is overridden: for an operand [null, "A"] and
     * live "a", IN gives true and NOT_IN gives false. An empty list gives IN false and NOT_IN
     * true.
     */
    private Boolean evaluateAnyMatch(Object value, boolean usesAlternateTemplateLookup) {
        if (valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }

        if (this.value == null) {
            return null;
        }

        List<Object> valueSet = (List<Object>)this.value;

        if (value == null) {
            ApptimizeLogger.warning(logTag, strings[4]);
            return null;
        }

        ApptimizeLogger.verbose(logTag, strings[10] + operatorName(operator) + strings[5] + value + strings[3] + valueSet);

        Boolean result = false;
        for (Object valueElement : valueSet) {
            if (valueElement == null) {
                result = null;
                ApptimizeLogger.verbose(logTag, strings[6] + value + strings[8]);
                continue;
            }
            if (value.equals(valueElement)) {
                result = true;
                ApptimizeLogger.verbose(logTag, strings[7] + value + strings[9] + valueElement);
                break;
            }
            Boolean comparisonResult = compareValues(value, ConditionOperator.EQUAL, valueElement, usesAlternateTemplateLookup);
            if (comparisonResult == null) {
                result = null;
            } else if (comparisonResult) {
                result = true;
                break;
            }
        }

        if (result == null) {
            return null;
        }
        if (operator == ConditionOperator.NOT_IN) {
            return !result;
        }
        if (operator == ConditionOperator.IN) {
            return result;
        }
        return null;
    }

    private Boolean evaluateSetIntersects(Object rawValue) throws IllegalStateException {
        if (valueType != ValueType.SET) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        Set<String> valueSet = (Set<String>)this.value;

        if (rawValue == null) {
            ApptimizeLogger.warning(logTag, strings[46]);
            return null;
        }

        ApptimizeLogger.verbose(logTag, strings[49] + operatorName(operator) + strings[48] + rawValue + strings[47] + valueSet);

        // Performs a set intersection between the given set and the set value.
        // If the two sets have at least one common element the result is true, otherwise false.
        Set<String> tempSet = new HashSet<String>(valueSet);
        // The live value must be a Set of String; any other type from the source raises
        // ClassCastException here.
        Set<String> rawSet = (Set<String>)rawValue;
        // Intersecting a copy leaves the read-only operand set untouched; a null held by both sets
        // counts as a common element.
        tempSet.retainAll(rawSet);
        return new Boolean(!tempSet.isEmpty());
    }

    private Boolean evaluateMapMatch (Object rawValue) {
        if(valueType != ValueType.MAP) {
            throw new IllegalStateException();
        }
        // only MAP_MATCH applies to map values
        if (operator != ConditionOperator.MAP_MATCH) {
            ApptimizeLogger.error(logTag, strings[33] + operator);
            return null;
        }
        if (value == null) {
            return null;
        }
        Map<String, Object> filters = (Map<String, Object>) value;
        // The live value is treated as a list of maps, and each one is compared with the filter
        // map.
        List<Map<String,Object>> values = (List<Map<String,Object>>) rawValue;
        if (rawValue == null) {
            ApptimizeLogger.warning(logTag, strings[35]);
            return null;
        }
        ApptimizeLogger.verbose(logTag, strings[34] + operatorName(operator) + strings[37] + rawValue  + strings[36] + value);

        // The filter is wrapped once outside the loop; a live mapping whose matchScore against it
        // is zero or more counts as a match, and an empty list gives false.
        ViewKey filterScreenInfo = new ViewKey(filters);

        // matches when any of the given mappings satisfies the filter
        for (Map<String,Object> mapping: values) {
            ViewKey compareScreenInfo = new ViewKey(mapping);
            if(filterScreenInfo.matchScore(compareScreenInfo, new NullValueSource()) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty sub-condition list gives null. AND and OR stop at the first deciding result, so a
     * FALSE under AND or a TRUE under OR wins over earlier unknowns: AND of [true, null, false] is
     * FALSE and AND of [true, null] is null, while OR of [null, true] is TRUE and OR of [false,
     * null] is null.
     */
    private Boolean evaluateCompound(EvaluationContext live) {
        if (valueType != ValueType.COMPOUND) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        final List<Condition> subconditions = (List<Condition>) value;

        if (subconditions.size() < 1) {
            ApptimizeLogger.info(logTag, strings[51]);
            return null;
        }

        if (operator == ConditionOperator.AND) {
            Boolean result = Boolean.TRUE;
            for (Condition condition : subconditions) {
                if (condition == null) {
                    result = null;
                    continue;
                }
                Boolean subResult = condition.evaluate(live);
                if (subResult == null) {
                    result = null;
                } else if (!subResult) {
                    result = Boolean.FALSE;
                    break;
                }
            }
            return result;
        } else if (operator == ConditionOperator.OR) {
            Boolean result = Boolean.FALSE;
            for (Condition condition : subconditions) {
                if (condition == null) {
                    result = null;
                    continue;
                }
                Boolean subResult = condition.evaluate(live);
                if (subResult == null) {
                    result = null;
                } else if (subResult) {
                    result = Boolean.TRUE;
                    break;
                }
            }
            return result;
        } else if (operator == ConditionOperator.NOT) {
            // NOT needs exactly one sub-condition; an unknown sub-result stays unknown instead of
            // being inverted.
            if (subconditions.size() != 1) {
                ApptimizeLogger.error(logTag, strings[50]);
                return null;
            }
            Condition condition = subconditions.get(0);
            if (condition == null) {
                return null;
            }

            Boolean result = condition.evaluate(live);
            if (result == null) {
                return null;
            }

            return !result;
        } else if (operator == ConditionOperator.UNDEFINED || operator == ConditionOperator.DEFINED) {
            if (subconditions.size() != 1) {
                ApptimizeLogger.error(logTag, strings[53] + operatorName(operator) + strings[52]);
                return null;
            }
            // only whether the subcondition yields a result matters here
            Condition condition = subconditions.get(0);
            if (condition == null) {
                // A null placeholder counts as an undecided sub-condition, so UNDEFINED is true
                // and DEFINED is false; any decided result, true or false, gives the reverse.
                return operator == ConditionOperator.UNDEFINED;
            }

            if (condition.evaluate(live) == null) {
                return operator == ConditionOperator.UNDEFINED;
            }

            return operator != ConditionOperator.UNDEFINED;
        } else {
            return null;
        }

    }

    /**
     * The operand names an attribute key or, for the operator checks, an operator string. NULL and
     * NOT_NULL test the value lookupValue returns, while PRESENT and ABSENT test the key alone, so
     * a key stored with a null value is both PRESENT and NULL. A missing or non-string operand
     * gives fixed answers, as if the attribute were absent and the operator invalid.
     */
    private Boolean evaluateAttribute(PropertyStore attributes) {
        if (value != null && value instanceof String) {
            if (operator == ConditionOperator.ATTRIBUTE_NULL) {
                return (lookupValue((String)value, attributes) == null);
            }
            else if (operator == ConditionOperator.ATTRIBUTE_NOT_NULL) {
                return (lookupValue((String)value, attributes) != null);
            }
            else if (operator == ConditionOperator.ATTRIBUTE_PRESENT) {
                return hasAttribute((String)value, attributes);
            }
            else if (operator == ConditionOperator.ATTRIBUTE_ABSENT) {
                return !hasAttribute((String)value, attributes);
            }
            else if (operator == ConditionOperator.VALID_OPERATOR) {
                // parseOperator logs an error for an invalid name, so INVALID_OPERATOR checks also
                // log when they succeed.
                return (parseOperator((String)value) != ConditionOperator.INVALID);
            }
            else if (operator == ConditionOperator.INVALID_OPERATOR) {
                return (parseOperator((String)value) == ConditionOperator.INVALID);
            }
            else {
                ApptimizeLogger.debug(logTag, strings[43]+operatorName(operator));
                return null;
            }
        } else {
            if (operator == ConditionOperator.ATTRIBUTE_NULL) {
                return Boolean.TRUE;
            }
            else if (operator == ConditionOperator.ATTRIBUTE_NOT_NULL) {
                return Boolean.FALSE;
            }
            else if (operator == ConditionOperator.ATTRIBUTE_PRESENT) {
                return Boolean.FALSE;
            }
            else if (operator == ConditionOperator.ATTRIBUTE_ABSENT) {
                return Boolean.TRUE;
            }
            else if (operator == ConditionOperator.VALID_OPERATOR) {
                return Boolean.FALSE;
            }
            else if (operator == ConditionOperator.INVALID_OPERATOR) {
                return Boolean.TRUE;
            }
            else {
                ApptimizeLogger.debug(logTag, strings[44]+operatorName(operator));
                return null;
            }
        }
    }

    /**
     * Callers must make sure the source is not null first; evaluate and toJsonWithValue both check
     * it. A null value makes the source report itself as missing before null is returned.
     */
    private Object extractValue(EvaluationContext live) {
        if (valueType != ValueType.VALUE && valueType != ValueType.LIST && valueType != ValueType.MAP && valueType != ValueType.SET) {
            throw new IllegalStateException(strings[14]);
        }
        Object value = source.getValue(live);
        if (value == null) {
            source.reportMissingValue();
        }
        return value;
    }

    /**
     * Returns null when the key is absent, when its stored value is null, or when the store throws
     * a RuntimeException, which is logged; callers cannot tell these cases apart.
     */
    private static Object lookupValue(String key, PropertyStore attributes) {
        Object result = null;
        if (hasAttribute(key, attributes)) {
            try {
                result = attributes.getValue(key);
                if (result == null) {
                    ApptimizeLogger.info(logTag, strings[39]+key);
                }
            } catch (RuntimeException e) {
                ApptimizeLogger.error(logTag, strings[38]+key, e);
                ApptimizeLogger.info(logTag, strings[40]+key);
            }
        }
        return result;
    }

    /**
     * A missing key is logged at info level on every check, so evaluateAttribute and lookupValue
     * both log for the same absent key.
     */
    private static boolean hasAttribute(String key, PropertyStore attributes) {
        boolean hasAttribute = attributes.hasKey(key);
        if (!hasAttribute) {
            ApptimizeLogger.info(logTag, strings[16]+key+strings[17]);
        }
        return hasAttribute;
    }

    /**
     * An unknown name is logged as an error but still returned as INVALID, so callers must check
     * for it; typeFor maps INVALID to NONE.
     */
    static ConditionOperator parseOperator(String string) {
        ConditionOperator result = ConditionOperator.fromString(string);
        if (result == ConditionOperator.INVALID) {
            ApptimizeLogger.error(logTag, strings[74]+string+strings[75]);
        }
        return result;
    }

    /**
     * INVALID is only logged at debug level here and still converted to text.
     */
    static String operatorName(ConditionOperator operator) {
        if (operator == ConditionOperator.INVALID) {
            ApptimizeLogger.debug(logTag, strings[82]+operator+strings[81]);
        }
        return operator.toString();
    }

    /**
     * Any operator missing from the table, INVALID included, gives NONE, which makes fromJson keep
     * the raw operand and evaluate return null.
     */
    static ValueType typeFor(ConditionOperator operator) {
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        } else {
            ApptimizeLogger.debug(logTag, strings[65]+operator+ strings[66]);
            return ValueType.NONE;
        }
    }

    // The key a value source is read from and written under.
    static String key(int index) {
        // An index outside the 90 table entries raises ArrayIndexOutOfBoundsException.
        return strings[index];
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked at run time, so the original throwable
        // passes through unchanged; returning RuntimeException lets callers write throw in front
        // of the call so the statement ends that path.
        throw (T) thrown;
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        // The mask depends only on the position modulo 5, so applying decode twice gives back its
        // input; the result is interned, so equal texts share one instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 111;
                    break;
                case 1:
                    mask = 15;
                    break;
                case 2:
                    mask = 111;
                    break;
                case 3:
                    mask = 56;
                    break;
                default:
                    mask = 25;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * The table holds 90 entries, referenced by index throughout the class, and each entry is
     * replaced in place by the static block below.
     */
    private static final String[] strings = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
    };

    static {
        // Static initializers run in textual order, so this runs after the array exists; code that
        // reads the table during earlier class initialization would see the entries before this
        // rewrite.
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode(strings[index]);
        }
    }

}
