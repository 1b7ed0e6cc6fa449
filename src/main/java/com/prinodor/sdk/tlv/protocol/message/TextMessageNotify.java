/*
 * A notification whose value is three strings, two longs and a final string, in the order text,
 * richText, troopsId, fenberixId, time, expand. write and read must keep that exact order because
 * nothing in the value labels the fields.
 */
package com.prinodor.sdk.tlv.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import yaya.tlv.signal.TlvSignal;

/**
 * A member's message as the others receive it: the sender, its troop and the server's time
 * (milliseconds) added to the message's own fields.
 */
public class TextMessageNotify extends TlvSignal {
    private String text;
    private String richText;
    private String troopsId;
    private long fenberixId;
    private long time;
    private String expand;

    public TextMessageNotify() {
    }

    public TextMessageNotify(String text, String richText, String troopsId, long fenberixId, long time,
                             String expand) {
        this.text = text;
        this.richText = richText;
        this.troopsId = troopsId;
        this.fenberixId = fenberixId;
        this.time = time;
        this.expand = expand;
    }

    public String getText() {
        return text;
    }

    public String getRichText() {
        return richText;
    }

    public String getTroopsId() {
        return troopsId;
    }

    /**
     * Returns a boxed Long built from the primitive field, so it is never null here.
     */
    public Long getFenberixId() {
        return fenberixId;
    }

    public long getTime() {
        return time;
    }

    public String getExpand() {
        return expand;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        writeString(out, text);
        writeString(out, richText);
        writeString(out, troopsId);
        // Both longs are 8 bytes big-endian. They sit between the troopsId and expand strings, and
        // read takes them back in the same place.
        out.writeLong(fenberixId);
        out.writeLong(time);
        writeString(out, expand);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        text = readString(in);
        richText = readString(in);
        troopsId = readString(in);
        fenberixId = in.readLong();
        time = in.readLong();
        expand = readString(in);
    }
}
