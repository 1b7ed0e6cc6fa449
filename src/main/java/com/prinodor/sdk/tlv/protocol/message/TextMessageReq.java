/*
 * A request whose value is the strings text, richText and expand, in that order. Any of them may
 * be sent empty; the receiving side gets the same three fields back in a TextMessageNotify.
 */
package com.prinodor.sdk.tlv.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import yaya.tlv.signal.TlvSignal;

/**
 * A message for the troop's other members: text, richText (a voice "01|id|length|"), or both.
 */
public class TextMessageReq extends TlvSignal {
    private String text;
    private String richText;
    private String expand;

    public TextMessageReq() {
    }

    public TextMessageReq(String text, String richText, String expand) {
        this.text = text;
        this.richText = richText;
        this.expand = expand;
    }

    public String getText() {
        return text;
    }

    public String getRichText() {
        return richText;
    }

    public String getExpand() {
        return expand;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // The order text, richText, expand is the wire layout that read follows. Changing one
        // without the other shifts every field.
        writeString(out, text);
        writeString(out, richText);
        writeString(out, expand);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        text = readString(in);
        richText = readString(in);
        expand = readString(in);
    }
}
