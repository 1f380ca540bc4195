/*
 * Holds a serializable list of string-keyed records and hands out either the live list or a copy
 * in which each record is a new HashMap.
 */
package app.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecordHolder implements Serializable {

	public List<Map<String, String>> records;

	public RecordHolder(){
		this.records = new ArrayList<Map<String, String>>();
	}
	
	public int getRecordCount() {
		return this.records.size();
	}

	public List<Map<String, String>> getRecords() {
		return this.records;
	}
	
	public List<Map<String, String>> copyRecords() {
		List<Map<String, String>> cRecords = null;
		if (this.records != null) {
			cRecords = new ArrayList<Map<String, String>>();
			Map<String,String> hMap;
			HashMap<String,String> hh;
			Set<String> keys;
			for (int i = 0; i < this.records.size(); i++) {
				hMap = new HashMap<String, String>();
				// Each record is cast to HashMap, so a record of another Map type makes
				// copyRecords throw ClassCastException. Keys and values are shared; only the list
				// and the maps are new.
				hh = (HashMap<String, String>)this.records.get(i);
				keys = hh.keySet();
				for(String key : keys) {
					hMap.put(key, hh.get(key));
				}
				cRecords.add(hMap);
			}
		}
		return cRecords;
	}
	
	public void addRecord(Map<String, String> rec) {
		this.records.add(rec);
	}
	
	public void removeRecord(int idx) {
		this.records.remove(idx);
	}

	public void setRecords(List<Map<String, String>> records) {
		this.records = records;
	}

}
