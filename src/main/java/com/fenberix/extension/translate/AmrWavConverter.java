/*
 * Converts an AMR file into an in-memory WAV byte array. It reads the whole file, skips its first
 * 6 bytes, and cuts the rest into 32-byte frames. Each frame goes to the native decoder, which
 * yields 160 16-bit samples; the samples are joined, written low byte first, and placed behind a
 * 44-byte RIFF/WAVE header. The instance fields fix the frame sizes and the mono 16-bit 8000 Hz
 * format. readFileBytes is also used on its own to load WAV files unchanged, and read failures
 * give null.
 */
package com.fenberix.extension.translate;

import android.util.Log;

import com.fenberix.jni.Native;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AmrWavConverter {
	public static String TAG = "VoiceFormatTransform";
	
    /**
     * Samples produced per decoded frame; at 8000 Hz, 160 samples are 20 ms of audio.
     */
    private int pcmFrameSize = 160; // 16bit*160 short采样
    /**
     * Every frame passed to the decoder is exactly this many bytes. Trailing bytes that do not
     * fill a whole frame are dropped by the integer division in convertAmrToWav.
     */
    private int amrFrameBytes = 32;
    private long sampleRate = 8000L;
    private  int bitsPerSample = 16;
    private  int channelCount = 1;
    /**
     * Matches the length of the array built in writeWavHeader, so PCM data is copied to start at
     * this offset.
     */
    private final int headerSize = 44;
    
    
   
    

    /**
     * 生成wav音频文件的文件头
     *
     * @param totalAudioLen  不包括header的音频数据总长度
     * @param sampleRate     采样率,也就是录制时使用的频率
     */
    private static void writeWavHeader(byte[] wavHeader,long totalAudioLen, long totalDataLen, long sampleRate, int channels, long byteRate) {

        // Multi-byte fields are written little-endian by shifting and masking. block_align and
        // bits_per_sample are literal values (2 and 16) rather than derived from the arguments.
        byte[] header = new byte[]{
                'R', 'I', 'F', 'F', // chunk_id
                (byte) (totalDataLen & 0xff),
                (byte) ((totalDataLen >> 8) & 0xff),
                (byte) ((totalDataLen >> 16) & 0xff),
                (byte) ((totalDataLen >> 24) & 0xff), // chunk_size
                'W', 'A', 'V', 'E', // format
                'f', 'm', 't', ' ', // subchunk1_id
                16, 0, 0, 0, // subchunk1_size
                1, 0, // audio_format
                (byte) channels, 0, // num_channels
                (byte) (sampleRate & 0xff),
                (byte) ((sampleRate >> 8) & 0xff),
                (byte) ((sampleRate >> 16) & 0xff),
                (byte) ((sampleRate >> 24) & 0xff), // sample_rate
                (byte) (byteRate & 0xff),
                (byte) ((byteRate >> 8) & 0xff),
                (byte) ((byteRate >> 16) & 0xff),
                (byte) ((byteRate >> 24) & 0xff), // byte_rate
                2, 0, // block_align
                16, 0, // bits_per_sample
                'd', 'a', 't', 'a', // subchunk2_id
                (byte) (totalAudioLen & 0xff),
                (byte) ((totalAudioLen >> 8) & 0xff),
                (byte) ((totalAudioLen >> 16) & 0xff),
                (byte) ((totalAudioLen >> 24) & 0xff), // subchunk2_size
        };
        // The caller's array must hold at least 44 bytes; only its front is overwritten.
        System.arraycopy(header, 0, wavHeader, 0, header.length);
    }
    
    private static void copyBytes(byte[] src, byte[] des, int desStartPos){
    	 System.arraycopy(src, 0, des, desStartPos, src.length);
    }
    
    /**
     * Convert short to byte
     */
    public static byte[] shortToBytes(short s){
    	// Low byte first: 0x1234 gives {0x34, 0x12}, because each pass stores the low 8 bits and
    	// then shifts right by 8.
    	short i = s;
    	byte[] buf = new byte[2];
		for(int y = 0; y < buf.length; y++){
			buf[y] = (byte) (i & 0xff);
			i = (short)(i >> 8);
		}
		return buf;
    }
    
    public static byte[] shortsToBytes(short[] source){
		// Two bytes per sample, in sample order, so the result has exactly twice the input length.
		byte[] result = new byte[source.length * 2];
		int pos = 0;
		for (short s : source) {
			byte[] bytes  = shortToBytes(s);
			for(int i=0; i<bytes.length; i++){
				result[pos] = bytes[i];
				pos++;
			}
		}
		return result;
	}
    
    public static byte[] readFileBytes(String fileName){
    	byte[] readBuffer  = null;
    	File file = new File(fileName);
    	if(file.exists()){
    		// The length is cast to int and sizes the buffer, which a single read call then fills.
    		int len = (int) file.length(); 
    		readBuffer = new byte[len];  
    		try (FileInputStream fis = new FileInputStream(file)) {
                fis.read(readBuffer);  
            } catch (FileNotFoundException e) {  
                Log.e(TAG, "error "+e);
                readBuffer = null;
            } catch (IOException e) {  
               Log.e(TAG, "error "+e);
               readBuffer = null;
            }  
    	}
    	// Returns null when the file does not exist or opening or reading it fails.
    	return readBuffer;
    }

    
    public byte[] convertAmrToWav(String amrFileName) {
        byte[] wavBuffer = null;
        byte[] amrBuffer = readFileBytes(amrFileName);
        if(amrBuffer == null)
        	return null;
        try {
        	// Example: a 646-byte file gives (646-6)/32 = 20 frames, 3200 samples, 6400 PCM bytes
        	// and a 6444-byte WAV. Integer division truncates toward zero, so any file under 38
        	// bytes gives 0 frames and a header-only result.
        	int frameCount = (amrBuffer.length - 6) /amrFrameBytes;
            short[] pcm = new short[pcmFrameSize*frameCount];
            byte[] amrFrame = new byte[amrFrameBytes];
            short[] pcmFrame = new short[pcmFrameSize];
            // Passed to the native decoder on every call, but its contents are never read here.
            int[] decodeCounts = new int[2];
            for(int i=0; i<frameCount; i++){
            	System.arraycopy(amrBuffer, 6+amrFrameBytes*i, amrFrame, 0, amrFrameBytes);
            	// Each call decodes one 32-byte frame into 160 samples in pcmFrame, which is reused
            	// for every frame.
            	Native.codec_AmrDecoder_amr2pcm(amrFrame, pcmFrame, decodeCounts);
            	System.arraycopy(pcmFrame, 0, pcm, pcmFrameSize*i, pcmFrameSize);
            }

            byte[] pcmBytes = shortsToBytes(pcm);
            wavBuffer = new byte[headerSize + pcmBytes.length];
            // 16 * 8000 * 1 / 8 = 16000 bytes per second.
            long byteRate = bitsPerSample * sampleRate * channelCount / 8;
            // The RIFF chunk size is the data length plus 36, which equals the total size minus
            // the 8 bytes of the RIFF id and size fields.
            writeWavHeader(wavBuffer, pcmBytes.length, pcmBytes.length + 36, sampleRate, channelCount, byteRate);
            copyBytes(pcmBytes, wavBuffer, headerSize);

        } catch (Exception e) {
            // An exception thrown before the output buffer is allocated (including from the native
            // decoder) leaves wavBuffer null, so the caller sees null.
            Log.e(TAG, "error "+e);
        }
        return wavBuffer;
    }

}
