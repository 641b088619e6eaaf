/*
 * Keeps a list of bindings for one parent key, together with the version that produced it, and
 * hands deeper paths to a child VersionTracker. distribute walks a path of keys: at the end of the
 * path the bindings land here, otherwise the tracker receives them. updateVersion keeps this
 * store's items only on a matching version and reports whether this store or the tracker matched.
 * Static accessors expose the version, items, parent and tracker to the rest of the package.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class VersionedItemStore {
    /**
     * Child tracker; starts as VersionTracker.empty() and is not reassigned in this class.
     */
    private VersionTracker store;
    /**
     * Version of the current items; 0 until distribute or a matching updateVersion sets it.
     */
    private int version;
    private List<Binding> items;
    private ViewKey parent;
    /**
     * Two decoded log labels: slot 0 goes before the version and slot 1 before each binding's key.
     */
    private static final String[] strings;

    static {
        String[] table = new String[2];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        int stage = -1;
        // The stage -1 pass fills slot 0, and the stage 0 pass fills slot 1 and publishes the
        // table.
        decode: while (true) {
            int current = stage;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            // The loop alternates one XOR step per character with a check of position against
            // length, and stores the interned result once every character is done.
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char ch = work[offset];
                        int key;
                        // Each character is XORed with one of five keys chosen by its index modulo
                        // 5, so the key sequence repeats every five characters.
                        switch (position % 5) {
                            case 0:
                                key = 73;
                                break;
                            case 1:
                                key = 53;
                                break;
                            case 2:
                                key = 6;
                                break;
                            case 3:
                                key = 34;
                                break;
                            default:
                                key = 114;
                                break;
                        }
                        work[offset] = (char) (ch ^ key);
                        position++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        offset = limit;
                    }
                    state = 1;
                    continue;
                }
                if ((limit = limit) <= position) {
                    String value = new String(buffer).intern();
                    int end = limit;
                    switch (current) {
                        case 0:
                            target[slot] = value;
                            strings = table;
                            break decode;
                        default:
                            target[slot] = value;
                            target = table;
                            slot = 1;
                            encoded = "";
                            stage = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    /**
     * Starts with no items, version 0 and an empty child tracker.
     */
    public VersionedItemStore(ViewKey parent) {
        super();
        this.parent = parent;
        this.items = new ArrayList();
        this.store = VersionTracker.empty();
    }

    /**
     * Builds a store for parent and distributes from index 0, so an empty subject list puts every
     * binding directly in this store at the given version.
     */
    public static VersionedItemStore create(List<ViewKey> subject, List<Binding> query, ViewKey parent, int version) {
        VersionedItemStore itemStore = new VersionedItemStore(parent);
        itemStore.distribute(subject, query, 0, version);
        return itemStore;
    }

    /**
     * Logs the incoming version and each binding's key, then replaces the items with a copy of
     * query when the incoming version is newer than the stored one; with an equal or older version
     * the bindings are appended instead.
     */
    private void replaceItems(List<Binding> query, int subject) {
        int mode = VersionTracker.loopBreakFlag;
        FileLogger.logEntry(VersionedItemStore.strings[0], Integer.valueOf(subject));
        for(Binding binding: query) {
            FileLogger.logEntry(VersionedItemStore.strings[1], binding.getKey());
            if(mode != 0) {
                break;
            }
        }

        // With stored version 3, an incoming 5 replaces the list, while an incoming 3 or 2 appends
        // to it.
        if(this.version >= subject) {
        }
        else {
            // The list is copied, so later changes to the caller's list do not reach these items.
            this.items = new ArrayList(query);
            if(mode == 0) {
                return;
            }
        }

        this.items.addAll(query);
    }

    /**
     * index is the position in subject reached so far. At the end of the path the bindings are
     * stored here, and the version is set only afterwards because replaceItems compares against
     * the old one; the stored version takes the incoming value even when it is older. Before the
     * end, the same arguments go to the child tracker unchanged.
     */
    public void distribute(List<ViewKey> subject, List<Binding> query, int index, int version) {
        if(index == subject.size()) {
            this.replaceItems(query, version);
            this.version = version;
            if(VersionTracker.loopBreakFlag == 0) {
                return;
            }
        }

        this.store.distributeItems(subject, query, index, version);
    }

    /**
     * On an equal version this store matches and keeps its items; on any other version its items
     * are dropped. The tracker is asked in both cases, and a match on either side sets the stored
     * version. For example, with stored 4, a call with 5 and no tracker match drops the items,
     * leaves the version at 4 and returns false.
     */
    public boolean updateVersion(int version) {
        boolean matched = false;
        int mode = VersionTracker.loopBreakFlag;
        check: {
            if(version == this.version) {
                matched = true;
                if(mode == 0) {
                    break check;
                }

                BaseTask.state = !BaseTask.state;
            }

            if(!this.items.isEmpty()) {
                // A new list is assigned rather than clearing the old one, so a list already
                // returned by itemsOf keeps its contents.
                this.items = new ArrayList();
            }
        }

        if(this.store.updateVersions(version)) {
            matched = true;
        }

        if(matched) {
            this.version = version;
        }

        return matched;
    }

    static int versionOf(VersionedItemStore itemStore) {
        return itemStore.version;
    }

    static List itemsOf(VersionedItemStore itemStore) {
        // Returns the live list, not a copy; replaceItems and updateVersion may swap in a new
        // list, leaving a caller's reference pointing at the old one.
        return itemStore.items;
    }

    static ViewKey keyOf(VersionedItemStore itemStore) {
        return itemStore.parent;
    }

    static VersionTracker childrenOf(VersionedItemStore itemStore) {
        return itemStore.store;
    }
}
