/*
 * Holds the recognition request settings and renders them as JSON with the keys appid, apikey,
 * secretkey, format, task_id, sample_rate and cuid, in that order. Setters fill the account, task
 * and format fields, and sample_rate and cuid keep their defaults.
 */
package com.fenberix.speech;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class AsrRequestConfig
{

	private String cuid = "21514t23f4";
	private String format = "pcm";
	private int appId;
	private String apiKey;
	private int taskId;
	private String secretKey;
	private String placeholder = "abc";
	private int sampleRate = 16000;
	private int chunkSize = 320;
	private String serverUrl = "https://vop.baidu.com/open/asr";

	public String toJson()
	{
		Map<String, Object> jsonMap = new LinkedHashMap<String, Object>();
		jsonMap.put("appid", appId);
		jsonMap.put("apikey", apiKey);
		jsonMap.put("secretkey", secretKey);
		jsonMap.put("format", format);
		jsonMap.put("task_id", taskId);
		jsonMap.put("sample_rate", sampleRate);
		jsonMap.put("cuid", cuid);
		StringBuilder json = new StringBuilder();
		json.append("{");
		Iterator<Entry<String, Object>> iterator = jsonMap.entrySet().iterator();
		// Strings are quoted without escaping and other values use toString, e.g.
		// {"appid":1,"apikey":"k",...}. A null apiKey or secretKey is not a String, so its
		// toString call throws NullPointerException.
		while (iterator.hasNext())
		{
			Entry<String, Object> entry = iterator.next();
			String key = entry.getKey();
			Object value = entry.getValue();
			json.append("\"").append(key).append("\"").append(":");
			if (value instanceof String)
			{
				json.append("\"").append(value.toString()).append("\"");
			} else
			{
				json.append(value.toString());
			}
			json.append(",");

		}
		// The map always holds seven entries, so the character removed is always the comma after
		// the last pair.
		json.delete(json.length() - 1, json.length());
		json.append("}");
		System.out.println(json.toString());
		return json.toString();
	}

	public void setTaskId(int taskId)
	{
		this.taskId = taskId;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	public void setAppId(int appId)
	{
		this.appId = appId;
	}

	public void setApiKey(String apiKey)
	{
		this.apiKey = apiKey;
	}

	public void setSecretKey(String secretKey)
	{
		this.secretKey = secretKey;
	}

}
