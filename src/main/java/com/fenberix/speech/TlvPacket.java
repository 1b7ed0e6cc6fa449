/*
 * Builds the framed packets streamed for recognition: a 4-byte tag, a 4-byte payload length, then
 * the payload.
 */
package com.fenberix.speech;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class TlvPacket
{
	public static byte[] endPacket()
	{
		// tag 18: end packet
		return buildPacket(18, new byte[0], 0);
	}

	private static byte[] buildPacket(int tag, byte[] data, int dataLength)
	{
		// A negative length means the whole array, as textPacket passes.
		if (dataLength < 0)
		{
			dataLength = data.length;
		}
		// 4byte tag + 4byte value length + $valueLength valueBuffer
		int packetLength = 8 + dataLength;
		ByteBuffer buffer = ByteBuffer.allocate(packetLength);
		// ByteBuffer is big-endian by default, so a 220-byte audio chunk becomes a 228-byte packet
		// headed 17, then 220.
		IntBuffer intBuffer = buffer.asIntBuffer();
		intBuffer.put(tag).put(dataLength);
		((Buffer) buffer).position(8);
		buffer.put(data, 0, dataLength);
		((Buffer) buffer).position(0);
		return buffer.array();
	}

	public static byte[] textPacket(String text)
	{
		// tag 16: text packet
		return buildPacket(16, text.getBytes(), -1);
	}

	public static byte[] audioPacket(byte[] audio, int audioSize)
	{
		// tag 17: audio packet
		return buildPacket(17, audio, audioSize);
	}
}
