/*
 * Base of every signal class. Subclasses supply write and read for their value; this class adds
 * the tag table, framing and field codecs. encode wraps write's bytes in the header. readFrame
 * reads one header and value from the stream, picks the class by tag, builds it through its no-arg
 * constructor, and lets read fill it from that value alone. ThreadTask calls readFrame in its
 * loop.
 */
package yaya.tlv.signal;

import com.prinodor.sdk.tlv.protocol.info.AuthReq;
import com.prinodor.sdk.tlv.protocol.info.AuthResp;
import com.prinodor.sdk.tlv.protocol.info.LoginReq;
import com.prinodor.sdk.tlv.protocol.info.LoginResp;
import com.prinodor.sdk.tlv.protocol.info.LogoutReq;
import com.prinodor.sdk.tlv.protocol.info.LogoutResp;
import com.prinodor.sdk.tlv.protocol.info.MicReq;
import com.prinodor.sdk.tlv.protocol.info.MicResp;
import com.prinodor.sdk.tlv.protocol.info.MicStateNotify;
import com.prinodor.sdk.tlv.protocol.info.ThirdAuthResp;
import com.prinodor.sdk.tlv.protocol.info.TroopsChangeNotify;
import com.prinodor.sdk.tlv.protocol.info.TroopsListReq;
import com.prinodor.sdk.tlv.protocol.info.TroopsListResp;
import com.prinodor.sdk.tlv.protocol.message.ShutupNotify;
import com.prinodor.sdk.tlv.protocol.message.ShutupReq;
import com.prinodor.sdk.tlv.protocol.message.ShutupResp;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;
import com.prinodor.sdk.tlv.protocol.message.TextMessageReq;
import com.prinodor.sdk.tlv.protocol.message.TextMessageResp;
import com.prinodor.sdk.tlv.protocol.message.VoiceMessageNotify;
import com.prinodor.sdk.tlv.protocol.message.VoiceMessageReq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import yaya.tlv.util.StringUtils;

/**
 * One signal of the voice server's wire, framed as in TlvPacket: a 4-byte tag naming the signal
 * (its place in SIGNALS, from 1), a 4-byte length, then the value. The value is the signal's
 * fields in order: int and long big-endian, strings (UTF-8) and byte arrays as a 4-byte length,
 * -1 for null, then the bytes.
 */
public abstract class TlvSignal {
    /**
     * This order is the wire contract: a class's tag is its index plus one. So AuthReq is 1,
     * ThirdAuthResp 3 and ShutupNotify 21. Inserting or reordering an entry changes the tag of
     * every class after it. Abstract classes are left out because they are never on the wire.
     */
    private static final List<Class<? extends TlvSignal>> SIGNALS = Arrays.asList(
            AuthReq.class, AuthResp.class, ThirdAuthResp.class, LoginReq.class, LoginResp.class,
            LogoutReq.class, LogoutResp.class, TroopsListReq.class, TroopsListResp.class,
            TroopsChangeNotify.class, MicReq.class, MicResp.class, MicStateNotify.class,
            TextMessageReq.class, TextMessageResp.class, TextMessageNotify.class,
            VoiceMessageReq.class, VoiceMessageNotify.class, ShutupReq.class, ShutupResp.class,
            ShutupNotify.class);

    protected abstract void write(DataOutputStream out) throws IOException;

    protected abstract void read(DataInputStream in) throws IOException;

    public int getTag() {
        // A class missing from SIGNALS gets indexOf -1, so tag 0. readFrame treats tag 0 as
        // unknown and returns null.
        return SIGNALS.indexOf(getClass()) + 1;
    }

    public byte[] encode() {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(value));
        } catch (IOException e) {
            // A ByteArrayOutputStream does not throw on write, so only an IOException raised by a
            // subclass's own write ends up here, as an unchecked exception.
            throw new IllegalStateException(e);
        }
        // For example, a MicReq with state 1 has a 4-byte value and encodes to 8 + 4 = 12 bytes:
        // tag 11, length 4, then the value.
        return ByteBuffer.allocate(8 + value.size()).putInt(getTag()).putInt(value.size())
                .put(value.toByteArray()).array();
    }

    /**
     * Reads one frame; a tag this side does not know is skipped and gives null.
     */
    public static TlvSignal readFrame(DataInputStream in) throws IOException {
        int tag = in.readInt();
        byte[] value = new byte[in.readInt()];
        // The value is read in full before the tag is checked. An unknown frame's bytes are
        // therefore consumed too, and the next readFrame starts at the following header.
        in.readFully(value);
        if (tag < 1 || tag > SIGNALS.size()) {
            return null;
        }
        try {
            // Needs a no-arg constructor that newInstance can reach. Otherwise the reflective
            // failure becomes an IOException below.
            TlvSignal signal = SIGNALS.get(tag - 1).getDeclaredConstructor().newInstance();
            // read sees only a copy of this frame's value. Reading past its end throws
            // EOFException, and unread bytes are simply left behind without affecting the next
            // frame.
            signal.read(new DataInputStream(new ByteArrayInputStream(value)));
            return signal;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    protected static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        // -1 marks null. An empty array writes length 0 and reads back as an empty array, not
        // null.
        out.writeInt(data == null ? -1 : data.length);
        if (data != null) {
            out.write(data);
        }
    }

    protected static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Any negative length gives null, not only -1.
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    protected static void writeString(DataOutputStream out, String text) throws IOException {
        writeBytes(out, StringUtils.toBytes(text));
    }

    protected static String readString(DataInputStream in) throws IOException {
        return StringUtils.fromBytes(readBytes(in));
    }
}
