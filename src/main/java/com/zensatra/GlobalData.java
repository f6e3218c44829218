/*
 * Holds the app's in-memory copy of lights, groups, scenes, music groups and music tracks as
 * static lists of string-keyed maps, and keeps that copy in step with the SelfDb database. Each
 * add, delete or update writes to the database first and changes the cached map only when that
 * write succeeds. Adds and renames then re-sort lights, groups, scenes and music groups by the
 * first letter of their names. Changes to those four lists raise the matching refresh flag.
 * Deleting a light also strips its id from every group, scene and music group list, writing each
 * change back through the update methods. Alongside this the class sizes and shows info and
 * progress dialogs from screen metrics, and derives a four-byte binding address from the Wi-Fi MAC
 * address.
 */
package com.zensatra;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixreno.PinYin;
import com.db.SelfDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalData extends Application{

	/**
	 * Each list holds one map per record, keyed by names such as light_mac, light_id and
	 * light_name. The read methods replace these references wholesale, so a list obtained earlier
	 * from a getter stops reflecting later reloads.
	 */
	public static List<Map<String, Object>> curLightState = new ArrayList<Map<String, Object>>();
	public static List<Map<String, Object>> curGroupInfo = new ArrayList<Map<String, Object>>();
	public static List<Map<String, Object>> curSceneInfo = new ArrayList<Map<String, Object>>();
	public static List<Map<String, Object>> curMusicInfo = new ArrayList<Map<String, Object>>();
	public static List<Map<String, Object>> curMusicGroupInfo = new ArrayList<Map<String, Object>>();
	
	/**
	 * Each is set true by a successful change to the matching cache. Nothing in this class sets
	 * them back to false, so clearing them is left to the code that reads them.
	 */
	public static boolean isLampGroupsfreshflag = false;
	public static boolean isLampsfreshflag = false;
	public static boolean isMusicsfreshflag = false;
	public static boolean isMusicGroupsfreshflag = false;
	/**
	 * Music group changes set both this flag and isMusicGroupsfreshflag, so each of the two can be
	 * cleared independently by its own reader.
	 */
	public static boolean isMainMusicGroupsfreshflag = false;
	public static boolean isScenesfreshflag = false;

	public static boolean isNeedConnectAll = false;//是否需要连接到底层去

	/**
	 * Only the most recent dialog of each kind is referenced, so a dismiss call closes only the
	 * last one created.
	 */
	Dialog infodialog;
	ProgressDialog m_pDialog1;
	ProgressDialog m_pDialog;
	
	public static boolean isbindflag=false;
	public static int PAGE_MAIN=0;
	public static int PAGE_SEARCH=1;
	/**
	 * curPage holds one of the PAGE_ values and starts on PAGE_MAIN.
	 */
	public static int curPage = PAGE_MAIN;
	
	public static String MacAddress;
	/**
	 * Holds one byte per octet, taken in the same order as the MAC string.
	 */
	public static byte[] BindingAddr;//绑定地址，取本机MAC地址的后四个字节。

	/**
	 * Caches display metrics in the fields below using integer arithmetic. showInfoDialog reads
	 * screenWidthDip and densityDPI, so those fields hold zero until this method runs. Example:
	 * 480 px wide at 240 dpi gives screenWidthDip = 480*160/240 = 320.
	 */
	void getScreenParas() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		density = dm.density; // 屏幕密度（0.75 / 1.0 / 1.5）
		densityDPI = dm.densityDpi; // 屏幕密度dpi（120 / 160 / 240）
		screenWidthPixs = dm.widthPixels; // 屏幕宽（像素，如：480px）
		screenHeightPixs = dm.heightPixels; // 屏幕高（像素，如：800px）
		screenWidthDip = screenWidthPixs * 160 / densityDPI; // 屏幕宽（dip，如：320dip）
		screenHeightDip = screenHeightPixs * 160 / densityDPI; // 屏幕高（dip，如：533dip）
		
		// The width in px at 320 dip and 240 dpi is (320-12)*240/640 = 115, with 115.5 truncated.
		// The height keeps a 320:296 ratio, so 115*320/296 = 124.
		interface_pic_width= (screenWidthDip-12) * densityDPI / 640;
		interface_pic_height= interface_pic_width*320/296;
		
	}

	public int densityDPI;
	int screenWidthPixs, screenHeightPixs, screenWidthDip,
			screenHeightDip,interface_pic_width,interface_pic_height;
	float density;
	

	public void showInfoDialog(Context mContext, String info) {
		// A new dialog is built on every call, replacing the reference that dismissInfoDialog
		// uses.
		infodialog = new Dialog(mContext, R.style.dialog1);
		infodialog.setContentView(R.layout.dialog_info);
		TextView tv = (TextView) infodialog.findViewById(R.id.tv);
		tv.setText(info);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.gravity = Gravity.CENTER;
		// Dip is converted back to px with dpi/160. For a 320 dip screen at 240 dpi the width is
		// (320-50)*240/160 = 405 px and the height is 80*240/160 = 120 px.
		lp.width = ((screenWidthDip - 50) * densityDPI) / 160;// 设置宽度（px）
		lp.height = (80 * densityDPI) / 160;
		infodialog.getWindow().setAttributes(lp);
		infodialog.show();
	}

	public void dismissInfoDialog() {
		if (infodialog != null)
			infodialog.dismiss();
	}

	public void showprocess1(Context c) {
		// A dialog is created only when none exists or the previous one is closed, so repeated
		// calls while it is visible do not stack spinners. Unlike showprocess, this method touches
		// views directly, so the caller must already be on the UI thread.
		if (null == m_pDialog1 || !m_pDialog1.isShowing()) {
			m_pDialog1 = new ProgressDialog(c);
			m_pDialog1.setTitle("");
			m_pDialog1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog1.setMessage(c.getString(R.string.progress_waiting));
			m_pDialog1.setIndeterminate(false);
			// Being cancelable lets the user close the dialog with back. isShowing is then false,
			// and the next call builds a new dialog.
			m_pDialog1.setCancelable(true);
			m_pDialog1.show();
		}
	}

	public void dismissprocess1() {
		if (m_pDialog1 != null) {
			m_pDialog1.dismiss();
		}
	}


	public void showprocess(final Context c) {
		((Activity) c).runOnUiThread( new Runnable() {
			@Override
			public void run() {
				if (null == m_pDialog || !m_pDialog.isShowing()) {
					m_pDialog = new ProgressDialog(c);
					m_pDialog.setTitle("");
					m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					m_pDialog.setMessage(c.getString(R.string.progress_waiting));
					m_pDialog.setIndeterminate(false);
					m_pDialog.setCancelable(true);
					m_pDialog.show();
				}
			}
		});
	}

	public void dismissprocess() {
		if (m_pDialog != null) {
			// Unlike showprocess, this call is not posted to the UI thread.
			m_pDialog.dismiss();
		}
	}

	
	/* 得到mac地址，用于获得绑定地址 */
    public void initBindingAddr(Context context){
    	MacAddress = getLocalMacAddress(context);
    	BindingAddr = new byte[4];
    	// With no address (Wi-Fi off since boot) the binding address stays 0, as for the
    	// platform's 02:00:00:00:00:00.
    	if(MacAddress==null)
    		return;
    	// Takes the last four colon-separated octets. For example, "AA:BB:CC:DD:EE:FF" gives CC,
    	// DD, EE and FF, parsed to 0xCC, 0xDD, 0xEE and 0xFF, which Java stores as bytes -52, -35,
    	// -18 and -1. The string must therefore contain at least four tokens.
    	String[] sa=MacAddress.split(":");
    	String[] sb={sa[sa.length-4],sa[sa.length-3],sa[sa.length-2],sa[sa.length-1]};
    	for (int i=0;i<4;i++){
    		String ssb=sb[i];
    		BindingAddr[i]=ConvertStringToHexByte(ssb);
    	}
    	
    }
    
    /**
     * Parses the first two characters of a hex string into one byte, as high digit times 16 plus
     * low digit, with no case sensitivity thanks to toUpperCase. Further characters are ignored,
     * and a character outside 0-9/A-F adds nothing. The input needs at least two characters.
     * Example: "c8" becomes "C8", and 12*16 + 8 = 200 is returned as byte -56.
     */
    public static byte ConvertStringToHexByte(String StringToConvert)
    {
        char[] CharArray = StringToConvert.toUpperCase().toCharArray();
        char[] Char = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        int Temp = 0;

        loop1:
            for (int i = 0; i <= 1; i++)
            {
                loop2:
                    for (int j = 0; j <= 15; j++)
                    {
                        // For the high digit, setting j to 15 and continuing loop2 ends the inner
                        // scan (j++ makes it 16), so the loop moves on to i = 1. For the low
                        // digit, continuing loop1 raises i to 2 and ends both loops.
                        if (CharArray[i] == Char[j])
                        {
                            if (i == 1)
                            {
                                Temp = Temp + j;
                                j = 15;
                                continue loop1;
                            }

                            if (i == 0)
                            {
                                Temp = Temp + (j * 16);
                                j = 15;
                                continue loop2;
                            }
                        }
                    }

            }

        return (byte) Temp;
    }
    
    //获取设备的MAC地址
    public String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
        // Reads the address from the current Wi-Fi connection info. The result can be null, which
        // initBindingAddr checks.
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
   }
 
    
    
    
	public void createDemo(Context context) {
		
	}

	/**
	 * Callers receive the shared static list itself, so any edits they make change the cache for
	 * every other user.
	 */
	public List<Map<String, Object>> getCurLightState() {
		if (curLightState == null) {
			curLightState = new ArrayList<Map<String, Object>>();
		}
		return curLightState;
	}

	/**
	 * Trimmed MAC strings are compared, so surrounding spaces on either side do not affect a
	 * match. Every cached map must carry a light_mac value.
	 */
	public boolean isLightAdded(String address) {//由外部的实时mac判断
		for (int i = 0; i < curLightState.size(); i++) {
			if (address.trim().equals(
					curLightState.get(i).get("light_mac").toString().trim()))
				return true;
		}
		return false;
	}

	/**
	 * With duplicate MACs the loop keeps overwriting k, so only the last matching entry is
	 * removed. getLightByMac likewise returns the last match.
	 */
	void removeLightByMac(String light_mac) {
		int k = -1;
		for (int i = 0; i < curLightState.size(); i++) {
			if (light_mac.trim().equals(
					curLightState.get(i).get("light_mac").toString().trim()))
				k = i;
		}
		if (k != -1) {
			curLightState.remove(k);
		}
	}

	public Map<String, Object> getLightByMac(String light_mac) {
		int k = -1;
		for (int i = 0; i < curLightState.size(); i++) {
			if (light_mac.trim().equals(
					curLightState.get(i).get("light_mac").toString().trim()))
				k = i;
		}
		if (k != -1) {
			return curLightState.get(k);
		}
		return null;
	}

	/**
	 * The light_id value must be an Integer, which is unboxed for the == comparison. As in the MAC
	 * lookups, the last match wins.
	 */
	public Map<String, Object> getLightById(int id) {
		int k = -1;
		for (int i = 0; i < curLightState.size(); i++) {
			if (id == ((Integer) curLightState.get(i).get("light_id"))) {
				k = i;
			}
		}
		if (k != -1) {
			return curLightState.get(k);
		}
		return null;
	}

	/**
	 * A negative id from SelfDb.insertLight means failure and leaves the cache untouched. On
	 * success the new map is appended and the list re-sorted, so its final index cannot be
	 * predicted from size().
	 */
	public boolean insertLight(Context context, String light_name,
			String light_mac, String light_type) {
		SelfDb selfdb = new SelfDb(context);

		int id = selfdb.insertLight(light_name, light_mac, light_type);
		if (id >= 0) {// 添加列表
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("light_name", light_name);
			map.put("light_mac", light_mac);
			map.put("light_type", light_type);
			map.put("light_id", id);
			
			curLightState.add(map);
			sortCurLightState();
			isLampsfreshflag = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Bubble sort by the uppercased first character of PinYin.getFirstLetter for each name. Only
	 * that one character is compared, and a swap happens only when it is strictly greater, so
	 * names sharing a first letter keep their relative order. getFirstLetter must return a
	 * non-empty string for every name, because charAt(0) is read. Example: first letters D, A, D
	 * become A, D, D after the first pass.
	 */
	void sortCurLightState() {
		String a, b;
		Map<String, Object> t;
		PinYin pinyin = new PinYin();
		int len = curLightState.size(); // 数组的长度
		// 外循环控制排序的趟数
		for (int i = len - 1; i > 0; --i) {
			// 内循环控制一趟排序的次数
			for (int j = 0; j < i; ++j) {
				a = (String) curLightState.get(j).get("light_name");
				b = (String) curLightState.get(j + 1).get("light_name");

				a = pinyin.getFirstLetter(a).toUpperCase().trim();
				b = pinyin.getFirstLetter(b).toUpperCase().trim();

				// 从小到大排序
				char ca = a.charAt(0);
				char cb = b.charAt(0);
				if (ca > cb) {
					t = curLightState.get(j);
					curLightState.set(j, curLightState.get(j + 1));
					curLightState.set(j + 1, t);
				}
			}
		}
	}

	public boolean deleteLight(Context context, String light_mac) {
		SelfDb selfdb = new SelfDb(context);

		boolean r = selfdb.deleteLight(light_mac);
		// Cache cleanup runs only after the database delete succeeds.
		if (r) {
			// The id must be read from the cached map before removeLightByMac, because after
			// removal the lookup no longer finds the light. Groups, music groups and scenes store
			// the id, not the MAC.
			int id = (((Integer) getLightByMac(light_mac).get("light_id")))
					.intValue();
			removeLightByMac(light_mac);
			removeLightDataFromGroup(context, id);
			removeLightDataFromMusic(context, id);
			removeLightDataFromScene(context, id);
			isLampsfreshflag = true;
		}

		return r;
	}

	/**
	 * For each group whose group_lights list contains the id, the id is dropped and the shortened
	 * list is written through updateGroupLight.
	 */
	void removeLightDataFromGroup(Context context, int id) {
		for (Map<String, Object> map : curGroupInfo) {
			String light_ids = (String) map.get("group_lights");
			List<Integer> list_id = Group.getLightIds(light_ids);
			if (list_id.contains(id)) {
				// Passing an Integer makes this remove by value. Passing the bare int would call
				// remove(int index) and delete whatever sits at that position.
				list_id.remove(Integer.valueOf(id));
				// The comma list is rebuilt with a trailing comma, e.g. ids 3,7,9 minus 7 give
				// "3,9,".
				light_ids = "";
				for (int j : list_id)
					light_ids += j + ",";
				int group_id = (Integer) map.get("group_id");
				// updateGroupLight writes to the database and then puts the new string into this
				// same map. That changes a value but not the structure of curGroupInfo, so the
				// for-each loop can continue.
				updateGroupLight(context, group_id, light_ids);
			}
		}
	}

	/**
	 * Performs the same scrub over scene_lights, writing each changed scene through
	 * updateSceneLight.
	 */
	void removeLightDataFromScene(Context context, int id) {
		for (Map<String, Object> map : curSceneInfo) {
			String light_ids = (String) map.get("scene_lights");
			List<Integer> list_id = Group.getLightIds(light_ids);
			if (list_id.contains(id)) {
				list_id.remove(Integer.valueOf(id));
				light_ids = "";
				for (int j : list_id)
					light_ids += j + ",";
				int scene_id = (Integer) map.get("scene_id");
				updateSceneLight(context, scene_id, light_ids);
			}
		}
	}

	/**
	 * Performs the same scrub over music_group_lights, writing through updateMusicGroupLights.
	 */
	void removeLightDataFromMusic(Context context, int id) {
		for (Map<String, Object> map : curMusicGroupInfo) {
			String light_ids = (String) map.get("music_group_lights");
			List<Integer> list_id = Group.getLightIds(light_ids);
			if (list_id.contains(id)) {
				list_id.remove(Integer.valueOf(id));
				light_ids = "";
				for (int j : list_id)
					light_ids += j + ",";
				int music_group_id = (Integer) map.get("music_group_id");
				updateMusicGroupLights(context, music_group_id, light_ids);
			}
		}
	}

	/**
	 * The database is updated first. The cached name changes only on success, and the list is
	 * re-sorted because the name decides its position. A cached entry for light_mac must exist.
	 */
	public boolean updatelightname(Context context, String light_mac,
			String light_name) {
		SelfDb selfdb = new SelfDb(context);

		boolean r = selfdb.updateLightName(light_mac, light_name);
		if (r) {
			getLightByMac(light_mac).put("light_name", light_name);
			sortCurLightState();
			isLampsfreshflag = true;
		} else
			return false;
		return true;
	}

	/**
	 * Replaces the static list with whatever SelfDb returns and sorts it, so code still holding
	 * the old list keeps the earlier data.
	 */
	public void readLightInfoFromDB(Context context) {
		SelfDb selfdb = new SelfDb(context);
		curLightState = selfdb.getAddedLights();
		sortCurLightState();
	}

	public void readGroupsfromDb(Context context) {
		SelfDb selfdb = new SelfDb(context);
		curGroupInfo = selfdb.getGroups();
		sortCurGroupInfo();
	}

	public List<Map<String, Object>> getGroups() {
		if (curGroupInfo == null) {
			curGroupInfo = new ArrayList<Map<String, Object>>();
		}
		return curGroupInfo;
	}

	/**
	 * Returns the first map whose unboxed group_id matches, or null if there is none.
	 */
	public Map<String, Object> getGroupById(int group_id) {
		for (Map<String, Object> m : curGroupInfo) {
			if ((Integer) m.get("group_id") == group_id) {
				return m;
			}
		}
		return null;
	}

	void sortCurGroupInfo() {
		String a, b;
		Map<String, Object> t;
		PinYin pinyin = new PinYin();
		int len = curGroupInfo.size(); // 数组的长度
		// 外循环控制排序的趟数
		for (int i = len - 1; i > 0; --i) {
			// 内循环控制一趟排序的次数
			for (int j = 0; j < i; ++j) {
				a = (String) curGroupInfo.get(j).get("group_name");
				b = (String) curGroupInfo.get(j + 1).get("group_name");

				a = pinyin.getFirstLetter(a).toUpperCase().trim();
				b = pinyin.getFirstLetter(b).toUpperCase().trim();

				// 从小到大排序
				char ca = a.charAt(0);
				char cb = b.charAt(0);
				if (ca > cb) {
					t = curGroupInfo.get(j);
					curGroupInfo.set(j, curGroupInfo.get(j + 1));
					curGroupInfo.set(j + 1, t);
				}
			}
		}
	}

	/**
	 * Returns the new group id, or -1 when the database insert fails. A new group starts with an
	 * empty group_lights string.
	 */
	public int addGroup(Context context, String group_name) {
		SelfDb selfdb = new SelfDb(context);
		int id = selfdb.addGroup(group_name);
		if (id != -1) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("group_name", group_name);
			map.put("group_id", id);
			map.put("group_lights", "");
			curGroupInfo.add(map);
			sortCurGroupInfo();
			isLampGroupsfreshflag = true;
		} else
			id = -1;
		return id;
	}

	public boolean deleteGroup(Context context, int group_id) {
		SelfDb selfdb = new SelfDb(context);

		// Only the group entry is removed from the cache. Its lights stay in curLightState.
		if (selfdb.deleteGroup(group_id)) {
			curGroupInfo.remove(getGroupById(group_id));
			isLampGroupsfreshflag = true;
		} else
			return false;
		return true;
	}

	/**
	 * The catch also covers getGroupById returning null. In that case the database row has already
	 * been written, but the method reports false.
	 */
	public boolean updateGroupLight(Context context, int group_id, String light_ids) {
		SelfDb selfdb = new SelfDb(context);
		if (selfdb.updateGroupLight(group_id, light_ids)) {
			try {
				getGroupById(group_id).put("group_lights", light_ids);
				isLampGroupsfreshflag = true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else
			return false;
		return true;
	}

	// -----------------------------以上灯部分，以下场景部分
	void sortCurSceneInfo() {
		String a, b;
		Map<String, Object> t;
		PinYin pinyin = new PinYin();
		int len = curSceneInfo.size(); // 数组的长度
		// 外循环控制排序的趟数
		for (int i = len - 1; i > 0; --i) {
			// 内循环控制一趟排序的次数
			for (int j = 0; j < i; ++j) {
				a = (String) curSceneInfo.get(j).get("scene_name");
				b = (String) curSceneInfo.get(j + 1).get("scene_name");

				a = pinyin.getFirstLetter(a).toUpperCase().trim();
				b = pinyin.getFirstLetter(b).toUpperCase().trim();

				// 从小到大排序
				char ca = a.charAt(0);
				char cb = b.charAt(0);
				if (ca > cb) {
					t = curSceneInfo.get(j);
					curSceneInfo.set(j, curSceneInfo.get(j + 1));
					curSceneInfo.set(j + 1, t);
				}
			}
		}
	}

	public void readScenesfromDb(Context context) {
		SelfDb selfdb = new SelfDb(context);
		curSceneInfo = selfdb.getScenes();
		sortCurSceneInfo();
	}

	public List<Map<String, Object>> getScenes() {
		if (curSceneInfo == null) {
			curSceneInfo = new ArrayList<Map<String, Object>>();
		}
		return curSceneInfo;
	}

	public Map<String, Object> getSceneById(int scene_id) {
		for (Map<String, Object> m : curSceneInfo) {
			if ((Integer) m.get("scene_id") == scene_id) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Returns the new scene id, or -1 on failure. A new scene starts with an empty scene_lights
	 * string.
	 */
	public int addScene(Context context, String scene_name) {
		SelfDb selfdb = new SelfDb(context);
		int id = selfdb.addScene(scene_name);
		if (id != -1) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("scene_name", scene_name);
			map.put("scene_id", id);
			map.put("scene_lights", "");
			curSceneInfo.add(map);
			sortCurSceneInfo();
			isScenesfreshflag = true;
		} else
			id = -1;
		return id;
	}

	public boolean deleteScene(Context context, int scene_id) {
		SelfDb selfdb = new SelfDb(context);

		if (selfdb.deleteScene(scene_id)) {
			curSceneInfo.remove(getSceneById(scene_id));
			isScenesfreshflag = true;
		} else
			return false;
		return true;
	}

	/**
	 * Works like updateGroupLight: the database write comes first, then the cached scene_lights
	 * value, and a missing cached scene yields false.
	 */
	public boolean updateSceneLight(Context context, int scene_id, String light_ids) {
		SelfDb selfdb = new SelfDb(context);
		if (selfdb.updateSceneLight(scene_id, light_ids)) {
			try {
				getSceneById(scene_id).put("scene_lights", light_ids);
				isScenesfreshflag = true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else
			return false;
		return true;
	}

	// -----------------以上scene,以下音乐
	void sortCurMusicGroupInfo() {
		String a, b;
		Map<String, Object> t;
		PinYin pinyin = new PinYin();
		int len = curMusicGroupInfo.size(); // 数组的长度
		// 外循环控制排序的趟数
		for (int i = len - 1; i > 0; --i) {
			// 内循环控制一趟排序的次数
			for (int j = 0; j < i; ++j) {
				a = (String) curMusicGroupInfo.get(j).get("music_group_name");
				b = (String) curMusicGroupInfo.get(j + 1).get("music_group_name");

				a = pinyin.getFirstLetter(a).toUpperCase().trim();
				b = pinyin.getFirstLetter(b).toUpperCase().trim();

				// 从小到大排序
				char ca = a.charAt(0);
				char cb = b.charAt(0);
				if (ca > cb) {
					t = curMusicGroupInfo.get(j);
					curMusicGroupInfo.set(j, curMusicGroupInfo.get(j + 1));
					curMusicGroupInfo.set(j + 1, t);
				}
			}
		}
	}

	public void readMusicGroupsfromDb(Context context) {
		SelfDb selfdb = new SelfDb(context);
		curMusicGroupInfo = selfdb.getMusicGroups();
		sortCurMusicGroupInfo();
	}

	public List<Map<String, Object>> getMusicGroups() {
		if (curMusicGroupInfo == null) {
			curMusicGroupInfo = new ArrayList<Map<String, Object>>();
		}
		return curMusicGroupInfo;
	}

	public Map<String, Object> getMusicGroupById(int music_group_id) {
		for (Map<String, Object> m : curMusicGroupInfo) {
			if ((Integer) m.get("music_group_id") == music_group_id) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Unlike addGroup and addScene, this returns only success or failure, not the new id. It
	 * caches the caller's music and light id strings exactly as given.
	 */
	public boolean addMusicGroup(Context context, String music_group_name,
			String music_group_musics, String music_group_lights) {
		SelfDb selfdb = new SelfDb(context);

		int id = selfdb
				.addMusicGroup(music_group_name, music_group_musics, music_group_lights);
		if (id != -1) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("music_group_name", music_group_name);
			map.put("music_group_id", id);
			map.put("music_group_musics", music_group_musics);
			map.put("music_group_lights", music_group_lights);
			curMusicGroupInfo.add(map);
			sortCurMusicGroupInfo();
			isMusicGroupsfreshflag = true;
			isMainMusicGroupsfreshflag = true;
		} else
			return false;
		return true;
	}

	public boolean deleteMusicGroup(Context context, int music_group_id) {
		SelfDb selfdb = new SelfDb(context);

		if (selfdb.deleteMusicGroup(music_group_id)) {
			curMusicGroupInfo.remove(getMusicGroupById(music_group_id));
			isMusicGroupsfreshflag = true;
			isMainMusicGroupsfreshflag = true;
		} else
			return false;
		return true;
	}

	public boolean updateMusicGroupLights(Context context, int music_group_id,
			String light_ids) {
		SelfDb selfdb = new SelfDb(context);
		if (selfdb.updateMusicGroupLights(music_group_id, light_ids)) {
			try {
				// If no cached music group matches, the put throws, the catch returns false, and
				// no refresh flag is raised.
				getMusicGroupById(music_group_id).put("music_group_lights", light_ids);
				Log.w("updateMusicGroupLights", light_ids);
				isMusicGroupsfreshflag = true;
				isMainMusicGroupsfreshflag = true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else
			return false;
		return true;
	}

	public boolean updateMusicGroupMusics(Context context, int music_group_id,
			String music_ids) {
		SelfDb selfdb = new SelfDb(context);
		if (selfdb.updateMusicGroupMusics(music_group_id, music_ids)) {
			try {
				getMusicGroupById(music_group_id).put("music_group_musics", music_ids);
				Log.w("updateMusicGroupMusics", music_ids);
				isMusicGroupsfreshflag = true;
				isMainMusicGroupsfreshflag = true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else
			return false;
		return true;
	}

	public boolean updateMusicGroup(Context context, int music_group_id,
			String light_ids, String music_ids) {
		SelfDb selfdb = new SelfDb(context);
		if (selfdb.updateMusicGroup(music_group_id, light_ids, music_ids)) {
			try {
				// The music group is looked up twice. If it is not cached, the first put throws
				// and neither cached field changes, though the database was already updated.
				getMusicGroupById(music_group_id).put("music_group_musics", music_ids);
				getMusicGroupById(music_group_id).put("music_group_lights",
						light_ids);
				Log.w("updateMusicGroup", music_ids);
				isMusicGroupsfreshflag = true;
				isMainMusicGroupsfreshflag = true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else
			return false;
		return true;
	}

	// ------------------以上musicgroup，以下music
	public void readMusicsfromDb(Context context) {
		SelfDb selfdb = new SelfDb(context);
		curMusicInfo = selfdb.getMusics();
	}

	public List<Map<String, Object>> getMusics() {
		if (curMusicInfo == null)
			curMusicInfo = new ArrayList<Map<String, Object>>();
		return curMusicInfo;
	}

	public Map<String, Object> getMusicById(int music_id) {
		for (Map<String, Object> m : curMusicInfo) {
			if ((Integer) m.get("music_id") == music_id) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Returns the new music id, or -1 on failure. The track is appended unsorted with an empty
	 * music_lights string.
	 */
	public int addMusic(Context context, String music_name, String music_path) {
		SelfDb selfdb = new SelfDb(context);

		int id = selfdb.addMusic(music_name, music_path);
		if (id != -1) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("music_name", music_name);
			map.put("music_id", id);
			map.put("music_path", music_path);
			map.put("music_lights", "");
			curMusicInfo.add(map);
		} else
			return -1;
		return id;
	}

	/**
	 * Only curMusicInfo is changed. The music_group_musics strings cached in curMusicGroupInfo are
	 * left as they are.
	 */
	public boolean deleteMusic(Context context, int music_id) {
		SelfDb selfdb = new SelfDb(context);
		if (selfdb.deleteMusic(music_id)) {
			curMusicInfo.remove(getMusicById(music_id));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * On success the cached music_lights value is replaced. A track missing from the cache makes
	 * the method return false after the database write.
	 */
	public boolean updateMusicLight(Context context, int music_id, String light_ids) {
		SelfDb selfdb = new SelfDb(context);
		if (selfdb.updateMusicLight(music_id, light_ids)) {
			try {
				getMusicById(music_id).put("music_lights", light_ids);
				Log.w("updateMusicLight", light_ids);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else
			return false;
		return true;
	}

	/**
	 * An instance field keyed by String, unlike the static caches above. getLightCons recreates it
	 * only if it has been set to null.
	 */
	Map<String, LightCon> lightCons = new HashMap<String, LightCon>();

	public Map<String, LightCon> getLightCons() {
		if (lightCons == null)
			lightCons = new HashMap<String, LightCon>();
		return lightCons;
	}
}
