/*
 * Stand-in for the game's real-time voice server (rtv.voicesdk.example, rtv-test..., rtv-oversea...,
 * which stubs/hosts points at this machine), which can't be had: a plain TCP relay on 127.0.0.1 at
 * YayaRTV.SERVER_PORT speaking YayaRTV's frames (yaya.tlv.signal.TlvSignal). It binds an app's
 * user to a fenberix id it hands out (one per appId and uid) with a ticket (tt) for later
 * authentication, keeps troops and their members, tells members of joins, leaves and mic changes,
 * relays voice and messages to the other members and shut-up requests to their target.
 */
package stubs.server;

import com.prinodor.sdk.YayaRTV;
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

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import yaya.tlv.signal.TlvSignal;

public final class VoiceRelayServer {
    private static ServerSocket server;
    private static final AtomicLong nextId = new AtomicLong(10001);
    private static final Map<String, Long> idsByUser = new ConcurrentHashMap<>();
    private static final Map<String, AuthResp> accountsByTicket = new ConcurrentHashMap<>();
    private static final Map<String, List<Member>> troops = new ConcurrentHashMap<>();

    private VoiceRelayServer() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = new ServerSocket(YayaRTV.SERVER_PORT, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("voice relay could not start", e);
        }
        daemon(() -> {
            while (true) {
                try {
                    new Member(server.accept()).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "relay-accept");
    }

    /** Drops the connection of every member with that fenberix id, as a network loss would. */
    public static void drop(long fenberixId) {
        for (List<Member> members : troops.values()) {
            for (Member m : members) {
                if (m.account.getFenberixId() == fenberixId) {
                    m.close();
                }
            }
        }
    }

    private static void daemon(Runnable body, String name) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    /** One connection; its account once authenticated, its troop once entered. */
    private static final class Member {
        private final Socket socket;
        private AuthResp account;
        private String troop;

        Member(Socket socket) {
            this.socket = socket;
        }

        void start() {
            daemon(() -> {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                    while (true) {
                        TlvSignal signal = TlvSignal.readFrame(in);
                        if (signal != null) {
                            handle(signal);
                        }
                    }
                } catch (IOException e) {
                    close();
                }
            }, "relay-member");
        }

        void send(TlvSignal signal) {
            synchronized (socket) {
                try {
                    OutputStream out = socket.getOutputStream();
                    out.write(signal.encode());
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            leave();
        }

        private List<Member> others() {
            List<Member> others = new ArrayList<>(troop == null ? List.of() : troops.get(troop));
            others.remove(this);
            return others;
        }

        private void tellOthers(TlvSignal signal) {
            for (Member m : others()) {
                m.send(signal);
            }
        }

        private synchronized void leave() {
            if (troop != null) {
                troops.get(troop).remove(this);
                tellOthers(new TroopsChangeNotify(account.getFenberixId(), account.getNickname(), 0));
                troop = null;
            }
        }

        private void handle(TlvSignal signal) {
            if (signal instanceof AuthReq) {
                send(authenticate((AuthReq) signal));
            } else if (account == null) {
                send(new LoginResp(-1, "not authenticated"));
            } else if (signal instanceof LoginReq) {
                leave();
                troop = ((LoginReq) signal).getTroopsId();
                troops.computeIfAbsent(troop, k -> new CopyOnWriteArrayList<>()).add(this);
                send(new LoginResp(0, "ok"));
                tellOthers(new TroopsChangeNotify(account.getFenberixId(), account.getNickname(), 1));
            } else if (signal instanceof LogoutReq) {
                leave();
                send(new LogoutResp(0, "ok"));
            } else if (signal instanceof TroopsListReq) {
                List<String> list = new ArrayList<>();
                for (Member m : troop == null ? List.<Member>of() : troops.get(troop)) {
                    list.add(m.account.getFenberixId() + ":" + m.account.getNickname());
                }
                send(new TroopsListResp(troop == null ? -1 : 0, troop == null ? "not in a troop" : "ok", list));
            } else if (signal instanceof MicReq) {
                int mic = ((MicReq) signal).getState();
                send(new MicResp(0, "ok", mic));
                tellOthers(new MicStateNotify(account.getFenberixId(), account.getNickname(), mic));
            } else if (signal instanceof TextMessageReq) {
                TextMessageReq req = (TextMessageReq) signal;
                tellOthers(new TextMessageNotify(req.getText(), req.getRichText(), troop, account.getFenberixId(),
                        System.currentTimeMillis(), req.getExpand()));
                send(new TextMessageResp(troop == null ? -1 : 0, troop == null ? "not in a troop" : "ok", req.getExpand()));
            } else if (signal instanceof VoiceMessageReq) {
                VoiceMessageReq req = (VoiceMessageReq) signal;
                tellOthers(new VoiceMessageNotify(account.getFenberixId(), req.getMsg(), req.getExpand()));
            } else if (signal instanceof ShutupReq) {
                ShutupReq req = (ShutupReq) signal;
                Member target = null;
                for (Member m : others()) {
                    if (m.account.getFenberixId() == req.getTargetFenberixId()) {
                        target = m;
                        m.send(new ShutupNotify(account.getFenberixId(), req));
                    }
                }
                send(new ShutupResp(target == null ? -1 : 0, target == null ? "target not in the troop" : "ok", req));
            }
        }

        /** Binds info's uid (a new id for a new appId and uid, with a new ticket), or checks a ticket. */
        private AuthResp authenticate(AuthReq req) {
            if (req.getTt() != null) {
                AuthResp known = accountsByTicket.get(req.getTt());
                account = known == null ? null : new AuthResp(0, "ok", known.getFenberixId(), known.getNickname());
                return known == null ? new AuthResp(-1, "unknown ticket", 0, null) : account;
            }
            JSONObject info;
            try {
                info = new JSONObject(req.getInfo() == null ? "{}" : req.getInfo());
            } catch (JSONException e) {
                return new ThirdAuthResp(-1, "bad info: " + e.getMessage(), 0, null, null);
            }
            String uid = info.optString("uid");
            if (uid.isEmpty()) {
                return new ThirdAuthResp(-1, "no uid in info", 0, null, null);
            }
            long id = idsByUser.computeIfAbsent(req.getAppId() + "/" + uid, k -> nextId.getAndIncrement());
            String tt = UUID.randomUUID().toString();
            account = new ThirdAuthResp(0, "ok", id, info.optString("nickname"), tt);
            accountsByTicket.put(tt, account);
            return account;
        }
    }
}
