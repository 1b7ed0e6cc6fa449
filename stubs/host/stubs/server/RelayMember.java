/*
 * Stand-in for another player's device in a voice room: a bare client of VoiceRelayServer's wire
 * that authenticates a user, enters a troop, sends signals and keeps what it receives.
 */
package stubs.server;

import com.prinodor.sdk.YayaRTV;
import com.prinodor.sdk.tlv.protocol.info.AuthReq;
import com.prinodor.sdk.tlv.protocol.info.LoginReq;
import com.prinodor.sdk.tlv.protocol.info.LoginResp;
import com.prinodor.sdk.tlv.protocol.info.ThirdAuthResp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import yaya.tlv.signal.TlvSignal;

public final class RelayMember implements AutoCloseable {
    private final Socket socket;
    private final BlockingQueue<TlvSignal> received = new LinkedBlockingQueue<>();
    public final long fenberixId;

    /** Connects as app user uid of appId and enters troop; fails unless both are accepted. */
    public RelayMember(String appId, String uid, String nickname, String troop) throws Exception {
        socket = new Socket("rtv.voicesdk.example", YayaRTV.SERVER_PORT);
        Thread reader = new Thread(() -> {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (true) {
                    TlvSignal signal = TlvSignal.readFrame(in);
                    if (signal != null) {
                        received.add(signal);
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }, "relay-member-client");
        reader.setDaemon(true);
        reader.start();
        send(new AuthReq(appId, "{\"uid\":\"" + uid + "\",\"nickname\":\"" + nickname + "\"}", null));
        fenberixId = await(ThirdAuthResp.class).getFenberixId();
        send(new LoginReq(troop));
        if (await(LoginResp.class).getResult() != 0) {
            throw new IllegalStateException("troop refused");
        }
    }

    public void send(TlvSignal signal) throws IOException {
        synchronized (socket) {
            socket.getOutputStream().write(signal.encode());
            socket.getOutputStream().flush();
        }
    }

    /** The next received signal of that type (others before it are skipped), within 10 s. */
    public <T extends TlvSignal> T await(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (long left = 10000; left > 0; left = end - System.currentTimeMillis()) {
            TlvSignal signal = received.poll(left, TimeUnit.MILLISECONDS);
            if (type.isInstance(signal)) {
                return type.cast(signal);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " within 10 s");
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
