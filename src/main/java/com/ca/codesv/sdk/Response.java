package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.nio.charset.Charset;

/**
 * A response in the engine's form. The engine works on copies, so the filters may rewrite body and
 * metadata without touching the stored transaction. Magic strings and dates are on unless the
 * protocol turns them off.
 */
public class Response {

    private byte[] body;
    private final Charset charset;
    private final ListMultimap<String, String> metaData;
    private long delay;
    private boolean binary;
    private boolean magicStringsEnabled = true;
    private boolean magicDatesEnabled = true;

    public Response(byte[] body, Charset charset) {
        this(body, charset, ArrayListMultimap.<String, String>create());
    }

    private Response(byte[] body, Charset charset, ListMultimap<String, String> metaData) {
        this.body = body;
        this.charset = charset;
        this.metaData = metaData;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public Charset getCharset() {
        return charset;
    }

    public ListMultimap<String, String> getMetaData() {
        return metaData;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public boolean isBinary() {
        return binary;
    }

    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    public boolean areMagicStringsEnabled() {
        return magicStringsEnabled;
    }

    public void setMagicStringsEnabled(boolean magicStringsEnabled) {
        this.magicStringsEnabled = magicStringsEnabled;
    }

    public boolean areMagicDatesEnabled() {
        return magicDatesEnabled;
    }

    public void setMagicDatesEnabled(boolean magicDatesEnabled) {
        this.magicDatesEnabled = magicDatesEnabled;
    }

    public Response createCopy() {
        return createCopyWithMeta(metaData);
    }

    /**
     * Copies this response with the given metadata in place of its own.
     */
    public Response createCopyWithMeta(ListMultimap<String, String> metaData) {
        Response copy = new Response(body.clone(), charset, ArrayListMultimap.create(metaData));
        copy.delay = delay;
        copy.binary = binary;
        copy.magicStringsEnabled = magicStringsEnabled;
        copy.magicDatesEnabled = magicDatesEnabled;
        return copy;
    }
}
