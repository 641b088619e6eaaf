/*
 * Builds an anonymous ResponseHandler. fromNumber parses a string into a URI and reports it to the
 * collector, and toNumber turns a URI back into text. The type getters declare String and URI for
 * the two sides.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

/** Makes the converter of an image item's value (a URI string), which records each URI it is given. */
final class HandlerFactory {
    static ResponseHandler<?, ?> create(final UriCollector collector) {
        return new ResponseHandler<String, URI>() {
            @Override
            public String toNumber(URI value) {
                return value.toString();
            }

            @Override
            public URI fromNumber(String value) throws FetchException {
                try {
                    URI uri = new URI(value);
                    // Only URIs that parse reach the collector; a malformed string is wrapped in a
                    // FetchException, with the string as its message, and nothing is recorded.
                    collector.add(uri);
                    return uri;
                } catch (URISyntaxException e) {
                    throw new FetchException(value, e);
                }
            }

            @Override
            public Class<String> getNumberType() {
                return String.class;
            }

            @Override
            public Class<URI> getIntegerType() {
                return URI.class;
            }
        };
    }
}
