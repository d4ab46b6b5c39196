/*
 * Shared in-memory cache of chart response strings, keyed by request string, where each entry
 * expires THRESHOLD milliseconds after it was stored. Both storing and reading first sweep out
 * expired entries, so a read never returns stale data.
 */
package com.sollaro.android.crypto.datafetching;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

public class ChartDataCache {

	/**
	 * 3 * 60 * 1000 = 180000 ms, three minutes.
	 */
	private static long THRESHOLD = 3 * 60 * 1000;
	
	private Hashtable<String, ChartData> dataHash = new Hashtable<String, ChartData>();
	
	private static ChartDataCache thisInstance;

	/**
	 * Singleton pattern.
	 */
	private ChartDataCache() {
		super();
	}
	
	public static ChartDataCache getInstance() {
		if(thisInstance == null)
				thisInstance = new ChartDataCache();
		return thisInstance;
	}
	
	public void keepInCache(String retriveDataRequestString, String data) {
		
		clearCache();
		
		if(dataHash.containsKey(retriveDataRequestString))
			dataHash.remove(retriveDataRequestString);
		
		// Storing again under the same key restarts that entry's three-minute lifetime.
		dataHash.put(retriveDataRequestString, new ChartData((new Date()).getTime(), data));
	}
	
	public String getFromCache(String retriveDataRequestString) {
		
		clearCache();
		
		if(dataHash.containsKey(retriveDataRequestString))
			return dataHash.get(retriveDataRequestString).dataString;
		return null;
	}
	
	private synchronized void clearCache() {
		
		Set<String> keySet = dataHash.keySet();
		// Loops over a copy of the keys, so removing entries does not disturb the key set being
		// walked. For example, an entry stored at t is dropped on any call made after t + 180000
		// ms.
		ArrayList<String> keyList = new ArrayList<String>(keySet);
		for(int i=0; i<keyList.size(); i++) {
			String key = keyList.get(i);
			ChartData value = dataHash.get(key);
			if((new Date()).getTime() - value.dateTime > THRESHOLD)
				dataHash.remove(key);
		}
	}
	
	class ChartData {
		
		long dateTime;
		String dataString;
		
		ChartData(long dateTime, String dataString) {
			this.dateTime = dateTime;
			this.dataString = dataString;
		}
	}
}
