/*
 * Each implementation pairs both conversion directions with the Class objects of its two forms;
 * converting from the JSON form can fail.
 */
package com.apptimize;

import org.json.JSONException;

/** Converts a value between its JSON (number) form N and its Java form I. */
interface ResponseHandler<N, I> {
    N toNumber(I value);

    I fromNumber(N value) throws JSONException, FetchException;

    Class<N> getNumberType();

    Class<I> getIntegerType();
}
