/*
 * Streams one utterance of audio to a remote speech-recognition endpoint in a single chunked HTTP
 * POST and posts the recognized text on the event bus. recognizeAudio is called repeatedly for one
 * utterance. The seq 0 call opens the connection and sends a text packet carrying the request
 * JSON. Every call with data sends that data as audio packets built by TlvPacket. The call with
 * seqEnd 1 sends the end packet, reads the reply and disconnects. The connection and its stream
 * are kept in fields between calls, so one utterance's calls must run in order on one instance.
 */
package com.fenberix.speech;

import android.content.Context;
import android.util.Log;

import com.fenberix.extension.event.EventBus;
import com.fenberix.extension.event.EventPayload;
import com.fenberix.extension.event.EventRespInfo;
import com.fenberix.extension.event.MessageEvent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class AsrClient
{

	private Executor executor;
	/**
	 * Serves as both the connect and the read timeout, so after the end packet the blocking wait
	 * for the reply lasts at most 60 seconds without data.
	 */
	private int timeoutMillis = 60000;
	HttpURLConnection connection;
	DataOutputStream outputStream;

	public AsrClient()
	{
		initExecutor();
	}

	private void initExecutor()
	{
		if (executor == null)
		{
			executor = Executors.newScheduledThreadPool(5);
		}
	}

	private static void writeAndFlush(OutputStream out, byte[] data) throws IOException
	{
		out.write(data);
		out.flush();
	}

	/**
	 * Returns the text strictly between the first key1 and the last key2, e.g. "a[1,2]b" with "["
	 * and "]" gives "1,2". A missing key gives a message string rather than an exception, and a
	 * key2 found before key1 makes substring throw.
	 */
	public static String extractBetween(String source, String key1, String key2)
	{
		int start = source.indexOf(key1);
		int end = source.lastIndexOf(key2);
		if (start < 0)
		{
			return "字符串 :---->" + source + "<---- 中不存在 " + key1 + ", 无法截取目标字符串";
		} else if (end < 0)
		{
			return "字符串 :---->" + source + "<---- 中不存在 " + key2 + ", 无法截取目标字符串";
		} else
		{
			return source.substring(start, end).substring(key1.length());
		}
	}

	/**
	 * Starts at key1 and ends just after key2, so the result keeps both delimiters, e.g. "x{a}"
	 * and "{a}" give "{a}".
	 */
	public static String extractJsonSpan(String source, String key1, String key2)
	{
		int start = source.indexOf(key1);
		int end = source.lastIndexOf(key2);
		if (start < 0)
		{
			return "字符串 :---->" + source + "<---- 中不存在 " + key1 + ", 无法截取目标字符串";
		} else if (end < 0)
		{
			return "字符串 :---->" + source + "<---- 中不存在 " + key2 + ", 无法截取目标字符串";
		} else
		{
			end = end + 1;
			return source.substring(start, end);
		}
	}

	/** Tells the recording that the second stream gave no text. */
	private static void postFailed()
	{
		EventRespInfo respInfo = new EventRespInfo();
		respInfo.setCode(-1);
		EventBus.getInstance().post(new MessageEvent(1, respInfo));
	}

	public void recognizeAudio(byte[] data, String json, int seq, int seqEnd, Context context) throws IOException
	{

		if (seq == 0)
		{
			// Two 36-character UUID strings give 72 characters, cut to the first 64 for the
			// request id.
			String id = UUID.randomUUID().toString() + UUID.randomUUID().toString();
			id = id.substring(0, 64);
			String requestUrl = "https://vop.baidu.com/open/asr?id=" + id;
			connection = (HttpURLConnection) new URL(requestUrl).openConnection();

			// set http attribute
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			connection.setRequestMethod("POST");
			connection.setChunkedStreamingMode(0);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Content-Type", "bds/tlv");
			outputStream = new DataOutputStream(connection.getOutputStream());
		}
		if (data != null)
		{
			// Audio goes out in packets of at most 640 bytes, so 1500 bytes become packets of 640,
			// 640 and 220; read returns -1 at the end, and empty data sends no audio packet.
			byte[] buffer = new byte[640];
			// 写入Text包

			if (seq == 0)
			{
				writeAndFlush(outputStream, TlvPacket.textPacket(json));
			}
			// 音频文件的二进制字节数据写入Audio包。
			InputStream audioSrc = new ByteArrayInputStream(data);
			int readCount = 0;
			do
			{
				readCount = audioSrc.read(buffer);
				if (readCount > 0)
				{
					writeAndFlush(outputStream, TlvPacket.audioPacket(buffer, readCount));
				}
			} while (readCount >= 0);
			try
			{

				outputStream.flush();
				audioSrc.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			// The end packet and the reply handling sit inside the data null check, so a final
			// call with null data never completes the request.
			if (seqEnd == 1)
			{
				// 写入End包。
				writeAndFlush(outputStream, TlvPacket.endPacket());
				outputStream.flush();

				// Any other code posts the failure; disconnect below still runs.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					StringBuilder responseBuilder = new StringBuilder();
					final InputStream stream = connection.getInputStream();
					// 接受服务器拖过来的数据流，存入到里面
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
					String line = null;
					while ((line = bufferedReader.readLine()) != null)
					{
						responseBuilder.append(line);
					}
					final String responseText = responseBuilder.toString();
					// The lines are joined without separators and cut from the first { to the last
					// }. Text without braces yields a message string, which fails JSON parsing
					// below and ends in postFailed.
					final String jsonText = extractJsonSpan(responseText, "{", "}");

					if (responseText != null && !"".equals(responseText))
					{
						try
						{
							JSONObject jsonObject = new JSONObject(jsonText);
							// getString turns a numeric err_no into text, so the comparisons with
							// "0" and "3303" work whether the field is a number or a string.
							String errNo = jsonObject.getString("err_no");
							if(errNo.equals("0")){
								String resultList = jsonObject.getString("result");
								
								// The result array's text is cut between its brackets and split on
								// commas, and only the first candidate is sent, e.g. ["hi","ho"]
								// gives "hi" with its quote marks.
								String listContent=extractBetween(resultList, "[", "]");
								
								String[] candidates=listContent.split(",");
								
								EventPayload payload = new EventPayload();
								payload.setText(candidates[0]);
								EventRespInfo respInfo = new EventRespInfo();
								respInfo.setCode(0);
								respInfo.setPayload(payload);
								
								
								EventBus.getInstance().post(new MessageEvent(1, respInfo));
								
							} else if(errNo.equals("3303")){
								EventPayload payload = new EventPayload();
								payload.setText("服务器问题，请想服务器反馈，错误码3303");
								EventRespInfo respInfo = new EventRespInfo();
								respInfo.setCode(0);
								respInfo.setPayload(payload);
								EventBus.getInstance().post(new MessageEvent(1, respInfo));
							}
							else
							{
								
								EventPayload payload = new EventPayload();
								payload.setText("语音不清楚");
								EventRespInfo respInfo = new EventRespInfo();
								respInfo.setCode(0);
								respInfo.setPayload(payload);
								EventBus.getInstance().post(new MessageEvent(1, respInfo));
							}
							
						} catch (JSONException e)
						{
							e.printStackTrace();
							postFailed();
						}
					} else
					{
						Log.i("requestSync", "requestSync: ===  识别失败");
						postFailed();
					}
					outputStream.close();
					bufferedReader.close();
				} else
				{
					postFailed();
				}
				connection.disconnect();
			}
		}

	}
}
