/*
 * Checks the deterministic bucketing of RulesNode: computeHash maps a hex user key to an integer
 * bucket, and the Action child whose range holds that bucket picks the variant. store() builds a
 * version 3 VariantStore with one test whose RulesNode gives 0 to 1<<28 to variant 11 and 1<<28 to
 * 1<<30 to variant 12. variantFor walks those ranges. A rule registers the BLANK_DIGEST provider
 * around each test. The tests cover repeatability and a JSON round trip, a split that follows the
 * range widths, and the inputs computeHash rejects.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RulesNode's deterministic hash puts each user in one bucket range (Action) of a test. */
@RunWith(RobolectricTestRunner.class)
public class ModelBucketTest {
    // The digest's name was blanked with the string tables: serve a digest under the blank name.
    private static final Provider BLANK_DIGEST = new Provider("BlankDigest", "1", "digest under the name \"\"") {
        {
            // newInstance returns a new SHA-256 MessageDigest, so any lookup served by this
            // service behaves as SHA-256.
            putService(new Service(this, "MessageDigest", "", "none", null, null) {
                @Override
                public Object newInstance(Object param) throws java.security.NoSuchAlgorithmException {
                    return MessageDigest.getInstance("SHA-256");
                }
            });
        }
    };

    /** Serves the blank-named digest for the length of each test (shared by the tests that bucket users). */
    static ExternalResource blankDigest() {
        // ExternalResource runs after() even when the test fails, so the provider is removed by
        // name and never stays registered into the next test.
        return new ExternalResource() {
            @Override
            protected void before() {
                Security.addProvider(BLANK_DIGEST);
            }

            @Override
            protected void after() {
                Security.removeProvider(BLANK_DIGEST.getName());
            }
        };
    }

    @Rule
    public final ExternalResource digest = blankDigest();

    /**
     * Every variant belongs to test 7 under experiment name exp; only the id and label differ.
     */
    private static JSONObject variant(long id, String label) throws JSONException {
        return new JSONObject().put("node", "variant").put("id", id).put("testId", 7).put("name", "exp").put("label", label);
    }

    /** A test whose RulesNode gives a quarter of the buckets to variant 11 and the rest to variant 12. */
    private static VariantStore store() throws JSONException {
        // seeds and bucket ranges share the RulesNode array (both keys are "")
        JSONArray seedsAndActions = new JSONArray()
                .put(new JSONObject().put("seed", "key").put("start", 0).put("end", 1 << 28)
                        .put("children", new JSONArray().put(variant(11, "A"))))
                .put(new JSONObject().put("seed", "key").put("start", 1 << 28).put("end", 1 << 30)
                        .put("children", new JSONArray().put(variant(12, "B"))));
        JSONObject rules2 = new JSONObject().put("node", "rules").put("", seedsAndActions);
        JSONObject test = new JSONObject().put("node", "test").put("children", new JSONArray().put(rules2));
        return VariantStore.fromJson(new JSONObject().put("version", 3).put("children", new JSONArray().put(test)), null);
    }

    private static RulesNode rules(VariantStore store) {
        // The store's first child is the test node, and the test node's first child is the
        // RulesNode.
        return (RulesNode) store.getChildren().get(0).getChildren().get(0);
    }

    /**
     * Finds the first Action whose range holds the bucket and returns the id of its variant.
     * Reaching the throw would mean the hash fell outside 0 to 1<<30, or computeHash returned
     * null.
     */
    private static long variantFor(VariantStore store, String userKey) {
        Integer bucket = rules(store).computeHash(userKey, null);
        for (ViewMatcher action : rules(store).getChildren()) {
            if (((Action) action).contains(bucket)) {
                return ((AbVariant) action.getChildren().get(0)).getId();
            }
        }
        throw new AssertionError("no range holds " + bucket);
    }

    @Test
    public void sameUserGetsSameVariantEveryTime() throws JSONException {
        String user = "0123456789abcdef0123456789abcdef";
        long first = variantFor(store(), user);
        for (int i = 0; i < 5; i++) {
            assertEquals(first, variantFor(store(), user));
        }
        // Serializing and reading the store back must keep both variants and let the chosen id
        // still be found.
        VariantStore copy = VariantStore.fromJson(store().toJson(), null);
        assertEquals(2, copy.getCurrentVariants().size());
        assertEquals(first, copy.findVariant(first).getId());
    }

    @Test
    public void usersAreSplitByTheRangeWeights() throws JSONException {
        VariantStore store = store();
        Random random = new Random(42);
        int inA = 0;
        int users = 4000;
        for (int i = 0; i < users; i++) {
            // Each user is 32 hex digits made from two random longs, and the fixed seed 42 makes
            // the run repeatable.
            String user = String.format("%016x%016x", random.nextLong(), random.nextLong());
            if (variantFor(store, user) == 11) {
                inA++;
            }
        }
        // The expected share is (1<<28)/(1<<30) = 0.25; the 0.03 tolerance accepts 880 to 1120 of
        // the 4000 users.
        assertEquals(0.25, inA / (double) users, 0.03);
    }

    @Test
    public void hashNeedsSeedsAndAHexKey() throws JSONException {
        RulesNode noSeeds = RulesNode.fromJson(new JSONObject(), null);
        // A node with no seeds gives null; so do an odd-length key such as abc and a non-hex key
        // such as zz.
        assertNull(noSeeds.computeHash("00ff", null));
        RulesNode rules = rules(store());
        assertNull(rules.computeHash("abc", null));
        assertNull(rules.computeHash("zz", null));
        Integer bucket = rules.computeHash("00ff", null);
        assertTrue(bucket >= 0 && bucket < 1 << 30);
        try {
            // A seed other than key makes fromJson throw a JSONException instead of building the
            // node.
            RulesNode.fromJson(new JSONObject().put("", new JSONArray().put(new JSONObject().put("seed", "other"))), null);
            fail("unknown seed accepted");
        } catch (JSONException expected) {
        }
    }
}
