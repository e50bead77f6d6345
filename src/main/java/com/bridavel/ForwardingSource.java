/*
 * Okio Source base that passes close and g() to a required non-null delegate, and whose toString
 * is the subclass name followed by the delegate's text in parentheses; subclasses supply read.
 */
package com.bridavel;

import java.io.IOException;

import okio.Source;

public abstract class ForwardingSource implements Source {
    public final Source delegate;

    public ForwardingSource(Source source) {
        if (source == null) {
            throw new IllegalArgumentException("delegate == null");
        }
        this.delegate = source;
    }

    public final Source getDelegate() {
        return this.delegate;
    }

    @Override
    public void close() throws IOException {
        this.delegate.close();
    }

    @Override
    public SourceTimeout g() {
        return this.delegate.g();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + this.delegate.toString() + ")";
    }
}
