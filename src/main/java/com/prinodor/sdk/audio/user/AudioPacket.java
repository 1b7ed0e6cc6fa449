/*
 * A plain holder with public fields and no checks; samples may be null when a message wasn't
 * decoded.
 */
package com.prinodor.sdk.audio.user;

/**
 * One received voice message of a sender, decoded: samples holds its 160-sample frames one after
 * another. position and timeStamp come from the message's expand while Point2Point is open.
 */
public class AudioPacket {

    public byte position;
    public long timeStamp;
    public long fenberixId;
    public short[] samples;
    public String source;
}
