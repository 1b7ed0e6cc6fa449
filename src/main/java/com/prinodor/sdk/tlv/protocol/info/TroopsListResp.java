/*
 * A response that appends a member list after result and msg. The list is an int count followed by
 * that many strings.
 */
package com.prinodor.sdk.tlv.protocol.info;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import java.util.ArrayList;
import java.util.List;

/**
 * The troop's members in the order they entered, each as "fenberixId:nickname".
 */
public class TroopsListResp extends BaseResp {
    private List<String> members = new ArrayList<String>();

    public TroopsListResp() {
    }

    public TroopsListResp(int result, String msg, List<String> members) {
        super(result, msg);
        this.members = members;
    }

    public List<String> getMembers() {
        return members;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        super.write(out);
        // For example, two members are written as int 2 followed by two length-prefixed strings.
        out.writeInt(members.size());
        for (String member : members) {
            writeString(out, member);
        }
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        super.read(in);
        // read appends to the existing list. A count of 0 or less reads no strings and leaves the
        // list as it was.
        for (int i = in.readInt(); i > 0; i--) {
            members.add(readString(in));
        }
    }
}
