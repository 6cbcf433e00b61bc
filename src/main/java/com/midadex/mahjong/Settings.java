package com.midadex.mahjong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * String settings kept in a RecordStore, one record per key and value. They are loaded when the
 * object is made and written back by save.
 */
public class Settings {
	private static final String STORE = "settings";
	private Hashtable values = new Hashtable();

	public Settings() {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			for (int id = 1; id < rs.getNextRecordID(); id++) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
				values.put(in.readUTF(), in.readUTF());
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.err.println("settings not read: " + e);
		}
	}

	/**
	 * Returns null when the key is absent.
	 */
	public String get(String key) {
		return (String) values.get(key);
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	public void save() {
		try {
			RecordStore.deleteRecordStore(STORE);
		} catch (Exception e) {
			// nothing saved yet
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF(key);
				out.writeUTF((String) values.get(key));
				rs.addRecord(bytes.toByteArray(), 0, bytes.size());
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.err.println("settings not saved: " + e);
		}
	}
}
