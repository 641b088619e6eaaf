/*
 * A string set that starts with one fixed entry when constructed.
 */
package com.apptimize;

import java.util.HashSet;

/** The keys of the payload items that show an image; blank here, as the string tables are. */
class SchemeSet extends HashSet<String> {
    SchemeSet() {
        add("");
    }
}
