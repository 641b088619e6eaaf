/*
 * Holds the parsed metadata as the root of a node tree and converts it to and from JSON. fromJson
 * reads the required version, the optional rules, winners and parameters, and the node tree, which
 * it parses recursively; toJson writes the same keys back. There are two traversals. accept walks
 * only into nodes the filter matches, while the getters use collect, which reaches every node.
 * Payloads combine the rules' payloads with the ones a StyleCollector finds during the walk.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The parsed experiment metadata: root of the config tree, with its targeting, payload rules and winners. */
public class VariantStore extends GroupNode implements ImageBatch {
    static final String TAG = VariantStore.class.getSimpleName();

    private final int version;
    private final Targeting targeting;
    private final List<Condition> conditions;
    private final List<VariantRule> rules;
    private final List<WinnerInfo> winners;
    /** The SDK parameters the metadata carries (null: none). */
    private JSONObject parameters;

    VariantStore(int version, Targeting targeting, List<Condition> conditions, List<VariantRule> rules,
                 List<WinnerInfo> winners, List<ViewMatcher> children) {
        super(children);
        this.version = version;
        this.targeting = targeting;
        // The lists are wrapped, not copied: the getters hand out read-only views over the lists
        // that were passed in.
        this.conditions = Collections.unmodifiableList(conditions);
        this.rules = Collections.unmodifiableList(rules);
        this.winners = Collections.unmodifiableList(winners);
    }

    public static VariantStore fromJson(JSONObject json, Environment dispatcher) throws JSONException {
        List<VariantRule> rules = new ArrayList<VariantRule>();
        // Rules and winners are optional; a missing array gives an empty list.
        JSONArray array = json.optJSONArray("rules");
        for (int i = 0; array != null && i < array.length(); i++) {
            rules.add(VariantRule.fromJson(array.getJSONObject(i), dispatcher));
        }
        List<WinnerInfo> winners = new ArrayList<WinnerInfo>();
        array = json.optJSONArray("winners");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject winner = array.getJSONObject(i);
            JSONArray flagArray = winner.optJSONArray("flags");
            // A winner without a flags array keeps null, which is kept distinct from an empty
            // list; toJson writes it back by leaving the key out.
            List<Flags> flags = flagArray == null ? null : new ArrayList<Flags>();
            for (int j = 0; flagArray != null && j < flagArray.length(); j++) {
                flags.add(Flags.parse(flagArray.get(j), dispatcher));
            }
            winners.add(new WinnerInfo(winner.getString("name"), flags));
        }
        // version is required: getInt throws when it is missing or not a number, and parse then
        // reports the metadata as malformed.
        VariantStore store = new VariantStore(json.getInt("version"), Targeting.fromJson(json, dispatcher),
                Targeting.read(json, "conditions", dispatcher), rules, winners,
                nodesFromJson(json.optJSONArray("children"), dispatcher));
        // Set after construction because the constructor does not take it; optJSONObject gives
        // null when the key is absent.
        store.parameters = json.optJSONObject("parameters");
        return store;
    }

    /** Reads the metadata a dashboard command carries. */
    public static VariantStore parse(JSONObject envelope, Environment dispatcher) throws ProcessingException {
        JSONObject metadata = envelope.optJSONObject("metadata");
        if (metadata == null) {
            // A metadata value that is missing or is not an object is reported without a cause.
            throw new ProcessingException("No metadata in envelope", null);
        }
        try {
            return fromJson(metadata, dispatcher);
        } catch (JSONException e) {
            throw new ProcessingException("Malformed metadata", e);
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONArray ruleArray = new JSONArray();
        for (VariantRule rule : rules) {
            ruleArray.put(rule.toJson());
        }
        JSONArray winnerArray = new JSONArray();
        for (WinnerInfo winner : winners) {
            JSONArray flags = null;
            if (winner.getFlags() != null) {
                flags = new JSONArray();
                for (Flags flag : winner.getFlags()) {
                    flags.put(flag.toJson());
                }
            }
            winnerArray.put(new JSONObject().put("name", winner.getExperimentName()).put("flags", flags));
        }
        JSONObject json = new JSONObject().put("version", version).put("rules", ruleArray).put("winners", winnerArray)
                .put("conditions", Condition.toJsonArray(conditions)).put("children", nodesToJson(getChildren()));
        // A null parameters value leaves the key out of the output, just as it was absent from the
        // input.
        json.put("parameters", getParameters());
        targeting.addToJson(json);
        return json;
    }

    static List<ViewMatcher> nodesFromJson(JSONArray array, Environment dispatcher) throws JSONException {
        List<ViewMatcher> nodes = new ArrayList<ViewMatcher>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // Every node needs a "node" kind; getString throws when it is missing.
            String kind = json.getString("node");
            if (kind.equals("variant")) {
                nodes.add(AbVariant.fromJson(json, dispatcher));
            } else if (kind.equals("rules")) {
                nodes.add(RulesNode.fromJson(json, dispatcher));
            } else {
                // Kinds other than variant and rules only group children, so their children are
                // read recursively before the node itself is built.
                List<ViewMatcher> children = nodesFromJson(json.optJSONArray("children"), dispatcher);
                if (kind.equals("test")) {
                    nodes.add(new TestConfig(children));
                } else if (kind.equals("entry")) {
                    nodes.add(new VariantEntry(children));
                } else if (kind.equals("ignore")) {
                    nodes.add(new IgnoreRule(children));
                } else {
                    // An unknown kind fails the whole tree, not only this node.
                    throw new JSONException("Unknown node " + kind);
                }
            }
        }
        return nodes;
    }

    static JSONArray nodesToJson(List<ViewMatcher> nodes) throws JSONException {
        JSONArray array = new JSONArray();
        for (ViewMatcher node : nodes) {
            if (node instanceof AbVariant) {
                array.put(((AbVariant) node).toJson().put("node", "variant"));
            } else if (node instanceof RulesNode) {
                array.put(((RulesNode) node).toJson().put("node", "rules"));
            } else {
                // Any node that is none of the named kinds is written as ignore, so a node class
                // not listed here would be read back as an IgnoreRule.
                String kind = node instanceof TestConfig ? "test" : node instanceof VariantEntry ? "entry" : "ignore";
                array.put(new JSONObject().put("node", kind).put("children", nodesToJson(node.getChildren())));
            }
        }
        return array;
    }

    /** Walks the tree depth-first; a node's children are visited when the visitor matches the node. */
    public void accept(Visitor visitor) {
        walk(this, visitor);
    }

    private static void walk(ViewMatcher node, EventFilter filter) {
        // The root also goes through matches, so a filter that rejects the store visits nothing.
        if (node.matches(filter)) {
            for (ViewMatcher child : node.getChildren()) {
                walk(child, filter);
            }
        }
    }

    /**
     * Unlike walk, this reaches every node whether or not a filter would match it, in depth-first
     * preorder with each parent before its children.
     */
    private static <T> void collect(ViewMatcher node, Class<T> type, List<T> out) {
        if (type.isInstance(node)) {
            out.add(type.cast(node));
        }
        for (ViewMatcher child : node.getChildren()) {
            collect(child, type, out);
        }
    }

    /**
     * Contains every variant in the tree, because collect ignores matching; the list is in
     * preorder.
     */
    public List<AbVariant> getCurrentVariants() {
        List<AbVariant> variants = new ArrayList<AbVariant>();
        collect(this, AbVariant.class, variants);
        return variants;
    }

    public AbVariant findVariant(long variantId) {
        AtomicReference<AbVariant> found = new AtomicReference<AbVariant>();
        // The visitor stores what it finds in the reference; null comes back when no visited
        // variant has that id.
        accept(new VariantVisitor(this, variantId, found));
        return found.get();
    }

    public List<EventSource> getEvents() {
        List<EventSource> events = new ArrayList<EventSource>();
        collect(this, EventSource.class, events);
        return events;
    }

    @Override
    public List<SessionPayload> getPayloads() {
        List<SessionPayload> payloads = new ArrayList<SessionPayload>();
        // Rule payloads come first, followed by the ones gathered during the walk.
        for (VariantRule rule : rules) {
            payloads.add(rule.getPayload());
        }
        accept(new StyleCollector(this, payloads));
        return payloads;
    }

    @Override
    public List<Long> getIds() {
        List<Long> ids = new ArrayList<Long>();
        // Ids follow the same preorder as getCurrentVariants.
        for (AbVariant variant : getCurrentVariants()) {
            ids.add(variant.getId());
        }
        return ids;
    }

    @Override
    public int getVersion() {
        return version;
    }

    public JSONObject getParameters() {
        return parameters;
    }

    public Targeting getTargeting() {
        return targeting;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public List<VariantRule> getRules() {
        return rules;
    }

    public List<WinnerInfo> getWinners() {
        return winners;
    }

    @Override
    public boolean matches(EventFilter filter) {
        // Lets the filter decide for the root through its VariantStore overload.
        return filter.matches(this);
    }
}
