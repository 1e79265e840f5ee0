/*
 * Resolves URIs for an XSLT transform by looking up the exact href in a caller-supplied map of
 * streams, ignoring base. A missing key or a null map returns null, which lets the processor fall
 * back to its default resolution.
 */
package com.cydevia.usdp.persistence.document.impl.word;

import java.io.InputStream;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class StreamsMapURIResolver implements URIResolver {

    private Map<String,InputStream> streamsMap;
    public StreamsMapURIResolver(Map<String,InputStream> streamsMap) {
        this.streamsMap = streamsMap;
    }

    @Override
    public Source resolve(String href, String base) throws TransformerException {
        InputStream stream = getInputStream(href);
        return stream != null ? new StreamSource(stream) : null;
    }

    private InputStream getInputStream(String url) {
        return (streamsMap != null) ? streamsMap.get(url) : null;
    }
}
