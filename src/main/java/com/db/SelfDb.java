/*
 * Keeps a lighting app's saved state in the SQLite file self.db: lights keyed by MAC address,
 * light groups, scenes, music tracks and music groups. Each public method opens the writable
 * database, runs one query or change, and usually closes it again. Groups, scenes and music rows
 * hold their member ids as a comma-separated string rather than in link tables. The id finders
 * (findMaxLightId, getSceneId, getGroupId, getMusicGroupId, getMusicId) take a database the caller
 * has already opened and leave it open, so callers must open it first and close it after their own
 * insert.
 */
package com.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The helper creates the tables on first open; every list reader below reads cursor columns by
 * position, so they depend on the column order written in onCreate.
 */
public class SelfDb extends SQLiteOpenHelper{
	/**
	 * Passed to the SQLiteOpenHelper constructor; raising it makes the framework call onUpgrade on
	 * the next open of an existing file.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "self.db";
	private static final String TABLE_NAME_LIGHT = "light";
	private static final String TABLE_NAME_ADDRESS = "address";
	private static final String LIGHT_ID = "light_id";
	private static final String LIGHT_MAC = "light_mac";
	private static final String LIGHT_TYPE = "light_type";
	private static final String LIGHT_NAME = "light_name";
	private static final String MAC_ADDRESS = "mac_address";
	private static final String TABLE_NAME_GROUP = "lightgroup";
	private static final String GROUP_ID = "group_id";
	private static final String GROUP_NAME = "group_name";
	private static final String GROUP_LIGHTS = "group_lights";
	private static final String TABLE_NAME_SCENE = "scene";
	private static final String SCENE_ID = "scene_id";
	private static final String SCENE_NAME = "scene_name";
	private static final String SCENE_LIGHTS = "scene_lights";
	private static final String TABLE_NAME_MUSIC = "music";
	private static final String MUSIC_ID = "music_id";
	private static final String MUSIC_NAME = "music_name";
	private static final String MUSIC_LIGHTS = "music_lights";
	private static final String MUSIC_PATH = "music_path";
	private static final String TABLE_NAME_MUSIC_GROUP = "musicgroup";
	private static final String MUSIC_GROUP_ID = "music_group_id";
	private static final String MUSIC_GROUP_NAME = "music_group_name";
	private static final String MUSIC_GROUP_LIGHTS = "music_group_lights";
	private static final String MUSIC_GROUP_MUSICS = "music_group_musics";
	
	/**
	 * No CursorFactory is given, so queries return the default SQLite cursors.
	 */
	public SelfDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Runs once, when self.db does not exist yet. The column order here is the order that
	 * getAddedLights, getGroups, getScenes, getMusics and getMusicGroups read by index, so
	 * reordering a column here shifts the values those readers return.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// light_id is set by insertLight as one more than the current highest id, not by SQLite.
		String sql_light = "CREATE TABLE light (light_id INTEGER  primary key,light_mac text,light_type text,light_name text);";
		db.execSQL(sql_light);
		
		// group_lights holds light ids as text such as "3,5,", each id followed by a comma, as
		// built by addGroupLight and deleteGroupLight.
		String sql_group = "CREATE TABLE lightgroup (group_name text,group_id INTEGER  primary key,group_lights text);";
		db.execSQL(sql_group);

		String sql_scene = "CREATE TABLE scene (scene_name text,scene_id INTEGER primary key,scene_lights text);";
		db.execSQL(sql_scene);

		String sql_music = "CREATE TABLE music (music_name text,music_id INTEGER primary key,music_path text,music_lights  text);";
		db.execSQL(sql_music);
		
		String sql_music_group = "CREATE TABLE musicgroup (music_group_name text,music_group_id INTEGER primary key,music_group_musics text,music_group_lights  text);";
		db.execSQL(sql_music_group);
		
		String sql_addr = "CREATE TABLE address (mac_address text  primary key);";
		db.execSQL(sql_addr);

	}
	
	/**
	 * Runs the same CREATE TABLE statements that onCreate runs, on the existing file.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	/**
	 * Removes every row with this MAC and returns true if at least one was deleted.
	 */
	public boolean deleteLight(String light_mac) {
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "light_mac=?";
		String[] values = {light_mac};
		int row = db.delete(TABLE_NAME_LIGHT, whereClause, values);
		return row >0;
	}
	
	/**
	 * Returns the new light id, -1 when the MAC is already stored, or -2 when SQLite rejects the
	 * insert.
	 */
	public int insertLight(String light_name,String light_mac,String light_type) {
	
		// A light with this MAC address is already stored
		SQLiteDatabase db = this.getWritableDatabase();
		if(isLightAdded(db,light_mac)){
			db.close();
			return -1;
		}
		
		// Ids grow from the current maximum and gaps are not reused. With ids 0 and 3 stored the
		// new id is 4; on an empty table findMaxLightId gives -1, so the first light gets 0.
		int maxId = findMaxLightId(db);
		int id =maxId+ 1;
		
		ContentValues cv = new ContentValues();
		cv.put(LIGHT_NAME,light_name);
		cv.put(LIGHT_MAC,light_mac);
		cv.put(LIGHT_TYPE,light_type);
		// Stored as text, but the INTEGER primary key column makes SQLite keep it as an integer.
		cv.put(LIGHT_ID,""+id);
		
		long row = db.insert(TABLE_NAME_LIGHT, null, cv);
		db.close();
		
		return (row<0)?-2:id;
	}
	
	/**
	 * Sorting light_id descending with a limit of "1" yields only the highest id. An empty table
	 * leaves the count at 0, and -1 is returned.
	 */
	public int findMaxLightId(SQLiteDatabase db){
		
		String[] columns = {LIGHT_ID};
		Cursor result = db.query(TABLE_NAME_LIGHT,columns, null, null, null, null, LIGHT_ID+" desc", "1");
		result.moveToFirst();
		int maxid =-1;
		if(result.getCount() == 1){
			maxid = result.getInt(0);
		}
		result.close();
		return maxid;
	}
	
	/**
	 * Only the row count matters here; the light_name column is chosen just to keep the query
	 * small.
	 */
	boolean isLightAdded(SQLiteDatabase db,String light_mac){
		String[] columns = {LIGHT_NAME};
		String[] parms = {light_mac};
		String where = LIGHT_MAC+"=?";
		Cursor result = db.query(TABLE_NAME_LIGHT, columns, where, parms, null, null, null);
		if(result.getCount() > 0)
		{
			result.close();
			return true;
		}
		result.close();
		return false;
	}

	/**
	 * Returns true only when exactly one light has this MAC. The update's own row count is not
	 * checked.
	 */
	public boolean updateLightName(String light_mac,String light_name){
		
		SQLiteDatabase db = this.getWritableDatabase();
		String[] parms = {light_mac};
		String where = LIGHT_MAC+"=?";
		// The seventh argument of query is orderBy, so "1" orders by a constant and does not limit
		// the rows. Two rows with the same MAC therefore give a count of 2 and the rename is
		// skipped.
		Cursor result = db.query(TABLE_NAME_LIGHT, null, where, parms, null, null, "1");
		
		if(result.getCount() == 1)
		{
			ContentValues cv = new ContentValues();
			cv.put(LIGHT_NAME, light_name);
			
			String whereClause = LIGHT_MAC + " = ?";
			String[] whereValue = { light_mac };
			
			db.update(TABLE_NAME_LIGHT, cv,whereClause, whereValue);	
			result.close();
			db.close();
			return true;
		}
		result.close();
		db.close();
		return false;
	}
	
	/**
	 * Same flow as the MAC version, but it matches on light_id.
	 */
	public boolean updateLightName(int light_id,String light_name){
		
		SQLiteDatabase db = this.getWritableDatabase();
		String[] parms = {String.valueOf(light_id)};
		String where = LIGHT_ID+"=?";
		Cursor result = db.query(TABLE_NAME_LIGHT, null, where, parms, null, null, "1");
		
		if(result.getCount() == 1)
		{
			ContentValues cv = new ContentValues();
			cv.put(LIGHT_NAME, light_name);
			
			String whereClause = LIGHT_ID + " = ?";
			String[] whereValue = { Integer.toString(light_id) };
			
			db.update(TABLE_NAME_LIGHT, cv,whereClause, whereValue);	
			result.close();
			db.close();
			return true;
		}
		result.close();
		db.close();
		return false;
	}
	/**
	 * Builds one map per light, keyed by the column-name constants. An empty table gives an empty
	 * list, because the loop runs count times.
	 */
	public List<Map<String, Object>> getAddedLights() {
		
		List<Map<String, Object>> list = new  ArrayList<Map<String, Object>>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor result = db.query(TABLE_NAME_LIGHT, null,null, null, null, null, null);
		result.moveToFirst();
		int count = result.getCount();
		for(int i =0;i<count;++i)
		{
			Map<String, Object> map = new  HashMap<String, Object>();
			// Indexes 0 to 3 follow the CREATE TABLE order: id, mac, type, name.
			map.put(LIGHT_ID, result.getInt(0));
			map.put(LIGHT_MAC, result.getString(1));
			map.put(LIGHT_TYPE, result.getString(2));
			map.put(LIGHT_NAME, result.getString(3));
			list.add(map);	
			result.moveToNext();
		}
		result.close();
		db.close();
		return list;
	}
	
	/**
	 * Scene columns come back as name, id, lights, so the id is read from index 1.
	 */
	public List<Map<String, Object>> getScenes() {
		
		List<Map<String, Object>> list = new  ArrayList<Map<String, Object>>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor result = db.query(TABLE_NAME_SCENE, null,null, null, null, null, null);
		result.moveToFirst();
		int count = result.getCount();
		for(int i =0;i<count;++i)
		{
			Map<String, Object> map = new  HashMap<String, Object>();
			map.put(SCENE_NAME, result.getString(0));
			map.put(SCENE_ID, result.getInt(1));
			map.put(SCENE_LIGHTS, result.getString(2));
			list.add(map);
			result.moveToNext();
		}
		result.close();
		db.close();
		return list;
	}
	
	/**
	 * Returns the new scene id, or -1 when all sixteen ids are taken or the insert fails.
	 */
	public int addScene(String scene_name) {
		int id = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// A full table of ids 0 to 15 makes getSceneId return -1, and nothing is inserted.
		int cid = getSceneId(db);
		if(cid == -1){
			db.close();
			return id;
		}
		cv.put(SCENE_NAME, scene_name);
		// scene_lights is left out, so a new scene starts with a null light list until
		// updateSceneLight sets it.
		cv.put(SCENE_ID, ""+cid);
		long row = db.insert(TABLE_NAME_SCENE, null, cv);
		db.close();
		
		// SQLite's insert returns -1 on failure, and the stored id is returned only on success.
		return (row>=0)?cid:id;
	}
	
	/**
	 * Returns true if a row with this id was removed; that id becomes free for the next addScene.
	 */
	public boolean deleteScene(int scene_id) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = SCENE_ID+"=?";
		String[] values = {""+scene_id};
		int row = db.delete(TABLE_NAME_SCENE, whereClause, values);
		return row >=1;
	}
	
	// Lowest unused scene id below 16, or -1 if all are taken
	public int getSceneId(SQLiteDatabase db){
	    int id =-1;
		String[] columns = {SCENE_ID};
		// Every id is loaded into a list. The descending order does not affect the result, because
		// the scan below tests membership.
		Cursor result = db.query(TABLE_NAME_SCENE, columns,null, null, null, null, SCENE_ID+" desc", null);
		result.moveToFirst();
		int count = result.getCount();
		List<Integer> list = new ArrayList<Integer>();
		for(int i =0;i<count;++i)
		{
	        list.add(result.getInt(0));
			result.moveToNext();
		}
		// Example: stored ids 0, 1 and 3 give 2. Only ids 0 to 15 are tried, which is what caps
		// scenes at sixteen.
		for(int i =0;i<16;++i)
		{
			if(!list.contains(i)){
				id = i;
				break;
			}
		}
		result.close();
	    return id;
	}
	
	/**
	 * Replaces the whole scene_lights string with light_ids; the string's format is left to the
	 * caller.
	 */
	public boolean updateSceneLight(int scene_id,String light_ids){
		
		SQLiteDatabase db = this.getWritableDatabase();
		String[] parms = {String.valueOf(scene_id)};
		String where = SCENE_ID+"=?";
		Cursor result = db.query(TABLE_NAME_SCENE, null, where, parms, null, null, "1");
		
		if(result.getCount() == 1)
		{
			ContentValues cv = new ContentValues();
			cv.put(SCENE_LIGHTS, light_ids);
			
			String whereClause = SCENE_ID + " = ?";
			String[] whereValue = { Integer.toString(scene_id) };
			
			db.update(TABLE_NAME_SCENE, cv,whereClause, whereValue);
			result.close();
			db.close();
			return true;
		}
		result.close();
		db.close();
		return false;
	}
	
	/**
	 * Group columns are read as name, id, lights, following the CREATE TABLE order.
	 */
	public List<Map<String, Object>> getGroups() {
		
		List<Map<String, Object>> list = new  ArrayList<Map<String, Object>>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor result = db.query(TABLE_NAME_GROUP, null,null, null, null, null, null);
		result.moveToFirst();
		int count = result.getCount();
		for(int i =0;i<count;++i)
		{
			Map<String, Object> map = new  HashMap<String, Object>();
			map.put(GROUP_NAME, result.getString(0));
			map.put(GROUP_ID, result.getInt(1));
			map.put(GROUP_LIGHTS, result.getString(2));
			list.add(map);
			result.moveToNext();
		}
		result.close();
		db.close();
		return list;
	}
	
	/**
	 * Unlike addScene there is no cap, because getGroupId always finds a free id.
	 */
	public int addGroup(String group_name) {
		int id = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(GROUP_NAME, group_name);
		// The id is chosen before the insert on the same open database, and getGroupId does not
		// close that database.
		int cid = getGroupId(db);
		cv.put(GROUP_ID, cid);
		long row = db.insert(TABLE_NAME_GROUP, null, cv);
		db.close();
		
		return (row>=0)?cid:id;
	
	}
	
	public boolean deleteGroup(int group_id) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = GROUP_ID+"=?";
		String[] values = {""+group_id};
		int row = db.delete(TABLE_NAME_GROUP, whereClause, values);
		return row >=1;
	}
	
	// Lowest unused group id
	public int getGroupId(SQLiteDatabase db){
	    int id =0;
	    
		String[] columns = {GROUP_ID};
		Cursor result = db.query(TABLE_NAME_GROUP, columns,null, null, null, null, GROUP_ID+" desc", null);
		result.moveToFirst();
		int count = result.getCount();
		List<Integer> list = new ArrayList<Integer>();
		for(int i =0;i<count;++i)
		{
	        list.add(result.getInt(0));
			result.moveToNext();
		}
		// The loop has no bound but always ends: n stored ids leave at least one value in 0 to n
		// free. Example: ids 0, 1 and 2 give 3. Each contains call scans the list, so the cost
		// grows with the square of the group count.
		for(int i =0;;++i)
		{
			if(!list.contains(i)){
				id = i;
				break;
			}
		}
		result.close();
		
	    return id;
	}
	
	/**
	 * Adds light_id to the group's list only if it is not already there. Returns true only when
	 * the list was written; a missing group or an id already present gives false.
	 */
	public boolean addGroupLight(int group_id,int light_id){
		
		SQLiteDatabase db = this.getWritableDatabase();
		String[] columns = {GROUP_LIGHTS};
		String[] parms = {String.valueOf(group_id)};
		String where = GROUP_ID+"=?";
		Cursor result = db.query(TABLE_NAME_GROUP, columns, where, parms, null, null, "1");
		
		if(result.getCount() == 1)
		{
			result.moveToFirst();
			String group_lights = result.getString(0);
			if(group_lights == null)
				group_lights = "";
			// split drops trailing empty strings, so "3,5," becomes ["3","5"]. A null or empty
			// column becomes [""], which matches no id.
			String[] gs = group_lights.split(",");
			boolean isin = false;
			for(String g :gs){
				if(g!=null && g.trim().equals(String.valueOf(light_id))){
					isin = true;
					break;
				}
			}
			result.close();
			if(!isin){
				// Appends in the comma-terminated form: "3,5," plus light 7 gives "3,5,7,". The
				// append assumes the stored text already ends with a comma or is empty.
				group_lights =group_lights+light_id+",";
				ContentValues cv = new ContentValues();
				cv.put(GROUP_LIGHTS, group_lights);
				
				String whereClause = GROUP_ID + " = ?";
				String[] whereValue = { Integer.toString(group_id) };
				
				db.update(TABLE_NAME_GROUP, cv,whereClause, whereValue);	
				db.close();
				return true;
			}
		}else
			result.close();
		db.close();
		return false;
	}
	
	/**
	 * Rebuilds the list without light_id and writes it only if the id was found, so removing an id
	 * that is not there leaves the row untouched and returns false.
	 */
	public boolean deleteGroupLight(int group_id,int light_id){
		
		SQLiteDatabase db = this.getWritableDatabase();
		String[] columns = {GROUP_LIGHTS};
		String[] parms = {String.valueOf(group_id)};
		String where = GROUP_ID+"=?";
		Cursor result = db.query(TABLE_NAME_GROUP, columns, where, parms, null, null, "1");
		
		if(result.getCount() == 1)
		{
			result.moveToFirst();
			String group_lights = result.getString(0);
			if(group_lights == null)
				group_lights = "";
			String[] gs = group_lights.split(",");
			boolean isin = false;
			// Every kept entry is written back followed by a comma, and every copy of light_id is
			// dropped. Example: "3,5,7," without 5 gives "3,7,".
			group_lights = "";
			for(String g :gs){
				if(g!=null && g.trim().equals(String.valueOf(light_id)))
					isin = true;
				else
					group_lights+=g+",";
			}
			result.close();
			if(isin){
				ContentValues cv = new ContentValues();
				cv.put(GROUP_LIGHTS, group_lights);
				
				String whereClause = GROUP_ID + " = ?";
				String[] whereValue = { Integer.toString(group_id) };
				
				db.update(TABLE_NAME_GROUP, cv,whereClause, whereValue);	
				db.close();
				return true;
			}
		}else
			result.close();
		db.close();
		return false;
	}
	
	/**
	 * Overwrites group_lights with light_ids as given. Callers should use the comma-terminated
	 * form if addGroupLight will later append to it.
	 */
	public boolean updateGroupLight(int group_id,String light_ids){
		
		SQLiteDatabase db = this.getWritableDatabase();
		String[] parms = {String.valueOf(group_id)};
		String where = GROUP_ID+"=?";
		Cursor result = db.query(TABLE_NAME_GROUP, null, where, parms, null, null, "1");
		
		if(result.getCount() == 1)
		{
			ContentValues cv = new ContentValues();
			cv.put(GROUP_LIGHTS, light_ids);
			
			String whereClause = GROUP_ID + " = ?";
			String[] whereValue = { Integer.toString(group_id) };
			
			db.update(TABLE_NAME_GROUP, cv,whereClause, whereValue);	
			result.close();
			db.close();
			return true;
		}
		result.close();
		db.close();
		return false;
	}
	
	/**
	 * Inserts a group with an id chosen by the caller, bypassing getGroupId. It returns false when
	 * a row with that id already exists or the insert fails.
	 */
	public boolean insertGroupLight(int group_id,String group_name,String light_ids){
		
		SQLiteDatabase db = this.getWritableDatabase();
		String[] parms = {String.valueOf(group_id)};
		String where = GROUP_ID+"=?";
		Cursor result = db.query(TABLE_NAME_GROUP, null, where, parms, null, null, "1");
		
		// Any count other than one, including zero, leads to the insert. If the id is already
		// present, the primary key makes the insert fail and false is returned.
		if(result.getCount() != 1)
		{
			result.close();
			ContentValues cv = new ContentValues();
			cv.put(GROUP_ID, group_id);	
			cv.put(GROUP_NAME, group_name);
			cv.put(GROUP_LIGHTS, light_ids);
			long row = db.insert(TABLE_NAME_GROUP, null, cv);	
			if(row >= 0)
			{
				db.close();
				return true;
			}
		}else
			result.close();
		db.close();
		return false;
	}
	
	/**
	 * Stores both id lists as given and returns the new id, or -1 if the insert fails.
	 */
	public int addMusicGroup(String music_group_name,String music_group_musics,String music_group_lights) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(MUSIC_GROUP_NAME, music_group_name);
		cv.put(MUSIC_GROUP_MUSICS, music_group_musics);
		cv.put(MUSIC_GROUP_LIGHTS, music_group_lights);
		// The lowest free id is taken, so deleted music group ids are reused.
		int id = getMusicGroupId(db);
		cv.put(MUSIC_GROUP_ID, id);
		long row = db.insert(TABLE_NAME_MUSIC_GROUP, null, cv);
		db.close();
		return (row>=0)?id:-1;
	}
	
	/**
	 * Returns true when at least one row with this id was removed.
	 */
	public boolean deleteMusicGroup(int music_group_id){

		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = MUSIC_GROUP_ID+"=?";
		String[] values = {""+music_group_id};
		int row = db.delete(TABLE_NAME_MUSIC_GROUP, whereClause, values);
		return row >=1;
	}
	
	/**
	 * Music group columns come back as name, id, musics, lights, and the readers use those
	 * positions.
	 */
	public List<Map<String, Object>> getMusicGroups() {
		List<Map<String, Object>> list = new  ArrayList<Map<String, Object>>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor result = db.query(TABLE_NAME_MUSIC_GROUP, null,null, null, null, null, null);
		result.moveToFirst();
		int count = result.getCount();
		for(int i =0;i<count;++i)
		{
			Map<String, Object> map = new  HashMap<String, Object>();
			map.put(MUSIC_GROUP_NAME, result.getString(0));
			map.put(MUSIC_GROUP_ID, result.getInt(1));
			map.put(MUSIC_GROUP_MUSICS, result.getString(2));
			map.put(MUSIC_GROUP_LIGHTS, result.getString(3));
			list.add(map);
			result.moveToNext();
		}
		result.close();
		db.close();
		return list;
	}
	
	// Lowest unused music group id
	public int getMusicGroupId(SQLiteDatabase db){
	    int id =0;
	    
		String[] columns = {MUSIC_GROUP_ID};
		Cursor result = db.query(TABLE_NAME_MUSIC_GROUP, columns,null, null, null, null, MUSIC_GROUP_ID+" desc", null);
		result.moveToFirst();
		int count = result.getCount();
		List<Integer> list = new ArrayList<Integer>();
		for(int i =0;i<count;++i)
		{
	        list.add(result.getInt(0));
			result.moveToNext();
		}
		// Ends after at most count+1 steps, just as in getGroupId.
		for(int i =0;;++i)
		{
			if(!list.contains(i)){
				id = i;
				break;
			}
		}
		result.close();
		
	    return id;
	}
	
	/**
	 * Music columns are read as name, id, path, lights, so music_path sits at index 2 even though
	 * it was declared before music_lights.
	 */
	public List<Map<String, Object>> getMusics() {
		
		List<Map<String, Object>> list = new  ArrayList<Map<String, Object>>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor result = db.query(TABLE_NAME_MUSIC, null,null, null, null, null, null);
		result.moveToFirst();
		int count = result.getCount();
		for(int i =0;i<count;++i)
		{
			Map<String, Object> map = new  HashMap<String, Object>();
			map.put(MUSIC_NAME, result.getString(0));
			map.put(MUSIC_ID, result.getInt(1));
			map.put(MUSIC_PATH, result.getString(2));
			map.put(MUSIC_LIGHTS, result.getString(3));
			list.add(map);
			result.moveToNext();
		}
		result.close();
		db.close();
		return list;
	}
	
	/**
	 * music_lights starts null; updateMusicLight fills it in later.
	 */
	public int addMusic(String music_name,String music_path) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(MUSIC_NAME, music_name);
		cv.put(MUSIC_PATH, music_path);
		// Reuses the lowest free id. After the track with id 2 is deleted, the next addMusic gets
		// 2 again.
		int id = getMusicId(db);
		cv.put(MUSIC_ID, id);
		long row = db.insert(TABLE_NAME_MUSIC, null, cv);
		db.close();
		return (row>=0)?id:-1;
	}
	
	/**
	 * Returns true when at least one row with this id was removed.
	 */
	public boolean deleteMusic(int music_id){
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = MUSIC_ID+"=?";
		String[] values = {""+music_id};
		int row = db.delete(TABLE_NAME_MUSIC, whereClause, values);
		return row >=1;
	}
	
	// Lowest unused music id
	public int getMusicId(SQLiteDatabase db){
	    int id =0;
	    
		String[] columns = {MUSIC_ID};
		Cursor result = db.query(TABLE_NAME_MUSIC, columns,null, null, null, null, MUSIC_ID+" desc", null);
		result.moveToFirst();
		int count = result.getCount();
		List<Integer> list = new ArrayList<Integer>();
		for(int i =0;i<count;++i)
		{
	        list.add(result.getInt(0));
			result.moveToNext();
		}
		// The loop ends after at most count+1 steps, as in getGroupId.
		for(int i =0;;++i)
		{
			if(!list.contains(i)){
				id = i;
				break;
			}
		}
		result.close();
		
	    return id;
	}
	
	/**
	 * Replaces only music_group_lights. As in the other updates, "1" is the orderBy argument, so
	 * the update runs only when exactly one row has the id.
	 */
	public boolean updateMusicGroupLights(int music_group_id, String light_ids){
		SQLiteDatabase db = this.getWritableDatabase();
		String[] parms = {String.valueOf(music_group_id)};
		String where = MUSIC_GROUP_ID+"=?";
		Cursor result = db.query(TABLE_NAME_MUSIC_GROUP, null, where, parms, null, null, "1");
		if(result.getCount() == 1){
			ContentValues cv = new ContentValues();
			cv.put(MUSIC_GROUP_LIGHTS, light_ids);
			String whereClause = MUSIC_GROUP_ID + " = ?";
			String[] whereValue = { Integer.toString(music_group_id) };
			db.update(TABLE_NAME_MUSIC_GROUP, cv,whereClause, whereValue);
			result.close();
			db.close();
			return true;
		}
		result.close();
		db.close();
		return false;
	}
	
	/**
	 * Replaces only music_group_musics, under the same exactly-one-row check.
	 */
	public boolean updateMusicGroupMusics(int music_group_id, String music_ids) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] parms = {String.valueOf(music_group_id)};
		String where = MUSIC_GROUP_ID+"=?";
		Cursor result = db.query(TABLE_NAME_MUSIC_GROUP, null, where, parms, null, null, "1");
		if(result.getCount() == 1){
			ContentValues cv = new ContentValues();
			cv.put(MUSIC_GROUP_MUSICS, music_ids);
			String whereClause = MUSIC_GROUP_ID + " = ?";
			String[] whereValue = { Integer.toString(music_group_id) };
			db.update(TABLE_NAME_MUSIC_GROUP, cv,whereClause, whereValue);
			result.close();
			db.close();
			return true;
		}
		result.close();
		db.close();
		return false;
	}
	
	/**
	 * Writes both lists in a single update, so neither is left changed without the other.
	 */
	public boolean updateMusicGroup(int music_group_id,String light_ids,String music_ids) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] parms = {String.valueOf(music_group_id)};
		String where = MUSIC_GROUP_ID+"=?";
		Cursor result = db.query(TABLE_NAME_MUSIC_GROUP, null, where, parms, null, null, "1");
		if(result.getCount() == 1){
			ContentValues cv = new ContentValues();
			cv.put(MUSIC_GROUP_MUSICS, music_ids);
			cv.put(MUSIC_GROUP_LIGHTS, light_ids);
			String whereClause = MUSIC_GROUP_ID + " = ?";
			String[] whereValue = { Integer.toString(music_group_id) };
			db.update(TABLE_NAME_MUSIC_GROUP, cv,whereClause, whereValue);
			result.close();
			db.close();
			return true;
		}
		result.close();
		db.close();
		return false;
	}
	
	/**
	 * Replaces the light list of one track; a missing id returns false without any write.
	 */
	public boolean updateMusicLight(int music_id,String light_ids) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] parms = {String.valueOf(music_id)};
		String where = MUSIC_ID+"=?";
		Cursor result = db.query(TABLE_NAME_MUSIC, null, where, parms, null, null, "1");
		if(result.getCount() == 1){
			ContentValues cv = new ContentValues();
			cv.put(MUSIC_LIGHTS, light_ids);
			String whereClause = MUSIC_ID + " = ?";
			String[] whereValue = { Integer.toString(music_id) };
			db.update(TABLE_NAME_MUSIC, cv,whereClause, whereValue);
			result.close();
			db.close();
			return true;
		}
		result.close();
		db.close();
		return false;
	}
}
