/*
 * Keeps one key-value set in two copies: the app's private SharedPreferences named prefsName, and
 * a second copy that a_10 opens under dirName on external storage. The constructor compares
 * timestamps held in each copy, "t" normally or "t2" when extPreferred is set, copies one whole
 * set over the other, and then may stamp a new "t2" into both. putString and remove write to both
 * editors, which b_5 creates lazily. commit stamps "t" (unless extPreferred), commits both editors
 * and reopens both copies. getString reads the local copy first and falls back to the external
 * one.
 */
package com.ta.utdid2.b.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ta.utdid2.a.a.f;

import java.io.File;
import java.util.Map;

public class c {
  private boolean f_2 = false;
  private String a = "";
  private String b = "";
  private boolean e = false;
  private boolean d = false;
  private boolean c = false;
  private SharedPreferences a_6 = null;
  private b a_7 = null;
  private android.content.SharedPreferences.Editor a_8 = null;
  private b.a_2 a_9 = null;
  private d a_10 = null;
  private Context mContext = null;
  public c(Context context, String dirName, String prefsName, boolean primaryMode, boolean extPreferred){

	this.f_2 = extPreferred;
	this.c = primaryMode;
	this.a = prefsName;
	this.b = dirName;
	this.mContext = context;
	// If context is null the local timestamp stays 0, which looks the same as a timestamp that was
	// never set.
	long lastLocal = 0;
	if (context != null) {
		a_6 = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		lastLocal = a_6.getLong("t", 0);
		}

	long lastExternal = 0;
	String state = null;

	try {
		state = Environment.getExternalStorageState();
	} catch (Exception ex) {
		ex.printStackTrace();
	}

	// e marks writable external storage and d marks readable storage, so a read-only mount sets
	// only d.
	if (f.isEmpty(state)) {
		e = false;
		d = false;
	} else {
		if(state.equals(Environment.MEDIA_MOUNTED)) {
			e = true;
			d = true;
			
		} 
		else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			d = true;
			e = false;
		} else {
			e = false;
			d = false;
		}
	}

	// The external copy is opened only when storage is readable, a context exists and dirName is
	// non-empty; otherwise a_7 stays null and later calls work on the local prefs alone.
	if (( d || e ) && context != null && !f.isEmpty(dirName)) {
		a_10 = a(dirName);
		if (a_10 != null) {
			
			try {
				a_7 = a_10.a(prefsName, Context.MODE_PRIVATE);
				lastExternal = a_7.getLong("t", 0);
				// Here the "t" values decide: the newer side overwrites the older, and equal
				// values copy local to external. Example: local t=200 and external t=100 copy
				// local over external, and a_7 is then reopened so it sees the copied data.
				if (!extPreferred) {
					if (lastLocal > lastExternal) {
						a(a_6, a_7);
						a_7 = a_10.a(prefsName, Context.MODE_PRIVATE);
					} else if(lastLocal<lastExternal) {
						a(a_7, a_6);
						a_6 = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
					} else if (lastLocal == lastExternal) {
						a(a_6, a_7);
						a_7 = a_10.a(prefsName, Context.MODE_PRIVATE);
					}
				} else {
					// In this mode "t2" replaces "t" in both variables, so the final check
					// compares "t2", and a zero counts as unset. When both are set, the copy with
					// the smaller value overwrites the other; when only one is set, that copy
					// wins.
					lastLocal = a_6.getLong("t2", 0);
					lastExternal = a_7.getLong("t2", 0);
					if (lastLocal < lastExternal && lastLocal > 0) {
						a(a_6, a_7);
						a_7 = a_10.a(prefsName, Context.MODE_PRIVATE);
					} else if(lastLocal > lastExternal && lastExternal > 0) {
						a(a_7, a_6);
						a_6 = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
					} else if(lastLocal == 0 && lastExternal > 0) {
						a(a_7, a_6);
						a_6 = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
					} else if (lastExternal == 0 && lastLocal > 0) {
						a(a_6, a_7);
						a_7 = a_10.a(prefsName, Context.MODE_PRIVATE);
					} else if (lastLocal == lastExternal) {
						a(a_6, a_7);
						a_7 = a_10.a(prefsName, Context.MODE_PRIVATE);
					}
				}
			} catch (Exception ex2) {
			}
		}
	}

	// 时间戳不一致或均未设置时，写入新的 t2
	if (lastLocal != lastExternal || (lastLocal == 0 && lastExternal == 0)) {
		long now = System.currentTimeMillis();
		if (!f_2 || (f_2 && lastLocal == 0 && lastExternal == 0)) {
			if (a_6 != null) {
				SharedPreferences.Editor editor = a_6.edit();
				editor.putLong("t2", now);
				editor.commit();
			}

			try {
				if (a_7 != null) {
					b.a_2 externalEditor = a_7.a();
					externalEditor.a("t2", now);
					externalEditor.commit();
				}
			} catch (Exception ex3) {}
		}
	}
	
	
  }

  private d a( String dirName){
	  File file = a_6(dirName);
	  if (file != null) {
		  // Besides returning the new object, this also stores it in a_10, which commit later
		  // reuses to reopen the external copy.
		  return a_10 = new d(file.getAbsolutePath());
	  	}
	return null;
	
	  
  }

  private File a_6( String dirName){
	  File dir = Environment.getExternalStorageDirectory();
	 if (dir != null) {
		// The path is the external storage root, a separator and dirName; the result of mkdirs is
		// not checked, so the File is returned even if the directory could not be created.
		File file = new File(String.format("%s%s%s", dir.getAbsolutePath(), File.separator, dirName));
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}
	 return null;
	
	  
  }

  /**
   * Only String, Integer, Long, Float and Boolean values are copied, so entries of any other type,
   * such as string sets, are not carried over.
   */
  private void a(SharedPreferences pref, b extPref){
	  
	  if (pref == null|| extPref == null){
		  return;
	  }
		b.a_2 editor = extPref.a();
		if (editor == null) {
			return;
		}
		editor.b();
		for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof String) {
				editor.a(key, ( String) value);
			}else if (value instanceof Integer) {
				editor.a(key, ( Integer) value);
			}else if (value instanceof Long){
				editor.a(key, ( Long) value);
			}else if (value instanceof Float){
				editor.a(key, ( Float) value);
			}else if(value instanceof Boolean){
				editor.a(key, ( Boolean) value);
			}
			
		}
		editor.commit();
	
  }

  private void a(b extPref, SharedPreferences pref){
	  if (extPref == null || pref == null) {
			return;
		}
		android.content.SharedPreferences.Editor editor = pref.edit();
		if (editor == null) {
			return;
		}
		// Clearing first means keys that are absent from the external copy disappear from the
		// local one.
		editor.clear();
		for (Map.Entry<String, ?> entry : extPref.getAll().entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof String) {
				editor.putString(key, (String)value);
			}else if (value instanceof Integer) {
				editor.putInt(key, (Integer)value);
			}else if (value instanceof Long){
				editor.putLong(key, (Long)value);
			}else if (value instanceof Float){
				editor.putFloat(key, (Float)value);
			}else if(value instanceof Boolean){
				editor.putBoolean(key, (Boolean)value);
			}
			
		}
		editor.commit();
  }

  /**
   * When a_7.a_6() reports false, pending edits are committed before returning; with no external
   * copy the method returns false.
   */
  private boolean b(){
	  if (a_7 != null) {
			boolean isEquals = a_7.a_6();
			if (!isEquals) {
				commit();
			}
			return isEquals;
		}
		return false;
	  
  }

  /**
   * Each editor is created once and then reused. The external editor is created only when storage
   * was writable at construction time.
   */
  private void b_5(){
	  if (a_8 == null && a_6 != null){
		  a_8 = a_6.edit();
		}
		if ((e && a_9 == null )&& a_7 != null) {
			a_9 = a_7.a();
		}
		
		b();
	  
  }

  public void putString( String key, String value){
	  // Empty keys are ignored, and "t" is refused because the sync logic owns that key.
	  if (f.isEmpty(key) || key.equals("t")){
		  return;
	  }
	  
		b_5();
		if (a_8 != null){
			a_8.putString(key, value);
		  }
		if (a_9 != null) {
			a_9.a(key, value);
		}
	  
  }

  public void remove( String key){
	  
	  if (f.isEmpty(key) || key.equals("t")) {
			return;
		}
		b_5();
		if (a_8 != null) {
			a_8.remove(key);
		}
		if (a_9 != null) {
			a_9.a(key);
		}
  }

  public boolean commit(){
	  boolean flag = true;
	  long now = System.currentTimeMillis();
		if (a_8 != null){ 
		  // In extPreferred mode "t" is never stamped, so the constructor's "t2" comparison is
		  // left undisturbed.
		  if (!f_2 && a_6 != null) {
				a_8.putLong("t", now);
			}
			if (!a_8.commit()) {
				flag = false;
			}
		}
		// The local prefs are reopened after committing so that later reads see the committed
		// values.
		if (a_6 != null && mContext != null) {
			a_6 = mContext.getSharedPreferences(a, Context.MODE_PRIVATE);
		}

		String state = null;
		try {
			state = Environment.getExternalStorageState();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (!f.isEmpty(state)) {
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				if (a_7 != null){
					if (a_9 != null) {
						if (!a_9.commit()) {
							flag = false;
						}
					}
				}else {
					// This handles storage that was missing at construction but is now mounted:
					// the external copy is opened under the stored dirName b and seeded from the
					// local copy, or the reverse when extPreferred is set, before an editor is
					// taken.
					d es = a(b);
					if (es != null) {
						a_7 = es.a(a, Context.MODE_PRIVATE);
						if (!f_2) {
							a(a_6, a_7);
						} else {
							a(a_7, a_6);
						}
						a_9 = a_7.a();
					}
				}
					
			}
			// On a read-only mount, the external copy is reopened only if it was already open.
			if (state.equals(Environment.MEDIA_MOUNTED) || ((state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) && a_7 != null)) {
				try {
					if (a_10 != null) {
						a_7 = a_10.a(a, Context.MODE_PRIVATE);
					}
				} catch (Exception ex) {}
			}
		}
		
		return flag;
	  
  }

  public String getString( String key){
	  b();
	  // An empty local value counts as missing, so a stored "" falls through to the external copy;
	  // "" is returned when neither copy has the key.
	  String value = "";
	  if (a_6 != null){
		  value = a_6.getString(key, "");
		  if (!f.isEmpty(value)) {
				return value;
			}
	  }
	  if (a_7 != null) {
			value = a_7.getString(key, "");
			return value;
		}
	return "";
  }
  
  
}
