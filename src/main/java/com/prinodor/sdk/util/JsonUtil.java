/*
 * Converts between JSON text and the SDK's model objects using org.json. The serializers put each
 * field in its own try block, so a failing key is printed or logged and the remaining keys are
 * still written. systemInfoToJson nests the objects from networkInfoToJson in an array. The
 * parsers never pass JSONException to the caller: they return a default or partly filled object,
 * or null from parseHostIps when the text is not a JSON object.
 */
package com.prinodor.sdk.util;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.Point2Point;
import com.prinodor.sdk.stats.model.NetworkInfo;
import com.prinodor.sdk.stats.model.SystemInfo;
import com.prinodor.sdk.httpdns.client.model.DnsResponse;
import com.prinodor.sdk.modeladapter.BaseResponse;
import com.prinodor.sdk.modeladapter.DeviceReport;
import com.prinodor.sdk.modeladapter.RequestType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {   
	public static BaseResponse parseBaseResponse(String json) {
		BaseResponse baseResponse = new BaseResponse();
		
		try {
			// Reads result, msg and wrong in order, and the first missing or mistyped field stops
			// the rest, including the type, leaving defaults.
			JSONObject jsonObject = new JSONObject(json);
			
			baseResponse.setResult(jsonObject.getInt("result"));
			baseResponse.setMsg(jsonObject.getString("msg"));
			baseResponse.setWrong(jsonObject.getInt("wrong"));
			
			// The type comes from the RequestType annotation on the object's class, not from the
			// JSON. Without that annotation requestType is null, and the NullPointerException is
			// not caught here.
			RequestType requestType = baseResponse.getClass().getAnnotation(RequestType.class);			
			baseResponse.setType(requestType.value());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return baseResponse;
	}
	
	/**
	 * {"appid":"123","osType":2,"vendor":"sony","osVersion":"1","osRelease":"1","networkInfo":[{"serverIp":"203.0.113.1","ip":"203.0.113.2","operator":"nihao","elapsedTime":"3000","network":"1","dataTime":"11111111"},{"serverIp":"203.0.113.1","ip":"203.0.113.2","operator":"nihao","elapsedTime":"3000","network":"1","dataTime":"11111111"}]}
	 */
	public static String systemInfoToJson(SystemInfo systemInfo) {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("appid", systemInfo.getAppId());
		} catch (JSONException e1) {
			e1.printStackTrace();
			MLog.d("JsonUtil", "appid:"+e1.getMessage());
		}
		try {
			jsonObject.put("osType", systemInfo.getOsType());
		} catch (JSONException e1) {
			e1.printStackTrace();
			MLog.d("JsonUtil", "osType:"+e1.getMessage());
		}
		try {
			jsonObject.put("vendor", systemInfo.getVendor());
		} catch (JSONException e1) {
			e1.printStackTrace();
			MLog.d("JsonUtil", "osVendor:"+e1.getMessage());
		}
		try {
			jsonObject.put("osVersion", systemInfo.getOsVersion());
		} catch (JSONException e1) {
			e1.printStackTrace();
			MLog.d("JsonUtil", "osVersion:"+e1.getMessage());
		}
		try {
			jsonObject.put("osRelease", systemInfo.getOsRelease());
		} catch (JSONException e1) {
			e1.printStackTrace();
			MLog.d("JsonUtil", "osRelease:"+e1.getMessage());
		}
		
		JSONArray jsonArray = new JSONArray();
		// A null network list throws NullPointerException here, and entries keep the list's order.
		List<NetworkInfo> list = systemInfo.getNetworkInfo();
		for (int i = 0; i < list.size(); i++) {
			// networkInfoToJson always returns an object, so every list entry appears in the
			// array.
			JSONObject obj = networkInfoToJson(list.get(i));
			if(obj != null) {
				jsonArray.put(obj);
			}
		}
		try {
			jsonObject.put("networkInfo", jsonArray);
		} catch (JSONException e1) {
			e1.printStackTrace();
			MLog.d("JsonUtil", "networkInfo:"+e1.getMessage());
		}

		return jsonObject.toString();
	}
	
	public static String deviceReportToJson(DeviceReport deviceReport) {
		JSONObject jsonObject = new JSONObject();
		
		// Unlike the other serializers, failures here are only printed, not logged through MLog.
		try {
			jsonObject.put("msgCode", deviceReport.getMsgCode());
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		try {
			jsonObject.put("osType", deviceReport.getOsType());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			jsonObject.put("osVersion", deviceReport.getOsVersion());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			jsonObject.put("company", deviceReport.getCompany());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			jsonObject.put("model", deviceReport.getModel());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return jsonObject.toString();
	}
	
	/**
	 * {"position":"1","timestamp":"232333333"}
	 */
	public static String locationToJson(String position, String timestamp) {
		JSONObject jsonObject = new JSONObject();

		// Both values go in as the given strings, matching the quoted example, and a failure on
		// one key still leaves the other.
		try {
			jsonObject.put("position", position);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			jsonObject.put("timestamp", timestamp);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		

		return jsonObject.toString();
	}
	
	/**
	 * {"serverIp":"203.0.113.1","ip":"203.0.113.2","operator":"nihao","elapsedTime":"3000","network":"1","dataTime":"11111111"}
	 */
	public static JSONObject networkInfoToJson(NetworkInfo networkInfo) {
		// Returns the JSONObject rather than text so that systemInfoToJson can add it to its
		// array.
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("serverIp", networkInfo.getServerIp());
		} catch (JSONException e1) {
			e1.printStackTrace();
			MLog.d("JsonUtil", "serverIp:"+e1.getMessage());
		}
		try {
			jsonObject.put("ip", networkInfo.getIp());
		} catch (JSONException e1) {
			e1.printStackTrace();
			MLog.d("JsonUtil", "ip:"+e1.getMessage());
		}
		try {
			jsonObject.put("operator", networkInfo.getOperator());
		} catch (JSONException e1) {
			e1.printStackTrace();
			MLog.d("JsonUtil", "operator:"+e1.getMessage());
		}
		try {
			jsonObject.put("elapsedTime", networkInfo.getElapsedTime());
		} catch (JSONException e1) {
			e1.printStackTrace();
			MLog.d("JsonUtil", "elapsedTime:"+e1.getMessage());
		}
		try {
			jsonObject.put("network", networkInfo.getNetwork());
		} catch (JSONException e1) {
			e1.printStackTrace();
			MLog.d("JsonUtil", "network:"+e1.getMessage());
		}
		try {
			jsonObject.put("dataTime", networkInfo.getDataTime());
		} catch (JSONException e1) {
			e1.printStackTrace();
			MLog.d("JsonUtil", "dataTime:"+e1.getMessage());
		}

		return jsonObject;
	}

	/**
	 * {"position":"1","timestamp":"2323232"}
	 */
	public static Point2Point.PositionEntry parseLocation(String json) {
		Point2Point.PositionEntry entry = new Point2Point.PositionEntry();

		// A string that is not a JSON object throws before either field is set, and both exception
		// kinds are caught, so an entry is always returned.
		try {
			JSONObject jsonObject = new JSONObject(json);

			// A missing or non-numeric "position" throws, which also leaves timestamp unset.
			String  position = jsonObject.getString("position");
			if(position != null) {
				// Byte.valueOf accepts -128 to 127, so "200" throws NumberFormatException and
				// leaves the defaults. The documented example gives position 1 and timestamp
				// 2323232.
				entry.position = Byte.valueOf(position);
			}
			// getString also turns a numeric value into text, so "timestamp":2323232 parses the
			// same as the quoted form.
			String timestamp = jsonObject.getString("timestamp");
			if(timestamp != null) {
				entry.timestamp = Long.valueOf(timestamp);
			}

		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
		}

		return entry;
	}

	/**
	 * Sets or replaces "fenberixId" in data. Null data gives {"fenberixId":...}; data that is not a JSON
	 * object gives "".
	 */
	public static  String addFenberixId(String data, String fenberixId){
		// This one-key object is built first and is returned only when data is null.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("fenberixId", fenberixId);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		if(data == null) {
			return jsonObject.toString();
		}else {
			try {
				JSONObject dataObject = new JSONObject(data);
				// Existing keys in data are kept, and fenberixId overwrites any earlier value.
				dataObject.put("fenberixId", fenberixId);
				return dataObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				return "";
			}
		}
	}

	/**
	 * Returns null only when json is not a JSON object; otherwise returns a DnsResponse holding
	 * whichever of host and ips parsed.
	 */
	public static DnsResponse parseHostIps(String json) {
		DnsResponse dnsResponse = null;
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
			// The response is created only after the text parses as an object, which is why the
			// catch returns null.
			dnsResponse = new DnsResponse();
		} catch (JSONException e) {
			e.printStackTrace();
			MLog.w("JsonUtil", "bad json");
			return dnsResponse;
		}

		try {
			// A missing host is only logged, and ips are still read.
			String host = jsonObject.getString("host");
			dnsResponse.setHost(host);
		} catch (JSONException e) {
			e.printStackTrace();
			MLog.d("JsonUtil", "host:"+e.getMessage());
		}

		try {
			// ips must be an array. A failure partway through the loop skips setIps, so the
			// response gets either all addresses or none.
			JSONArray ips = jsonObject.getJSONArray("ips");
			List<String> ipList = new ArrayList<String>();
			for(int i=0;i< ips.length();i++) {
				ipList.add(ips.getString(i));
			}
			dnsResponse.setIps(ipList);
		} catch (JSONException e) {
			e.printStackTrace();
			MLog.d("JsonUtil", "ips:"+e.getMessage());
		}
		return dnsResponse;
	}
}
