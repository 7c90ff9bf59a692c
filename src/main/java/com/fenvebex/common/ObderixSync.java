/*
 * Keeps the app's local SQLite store in step with the remote ObderixApi and turns API results into
 * lists ready to show: chat messages and contacts, public and personal walls, events, places,
 * filters, saved positions, subscriptions and interests. Almost all shared state lives in static
 * CommonBase fields, such as the database helper, MyProfile, ClientSettings, AppSettings and the
 * cached wall lists, so an instance carries only a Context and an optional SyncCallback. Sync runs
 * the complete pass in a fixed order: status dictionary, categories, interests, own profile,
 * messages, delivery state, contacts, client settings, boolean settings and store key. The wall
 * builders merge a cached list with a fresh page and insert banner placeholders every
 * ProximityAdRowInterval items, a value that SyncSettings must have stored first. Most methods
 * catch every exception, log it through CommonBase.DebugLog and return null, an empty result or a
 * default instead of throwing.
 */
package com.fenvebex.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import com.fenvebex.service.AppService;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Apart from the two fields below the instance holds no state. Every query goes through
 * CommonBase.DatabaseHelper.getWritableDatabase() and every remote call through static ObderixApi
 * methods, so several instances see and change the same data. Most methods make blocking calls
 * into ObderixApi and SQLite on the calling thread.
 */
public class ObderixSync {
	
	/**
	 * Runs ObderixApi.FlagProfile for one contact on a background thread. execute must receive the
	 * contact identifier as its first parameter; its toString is sent with the fixed values
	 * "directory" and "0", the same values FlagContacts uses. The result is always false and
	 * onPostExecute does not read it, and a failure is only logged. Because this is a non-static
	 * inner class, each task holds a reference to its ObderixSync.
	 */
	public class AsyncFlagContact extends AsyncTask<Object,Object,Object>{

		@Override
		protected void onPreExecute() {
				
		}

		@Override
		protected Object doInBackground(Object... params) {
			try{
				ObderixApi.FlagProfile(params[0].toString(), "directory", "0");
			}catch(Exception ex){
				CommonBase.DebugLog(null, ex);
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			
		}
		
	}
	
	/**
	 * Receives progress from a sync pass. Sync calls onProgress with 1 after the interests and
	 * with 5 after the profile. SyncMessagesByIdList calls onProgressMessageSync with the total
	 * message count, the number of ids handled so far and the milliseconds since the previous
	 * report. Calls arrive on whatever thread runs the sync.
	 */
	public interface SyncCallback{
		public void onProgress(int percent);
		public void onProgressMessageSync(long total, long count, long timespent);
	}
	
	/**
	 * Only GetPositions reads this, to load the localized label of the synthetic current-position
	 * entry.
	 */
	private Context _Context=null;
	/**
	 * May stay null. Both Update methods check it before calling, so a sync can run without a
	 * listener.
	 */
	private SyncCallback _CurrentCallback=null;
	
	public ObderixSync(Context context){
		_Context=context;
	}
	
	public void SetSyncCallback(SyncCallback callback){
		 _CurrentCallback=callback;
	}
	
	public void UpdateSyncCallback(int percent){
		if(_CurrentCallback!=null) _CurrentCallback.onProgress(percent);
	}
	
	public void UpdateMessageSyncCallback(long total, long count, long timespent){
		if(_CurrentCallback!=null) _CurrentCallback.onProgressMessageSync(total, count, timespent);
	}
	
	/**
	 * Turns a missing map entry into an empty string and anything else into its toString, so each
	 * slot of an execSQL bind array gets a String.
	 */
	private String GetFieldValueOrEmpty(Object fieldvalue){
		if(fieldvalue==null) return "";
		return fieldvalue.toString();
	}
	
	/**
	 * Loads the outbox: at most ten rows with status 'enqueued', oldest created_at first, mapped
	 * into ObderixMessage objects. Media paths are read into byte arrays, so the caller gets
	 * content ready to send. LastMessageReceived is set to now if it was never set. Any exception,
	 * including a failed file read, discards the whole batch and returns null, so null means
	 * failure while an empty list means an empty outbox.
	 */
	public ArrayList<ObderixMessage> GetEnqueuedMessages(){
		ArrayList<ObderixMessage> messages=new ArrayList<ObderixMessage>();
		try{
			if(CommonBase.LastMessageReceived==null) CommonBase.LastMessageReceived=new Date();
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query="SELECT * FROM messages WHERE status = 'enqueued' ORDER BY created_at ASC LIMIT 10;";
			Cursor cursor = db.rawQuery(query, null);
			while(cursor.moveToNext()){
				ObderixMessage m=new ObderixMessage();
				m.City=cursor.getString(cursor.getColumnIndex("city"));
				m.CreatedAt=cursor.getString(cursor.getColumnIndex("created_at"));
				m.Duration=cursor.getString(cursor.getColumnIndex("duration"));
				m.Expiration=cursor.getString(cursor.getColumnIndex("expiration_date"));
				m.GeoLat=cursor.getString(cursor.getColumnIndex("geo_lat"));
				m.GeoLng=cursor.getString(cursor.getColumnIndex("geo_lng"));
				m.City=cursor.getString(cursor.getColumnIndex("city"));
				m.Street=cursor.getString(cursor.getColumnIndex("street"));
				m.Guid=cursor.getString(cursor.getColumnIndex("guid"));
				m.Location=cursor.getString(cursor.getColumnIndex("location"));
				m.MessageType=cursor.getString(cursor.getColumnIndex("message_type"));
				m.RecipientId=cursor.getString(cursor.getColumnIndex("recipient_id"));
				m.SenderId=cursor.getString(cursor.getColumnIndex("sender_id"));
				m.StampId=cursor.getString(cursor.getColumnIndex("stampId"));
				m.Street=cursor.getString(cursor.getColumnIndex("street"));
				m.Text=cursor.getString(cursor.getColumnIndex("textPayload"));
				m.WoizzTypeId=cursor.getString(cursor.getColumnIndex("woizz_type_id"));
				m.RetryCount=cursor.getInt(cursor.getColumnIndex("retrycount"));
				m.CommentForMessage=cursor.getString(cursor.getColumnIndex("commentForMessage"));
				m.AdditionalInfo=cursor.getString(cursor.getColumnIndex("additionalinfo"));
				m.AudioPath=cursor.getString(cursor.getColumnIndex("local_audio"));
				// AudioAmrPath is read from the same local_audio column as AudioPath; no separate
				// column exists for it.
				m.AudioAmrPath=cursor.getString(cursor.getColumnIndex("local_audio"));
				m.VideoPath=cursor.getString(cursor.getColumnIndex("local_video"));
				m.ImagePath=cursor.getString(cursor.getColumnIndex("local_image"));
				// A file is read only when its path is non-null and non-empty. A message without
				// media keeps Audio, Image and Video unset.
				if(m.AudioPath!=null && !m.AudioPath.equals("")) m.Audio=CommonBase.ReadFile(new File(m.AudioPath));
				if(m.ImagePath!=null && !m.ImagePath.equals("")) m.Image=CommonBase.ReadFile(new File(m.ImagePath));
				if(m.VideoPath!=null && !m.VideoPath.equals("")) m.Video=CommonBase.ReadFile(new File(m.VideoPath));
				messages.add(m);
			}
			cursor.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
			// Null signals failure to the caller, as distinct from an empty queue.
			messages=null;
		}
		return messages;
	}
	
	/**
	 * Stores each element of a raw list through SaveMessage; a null list is ignored. Each element
	 * must be a HashMap<String, Object>. Any other type throws a ClassCastException here, with no
	 * catch, and the later elements are not saved.
	 */
	private void SaveMessages(ArrayList messages){
		if(messages!=null){
			for (Object oMsg : messages) {
				HashMap<String, Object> msg=(HashMap<String, Object>)oMsg;
				SaveMessage(msg);
			}
		}
	}
	
	/**
	 * Inserts one message map into the messages table unless a row with the same identifier
	 * already exists. Keys are the column names, and an absent key is stored as an empty string.
	 * identifier and textPayload must be present, because toString is called on them directly;
	 * without them the exception is logged and nothing is stored. LastMessageReceived is stamped
	 * before any other work, so it moves even when the message turns out to be a duplicate.
	 */
	public void SaveMessage(HashMap<String, Object> message){
		try{
			CommonBase.LastMessageReceived=new Date();
			String query="SELECT id FROM messages WHERE identifier = ?;";
			// The 45 column names here, the 45 placeholders below and the 45 bind values must stay
			// in the same order. Adding a column means changing all three together.
			String insert="INSERT INTO messages (";
			insert+="identifier, created_at, duration, geo_lat, geo_lng, location, sender_id, recipient_id, payload, street, ";
			insert+="city, status, poi_id, category_id, is_public, distance, expiration_date, poi_name, topcount, child_id, ";
			insert+="favorite_position, request_message, guid, message_type, woizz_type_id, extended_recipient_type, deliverydate, ";
			insert+="ilike, reported, reportType, publicUser, comment_count, bubblebackgroundid, template_ids, hash, deeplink, ";
			insert+="textPayload, sender_name, justFetched, stampId, local_image, local_audio, local_video, commentForMessage, additionalinfo";
			// created_at goes through SQLite DATETIME, so it is stored in the 'YYYY-MM-DD
			// HH:MM:SS' form that the chat queries compare and sort on. A string SQLite cannot
			// parse is stored as NULL.
			insert+=") VALUES (?, DATETIME(?), ?, ?, ?, ?, ?, ?, ?, ?, ";
			insert+="?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ";
			insert+="?, ?, ?, ?, ?, ?, ?, ";
			insert+="?, ?, ?, ?, ?, ?, ?, ?, ?, ";
			insert+="?, ?, ?, ?, ?, ?, ?, ?, ?);";			
			// An empty identifier marks a message that has no server identifier yet. Such a
			// message skips the duplicate check, so each call with one adds a new row.
			boolean isSendMessage=message.get("identifier").toString().equals("");
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery(query, new String[] { message.get("identifier").toString() });
			// Inserts when the message has no identifier or when the lookup found no row. A row
			// that is found means an earlier sync already saved this message.
			if(isSendMessage || (cursor!=null && !cursor.moveToFirst())){
				db.execSQL(insert,
						new String[] {
					   GetFieldValueOrEmpty(message.get("identifier")),
					   GetFieldValueOrEmpty(message.get("created_at")),
					   GetFieldValueOrEmpty(message.get("duration")),
					   GetFieldValueOrEmpty(message.get("geo_lat")),
					   GetFieldValueOrEmpty(message.get("geo_lng")),
					   GetFieldValueOrEmpty(message.get("location")),
					   GetFieldValueOrEmpty(message.get("sender_id")),
					   GetFieldValueOrEmpty(message.get("recipient_id")),
					   GetFieldValueOrEmpty(message.get("payload")),
					   GetFieldValueOrEmpty(message.get("street")),
					   GetFieldValueOrEmpty(message.get("city")),
					   GetFieldValueOrEmpty(message.get("status")),
					   GetFieldValueOrEmpty(message.get("poi_id")),
					   GetFieldValueOrEmpty(message.get("category_id")),
					   GetFieldValueOrEmpty(message.get("is_public")),
					   GetFieldValueOrEmpty(message.get("distance")),
					   GetFieldValueOrEmpty(message.get("expiration_date")),
					   GetFieldValueOrEmpty(message.get("poi_name")),
					   GetFieldValueOrEmpty(message.get("topcount")),
					   GetFieldValueOrEmpty(message.get("child_id")),
					   GetFieldValueOrEmpty(message.get("favorite_position")),
					   GetFieldValueOrEmpty(message.get("request_message")),
					   GetFieldValueOrEmpty(message.get("guid")),
					   GetFieldValueOrEmpty(message.get("message_type")),
					   GetFieldValueOrEmpty(message.get("woizz_type_id")),
					   GetFieldValueOrEmpty(message.get("extended_recipient_type")),
					   GetFieldValueOrEmpty(message.get("deliverydate")),
					   GetFieldValueOrEmpty(message.get("ilike")),
					   GetFieldValueOrEmpty(message.get("reported")),
					   GetFieldValueOrEmpty(message.get("reportType")),
					   GetFieldValueOrEmpty(message.get("publicUser")),
					   GetFieldValueOrEmpty(message.get("comment_count")),
					   GetFieldValueOrEmpty(message.get("bubblebackgroundid")),
					   GetFieldValueOrEmpty(message.get("template_ids")),
					   GetFieldValueOrEmpty(message.get("hash")),
					   GetFieldValueOrEmpty(message.get("deeplink")),
					   GetFieldValueOrEmpty(message.get("textPayload").toString()),
					   GetFieldValueOrEmpty(message.get("sender_name")),
					   GetFieldValueOrEmpty(message.get("justFetched")),
					   GetFieldValueOrEmpty(message.get("stampId")),
					   GetFieldValueOrEmpty(message.get("local_image")),
					   GetFieldValueOrEmpty(message.get("local_audio")),
					   GetFieldValueOrEmpty(message.get("local_video")),
					   GetFieldValueOrEmpty(message.get("commentForMessage")),
					   GetFieldValueOrEmpty(message.get("additionalinfo"))
				});
				Log.v("ObderixMessaging", "SAVED NEW MESSAGE "+message.get("identifier").toString());
			}else{			
				Log.v("Sync", "Message already exists: "+message.get("identifier").toString());
			}
			cursor.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Stores each element through SavePublicMessage. The same element-type rule as in SaveMessages
	 * applies, and a ClassCastException reaches the caller because this loop has no catch.
	 */
	public void SavePublicMessages(ArrayList messages){
		if(messages!=null){
			for (Object oMsg : messages) {
				HashMap<String, Object> msg=(HashMap<String, Object>)oMsg;
				SavePublicMessage(msg);
			}
		}
	}
	
	/**
	 * Does the same duplicate-checked insert as SaveMessage, but into publicmessages. That table
	 * has no commentForMessage column, so here 44 columns, 44 placeholders and 44 bind values must
	 * stay aligned.
	 */
	public void SavePublicMessage(HashMap<String, Object> message){
		try{
			CommonBase.LastMessageReceived=new Date();
			String query="SELECT id FROM publicmessages WHERE identifier = ?;";
			String insert="INSERT INTO publicmessages (";
			insert+="identifier, created_at, duration, geo_lat, geo_lng, location, sender_id, recipient_id, payload, street, ";
			insert+="city, status, poi_id, category_id, is_public, distance, expiration_date, poi_name, topcount, child_id, ";
			insert+="favorite_position, request_message, guid, message_type, woizz_type_id, extended_recipient_type, deliverydate, ";
			insert+="ilike, reported, reportType, publicUser, comment_count, bubblebackgroundid, template_ids, hash, deeplink, ";
			insert+="textPayload, sender_name, justFetched, stampId, local_image, local_audio, local_video, additionalinfo";
			insert+=") VALUES (?, DATETIME(?), ?, ?, ?, ?, ?, ?, ?, ?, ";
			insert+="?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ";
			insert+="?, ?, ?, ?, ?, ?, ?, ";
			insert+="?, ?, ?, ?, ?, ?, ?, ?, ?, ";
			insert+="?, ?, ?, ?, ?, ?, ?, ?);";
			boolean isSendMessage=message.get("identifier").toString().equals("");
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery(query, new String[] { message.get("identifier").toString() });
			if(isSendMessage || (cursor!=null && !cursor.moveToFirst())){
				db.execSQL(insert,
						new String[] {
					   GetFieldValueOrEmpty(message.get("identifier")),
					   GetFieldValueOrEmpty(message.get("created_at")),
					   GetFieldValueOrEmpty(message.get("duration")),
					   GetFieldValueOrEmpty(message.get("geo_lat")),
					   GetFieldValueOrEmpty(message.get("geo_lng")),
					   GetFieldValueOrEmpty(message.get("location")),
					   GetFieldValueOrEmpty(message.get("sender_id")),
					   GetFieldValueOrEmpty(message.get("recipient_id")),
					   GetFieldValueOrEmpty(message.get("payload")),
					   GetFieldValueOrEmpty(message.get("street")),
					   GetFieldValueOrEmpty(message.get("city")),
					   GetFieldValueOrEmpty(message.get("status")),
					   GetFieldValueOrEmpty(message.get("poi_id")),
					   GetFieldValueOrEmpty(message.get("category_id")),
					   GetFieldValueOrEmpty(message.get("is_public")),
					   GetFieldValueOrEmpty(message.get("distance")),
					   GetFieldValueOrEmpty(message.get("expiration_date")),
					   GetFieldValueOrEmpty(message.get("poi_name")),
					   GetFieldValueOrEmpty(message.get("topcount")),
					   GetFieldValueOrEmpty(message.get("child_id")),
					   GetFieldValueOrEmpty(message.get("favorite_position")),
					   GetFieldValueOrEmpty(message.get("request_message")),
					   GetFieldValueOrEmpty(message.get("guid")),
					   GetFieldValueOrEmpty(message.get("message_type")),
					   GetFieldValueOrEmpty(message.get("woizz_type_id")),
					   GetFieldValueOrEmpty(message.get("extended_recipient_type")),
					   GetFieldValueOrEmpty(message.get("deliverydate")),
					   GetFieldValueOrEmpty(message.get("ilike")),
					   GetFieldValueOrEmpty(message.get("reported")),
					   GetFieldValueOrEmpty(message.get("reportType")),
					   GetFieldValueOrEmpty(message.get("publicUser")),
					   GetFieldValueOrEmpty(message.get("comment_count")),
					   GetFieldValueOrEmpty(message.get("bubblebackgroundid")),
					   GetFieldValueOrEmpty(message.get("template_ids")),
					   GetFieldValueOrEmpty(message.get("hash")),
					   GetFieldValueOrEmpty(message.get("deeplink")),
					   GetFieldValueOrEmpty(message.get("textPayload").toString()),
					   GetFieldValueOrEmpty(message.get("sender_name")),
					   GetFieldValueOrEmpty(message.get("justFetched")),
					   GetFieldValueOrEmpty(message.get("stampId")),
					   GetFieldValueOrEmpty(message.get("local_image")),
					   GetFieldValueOrEmpty(message.get("local_audio")),
					   GetFieldValueOrEmpty(message.get("local_video")),
					   GetFieldValueOrEmpty(message.get("additionalinfo"))
				});
				Log.v("ObderixMessaging", "SAVED NEW PUBLICMESSAGE "+message.get("identifier").toString());
			}else{			
				Log.v("Sync", "Message already exists: "+message.get("identifier").toString());
			}
			if(cursor!=null) cursor.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Fetches one page of public channels and tags each one TYPE_CHANNEL, so list adapters can
	 * tell channels from wall messages. CommonBase.GetLocation(false) must return a map with
	 * geo_lat and geo_lng. If it does not, or if the API call fails or returns null, the method
	 * returns null instead of a list.
	 */
	public ArrayList GetPublicWallChannels(int offset, int limit){
		ArrayList newMessages=new ArrayList();
		 try{
			 SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			 Map location=CommonBase.GetLocation(false);
			 String geo_lat=location.get("geo_lat").toString();
			 String geo_lng=location.get("geo_lng").toString();
			 ArrayList<FenvebexCustomer> customers=ObderixApi.PublicChannels(offset, limit);
			 for (FenvebexCustomer c : customers) {
				 c.WallType=PublicWallTypes.TYPE_CHANNEL;
				 newMessages.add(c);
			 }
		 }catch(Exception ex){
			 CommonBase.DebugLog(null, ex);
			 newMessages=null;
		 }
		return newMessages;
	}
	
	/**
	 * Works like the two-argument version but filters by type. Here a null API result gives an
	 * empty list rather than null.
	 */
	public ArrayList GetPublicWallChannels(String type, int offset, int limit){
		ArrayList newMessages=new ArrayList();
		 try{
			 SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			 Map location=CommonBase.GetLocation(false);
			 String geo_lat=location.get("geo_lat").toString();
			 String geo_lng=location.get("geo_lng").toString();
			 ArrayList<FenvebexCustomer> customers=ObderixApi.PublicChannels(offset, limit, type);
			 if(customers!=null){
				 for (FenvebexCustomer c : customers) {
					 c.WallType=PublicWallTypes.TYPE_CHANNEL;
					 newMessages.add(c);
				 }
			 }
		 }catch(Exception ex){
			 CommonBase.DebugLog(null, ex);
			 newMessages=null;
		 }
		return newMessages;
	}
	
	/**
	 * Loads a page of comments for wall item id, then resolves all sender profiles with a single
	 * ExtendedProfile call and attaches each profile to its comments through Profile. Every
	 * returned comment is tagged TYPE_COMMENT. A comment whose sender has no returned profile
	 * keeps Profile unset, and any failure returns null.
	 */
	public ArrayList<FenvebexMessage> GetPublicWallComments(String id, int limit, String offsetId){
		ArrayList<FenvebexMessage> newMessages=new ArrayList<FenvebexMessage>();
		 try{
			 SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			 Map location=CommonBase.GetLocation(false);
			 String geo_lat=location.get("geo_lat").toString();
			 String geo_lng=location.get("geo_lng").toString();
			 String profilesString="";
			 ArrayList<FenvebexCustomer>profiles=new ArrayList<FenvebexCustomer>();
			 ArrayList<FenvebexMessage>comments=ObderixApi.PublicWallComments(limit, id, offsetId);
			 for (FenvebexMessage msg : comments) {
				 if(!profiles.contains(msg.sender_id))
					 profilesString+=msg.sender_id+",";
				 msg.WallType=PublicWallTypes.TYPE_COMMENT;
				 newMessages.add(msg);
			 }
			 // Drops the trailing separator: senders 12 and 34 give "12,34," and then "12,34".
			 if(profilesString.endsWith(","))
					profilesString=profilesString.substring(0, profilesString.length()-1);
			 profiles=ObderixApi.ExtendedProfile(profilesString);
			 // Matches by comparing sender_id with the profile identifier. If several profiles
			 // matched, the last one in the list would win.
			 for (FenvebexMessage msg : newMessages) {
				 for (FenvebexCustomer p : profiles) {
					 if(msg.sender_id.equals(p.identifier)){
						 msg.Profile=p;
					 }
				}
			}
		 }catch(Exception ex){
			 CommonBase.DebugLog(null, ex);
			 newMessages=null;
		 }
		return newMessages;
	}
	
	/**
	 * Paging builder for my wall. It copies the cached CommonBase.MyWallMessages, appends one API
	 * page, and inserts a HashMap marker holding a type entry when the running count reaches
	 * ProximityAdRowInterval. The result is a raw list that can mix FenvebexMessage items with
	 * such map markers.
	 */
	public ArrayList GetMyWall(boolean reset, int limit, String offsetId){
		ArrayList newMessages=new ArrayList();
		 try{
			 SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			 Map location=CommonBase.GetLocation(false);
			 String geo_lat=location.get("geo_lat").toString();
			 String geo_lng=location.get("geo_lng").toString();
			 if(CommonBase.MyWallMessages!=null) newMessages.addAll(CommonBase.MyWallMessages);
			 int bannerInterval=Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			 int messageCount=0;
			 int bannerCount=0;
			 for (int i = 1; i < newMessages.size(); i++) {
				if(((FenvebexMessage)newMessages.get(i)).WallType==PublicWallTypes.TYPE_BANNER)
					bannerCount++;
				else
					messageCount++;
			 }
			 // Carries the banner spacing over from the cached part. With an interval of 5, and 6
			 // messages and 1 banner counted from index 1 on, the offset is 6 - 5 = 1, so the
			 // first banner follows the fourth new message because 4 + 1 = 5.
			 int bannerOffset=messageCount-(bannerInterval*bannerCount);
			 int counter=0;
			 ArrayList<FenvebexMessage> publicmessages=ObderixApi.MyWallMessages(limit, null, offsetId);
			 for (FenvebexMessage msg : publicmessages) {
				newMessages.add(msg);
				counter++;
				// counter is not reset here, so this variant adds at most one banner per call.
				if(counter+bannerOffset==bannerInterval){
					HashMap<String, Object> banner=new HashMap<String, Object>();
					banner.put("type",7);
					newMessages.add(banner);
				}
			 }
		 }catch(Exception ex){
			 CommonBase.DebugLog(null, ex);
			 newMessages=null;
		 }
		return newMessages;
	}
	
	/**
	 * Follows the same flow as the paging GetMyWall above, applied to
	 * CommonBase.FollowWallMessages and ObderixApi.FollowWallMessages.
	 */
	public ArrayList GetFollowWall(boolean reset, int limit, String offsetId){
		ArrayList newMessages=new ArrayList();
		 try{
			 SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			 Map location=CommonBase.GetLocation(false);
			 String geo_lat=location.get("geo_lat").toString();
			 String geo_lng=location.get("geo_lng").toString();
			 if(CommonBase.FollowWallMessages!=null) newMessages.addAll(CommonBase.FollowWallMessages);
			 int bannerInterval=Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			 int messageCount=0;
			 int bannerCount=0;
			 for (int i = 1; i < newMessages.size(); i++) {
				if(((FenvebexMessage)newMessages.get(i)).WallType==PublicWallTypes.TYPE_BANNER)
					bannerCount++;
				else
					messageCount++;
			 }
			 int bannerOffset=messageCount-(bannerInterval*bannerCount);
			 int counter=0;
			 ArrayList<FenvebexMessage> publicmessages=ObderixApi.FollowWallMessages(limit, null, offsetId);
			 for (FenvebexMessage msg : publicmessages) {
				newMessages.add(msg);
				counter++;
				if(counter+bannerOffset==bannerInterval){
					HashMap<String, Object> banner=new HashMap<String, Object>();
					banner.put("type",7);
					newMessages.add(banner);
				}
			 }
		 }catch(Exception ex){
			 CommonBase.DebugLog(null, ex);
			 newMessages=null;
		 }
		return newMessages;
	}
	
	/**
	 * Paging builder for the local wall. The cached CommonBase.LocalWallMessages are copied only
	 * when offsetId is non-null. Banners are inserted as FenvebexMessage items of TYPE_BANNER, and
	 * the page comes from PublicWallMessages with the "local" selector.
	 */
	public ArrayList<FenvebexMessage> GetLocalWall(boolean reset, int limit, String offsetId){
		ArrayList<FenvebexMessage> newMessages=new ArrayList<FenvebexMessage>();
		 try{
			 SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			 Map location=CommonBase.GetLocation(false);
			 String geo_lat=location.get("geo_lat").toString();
			 String geo_lng=location.get("geo_lng").toString();
			 if (offsetId != null) newMessages.addAll(CommonBase.LocalWallMessages);
			 int bannerInterval=Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			 int messageCount=0;
			 int bannerCount=0;
			 for (int i = 1; i < newMessages.size(); i++) {
				if(newMessages.get(i).WallType==PublicWallTypes.TYPE_BANNER)
					bannerCount++;
				else
					messageCount++;
			 }
			 int bannerOffset=messageCount-(bannerInterval*bannerCount);
			 int counter=0;
			 ArrayList<FenvebexMessage> publicmessages=ObderixApi.PublicWallMessages("local", limit, null, offsetId);
			 for (FenvebexMessage msg : publicmessages) {
				 newMessages.add(msg);
				 counter++;
				 if (counter + bannerOffset == bannerInterval) newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
			 }
		 }catch(Exception ex){
			 CommonBase.DebugLog(null, ex);
			 newMessages=null;
		 }
		return newMessages;
	}
	
	/**
	 * Joins the identifiers of ordinary public-wall entries into a comma-separated string,
	 * skipping banners, new-user blocks and both kinds of recommendation block. It returns null
	 * when any step throws, for example when the cached wall is null.
	 */
	public ArrayList<FenvebexMessage> RefreshPublicWall(){
		ArrayList<FenvebexMessage> newMessages=new ArrayList<FenvebexMessage>();
		 try{
			 SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			 Map location=CommonBase.GetLocation(false);
			 String geo_lat=location.get("geo_lat").toString();
			 String geo_lng=location.get("geo_lng").toString();
			 String refreshIds="";
			 for(FenvebexMessage wm: CommonBase.PublicWallMessages){
				if(wm.WallType!=PublicWallTypes.TYPE_BANNER &&
					wm.WallType!=PublicWallTypes.TYPE_NEWUSERS &&
					wm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_USER &&
					wm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_POI)
					refreshIds+=wm.identifier+",";
			 }
			 if(!refreshIds.equals(""))
				 refreshIds.substring(0, refreshIds.length()-1);
			 
		 }catch(Exception ex){
			 CommonBase.DebugLog(null, ex);
			 newMessages=null;
		 }
		return newMessages;
	}
	
	/**
	 * Builds the public wall in one of three modes. With topId set it rebuilds the list for a
	 * refresh: the two header blocks, a page of newer items, then the cached items with counters
	 * updated from the server. With only offsetId set it appends an older page to a copy of the
	 * whole cache. With neither it starts fresh with the two header blocks and the first page.
	 * Banners go in every ProximityAdRowInterval items when ShowListBanners is on, and a failure
	 * anywhere returns null.
	 */
	public ArrayList<FenvebexMessage> GetPublicWall(String offsetId, String topId, boolean refreshrecommendations){
		ArrayList<FenvebexMessage> newMessages=new ArrayList<FenvebexMessage>();
		 try{
			 SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			 Map location=CommonBase.GetLocation(false);
			 String geo_lat=location.get("geo_lat").toString();
			 String geo_lng=location.get("geo_lng").toString();
			 int bannerInterval=Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			 int bannerOffset=0;
			 if(topId!=null){
				 // The cached header at index 0 is reused only if recommendations are not being
				 // refreshed and it already holds at least 7 profiles with a non-null first slot.
				 // With 6 profiles, or a null first slot, GetNewUsersMessage rebuilds it. The
				 // recommendations header at index 1 follows the same rule with 3 profiles. Both
				 // index reads need the cache to hold at least two entries; otherwise the method
				 // returns null.
				 if(!refreshrecommendations && CommonBase.PublicWallMessages.get(0)!=null && CommonBase.PublicWallMessages.get(0).Profiles!=null && CommonBase.PublicWallMessages.get(0).Profiles.size()>=7 &&  CommonBase.PublicWallMessages.get(0).Profiles.get(0)!=null)
					 newMessages.add(CommonBase.PublicWallMessages.get(0));
				 else
					 newMessages.add(GetNewUsersMessage(CommonBase.PublicWallMessages.get(0)==null ? null : CommonBase.PublicWallMessages.get(0)));
				 if(!refreshrecommendations && CommonBase.PublicWallMessages.get(1)!=null && CommonBase.PublicWallMessages.get(1).Profiles!=null && CommonBase.PublicWallMessages.get(1).Profiles.size()>=3 &&  CommonBase.PublicWallMessages.get(1).Profiles.get(0)!=null)
					  newMessages.add(CommonBase.PublicWallMessages.get(1));
				 else
					 newMessages.add(GetRecommendationsMessage(CommonBase.PublicWallMessages.get(1)==null ? null : CommonBase.PublicWallMessages.get(1)));
			 }else if(offsetId!=null){
				 newMessages.addAll(CommonBase.PublicWallMessages);
				 int messageCount=0;
				 int bannerCount=0;
				 // Counts cached banners and other entries from index 1 on, so the banner rhythm
				 // continues across pages.
				 for (int i = 1; i < newMessages.size(); i++) {
					if(Integer.valueOf(newMessages.get(i).WallType)==PublicWallTypes.TYPE_BANNER)
						bannerCount++;
					else
						messageCount++;
				 }
				 // With an interval of 5, 12 counted entries and 2 banners give 12 - 2 * 5 = 2.
				 // The first new banner then comes after 3 new items, and later ones every 5,
				 // since counter and offset reset after each banner.
				 bannerOffset=messageCount-(bannerInterval*bannerCount);
			 }else{
				 if(!refreshrecommendations && CommonBase.PublicWallMessages.get(0)!=null && CommonBase.PublicWallMessages.get(0).Profiles!=null && CommonBase.PublicWallMessages.get(0).Profiles.size()>=7 &&  CommonBase.PublicWallMessages.get(0).Profiles.get(0)!=null)
					 newMessages.add(CommonBase.PublicWallMessages.get(0));
				 else
					 newMessages.add(GetNewUsersMessage(CommonBase.PublicWallMessages.get(0)));
				 if(!refreshrecommendations && CommonBase.PublicWallMessages.get(1)!=null && CommonBase.PublicWallMessages.get(1).Profiles!=null && CommonBase.PublicWallMessages.get(1).Profiles.size()>=3 &&  CommonBase.PublicWallMessages.get(1).Profiles.get(0)!=null)
					  newMessages.add(CommonBase.PublicWallMessages.get(1));
				 else
					  newMessages.add(GetRecommendationsMessage(CommonBase.PublicWallMessages.get(1)));
			 }
			 int counter=0;
			 // Requests 9 items. The four trailing booleans are what sets the wall methods apart:
			 // the local wall sets the first, my wall the second, the follow wall the third and
			 // highlights the fourth, while this public wall leaves all four false.
			 ArrayList<FenvebexMessage> publicmessages=ObderixApi.PublicWallMessages(9, offsetId, topId, null, false, false, false, false);
			 if(publicmessages!=null){
				 for (Object oMsg : publicmessages) {
					FenvebexMessage msg= (FenvebexMessage)oMsg;
					newMessages.add(msg);
					counter++;
					// A banner goes in only when ShowListBanners is on. Resetting both counter and
					// offset makes later banners fall every interval items.
					if(counter+bannerOffset==bannerInterval && CommonBase.ShowListBanners){
						newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
						counter=0;
						bannerOffset=0;
					}
				 }
			 }
			 // In refresh mode, after the newer items, the cached entries are added again in
			 // order. Their counters and flags are updated from one PublicWallMessagesRefresh
			 // call, and banners are regenerated.
			 if(topId!=null){
				 String refreshIds="";
				 ArrayList<FenvebexMessage> temp=new ArrayList<FenvebexMessage>();
				 for(FenvebexMessage wm: CommonBase.PublicWallMessages){
					 // Cached banners are dropped, because banners are inserted again below by
					 // counting. An entry without an identifier is still kept, but no refresh
					 // result can match it.
					 if(wm.WallType!=PublicWallTypes.TYPE_BANNER){
					 temp.add(wm);
					 if(wm.identifier!=null)
						 refreshIds+=wm.identifier+",";
					 }
				 }
				 if(!refreshIds.equals("")){
					 refreshIds=refreshIds.substring(0, refreshIds.length()-1);
					 counter=0;
					 // Here a null refresh response skips the whole re-add step, so the result
					 // holds only the headers and the newer page.
					 ArrayList<FenvebexRefreshMessage> refreshMessages=ObderixApi.PublicWallMessagesRefresh(refreshIds);
					 if(refreshMessages!=null){
						for (FenvebexMessage tm : temp) {
							boolean added=false;
							boolean deleted=false;
							for (FenvebexRefreshMessage rm : refreshMessages) {
								if(tm.identifier!=null && tm.identifier.equals(rm.identifier)){
									tm.comment_count=rm.comment_count;
									tm.reported=rm.reported;
									tm.reportType=rm.reportType;
									tm.deleted=rm.deleted;
									tm.ifollow=rm.ifollow;
									tm.ilike=rm.ilike;
									tm.topcount=rm.topcount;
									// A server-side deletion marked either "true" or "Y" drops the
									// cached entry. Any other value keeps the entry with the new
									// field values.
									if(tm.deleted.equals("true") || tm.deleted.equals("Y")){
										deleted=true;
									}
									else
										newMessages.add(tm);
									added=true;
									break;
								}
							}
							// An entry the server did not return is kept as it was, except for
							// header blocks, which already sit at the top of the list.
							if(!deleted && !added){
								if(tm.WallType!=PublicWallTypes.TYPE_NEWUSERS &&
									tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_USER &&
									tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_POI)
									newMessages.add(tm);
							}
							// Every non-header entry advances the banner counter, whether it was
							// added or dropped, so the spacing follows the cached order rather
							// than the visible items.
							if(tm.WallType!=PublicWallTypes.TYPE_NEWUSERS &&
								tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_USER &&
								tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_POI)
								counter++;
							if(counter==bannerInterval && CommonBase.ShowListBanners){
								newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
								counter=0;
							}
						}
					 }
				 }
			 }
			 // A list of one to four entries still gets one banner at the end; an empty list gets
			 // none.
			 if(newMessages.size()>0 && newMessages.size()<5 && CommonBase.ShowListBanners)
				 newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
		 }catch(Exception ex){
			 CommonBase.DebugLog(null, ex);
			 newMessages=null;
		 }
		return newMessages;
	}
	
	/**
	 * Fills a recommendations header in place and returns the same object. A
	 * TYPE_RECOMMENDATIONS_USER header gets exactly 7 slots from the "user" recommendations, and
	 * any other type gets exactly 3 slots from "poi". Slots the API cannot fill hold null, so 2
	 * POI results give [first, second, null]. A null input or a failed call returns null.
	 */
	public FenvebexMessage GetRecommendationsMessage(FenvebexMessage input){
		try{
			if(input.WallType==PublicWallTypes.TYPE_RECOMMENDATIONS_USER){
				ArrayList<FenvebexCustomer>recommendations_user=ObderixApi.Recommendations("user");
				input.Profiles=new ArrayList<FenvebexCustomer>();
				input.Profiles.add(recommendations_user!=null && recommendations_user.size()>0 ? recommendations_user.get(0) : null);
				input.Profiles.add(recommendations_user!=null && recommendations_user.size()>1 ? recommendations_user.get(1) : null);
				input.Profiles.add(recommendations_user!=null && recommendations_user.size()>2 ? recommendations_user.get(2) : null);
				input.Profiles.add(recommendations_user!=null && recommendations_user.size()>3 ? recommendations_user.get(3) : null);
				input.Profiles.add(recommendations_user!=null && recommendations_user.size()>4 ? recommendations_user.get(4) : null);
				input.Profiles.add(recommendations_user!=null && recommendations_user.size()>5 ? recommendations_user.get(5) : null);
				input.Profiles.add(recommendations_user!=null && recommendations_user.size()>6 ? recommendations_user.get(6) : null);
			}else{
				ArrayList<FenvebexCustomer>recommendations_poi=ObderixApi.Recommendations("poi");
				input.Profiles=new ArrayList<FenvebexCustomer>();
				input.Profiles.add(recommendations_poi!=null && recommendations_poi.size()>0 ? recommendations_poi.get(0) : null);
				input.Profiles.add(recommendations_poi!=null && recommendations_poi.size()>1 ? recommendations_poi.get(1) : null);
				input.Profiles.add(recommendations_poi!=null && recommendations_poi.size()>2 ? recommendations_poi.get(2) : null);
			}
		}catch(Exception ex){
			CommonBase.DebugLog("ObderixSync", ex);
			input=null;
		}
		return input;
	}
	
	/**
	 * Fills a new-users header in place. A null input becomes a fresh TYPE_NEWUSERS message, and
	 * other wall types are returned untouched. The latest 7 profiles are requested using the
	 * RankMeFilterMinAge and RankMeFilterMaxAge settings, which are -1 when unset, and padded to
	 * exactly 7 slots with null. The full response is also kept in CommonBase.NewUserProfiles. A
	 * null response leaves Profiles empty, which fails the size test in GetPublicWall, so the
	 * block is fetched again next time.
	 */
	public FenvebexMessage GetNewUsersMessage(FenvebexMessage input){
		try{
			if(input==null) input=new FenvebexMessage(PublicWallTypes.TYPE_NEWUSERS);
			if(input.WallType==PublicWallTypes.TYPE_NEWUSERS){
				int minAge=CommonBase.AppSettings.getInt("RankMeFilterMinAge", -1);
				int maxAge=CommonBase.AppSettings.getInt("RankMeFilterMaxAge", -1);
				ArrayList<FenvebexCustomer>newusers=ObderixApi.GetLatestProfiles("7","0",minAge, maxAge);
				if(newusers!=null){
					input.Profiles=new ArrayList<FenvebexCustomer>();
					input.Profiles.add(newusers!=null && newusers.size()>0 ? newusers.get(0) : null);
					input.Profiles.add(newusers!=null && newusers.size()>1 ? newusers.get(1) : null);
					input.Profiles.add(newusers!=null && newusers.size()>2 ? newusers.get(2) : null);
					input.Profiles.add(newusers!=null && newusers.size()>3 ? newusers.get(3) : null);
					input.Profiles.add(newusers!=null && newusers.size()>4 ? newusers.get(4) : null);
					input.Profiles.add(newusers!=null && newusers.size()>5 ? newusers.get(5) : null);
					input.Profiles.add(newusers!=null && newusers.size()>6 ? newusers.get(6) : null);
					CommonBase.NewUserProfiles=newusers;
				}else{
					input.Profiles=new ArrayList<FenvebexCustomer>();
				}
			}
		}catch(Exception ex){
			CommonBase.DebugLog("ObderixSync", ex);
			input=null;
		}
		return input;
	}
	
	/**
	 * Produces the two header blocks that open the public wall. With no cache yet it returns
	 * placeholders with null Profiles and makes no API call; otherwise it refills the cached
	 * blocks at index 0 and 1. If a refill returns null, reading its Profiles throws and the whole
	 * result becomes null.
	 */
	public ArrayList<FenvebexMessage> GetPublicWallStartUp(){
		ArrayList<FenvebexMessage> newMessages=new ArrayList<FenvebexMessage>();
		try {
			if (CommonBase.PublicWallMessages == null) {
				FenvebexMessage msgNewUsers=new FenvebexMessage(PublicWallTypes.TYPE_NEWUSERS);
				msgNewUsers.Profiles = null;
				newMessages.add(msgNewUsers);
				FenvebexMessage msgRecommendationPoi=new FenvebexMessage(PublicWallTypes.TYPE_RECOMMENDATIONS_POI);
				msgRecommendationPoi.Profiles = null;
				newMessages.add(msgRecommendationPoi);
			} else {
				FenvebexMessage msgNewUsers = GetNewUsersMessage(CommonBase.PublicWallMessages.get(0));
				newMessages.add(msgNewUsers);
				// Only a full block, 7 new users here or 3 recommendations below, sets
				// PublicWallRecommendationsLastLoaded to now. A block filled only in part leaves
				// the time as it was.
				if (msgNewUsers.Profiles != null && msgNewUsers.Profiles.size() == 7)
					CommonBase.PublicWallRecommendationsLastLoaded = new Date().getTime();
				FenvebexMessage msgRecommendationPoi = GetRecommendationsMessage(CommonBase.PublicWallMessages.get(1));
				newMessages.add(msgRecommendationPoi);
				if (msgRecommendationPoi.Profiles != null && msgRecommendationPoi.Profiles.size() == 3)
					CommonBase.PublicWallRecommendationsLastLoaded = new Date().getTime();
			}
		}catch(Exception ex){
			newMessages=null;
			CommonBase.DebugLog(null, ex);
		}
		return newMessages;
	}
	
	/**
	 * Builds my wall like GetPublicWall but without header blocks. When offsetId is set it copies
	 * CommonBase.MyWallMessages and continues the banner rhythm. When topId is set it appends the
	 * cached entries, refreshed from the server, after the new page.
	 */
	public ArrayList<FenvebexMessage> GetMyWall(String offsetId, String topId){
		ArrayList<FenvebexMessage> newMessages=new ArrayList<FenvebexMessage>();
		 try{
			 SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			 Map location=CommonBase.GetLocation(false);
			 String geo_lat=location.get("geo_lat").toString();
			 String geo_lng=location.get("geo_lng").toString();
			 int bannerInterval=Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			 int bannerOffset=0;
			 if(offsetId!=null){
				 newMessages.addAll(CommonBase.MyWallMessages);
				 int messageCount=0;
				 int bannerCount=0;
				 for (int i = 1; i < newMessages.size(); i++) {
					if(Integer.valueOf(newMessages.get(i).WallType)==PublicWallTypes.TYPE_BANNER)
						bannerCount++;
					else
						messageCount++;
				 }
				 bannerOffset=messageCount-(bannerInterval*bannerCount);
			 }
			 int counter=0;
			 ArrayList<FenvebexMessage> publicmessages=ObderixApi.PublicWallMessages(9, offsetId, topId, null, false, true, false, false);
			 if(publicmessages!=null){
				 for (Object oMsg : publicmessages) {
					FenvebexMessage msg= (FenvebexMessage)oMsg;
					newMessages.add(msg);
					counter++;
					if(counter+bannerOffset==bannerInterval && CommonBase.ShowListBanners){
						newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
						counter=0;
						bannerOffset=0;
					}
				 }
			 }
			 if(topId!=null){
				 String refreshIds="";
				 ArrayList<FenvebexMessage> temp=new ArrayList<FenvebexMessage>();
				 for(FenvebexMessage wm: CommonBase.MyWallMessages){
					 if(wm.WallType!=PublicWallTypes.TYPE_BANNER){
					 temp.add(wm);
					 if(wm.identifier!=null)
						 refreshIds+=wm.identifier+",";
					 }
				 }
				 if(!refreshIds.equals("")){
					 refreshIds=refreshIds.substring(0, refreshIds.length()-1);
					 counter=0;
					 ArrayList<FenvebexRefreshMessage> refreshMessages=ObderixApi.PublicWallMessagesRefresh(refreshIds);
					 // A null refresh response is treated like an empty one, so every cached entry
					 // is kept unchanged except the recommendation blocks.
					 if(refreshMessages==null) refreshMessages=new ArrayList<FenvebexRefreshMessage>();
					 for (FenvebexMessage tm : temp) {
						boolean added=false;
						for (FenvebexRefreshMessage rm : refreshMessages) {
							if(tm.identifier!=null && tm.identifier.equals(rm.identifier)){
								tm.comment_count=rm.comment_count;
								tm.reported=rm.reported;
								tm.reportType=rm.reportType;
								tm.deleted=rm.deleted;
								tm.ifollow=rm.ifollow;
								tm.ilike=rm.ilike;
								tm.topcount=rm.topcount;
								// Only the exact value "true" drops an entry here.
								if(!tm.deleted.equals("true"))
									newMessages.add(tm);
								added=true;
								break;
							}
						}
						// An unmatched entry is kept unless it is a recommendation block; new-user
						// blocks are not excluded on this wall.
						if(!added && tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_USER && tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_POI)
							newMessages.add(tm);
						if(tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_USER && tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_POI)
							counter++;
						if(counter==bannerInterval && CommonBase.ShowListBanners){
							newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
							counter=0;
						}
					}
				 }
			 }
			 if(newMessages.size()>0 && newMessages.size()<5 && CommonBase.ShowListBanners)
				 newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
		 }catch(Exception ex){
			 CommonBase.DebugLog(null, ex);
			 newMessages=null;
		 }
		return newMessages;
	}
	
	/**
	 * Follows the same flow as GetMyWall with topId and offsetId, over
	 * CommonBase.FollowWallMessages, with the third selector flag set in the API call.
	 */
	public ArrayList<FenvebexMessage> GetFollowWall(String offsetId, String topId){
		ArrayList<FenvebexMessage> newMessages=new ArrayList<FenvebexMessage>();
		 try{
			 SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			 Map location=CommonBase.GetLocation(false);
			 String geo_lat=location.get("geo_lat").toString();
			 String geo_lng=location.get("geo_lng").toString();
			 int bannerInterval=Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			 int bannerOffset=0;
			 if(offsetId!=null){
				 newMessages.addAll(CommonBase.FollowWallMessages);
				 int messageCount=0;
				 int bannerCount=0;
				 for (int i = 1; i < newMessages.size(); i++) {
					if(Integer.valueOf(newMessages.get(i).WallType)==PublicWallTypes.TYPE_BANNER)
						bannerCount++;
					else
						messageCount++;
				 }
				 bannerOffset=messageCount-(bannerInterval*bannerCount);
			 }
			 int counter=0;
			 ArrayList<FenvebexMessage> publicmessages=ObderixApi.PublicWallMessages(9, offsetId, topId, null, false, false, true, false);
			 if(publicmessages!=null){
				 for (Object oMsg : publicmessages) {
					FenvebexMessage msg= (FenvebexMessage)oMsg;
					newMessages.add(msg);
					counter++;
					if(counter+bannerOffset==bannerInterval && CommonBase.ShowListBanners){
						newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
						counter=0;
						bannerOffset=0;
					}
				}
			 }
			 if(topId!=null){
				 String refreshIds="";
				 ArrayList<FenvebexMessage> temp=new ArrayList<FenvebexMessage>();
				 for(FenvebexMessage wm: CommonBase.FollowWallMessages){
					 if(wm.WallType!=PublicWallTypes.TYPE_BANNER){
					 temp.add(wm);
					 if(wm.identifier!=null)
						 refreshIds+=wm.identifier+",";
					 }
				 }
				 if(!refreshIds.equals("")){
					 refreshIds=refreshIds.substring(0, refreshIds.length()-1);
					 counter=0;
					 ArrayList<FenvebexRefreshMessage> refreshMessages=ObderixApi.PublicWallMessagesRefresh(refreshIds);
					 if(refreshMessages==null) refreshMessages=new ArrayList<FenvebexRefreshMessage>();
					 for (FenvebexMessage tm : temp) {
						boolean added=false;
						for (FenvebexRefreshMessage rm : refreshMessages) {
							if(tm.identifier!=null && tm.identifier.equals(rm.identifier)){
								tm.comment_count=rm.comment_count;
								tm.reported=rm.reported;
								tm.reportType=rm.reportType;
								tm.deleted=rm.deleted;
								tm.ifollow=rm.ifollow;
								tm.ilike=rm.ilike;
								tm.topcount=rm.topcount;
								if(!tm.deleted.equals("true"))
									newMessages.add(tm);
								added=true;
								break;
							}
						}
						if(!added && tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_USER && tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_POI)
							newMessages.add(tm);
						if(tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_USER && tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_POI)
							counter++;
						if(counter==bannerInterval && CommonBase.ShowListBanners){
							newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
							counter=0;
						}
					}
				 }
			 }
			 if(newMessages.size()>0 && newMessages.size()<5 && CommonBase.ShowListBanners)
				 newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
		 }catch(Exception ex){
			 CommonBase.DebugLog(null, ex);
			 newMessages=null;
		 }
		return newMessages;
	}
	
	/**
	 * Follows the same flow as GetMyWall with topId and offsetId, over
	 * CommonBase.HighlightsWallMessages, with the fourth selector flag set in the API call.
	 */
	public ArrayList<FenvebexMessage> GetHighlightsWall(String offsetId, String topId){
		ArrayList<FenvebexMessage> newMessages=new ArrayList<FenvebexMessage>();
		 try{
			 SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			 Map location=CommonBase.GetLocation(false);
			 String geo_lat=location.get("geo_lat").toString();
			 String geo_lng=location.get("geo_lng").toString();
			 int bannerInterval=Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			 int bannerOffset=0;
			 if(offsetId!=null){
				 newMessages.addAll(CommonBase.HighlightsWallMessages);
				 int messageCount=0;
				 int bannerCount=0;
				 for (int i = 1; i < newMessages.size(); i++) {
					if(Integer.valueOf(newMessages.get(i).WallType)==PublicWallTypes.TYPE_BANNER)
						bannerCount++;
					else
						messageCount++;
				 }
				 bannerOffset=messageCount-(bannerInterval*bannerCount);
			 }
			 int counter=0;
			 ArrayList<FenvebexMessage> publicmessages=ObderixApi.PublicWallMessages(9, offsetId, topId, null, false, false, false, true);
			 if(publicmessages!=null){
				 for (Object oMsg : publicmessages) {
					FenvebexMessage msg= (FenvebexMessage)oMsg;
					newMessages.add(msg);
					counter++;
					if(counter+bannerOffset==bannerInterval && CommonBase.ShowListBanners){
						newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
						counter=0;
						bannerOffset=0;
					}
				}
			 }
			 if(topId!=null){
				 String refreshIds="";
				 ArrayList<FenvebexMessage> temp=new ArrayList<FenvebexMessage>();
				 for(FenvebexMessage wm: CommonBase.HighlightsWallMessages){
					 if(wm.WallType!=PublicWallTypes.TYPE_BANNER){
					 temp.add(wm);
					 if(wm.identifier!=null)
						 refreshIds+=wm.identifier+",";
					 }
				 }
				 if(!refreshIds.equals("")){
					 refreshIds=refreshIds.substring(0, refreshIds.length()-1);
					 counter=0;
					 ArrayList<FenvebexRefreshMessage> refreshMessages=ObderixApi.PublicWallMessagesRefresh(refreshIds);
					 if(refreshMessages==null) refreshMessages=new ArrayList<FenvebexRefreshMessage>();
					 for (FenvebexMessage tm : temp) {
						boolean added=false;
						for (FenvebexRefreshMessage rm : refreshMessages) {
							if(tm.identifier!=null && tm.identifier.equals(rm.identifier)){
								tm.comment_count=rm.comment_count;
								tm.reported=rm.reported;
								tm.reportType=rm.reportType;
								tm.deleted=rm.deleted;
								tm.ifollow=rm.ifollow;
								tm.ilike=rm.ilike;
								tm.topcount=rm.topcount;
								if(!tm.deleted.equals("true"))
									newMessages.add(tm);
								added=true;
								break;
							}
						}
						if(!added && tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_USER && tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_POI)
							newMessages.add(tm);
						if(tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_USER && tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_POI)
							counter++;
						if(counter==bannerInterval && CommonBase.ShowListBanners){
							newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
							counter=0;
						}
					}
				 }
			 }
			 if(newMessages.size()>0 && newMessages.size()<5 && CommonBase.ShowListBanners)
				 newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
		 }catch(Exception ex){
			 CommonBase.DebugLog(null, ex);
			 newMessages=null;
		 }
		return newMessages;
	}
	
	/**
	 * Follows the same flow as GetMyWall with topId and offsetId, over
	 * CommonBase.LocalWallMessages, with the first selector flag set in the API call.
	 */
	public ArrayList<FenvebexMessage> GetLocalWall(String offsetId, String topId){
		ArrayList<FenvebexMessage> newMessages=new ArrayList<FenvebexMessage>();
		 try{
			 SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			 Map location=CommonBase.GetLocation(false);
			 String geo_lat=location.get("geo_lat").toString();
			 String geo_lng=location.get("geo_lng").toString();
			 int bannerInterval=Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			 int bannerOffset=0;
			 if(offsetId!=null){
				 newMessages.addAll(CommonBase.LocalWallMessages);
				 int messageCount=0;
				 int bannerCount=0;
				 for (int i = 1; i < newMessages.size(); i++) {
					if(Integer.valueOf(newMessages.get(i).WallType)==PublicWallTypes.TYPE_BANNER)
						bannerCount++;
					else
						messageCount++;
				 }
				 bannerOffset=messageCount-(bannerInterval*bannerCount);
			 }
			 int counter=0;
			 ArrayList<FenvebexMessage> publicmessages=ObderixApi.PublicWallMessages(9, offsetId, topId, null, true, false, false, false);
			 if(publicmessages!=null){
				 for (Object oMsg : publicmessages) {
					FenvebexMessage msg= (FenvebexMessage)oMsg;
					newMessages.add(msg);
					counter++;
					if(counter+bannerOffset==bannerInterval && CommonBase.ShowListBanners){
						newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
						counter=0;
						bannerOffset=0;
					}
				}
			 }
			 if(topId!=null){
				 String refreshIds="";
				 ArrayList<FenvebexMessage> temp=new ArrayList<FenvebexMessage>();
				 for(FenvebexMessage wm: CommonBase.LocalWallMessages){
					 if(wm.WallType!=PublicWallTypes.TYPE_BANNER){
					 temp.add(wm);
					 if(wm.identifier!=null)
						 refreshIds+=wm.identifier+",";
					 }
				 }
				 if(!refreshIds.equals("")){
					 refreshIds=refreshIds.substring(0, refreshIds.length()-1);
					 counter=0;
					 ArrayList<FenvebexRefreshMessage> refreshMessages=ObderixApi.PublicWallMessagesRefresh(refreshIds);
					 if(refreshMessages==null) refreshMessages=new ArrayList<FenvebexRefreshMessage>();
					 for (FenvebexMessage tm : temp) {
						boolean added=false;
						for (FenvebexRefreshMessage rm : refreshMessages) {
							if(tm.identifier!=null && tm.identifier.equals(rm.identifier)){
								tm.comment_count=rm.comment_count;
								tm.reported=rm.reported;
								tm.reportType=rm.reportType;
								tm.deleted=rm.deleted;
								tm.ifollow=rm.ifollow;
								tm.ilike=rm.ilike;
								tm.topcount=rm.topcount;
								if(!tm.deleted.equals("true"))
									newMessages.add(tm);
								added=true;
								break;
							}
						}
						if(!added && tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_USER && tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_POI)
							newMessages.add(tm);
						if(tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_USER && tm.WallType!=PublicWallTypes.TYPE_RECOMMENDATIONS_POI)
							counter++;
						if(counter==bannerInterval && CommonBase.ShowListBanners){
							newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
							counter=0;
						}
					}
				 }
			 }
			 if(newMessages.size()>0 && newMessages.size()<5 && CommonBase.ShowListBanners)
				 newMessages.add(new FenvebexMessage(PublicWallTypes.TYPE_BANNER));
		 }catch(Exception ex){
			 CommonBase.DebugLog(null, ex);
			 newMessages=null;
		 }
		return newMessages;
	}
	
	/**
	 * Fetches full messages for a comma-separated id list in batches and saves them. An id joins
	 * the batch before the size check, so a batch is sent on its 11th id: 25 ids go out as 11, 11
	 * and a remainder of 3. Returns the number of ids in the list, which SyncMessages uses to
	 * advance its offset.
	 */
	private long SyncMessagesByIdList(long totalMessagesCount, long done, String messageIds){
		long result=0;
		try{
			if(CommonBase.LastMessageReceived==null) CommonBase.LastMessageReceived=new Date();
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			ArrayList messages=null;
			int totalSteps=messageIds.split(",").length;
			result=totalSteps;
			int i=totalSteps/10;
			int cStep=1;
			int cnt=0;
			long time=new Date().getTime();
			// tcnt counts ids across pages, starting from done. It is incremented after the batch
			// check, so the report for the first 11 ids of a first page shows 10.
			long tcnt=done;
			String idList="";
			String[] ss=messageIds.split(",");
			for (String id : ss) {
				cnt++;
				idList+=id+",";
				if(cnt>10){
					if(idList.endsWith(","))
						idList=idList.substring(0, idList.length()-1);
					messages=ObderixApi.MessagesFull(false, true, null, idList);
					Log.v("ObderixSync", "SyncMessages(FULL): "+(messages==null ? "(NULL)" : String.valueOf(messages.size())));
					SaveMessages(messages);
					// If totalMessagesCount is 0, this long division throws. The catch then ends
					// the batch loop, while the id count is still returned.
					int percent=(int)(10+(90*tcnt)/(totalMessagesCount));
					// Reports the milliseconds spent on this batch, and the timer restarts after
					// each report. The final partial batch below is saved without a report.
					UpdateMessageSyncCallback(totalMessagesCount, tcnt, new Date().getTime()-time);
					time=new Date().getTime();
					cStep++;
					cnt=0;
					idList="";
				}
				tcnt++;
			}
			if(cnt>0){
				if(idList.endsWith(","))
					idList=idList.substring(0, idList.length()-1);
				messages=ObderixApi.MessagesFull(false, true, null, idList);
				Log.v("ObderixSync", "SyncMessages(FULL): "+(messages==null ? "(NULL)" : String.valueOf(messages.size())));
				SaveMessages(messages);
			}
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return result;
	}
	
	/**
	 * Brings the messages table up to date, then refreshes CommonBase.NewMessageCount. A full sync
	 * can empty the table first, then walks the server's id list page by page. An incremental sync
	 * fetches only messages newer than the highest local identifier, or the initial set when the
	 * table is empty. Returns the new message maps in incremental mode, an empty list after a full
	 * sync, and null on failure.
	 */
	public ArrayList SyncMessages(boolean full, boolean clear){
		ArrayList newMessages=new ArrayList();
		try{
			if(CommonBase.LastMessageReceived==null) CommonBase.LastMessageReceived=new Date();
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			if(full){
				if(clear) db.execSQL("DELETE FROM messages;");
				long offset=0;
				String msgIds=ObderixApi.MessagesFullIds(false, offset);
				// the first response starts with the total message count, followed by ';' and the id list
				int totalMessageCount=Integer.parseInt(msgIds.substring(0,msgIds.indexOf(';')));
				msgIds=msgIds.substring(msgIds.indexOf(';')+1);
				long idLength=0;
				do{
					idLength=SyncMessagesByIdList(totalMessageCount, offset, msgIds);
					// A page of fewer than 10 ids counts as the last one. With 10 or more, the
					// offset advances by that count and the next page is requested.
					if(idLength<10) break;
					offset+=idLength;
					msgIds=ObderixApi.MessagesFullIds(false, offset);
				}while(true);
			}else{
				// Casting to integer sorts identifiers by number, so "100" ranks above "99"; text
				// order would pick "99".
				Cursor cursor = db.rawQuery("SELECT identifier FROM messages ORDER BY CAST(identifier as integer) DESC LIMIT 1;", null);
				if (cursor.moveToFirst()) {
					String lastMessageId = cursor.getString(0);
					cursor.close();
					ArrayList messages=ObderixApi.MessagesFull(false, true, lastMessageId, null);
					// Only a non-empty response replaces the returned list and is saved.
					if(messages!=null && messages.size()>0){
						newMessages=messages;
						Log.v("ObderixSync", "SyncMessages: "+String.valueOf(messages.size()));
						SaveMessages(messages);
					}
				}else{
					// When there is no local message at all, the request uses a different flag
					// pattern from the incremental call above and passes no starting identifier.
					ArrayList messages=ObderixApi.MessagesFull(true, false, null, null);
					if(messages!=null && messages.size()>0){
						newMessages=messages;
						Log.v("ObderixSync", "SyncMessages: "+String.valueOf(messages.size()));
						SaveMessages(messages);
					}
				}
				if(cursor!=null)cursor.close();
			}
			CommonBase.NewMessageCount=GetNewMessageCount();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
			newMessages=null;
		}
		return newMessages;
	}
	
	public void SyncNewMessageCount(){
		try{
			CommonBase.NewMessageCount=GetNewMessageCount();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Refreshes the conversation with the given contact. It finds the newest local message sent to
	 * or from that contact, pulls everything newer, updates delivery states and saves the new
	 * messages. Identifiers are ordered here as stored, without the integer cast that SyncMessages
	 * uses. When the contact has no message, nothing is requested.
	 */
	public void ResyncMessage(String identifier){
		try{
			String lastMessageId = null;
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery("SELECT identifier FROM messages WHERE sender_id=? or recipient_id=? ORDER BY identifier DESC LIMIT 1;", new String[]{identifier,identifier});
			if(cursor.moveToFirst()){
				lastMessageId = cursor.getString(0);
			}
			if(lastMessageId!=null){
				ArrayList messages=ObderixApi.MessagesFull(false, true, lastMessageId, null);
				SyncMessageStatus();
				Log.v("ObderixSync", "ReSyncMessages(): "+(messages==null ? "(NULL)" : String.valueOf(messages.size())));
				SaveMessages(messages);
			}
			if(cursor!=null) cursor.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Marks sent messages as delivered. GROUP_CONCAT joins all identifiers with status 'send' and
	 * yields NULL when there are none, in which case no request is made. A null status list throws
	 * inside the loop and is only logged.
	 */
	public void SyncMessageStatus(){
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String idsToRefresh="";
			Cursor cursor =db.rawQuery("SELECT GROUP_CONCAT(identifier) FROM messages WHERE status='send';", null);
			if (cursor.moveToFirst()) {
				idsToRefresh=cursor.getString(0);
			}
			if(cursor!=null) cursor.close();
			if(idsToRefresh!=null){
				ArrayList<FenvebexMessageStatus> messageStatus=ObderixApi.MessageStatus(idsToRefresh);
				// Each returned status with code 3 gets its own UPDATE; other codes leave the row
				// at 'send'.
				String query="UPDATE messages SET status='delivered' WHERE identifier = ?;";
				for (FenvebexMessageStatus status : messageStatus) {
					if(status!=null){
						if(status.Status.intValue()==3){
							db.execSQL(query, new String[] { String.valueOf(status.Message_id) });
						}
					}
				}
			}
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Serves the same purpose as SyncMessageStatus, but it skips an empty id string, accepts a
	 * null status list, and applies all deliveries in one UPDATE.
	 */
	public void SyncSendMessageStatus(){
		try{
			String msgIds="";
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query="SELECT GROUP_CONCAT(identifier) FROM messages WHERE status = 'send';";
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				msgIds=cursor.getString(0);
				cursor.close();
			}
			if(msgIds!=null && !msgIds.equals("")){
				ArrayList<FenvebexMessageStatus> messageStatus=ObderixApi.MessageStatus(msgIds);
				// Matches identifiers inside a CSV bind value. With "12,40" the left side becomes
				// ",12,40,", which is LIKE "%,40,%" for identifier 40 but not LIKE "%,4,%" for
				// identifier 4, so partial numbers never match.
				query="UPDATE messages SET status='delivered' WHERE ',' || ? || ',' LIKE '%,' || identifier || ',%';";
				if(messageStatus!=null){
					String idCSV="";
					for (FenvebexMessageStatus status : messageStatus) {
						if(status!=null){
							if(status.Status.intValue()==3){
								idCSV+=(idCSV.length()>0 ? "," : "");
								idCSV+=status.Message_id;
							}
						}
					}
					if(idCSV.length()>0)
						db.execSQL(query, new String[] { idCSV });
				}
			}
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Counts rows with status 'new', and returns 0 when the query fails.
	 */
	public int GetNewMessageCount(){
		int nResult=0;
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery("SELECT COUNT(id) FROM messages WHERE status = 'new';", null);
			if (cursor.moveToFirst()) {
				String strCount=cursor.getString(0);
				cursor.close();
				nResult=Integer.parseInt(strCount);
			}
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return nResult;
	}
	
	/**
	 * Confirms receipt to the server first, then sets the local status to an empty string, so the
	 * row no longer counts as 'new' or 'send'. If the server call throws, the local row stays
	 * 'new'.
	 */
	public void SetMessageRead(String identifier){
		try{
			Log.v("Sync", "SetMessageRead: "+identifier);
			ObderixApi.PostMessageReceived(identifier);
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query="UPDATE messages SET status = '' WHERE identifier = ?;";
			db.execSQL(query, new String[] { identifier });
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Returns the newest message by created_at as a small map: identifier, textPayload, sender_id,
	 * recipient_id, contact_id and, under Profile, that contact's extended profile. An empty table
	 * gives an empty map. On failure the map holds whatever was put in before the exception.
	 */
	public HashMap<String, Object> GetLastMessage(){
		HashMap<String, Object> lastmessage=new HashMap<String, Object>();
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query="SELECT * FROM messages ORDER BY created_at DESC LIMIT 1;";
			Cursor cursor = db.rawQuery(query, null);
			String contactId="";
			if (cursor.moveToFirst()) {
				lastmessage.put("identifier", cursor.getString(cursor.getColumnIndex("identifier")));
				lastmessage.put("textPayload", cursor.getString(cursor.getColumnIndex("textPayload")));
				lastmessage.put("sender_id", cursor.getString(cursor.getColumnIndex("sender_id")));
				lastmessage.put("recipient_id", cursor.getString(cursor.getColumnIndex("recipient_id")));
				// The contact is whichever party is not the own profile, so for a message the user
				// sent it is the recipient.
				contactId=cursor.getString(cursor.getColumnIndex("sender_id")).equals(CommonBase.MyProfile.identifier) ? cursor.getString(cursor.getColumnIndex("recipient_id")) : cursor.getString(cursor.getColumnIndex("sender_id"));
				lastmessage.put("contact_id", contactId);
			}
			if(!contactId.equals(""))
				lastmessage.put("Profile", ObderixApi.ExtendedProfile(contactId).get(0));
			if(cursor!=null)cursor.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return lastmessage;
	}
	
	/**
	 * Flags every conversation partner with the same API call AsyncFlagContact makes, skipping the
	 * own identifier. Senders come from all messages, recipients only from non-checkin messages.
	 * Each flag is a blocking call made in turn on the current thread.
	 */
	public void FlagContacts(){
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query_contacts="SELECT DISTINCT * FROM (SELECT DISTINCT sender_id FROM messages UNION ALL SELECT DISTINCT recipient_id FROM messages WHERE message_type != 'checkin');";
			String myIdentifier=CommonBase.MyProfile.identifier;
			Cursor c = db.rawQuery(query_contacts, null);
			if(c!=null){
				while (c.moveToNext()) {
					 String contactId=c.getString(0).toString();
					 if(!contactId.equals(myIdentifier))
						 ObderixApi.FlagProfile(contactId,"directory","0");
				}
			}
			if(c!=null) c.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Adds a contacts row for every message partner that has none yet, and returns how many rows
	 * came from loaded profiles. With resync the table is cleared first, so every partner is added
	 * again. Missing ids are first loaded in one ProfileCache.GetProfiles batch. If fewer rows
	 * were added than ids requested, the remaining ids are loaded one by one; an id without a
	 * profile gets a row with empty name, payload and level, which is not counted.
	 */
	private int SyncContacts(boolean resync){
		int newContactCount=0;
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			CommonBase.DebugLog("ObderixSync", "SyncContacts starting "+(resync ? "RESYNC" : ""));
			if(resync) db.execSQL("DELETE FROM contacts;");
			// GROUP_CONCAT returns the missing ids as one comma-separated row, or NULL when none
			// are missing, and NULL skips all the loading below.
			String query_newcontacts_concat="SELECT GROUP_CONCAT(DISTINCT contactId) FROM (SELECT DISTINCT sender_id as contactId FROM messages UNION ALL SELECT DISTINCT recipient_id as contactId FROM messages WHERE message_type != 'checkin') WHERE contactId NOT IN (SELECT identifier FROM contacts) AND contactId != ?;";
			String query_newcontacts="SELECT DISTINCT contactId FROM ( ";
			query_newcontacts+="SELECT DISTINCT sender_id as contactId FROM messages UNION ALL SELECT DISTINCT recipient_id as contactId FROM messages WHERE message_type != 'checkin' ";
			query_newcontacts+=") WHERE contactId NOT IN (SELECT identifier FROM contacts) AND contactId != ?;";
			// messagecount, lastmessage_id and lastmessage_at are bound empty. DATETIME of an
			// empty string stores NULL for lastmessage_at.
			String query_insert="INSERT INTO contacts (created_at, identifier, messagecount, lastmessage_id, lastmessage_at, nickname, payload, profileauthenticitylevel) VALUES (DATETIME('now'), ?, ?, ?, DATETIME(?), ?, ?, ?);";
			String profilesToLoad="";
			Cursor c = db.rawQuery(query_newcontacts_concat, new String[]{CommonBase.MyProfile.identifier});
			if(c!= null)
				while(c.moveToNext())
					profilesToLoad=c.getString(0);
			if(c!= null)
				c.close();
			CommonBase.DebugLog("ObderixSync", "SyncContacts ProfilesToLoad: "+profilesToLoad);
			if(profilesToLoad!=null){
				ArrayList<FenvebexCustomer> newContacts = ProfileCache.GetProfiles(profilesToLoad, false, false);
				if(newContacts!=null){
					for (FenvebexCustomer c1 : newContacts) {
						if(!c1.identifier.equals(CommonBase.MyProfile.identifier)){
							db.execSQL(query_insert,
									new String[] {c1.identifier,
									"",
									"",
									"",
									c1.nickname,
									c1.payload,
									c1.profileauthenticitylevel});
							newContactCount++;
						}
					}
				}
				CommonBase.DebugLog("ObderixSync", "SyncContacts added "+String.valueOf(newContactCount)+" new profiles");
				// If "3,8,9" was requested and 2 rows were added, 3 > 2 holds. The second query
				// then lists the id still missing, which is loaded on its own.
				if(profilesToLoad.split(",").length>newContactCount){
					CommonBase.DebugLog("ObderixSync", "SyncContacts fail there has to be more profiles!");
					Cursor c2 = db.rawQuery(query_newcontacts, new String[] { CommonBase.MyProfile.identifier });
					if(c2!= null){
						while(c2.moveToNext()) {
							String contactId=c2.getString(0).toString();
							if(!contactId.equals(CommonBase.MyProfile.identifier)){
								FenvebexCustomer prof = ProfileCache.GetProfile(contactId);
								if(prof!=null){
									db.execSQL(query_insert, new String[] {contactId, "", "", "", prof.nickname, prof.payload, prof.profileauthenticitylevel});
									newContactCount++;
									CommonBase.DebugLog("ObderixSync", "SyncContacts added another profile with singleload: "+contactId);
								}else{
									CommonBase.DebugLog("ObderixSync", "SyncContacts added another empty profile: "+contactId);
									db.execSQL(query_insert, new String[] {contactId, "", "", "", "", "", ""});
								}
							}
						}
					}
					if(c2!= null) c2.close();
				}else{
					CommonBase.DebugLog("ObderixSync", "SyncContacts no contacts to add");
				}
			}
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return newContactCount;
	}
	
	/**
	 * Reloads the own profile into CommonBase.MyProfile and updates the settings that derive from
	 * it. It clears the demo and activation flags once the email is confirmed, stores the
	 * identifier if none is saved, and stores the city with geocoded coordinates. It then reloads
	 * the saved positions and discards cached own profile images, so they are fetched again.
	 */
	public void SyncProfile(){
		try{
			ArrayList<FenvebexCustomer> profiles= ObderixApi.ExtendedProfile(null);
			if(profiles!=null){
				CommonBase.MyProfile= profiles.get(0);
				// getBoolean defaults to true here, so a missing flag counts as set and the first
				// confirmed sync writes both as false.
				if(CommonBase.MyProfile.emailConfirmed.equals("true") && (CommonBase.AppSettings.getBoolean("obderixDemoMode", true) || CommonBase.AppSettings.getBoolean("waitingForActivation", true))){
					SharedPreferences.Editor editor=CommonBase.AppSettings.edit();
					editor.putBoolean("obderixDemoMode", false);
					editor.putBoolean("waitingForActivation", false);
					// commit writes synchronously, so both flags are persisted before the sync
					// continues.
					editor.commit();
				}
				// This inner catch keeps a failed geocode or a null city from skipping the
				// position reload and image purge below.
				try{
					if(!CommonBase.AppSettings.contains("obderixIdentifier") || CommonBase.AppSettings.getString("obderixIdentifier","").equals("")){
						SharedPreferences.Editor editor=CommonBase.AppSettings.edit();
						editor.putString("obderixIdentifier", CommonBase.MyProfile.identifier);
						editor.commit();
					}
					// An empty city leaves the stored city and coordinates as they were.
					if(!CommonBase.MyProfile.city.equals("")){
						SharedPreferences.Editor editor=CommonBase.AppSettings.edit();
						editor.putString("obderixCity", CommonBase.MyProfile.city);
						HashMap<String, Object> city=CommonBase.Geocode(CommonBase.MyProfile.city);
						editor.putString("obderixCityLat", city.get("lat").toString());
						editor.putString("obderixCityLng", city.get("lng").toString());
						editor.commit();
					}
				}catch(Exception ex){
					CommonBase.DebugLog(null, ex);
				}
				GetPositions();
				String identifier=CommonBase.MyProfile.identifier;
				File path = new File(CommonBase.AppCacheDir, CommonBase.AppPackageName);
				SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
				// Image files are named profile_<imagetype>_<identifier>_<position>.png in the app
				// cache folder. Each listed file is deleted, errors per file are ignored, and then
				// the index rows are deleted too.
				Cursor c = db.rawQuery("SELECT * FROM cache_profileimages WHERE i_customer=?;", new String[]{identifier});
				while (c.moveToNext()) {
					try{
						File f = new File(path, "profile_"+c.getString(c.getColumnIndex("imagetype"))+"_"+identifier+"_"+c.getString(c.getColumnIndex("position"))+".png");
						if (f.exists()) f.delete();
					}catch(Exception ex){
					}
				}
				db.execSQL("DELETE FROM cache_profileimages WHERE i_customer=?;", new String[]{identifier});
				if(CommonBase.MyProfile==null) CommonBase.DebugLog("Sync", "Profil konnte nicht geladen werden!");
				if(c!=null) c.close();
			}else{
				CommonBase.DebugLog("Sync", "Profil konnte nicht geladen werden!");
			}
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Returns the first extended profile for identifier, or null when the API gives null, an empty
	 * list or an error.
	 */
	public FenvebexCustomer GetProfile(String identifier){
		try{
			ArrayList<FenvebexCustomer> profiles= ObderixApi.ExtendedProfile(identifier);
			if(profiles!=null){
				return profiles.get(0);
			}
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return null;
	}
	
	/**
	 * Changes one interest in the own profile and posts the new comma-separated list. For a radio
	 * interest, every id in the same radio group, the id itself included, is removed, and the id
	 * is added back when checked: with "4,9,12" and group {9,10}, checking 10 yields "4,12,10".
	 * For other interests, checking appends without a duplicate test and unchecking removes every
	 * equal entry. MyProfile.interests changes only if the server accepts the update.
	 */
	public void UpdateProfileInterests(String interestid, boolean checked, boolean isradio){
		try{
			// "" splits into one empty entry, which would lead the new list with a comma
			String[] currentInterests=CommonBase.MyProfile.interests.equals("") ? new String[0] : CommonBase.MyProfile.interests.split(",");
			ArrayList<String>newInterests=new ArrayList<String>();
			if(isradio){
				ArrayList<String> elementsToRemove=new ArrayList<String>();
				SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
				String query="SELECT interestid FROM cache_interests WHERE radiogroup IN (SELECT radiogroup FROM cache_interests WHERE interestid = ?);";
				Cursor cursor = db.rawQuery(query, new String[] { interestid });
				while(cursor.moveToNext())
					elementsToRemove.add(cursor.getString(cursor.getColumnIndex("interestid")));
				if(cursor!=null)cursor.close();
				for (String e : currentInterests) {
					 if(!elementsToRemove.contains(e))
						 newInterests.add(e);
				}
				if(checked) newInterests.add(interestid);
			}else{
				if(checked){
					for (String e : currentInterests) {
						newInterests.add(e);
					}
					newInterests.add(interestid);
				}else{
					for (String e : currentInterests) {
						 if(!e.equals(interestid))
							 newInterests.add(e);
					}
				}
			}
			String newInterestCSV="";
			for (String e : newInterests) {
				newInterestCSV+=e;
				newInterestCSV+=",";
			}
			if(newInterestCSV.endsWith(","))
				newInterestCSV=newInterestCSV.substring(0, newInterestCSV.length()-1);
			if(ObderixApi.PostCustomerProperty("interests", newInterestCSV))
				CommonBase.MyProfile.interests=newInterestCSV;
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex) ;
		}
	}
	
	/**
	 * Counts unread non-checkin messages from this sender. -1 means the query failed or returned
	 * no row.
	 */
	public int GetConversationNewMessageCount(String identifier){
		Integer nResult = -1;
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query="SELECT COUNT(id) FROM messages WHERE message_type != 'checkin' AND status = 'new' and sender_id = ?;";
			Cursor cursor = db.rawQuery(query, new String[]{identifier});
			if (cursor !=null && cursor.moveToFirst()) {
				nResult = cursor.getInt(0);
			}
			if(cursor!=null) cursor.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return nResult;
	}
	
	/**
	 * True when at least one non-checkin message was exchanged with identifier in either
	 * direction. The finally block closes the cursor on every path.
	 */
	public boolean IsContact(String identifier){
		boolean result=false;
		Cursor c = null;
		int ncount=0;
		try
		{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query="SELECT COUNT(id) FROM messages WHERE message_type != 'checkin' AND (sender_id=? OR recipient_id=?);";
			c = db.rawQuery(query, new String[]{identifier,identifier});
			if(c!= null && c.moveToFirst())
				ncount=c.getInt(0);
			result = ncount>0 ? true : false;
		}
		catch(Exception ex){
			CommonBase.DebugLog(null, ex);	
	    }
		finally{
			if(c!=null) c.close();
		}
		return result;
	}
	
	/**
	 * Builds the conversation list: one entry per contact, carrying that contact's latest message.
	 * Rows for the own profile are skipped. A NULL in any column read with toString throws, and
	 * the entries built before it are returned.
	 */
	public ArrayList<ConversationObject> GetConversations(int limit, int offset){
		ArrayList<ConversationObject>conversations=new ArrayList<ConversationObject>();
		try{
			Date d=new Date(); 
		 	SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
		 	HashMap<String,Object>lastmessage = new HashMap<String,Object>();
		 	// Runs first so that partners of newly synced messages already have a contacts row to
		 	// join on.
		 	SyncContacts(false);
			String query = "SELECT c.id, c.identifier as i_contact, c.nickname, c.payload, c.profileauthenticitylevel, '0' as messagecount, IFNULL(mcn.newmessagecount,'0') as newmessagecount, ";
			query += "m.identifier as i_message, m.payload as messagepayload, m.woizz_type_id, m.sender_id, m.textPayload, ";
			query += "m.created_at as message_at, m.status, m.stampId, m.local_image, m.local_audio, m.local_video, ";
			query+="m.geo_lat, m.geo_lng ";
			query += "FROM contacts as c ";
			query += "LEFT JOIN messages as m ON m.sender_id = c.identifier OR m.recipient_id = c.identifier ";
			query += "LEFT JOIN (SELECT COUNT(id) as newmessagecount, sender_id FROM messages WHERE status='new' GROUP BY sender_id) as mcn ON mcn.sender_id = c.identifier ";
			// The correlated subquery picks each contact's single newest message. The type filter
			// then drops the contact when that message is a userposting or userrecommendation; a
			// contact with no messages drops out as well.
			query += "WHERE message_type NOT IN ('userposting', 'userrecommendation') and m.id = (SELECT id FROM messages WHERE sender_id=c.identifier OR recipient_id = c.identifier ";
			query += "ORDER BY created_at DESC LIMIT 1) ";
			// Contacts with fewer new messages come first, then the most recent chats.
			query += "GROUP BY c.identifier ORDER BY newmessagecount ASC, message_at DESC" ;
			// SQLite reads "LIMIT a,b" as offset a and count b. A negative offset returns all
			// contacts.
			if(offset>=0)
				query+=" LIMIT "+String.valueOf(offset)+","+String.valueOf(limit)+";";
			else
				query+=";";

			HashMap<Long, HashMap<String, String>> myHashTable = new HashMap<Long, HashMap<String, String>>();
			
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    curFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		    
			Cursor cursor = db.rawQuery(query, null);
			while(cursor.moveToNext()){
				// Skips the own profile, which can show up as a contact row.
				if(cursor.getString(cursor.getColumnIndex("i_contact")).toString().equals(CommonBase.MyProfile.identifier)) continue;
				ConversationObject conv=new ConversationObject();
				conv.type=ConversationObject.ConversationListTypes.CONVERSATION;
				conv.id=cursor.getString(cursor.getColumnIndex("id")).toString();
			    conv.identifier=cursor.getString(cursor.getColumnIndex("i_contact")).toString();
			    conv.payload = cursor.getString(cursor.getColumnIndex("payload")).toString();
			    conv.nickname=cursor.getString(cursor.getColumnIndex("nickname")).toString();
			    conv.messagecount="0";
			    conv.newmessagecount = cursor.getString(cursor.getColumnIndex("newmessagecount")).toString();
			    conv.i_message = cursor.getString(cursor.getColumnIndex("i_message")).toString();
			    conv.sender_id = cursor.getString(cursor.getColumnIndex("sender_id")).toString();
			    conv.textPayload = cursor.getString(cursor.getColumnIndex("textPayload")).toString();
			    conv.local_image = cursor.getString(cursor.getColumnIndex("local_image"));
			    conv.local_audio = cursor.getString(cursor.getColumnIndex("local_audio"));
			    conv.local_video = cursor.getString(cursor.getColumnIndex("local_video"));
				conv.message_at = cursor.getString(cursor.getColumnIndex("message_at")).toString();
				conv.status = cursor.getString(cursor.getColumnIndex("status")).toString();
				conv.messagepayload = cursor.getString(cursor.getColumnIndex("messagepayload")).toString();
				conv.woizz_type_id = cursor.getString(cursor.getColumnIndex("woizz_type_id")).toString();
				conv.stampId = cursor.getString(cursor.getColumnIndex("stampId")).toString();
				conv.profileauthenticitylevel = cursor.getString(cursor.getColumnIndex("profileauthenticitylevel")).toString();
				conv.geo_lat=cursor.getString(cursor.getColumnIndex("geo_lat")).toString();
				conv.geo_lng=cursor.getString(cursor.getColumnIndex("geo_lng")).toString();
			    conversations.add(conv);
			}
			
			if(cursor!=null) cursor.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return conversations;
	}
	
	/**
	 * True when the chat with identifier has at least one message dated before the last 14 days
	 * that is already read, not expired and not a checkin, userposting or userrecommendation.
	 */
	public boolean HasChatOlderMessages(String identifier){
		boolean result=false;
		try{
			String query="SELECT COUNT(identifier) FROM messages ";
			query+="WHERE message_type NOT IN ('checkin', 'userposting', 'userrecommendation') AND ";
			// A message counts as unexpired when its expiration_date is empty, equals the fixed
			// placeholder literal, or falls after today.
			query+="(expiration_date == '' OR expiration_date == '0001-01-01T00:00:00Z' OR date(expiration_date) > date('now'))  AND ";
			query+="(sender_id = ? OR recipient_id = ?) AND ";
			query+="date(created_at) < date('now', '-14 day') AND ";
			query+="status <> 'new';";
			String sCount="0";
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor c = db.rawQuery(query, new String[] { identifier, identifier });
			if(c!= null)
				while(c.moveToNext())
					sCount=c.getString(0);
			if(c!= null) c.close();
			if(!sCount.equals("")){
				Integer count = Integer.parseInt(sCount);
				if(count.intValue() > 0) result=true;
			}
		}catch(Exception ex){
			CommonBase.DebugLog("ObderixSync", ex);
		}
		return result;
	}
	
	/**
	 * Returns true only when CommonBase.HasPrime() is false and the account was created after a
	 * fixed calendar cutoff. created_timestamp is in seconds, hence the multiplication by 1000.
	 * Any parse error yields false.
	 */
	public boolean AccountDoesntHasPrimeAndIsOlderThanLimit(){
		boolean result=false;
		try{
			long created=Long.parseLong(CommonBase.MyProfile.created_timestamp);
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(created*1000);
			Calendar limitC = new GregorianCalendar();
			// Calendar months are zero-based, hence the minus one. The time of day comes from the
			// current time.
			limitC.set(2014, 06-1, 1);
			if(CommonBase.HasPrime()==false){
				result = c.after(limitC);
			}
		}catch(Exception ex){
			CommonBase.DebugLog("ObderixSync", ex);
		}
		return result;
	}
	
	/**
	 * Returns every visible message with identifier, newest first with id as the tie-break, each
	 * as a map of all its columns as strings. When AccountDoesntHasPrimeAndIsOlderThanLimit is
	 * true, only messages from the last 14 days or still 'new' are included. Expired messages, and
	 * checkin, userposting and userrecommendation messages, are always left out.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList GetChat(String identifier, int offset){
	    ArrayList messages = new ArrayList();
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			boolean primeFilter=AccountDoesntHasPrimeAndIsOlderThanLimit();
			CommonBase.DebugLog("ObderixSync", "## ACCOUNT CREATED: "+CommonBase.MyProfile.created+" - USING CHAT FILTER: "+(primeFilter?"Y":"N"));
			String myProfileIdentifier=CommonBase.MyProfile.identifier;
			Cursor cursor =db.rawQuery("SELECT * FROM messages WHERE message_type NOT IN ('checkin', 'userposting', 'userrecommendation') AND (expiration_date == '' OR expiration_date == '0001-01-01T00:00:00Z' OR date(expiration_date) > date('now'))  AND (sender_id = ? OR recipient_id = ?) "+(!primeFilter ? "" : " AND (datetime(created_at) > date('now', '-14 day') or status='new')")+" ORDER BY created_at DESC, id DESC;", new String[] { identifier, identifier });
			if(cursor!= null){
				while(cursor.moveToNext()){
					HashMap<String, Object> message=new HashMap<String, Object>();
					for (String clm: cursor.getColumnNames()) {
						 message.put(clm, cursor.getString(cursor.getColumnIndex(clm)));
					}
					messages.add(message);
				}
			}
			if(cursor!=null) cursor.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return messages;
	}
	
	/**
	 * Returns the latest non-empty stampId the own profile sent to identifier. Returns null for
	 * the own identifier, when there is no match, or on failure.
	 */
	public String GetLastSendStamp(String identifier){
		String lastSendStamp=null;
		try{
			if(identifier.equals(CommonBase.MyProfile.identifier)){
				lastSendStamp=null;
			}else{
				SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
				Cursor cursor =db.rawQuery("SELECT stampId FROM messages WHERE sender_id = ? AND recipient_id = ? AND stampId IS NOT NULL AND stampId <> '' ORDER BY created_at DESC LIMIT 1;", new String[] { CommonBase.MyProfile.identifier, identifier });
				if(cursor!= null && cursor.moveToFirst()){
					lastSendStamp=cursor.getString(0);
				}
				if(cursor!=null) cursor.close();
			}
		}catch(Exception ex){
			CommonBase.DebugLog("ObderixSync", ex);
		}
		return lastSendStamp;
	}
	
	/**
	 * Deletes the whole conversation with identifier. It syncs first, so messages that arrived in
	 * the meantime are deleted too; deletes on the server unless localonly is set; then removes
	 * the local rows and the contacts row. Nothing is deleted when the chat has no message with a
	 * non-empty identifier.
	 */
	public void DeleteChat(String identifier, boolean localonly){
		try{
			SyncMessages(false, false);
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String myProfileIdentifier=CommonBase.MyProfile.identifier;
			Cursor cursor = db.rawQuery("SELECT identifier FROM messages WHERE sender_id = ? OR recipient_id = ? ORDER BY created_at DESC;", new String[] { identifier, identifier });
			String ids="";
			if(cursor!= null){
				while(cursor.moveToNext()){
					if (!cursor.getString(0).equals("") )ids+=cursor.getString(0)+",";
				}
				if (!ids.equals("") ){
					if(ids.endsWith(","))
					   ids=ids.substring(0, ids.length()-1);
					if(!localonly) ObderixApi.DeleteMessages(ids);
					// Identifiers go into the SQL text unquoted, so they must be plain numeric
					// values.
					db.execSQL("DELETE FROM messages WHERE identifier IN ("+ids+");");
					// This second delete also removes rows with an empty identifier, which the id
					// list above cannot name.
					db.execSQL("DELETE FROM messages WHERE sender_id = ? OR recipient_id = ?;", new String[] { identifier, identifier });
					db.execSQL("DELETE FROM contacts WHERE identifier = ?;", new String[] { identifier });
				}
			}
			if(cursor!=null)cursor.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	public void DeleteMessages(String ids){
	}
	
	/**
	 * Deletes locally first, then on the server. If the server call throws, the local row is
	 * already gone.
	 */
	public void DeleteMessage(String identifier){
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			db.execSQL("DELETE FROM messages WHERE identifier = ?;", new String[]{identifier});
			ObderixApi.DeleteMessage(identifier);
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * True when an unexpired subscription matches the first non-null of product_id, subscribedTo
	 * and type. For type "prime", the stored primeTestCode setting also grants it when it equals
	 * "2" followed by the own identifier, and the query never sets that result back to false.
	 * Expiry compares the stored DATETIME text with date('now'): a full timestamp on the current
	 * day sorts after the bare date, so a row expiring at any time today counts as active all day.
	 */
	public boolean IsSubscriptedTo(String product_id, String subscribedTo, String type){
		boolean result=false;
		try{
			if(type!=null && type.equals("prime")){
				 if(CommonBase.AppSettings.getString("primeTestCode","").equals("2"+CommonBase.MyProfile.identifier)){
					 result=true;
				 }
			}
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor c = null;
			if(product_id!=null){
				String query="SELECT id FROM subscriptions WHERE product_id = ? AND expire > date('now');";
				c = db.rawQuery(query, new String[]{product_id});
			}else if(subscribedTo!=null){
				String query="SELECT id FROM subscriptions WHERE subscribed_to = ? AND expire > date('now');";
				c = db.rawQuery(query, new String[]{subscribedTo});
			}else if(type!=null) {
				c = db.rawQuery("SELECT id FROM subscriptions WHERE type = ? AND expire > date('now');", new String[]{type});
			}
			if(c!= null){
				while(c.moveToNext())
					if(c.getString(0)!=null && !c.getString(0).equals(""))
						result=true;
			}
			if(c!=null) c.close();
		}catch(Exception ex){
			CommonBase.DebugLog("ObderixSync", ex);
		}
		return result;
	}

	private void ClearLocalSubscriptions(){
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			db.execSQL("DELETE FROM subscriptions;", new String[]{});
		}catch(Exception ex){
			CommonBase.DebugLog("ObderixSync", ex);
		}
	}
	
	/**
	 * Stores one server subscription as a row. ValidThru is parsed with a format in which Z is
	 * literal text, so it is read in the device time zone, converted to epoch seconds and turned
	 * back into text by DATETIME(?, 'unixepoch'). A missing key or an unparseable date skips the
	 * row.
	 */
	private void AddLocalSubscription(HashMap<String, Object> subscription){
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query_insert="INSERT INTO subscriptions (product_id, subscribed_to, type, expire) VALUES (?, ?, ?, DATETIME(?, 'unixepoch'));";
			SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			SimpleDateFormat formatOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String type=subscription.get("Type").toString();
			// Any type containing "prime" is stored as exactly "prime", so IsSubscriptedTo with
			// type "prime" finds it.
			if(type.contains("prime")) type="prime";
			db.execSQL(query_insert,
					new String[] { subscription.get("Name").toString(), subscription.get("SubscribedTo").toString(), type, String.valueOf(formatIn.parse(subscription.get("ValidThru").toString()).getTime()/1000) });
			
		}catch(Exception ex){
			CommonBase.DebugLog("ObderixSync", ex);
		}
	}
	
	/**
	 * Resets CommonBase.Subscriptions to an empty map. When ActiveSubscriptions is present it
	 * replaces the local table with that list; without the key, the old rows stay.
	 */
	private void SyncSubscriptions(HashMap<String, Object> settings){
		try{
			CommonBase.Subscriptions=new HashMap<>();
			ArrayList subscriptions=(ArrayList)settings.get("ActiveSubscriptions");
			if(subscriptions!=null){
				ClearLocalSubscriptions();
				for (Object o : subscriptions) {
					HashMap<String, Object> subscription=(HashMap<String, Object>)o;
					AddLocalSubscription(subscription);
				}
			}
		}catch(Exception ex){
			CommonBase.DebugLog("ObderixSync", ex);
		}
	}
	
	/**
	 * Loads client settings into CommonBase.ClientSettings. Each toString throws if its key is
	 * missing, so the settings are replaced, and the subscriptions synced, only when all these
	 * keys are present. ProximityAdRowInterval, which the list builders parse, therefore stays
	 * available from the last successful load.
	 */
	public void SyncSettings(){
		try{
			HashMap<String, Object>settings=ObderixApi.GetClientSettings();
			String templates=settings.get("TextTemplates").toString();
			String timeshift=settings.get("TimeShift").toString();
			String colorflags=settings.get("ColorFlags").toString();
			String pinProtection=settings.get("PinProtection").toString();
			String profileflow=settings.get("ProfileFlow").toString();
			String payloadswipe=settings.get("PayloadSwipe").toString();
			String adMode=settings.get("AdMode").toString();
			String checkHashMode=settings.get("CheckHash").toString();
			String proximityAdRowInterval=settings.get("ProximityAdRowInterval").toString();
			String videoAdInterval=settings.get("InHouseAdInterval").toString();
			String showVideoButton=settings.get("ShowVideoButton").toString();
			String askForGender=settings.get("AskForGender").toString();
			String videoTryInterval=settings.get("InHouseAdRefreshInterval").toString();
			SyncSubscriptions(settings);
			CommonBase.ClientSettings=settings;
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Runs a complete sync in a fixed order. The status dictionary, categories and interests come
	 * first, then the own profile, which later steps need for MyProfile.identifier. Messages and
	 * their delivery state follow, then contacts built from those messages, then client settings
	 * and the store key. A full sync also rebuilds contacts from scratch. Each step catches its
	 * own errors, so one failure does not stop the rest; GetSettings is the only call here made
	 * without a try.
	 */
	public void Sync(boolean full, boolean clear){
		// Runs through CommonBase.CurrentSync rather than this instance. The status map comes from
		// the local table and falls back to the API only when that table is empty.
		CommonBase.Statuse = CommonBase.CurrentSync.GetStatusDictionary();
		CommonBase.CurrentSync.GetCategories();
		CommonBase.CurrentSync.GetChannelCategories();
		SyncInterests();
		// Progress is reported only at these two points; message batches report through
		// onProgressMessageSync.
		UpdateSyncCallback(1);
		SyncProfile();
		UpdateSyncCallback(5);
		SyncMessages(full, clear);
		SyncMessageStatus();
		SyncContacts(full);
		SyncSettings();
		CommonBase.Settings_2=ObderixApi.GetSettings();
		try
        {
            if (CommonBase.AllowStoreAccess)
            {
            	CommonBase.DebugLog("ObderixSync", "Store access allowed, loading key...");
                HashMap<String, Object>storeinfo = ObderixApi.StoreInfo();
                if (storeinfo != null)
                {
                	try{
	                    String key1 = storeinfo.get("PublicKeyEncrypted").toString();
	                    String key2 = storeinfo.get("PublicKey").toString();
	                    String key3 = null;
	
	                    // PublicKeyEncrypted is Base64-decoded as UTF-8, and if that yields
	                    // nothing the raw value is used. A decode error is caught below and leaves
	                    // the stored store key unchanged.
	                    if (key1 != null && !key1.equals(""))
	                    {
	                        byte[] decodedbytes = Base64.decode(key1, Base64.DEFAULT);
	                        key3 = new String(decodedbytes, "UTF-8");
	                    }
	
	                    if (key3 == null || key3.equals(""))
	                    {
	                        key3 = key1;
	                    }
	
	                    CommonBase.GooglePublicKey = key3;
	                    CommonBase.DebugLog("ObderixSync", "Store access allowed, selected key length: "+(CommonBase.GooglePublicKey!=null ? String.valueOf(CommonBase.GooglePublicKey.length()) : "NULL"));
                	}catch(Exception ex){
                		CommonBase.DebugLog("ObderixSync", ex);
                	}
                }
            }
        }catch(Exception ssi){
        	CommonBase.DebugLog("Save Store Info", ssi);
        }
		try{
			SharedPreferences.Editor editor=CommonBase.AppSettings.edit();
			// Each entry becomes a boolean preference that is true only for the text "true". A
			// null value throws before commit, so none of the entries are saved.
			for (Map.Entry<String, Object> setting : CommonBase.Settings_2.entrySet()) {
				editor.putBoolean(setting.getKey(), setting.getValue().toString().equals("true"));
			}
			editor.commit();
		}catch(Exception ex){
			CommonBase.DebugLog("Sync Settings", ex);
		}
	}
	
	public void UpdateCachedProfile(String identifier){
		try{
			FenvebexCustomer profile=GetProfile(identifier);
			if (CommonBase.ContactProfiles != null){
	            for (FenvebexCustomer o: CommonBase.ContactProfiles){
	                if (o.identifier.equals(identifier)) {
	                }
	            }
	        }
	        if (CommonBase.VisitorProfiles != null){
	        	for (FenvebexCustomer o: CommonBase.VisitorProfiles){
	                if (o.identifier.equals(identifier)) {
	                }
	            }
	        }
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}

    /*
     * FILTER - PROZESSROUTINEN 
     */

    public HashMap<String,Object> GetFilter(){
    	// Returns all stored filter entries keyed by filterkey; a repeated key keeps the last row
    	// read.
    	HashMap<String,Object> filter=new HashMap<String, Object>();
    	try {
	    	SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT * FROM filter;", new String[]{});
			if(c!=null){
				while(c.moveToNext()){
					String key=c.getString(c.getColumnIndex("filterkey"));
					String value=c.getString(c.getColumnIndex("filtervalue"));
					filter.put(key, value);
				}
		    }
			if(c!=null)c.close();
    	}catch(Exception ex){
    		CommonBase.DebugLog(null, ex);
    	}
		return filter;
    }
    
    public String GetFilter(String key){
    	// Returns the value in the first column of the matching row, or null when the key is
    	// absent or the query fails.
    	String filtervalue=null;
    	try {
	    	SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT * FROM filter WHERE filterkey=?;", new String[]{key});
			if(c!=null && c.moveToFirst()){
				filtervalue=c.getString(0);
		    }
			if(c!=null)c.close();
    	}catch(Exception ex){
    		CommonBase.DebugLog(null, ex);
    	}
		return filtervalue;
    }
    
    public String GetFilterHash(){
    	// Concatenates key:value; pairs in row order and returns their MD5, so a caller can detect
    	// a filter change by comparing hashes. The same pairs stored in a different row order give
    	// a different hash.
    	String filter="";
    	try {
	    	SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT * FROM filter;", new String[]{});
			if(c!=null){
				while(c.moveToNext()){
					String key=c.getString(c.getColumnIndex("filterkey"));
					String value=c.getString(c.getColumnIndex("filtervalue"));
					filter=filter+key+":"+value+";";
				}
		    }
			if(c!=null)c.close();
    	}catch(Exception ex){
    		CommonBase.DebugLog(null, ex);
    	}
		return CommonBase.md5(filter);
    }
    
    public void UpdateFilter(HashMap<String,Object> filter){
    	// Writes a filter map. An empty map clears the whole table. Otherwise each key with a
    	// non-empty value is updated or inserted, and each key with a null or empty value is
    	// deleted. Keys not in the map stay as they are.
    	try {
	    	String query_update="UPDATE \"filter\" SET filtervalue=? WHERE filterkey=?;";
	    	String query_insert="INSERT INTO \"filter\" (filtervalue, filterkey) VALUES (?,?);";
	    	String query_delete="DELETE FROM \"filter\" WHERE filterkey=?;";
	    	SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
	        if (filter.size() == 0){
	        	db.execSQL("DELETE FROM \"filter\";", new String[]{});
	        }else{
	            for (String key : filter.keySet()) {
	                if (filter.get(key) != null && !filter.get(key).toString().equals("")){
	                	Cursor cursor = db.rawQuery("SELECT filtervalue FROM filter WHERE filterkey=?;", new String[]{key});
	                	String query=query_insert;
	        			if(cursor.moveToFirst())
	        				query=query_update;
	        			db.execSQL(query, new String[]{filter.get(key).toString(),key});
	        			if(cursor!=null)cursor.close();
	                }else{
	                	db.execSQL(query_delete, new String[]{key});
	                }
	            }
            }
    	}catch(Exception ex){
    		CommonBase.DebugLog(null, ex);
    	}
    }
    
    /**
     * Removes only the nick entry; every other filter stays.
     */
    public void ClearNickFilter(){
    	try {
	    	String query_delete="DELETE FROM \"filter\" WHERE filterkey=?;";
	    	SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
        	db.execSQL(query_delete, new String[]{"nick"});
    	}catch(Exception ex){
    		CommonBase.DebugLog(null, ex);
    	}
    }
    
    public String[] UpdateFilterInterests(String interestid, boolean checked, boolean isradio){
    	// Toggles one interest id in the comma-separated 'interests' filter and returns the new
    	// list. A radio interest removes every id in its radio group, then adds itself whether or
    	// not checked is set. Other interests are appended when checked, skipping empty entries,
    	// or removed when unchecked. Returns null if any step fails.
    	try {
	    	SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery("SELECT filtervalue FROM filter WHERE filterkey='interests';", new String[]{ });
			String query_insert="INSERT INTO filter (filtervalue, filterkey) VALUES (?, ?);";
			String query_update="UPDATE filter SET filtervalue=? WHERE filterkey=?;";
			String query=query_insert;
			String currentInterestCSV="";
        	if(cursor.moveToFirst()){
        		query=query_update;
        		currentInterestCSV=cursor.getString(0);
        	}
			String[] currentInterests=currentInterestCSV.split(",");
			ArrayList<String>newInterests=new ArrayList<String>();
			if(isradio){
				ArrayList<String> elementsToRemove=new ArrayList<String>();
			    cursor.close();
			    cursor = db.rawQuery("SELECT interestid FROM cache_interests WHERE radiogroup IN (SELECT radiogroup FROM cache_interests WHERE interestid = ?);", new String[] { interestid });
			    while(cursor.moveToNext()){
			    	elementsToRemove.add(cursor.getString(cursor.getColumnIndex("interestid")));
			    }
			    for (String e : currentInterests) {
			    	 if(!elementsToRemove.contains(e))
			    		 newInterests.add(e);
			    }
			    newInterests.add(interestid);
			}else{
				if(checked){
					for (String e : currentInterests) {
						 if(!e.equals(""))
							 newInterests.add(e);
					}
					newInterests.add(interestid);
				}else{
					for (String e : currentInterests) {
						 if(!e.equals(interestid))
							 newInterests.add(e);
					}
				}
			}
			String newInterestCSV="";
			for (String e : newInterests) {
				newInterestCSV+=e;
				newInterestCSV+=",";
			}
			if(newInterestCSV.endsWith(","))
				newInterestCSV=newInterestCSV.substring(0, newInterestCSV.length()-1);
			// query is the update form when an 'interests' row already existed, and the insert
			// form otherwise.
			db.execSQL(query, new String[]{newInterestCSV,"interests"});
			if(cursor!=null)cursor.close();
			return newInterests.toArray(new String[newInterests.size()]);
    	}catch(Exception ex){
    		CommonBase.DebugLog(null, ex);
    	}
		return null;
    }
    
    /**
     * Empties the whole filter table, unlike ClearNickFilter.
     */
    public void ResetFilter(){
    	try{
    		SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
        	db.execSQL("DELETE FROM \"filter\";");
    	}catch(Exception ex){
    		CommonBase.DebugLog(null, ex);
    	}
    }
    
    /*
     * LOCATION PROCESS-ROUTINEN
     */
    
	public ArrayList<HashMap<String,Object>> GetPositions(){
		// Returns the selectable positions: first a synthetic entry for the current location with
		// Id "0", then every stored row as a map of its columns. If a stored row has selected 'Y',
		// the synthetic entry switches to 'N' and that row becomes
		// CommonBase.CurrentSelectedPosition. When no row is selected, the static field is left as
		// it was.
		ArrayList<HashMap<String,Object>> positions=new ArrayList<HashMap<String, Object>>();
		try{
			HashMap<String,Object> currentPosition=new HashMap<String, Object>();
			currentPosition.put("name",_Context.getResources().getString(R.string.nearby_current_position));
			currentPosition.put("geo_lat","");
			currentPosition.put("geo_lng","");
			currentPosition.put("city","");
			currentPosition.put("street","");
			
			currentPosition.put("selected","Y");
			currentPosition.put("visible","Y");
			currentPosition.put("Id","0");
			
			positions.add(currentPosition);
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT * FROM positions;", new String[]{});
			while(c.moveToNext()){
				HashMap<String,Object> position=new HashMap<String, Object>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					position.put(c.getColumnName(i), c.getString(i));
					if(c.getColumnName(i).equals("selected") && c.getString(i).equals("Y"))
						currentPosition.put("selected", "N");
				}
				if(position.get("selected").toString().equals("Y"))
					CommonBase.CurrentSelectedPosition=position;
				positions.add(position);
			}
			c.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return positions;
	}
	
	/**
	 * Returns the id of a stored position that matches the given city and street, or inserts the
	 * position unselected and returns its new id. The check uses substring LIKE patterns, so a
	 * city that is part of a stored one, or an empty street, matches an existing row. The new id
	 * is read with MAX(id) right after the insert.
	 */
	public String AddPosition(HashMap<String,Object> position){
		String result=null;
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query_check="SELECT id FROM positions WHERE city like ? and street like ? LIMIT 1;";
			Cursor c_check = db.rawQuery(query_check, new String[] { "%"+position.get("city").toString()+"%", "%"+position.get("street").toString()+"%" });
			if(c_check.moveToFirst()){
				result=c_check.getString(0);
				c_check.close();
			}else{
				if (c_check != null) { c_check.close(); }
				String query_insert="INSERT INTO positions (name, geo_lat, geo_lng, selected, city, street) VALUES (?, ?, ?, ?, ?, ?);";
				// A null city falls back to the name, and a null street to an empty string.
				db.execSQL(query_insert, new String[]{
					position.get("name").toString(),
					position.get("geo_lat").toString(),
					position.get("geo_lng").toString(),
					"N",
		            position.get("city")!=null ? position.get("city").toString() : position.get("name").toString(),
		            position.get("street")!=null ? position.get("street").toString() : ""
				});
				String query="SELECT MAX(id) FROM positions;";
				Cursor c = db.rawQuery(query, new String[]{});
				if (c !=null && c.moveToFirst()) {
					result=c.getString(0);
				}
				if(c != null) { c.close();}
				CommonBase.DebugLog("AddPosition", "AddPosition - Name: "+position.get("name").toString()+" / Lat: "+position.get("geo_lat").toString()+" / Lng: "+position.get("geo_lng").toString()+" / City: "+position.get("city").toString()+" / Street: "+position.get("street").toString());
			}
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return result;
	}
	
	/**
	 * Overwrites a stored position by its "id" key and always sets selected to 'N', so an updated
	 * position must be selected again through SelectPosition.
	 */
	public void UpdatePosition(HashMap<String,Object> position){
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query="UPDATE positions SET name=?, geo_lat=?, geo_lng=?, selected=?, city=?, street=? WHERE id=?;";
			db.execSQL(query, new String[]{
				position.get("name").toString(),
				position.get("geo_lat").toString(),
				position.get("geo_lng").toString(),
				"N",
	            position.get("city")!=null ? position.get("city").toString() : position.get("name").toString(),
	            position.get("street")!=null ? position.get("street").toString() : "",
				position.get("id").toString()
			});
		}catch(Exception ex){
			CommonBase.DebugLog("ObderixSync UpdatePosition", ex);
		}
	}
	
	/**
	 * Deleting the selected position first switches back to the current location. The row is
	 * removed by its "Id" key.
	 */
	public void RemovePosition(HashMap<String,Object> position){
		try{
			if(position.get("selected").toString().equals("Y"))
				SelectPosition(null);
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query="DELETE FROM positions WHERE id=?;";
			db.execSQL(query, new String[]{position.get("Id").toString()});
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Selects one stored position, or the current location when position is null. All rows are set
	 * to 'N' before the chosen one is set to 'Y', which keeps at most one row selected. Afterwards
	 * the profile list location is reset and the service is notified.
	 */
	public void SelectPosition(HashMap<String,Object> position){
		try{
			CommonBase.CurrentSelectedPosition=position;
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			String query="";
			// Id "0" is the synthetic current-position entry built by GetPositions, and it has no
			// row to mark.
			if(position==null || position.get("Id").toString().equals("0")){
				query="UPDATE positions SET selected='N';";
				db.execSQL(query);
				CommonBase.CurrentSelectedPosition=null;
			}else{
				query="UPDATE positions SET selected='N';";
				db.execSQL(query);
				query="UPDATE positions SET selected='Y' WHERE Id=?;";
				db.execSQL(query, new String[]{position.get("Id").toString()});
			}
			ProfileListObject.ResetLocation();
			AppService.NotifyService(23, "");
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Returns "lat,lng" of the selected position, or of CommonBase.CurrentLocation when none is
	 * selected. With neither available this throws to the caller, because there is no catch.
	 */
	public String GetSelectedPositionString(){
		String latlng=CommonBase.CurrentSelectedPosition == null ? (String.valueOf(CommonBase.CurrentLocation.getLatitude())+","+String.valueOf(CommonBase.CurrentLocation.getLongitude())) : (CommonBase.CurrentSelectedPosition.get("geo_lat").toString()+","+CommonBase.CurrentSelectedPosition.get("geo_lng").toString());
		return latlng;
	}

    /*
     * EVENTS Process-Methoden 
     */
    
    public Object[] GetEvents(String filter, int page){
		// Loads a page of 10 events and returns a two-slot array: the number of events received,
		// and the display list with banner placeholders. Both slots stay null when any step fails.
		// Events are sorted by the birthday field, read as the start time, so each calendar day
		// runs in time order, with premiumLevel "1" events moved to the front of their day.
		Object[] eventsResult=new Object[2];
		try{
			ArrayList events = new ArrayList();
			ArrayList<FenvebexCustomer> rawEvents = ObderixApi.ProximityProfiles(10, page, "events", filter, null, true);
		    HashMap<Date,String> dateGroups = new HashMap<Date,String>();
		    SimpleDateFormat dateTimeFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		    SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
		    SimpleDateFormat format = new SimpleDateFormat("EEEE, dd. LLLL yyyy", CommonBase.DeviceLocale.equals("de") ? Locale.GERMANY : Locale.ENGLISH);
		    
		    Collections.sort(rawEvents, new Comparator<FenvebexCustomer>() {
		    	@Override
		    	public int compare(FenvebexCustomer ev1, FenvebexCustomer ev2) {
					int i=-1;
					try{
						Date dt1=dateTimeFormater.parse(ev1.birthday);
						Date dt2=dateTimeFormater.parse(ev2.birthday);
						// Same-day rule: two premium events, or two ordinary ones, keep time
						// order, and a lone premium event sorts before the other one.
						if(dt1.getDate()==dt2.getDate() && dt1.getMonth()==dt2.getMonth() && dt1.getYear()==dt2.getYear()){
							if(ev1.premiumLevel!=null && ev1.premiumLevel.equals("1")
								&& ev2.premiumLevel!=null && ev2.premiumLevel.equals("1")){
								if(dateTimeFormater.parse(ev1.birthday).getTime()>=dateTimeFormater.parse(ev2.birthday).getTime())
					    			i=1;
							}else if(ev1.premiumLevel!=null && ev1.premiumLevel.equals("1")){
								
							}else if(ev2.premiumLevel!=null && ev2.premiumLevel.equals("1")){
								i=1;
							}else if(!dt1.before(dt2)){
								i=1;
							}
						}else{
							if(dateTimeFormater.parse(ev1.birthday).getTime()>=dateTimeFormater.parse(ev2.birthday).getTime())
				    			i=1;
						}
					}catch (ParseException e) {
						// An unparseable date compares as equal.
						i=0;
						CommonBase.DebugLog(null, e);
					}
					return i;
				}
		    }); 
		    dateFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		    int bannerPlace=Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			int counter=0;
			HashMap<String, Object> bannerDummy = new HashMap<String, Object>();
		    for (Object ovnt : rawEvents) {
				FenvebexCustomer event = (FenvebexCustomer)ovnt;
				Date eventDate = dateFormater.parse(event.birthday);
				if (!dateGroups.containsKey(eventDate)) {
		        	String evDateString = DateFormat.getDateInstance().format(eventDate);
		        	SimpleDateFormat outFormat = new SimpleDateFormat("EEEE", CommonBase.DeviceLocale.equals("de") ? Locale.GERMANY : Locale.ENGLISH);
		            evDateString=outFormat.format(eventDate) + ", "+evDateString;
		            dateGroups.put(eventDate, evDateString);
		        }
		        events.add(event);
		        counter++;
				// The same empty map is inserted as every banner. counter resets after each one,
				// so with an interval of 5, banners follow the 5th, 10th and 15th events.
				if(counter==bannerPlace && CommonBase.ShowListBanners){
					events.add(bannerDummy);
			    	counter=0;
				}
			}
		    eventsResult[0]=rawEvents.size();
		    eventsResult[1]=events;
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return eventsResult;
	}
	
	/**
	 * Variant that passes explicit coordinates and nosort to the API. Its comparator puts
	 * premiumLevel "1" events before all others regardless of date and sorts the rest by start
	 * time.
	 */
	public Object[] GetEvents(String filter, String geo_lat, String geo_lng, int page, boolean nosort){
		Object[] eventsResult=new Object[2];
		try{
			ArrayList events = new ArrayList();
			ArrayList<FenvebexCustomer> rawEvents = ObderixApi.ProximityProfiles(10, page, "events", filter, null, true, 1L, null, null, geo_lat, geo_lng, nosort);
		    HashMap<Date,String> dateGroups = new HashMap<Date,String>();
		    SimpleDateFormat dateTimeFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		    SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
		    SimpleDateFormat format = new SimpleDateFormat("EEEE, dd. LLLL yyyy", CommonBase.DeviceLocale.equals("de") ? Locale.GERMANY : Locale.ENGLISH);
		    
		    Collections.sort(rawEvents, new Comparator<FenvebexCustomer>() {
		    	@Override
		    	public int compare(FenvebexCustomer ev1, FenvebexCustomer ev2) {
					int i=-1;
					try{
						if(ev1.premiumLevel!=null && ev1.premiumLevel.equals("1")){
			    			
			    		}else if(ev2.premiumLevel!=null && ev2.premiumLevel.equals("1")){
			    			i=1;
			    		}else if(dateTimeFormater.parse(ev1.birthday).getTime()>=dateTimeFormater.parse(ev2.birthday).getTime()){
			    			i=1;
			    		}
					}catch (ParseException e) {
						i=0;
						CommonBase.DebugLog(null, e);
					}
					return i;
				}
		    }); 
		    dateFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		    int bannerPlace=Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			int counter=0;
			HashMap<String, Object> bannerDummy = new HashMap<String, Object>();
		    for (Object ovnt : rawEvents) {
				FenvebexCustomer event = (FenvebexCustomer)ovnt;
				Date eventDate = dateFormater.parse(event.birthday);
				if (!dateGroups.containsKey(eventDate)) {
		        	String evDateString = DateFormat.getDateInstance().format(eventDate);
		        	SimpleDateFormat outFormat = new SimpleDateFormat("EEEE");
		            evDateString=outFormat.format(eventDate) + ", "+evDateString;
		            dateGroups.put(eventDate, evDateString);
		        }
		        events.add(event);
		        counter++;
				if(counter==bannerPlace && CommonBase.ShowListBanners){
					events.add(bannerDummy);
			    	counter=0;
				}
			}
		    eventsResult[0]=rawEvents.size();
		    eventsResult[1]=events;
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return eventsResult;
	}

    /**
     * Loads a page of specials sorted by start time and returns a flat list in which a formatted
     * day header string comes before the first special of each day. Banners are inserted every
     * ProximityAdRowInterval specials regardless of ShowListBanners. A failure returns whatever
     * was built so far.
     */
    public ArrayList GetSpecials(String filter, int page){
		ArrayList events = new ArrayList();
		try{
			ArrayList<FenvebexCustomer> rawEvents = ObderixApi.ProximityProfiles(10, page, "specials", filter, null, true);
			HashMap<Date,String> dateGroups = new HashMap<Date,String>();
		    SimpleDateFormat dateTimeFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		    SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
		    SimpleDateFormat outputFormater = new SimpleDateFormat("EEEE, dd. LLLL yyyy", CommonBase.DeviceLocale.equals("de") ? Locale.GERMANY : Locale.ENGLISH);
		    
		    Collections.sort(rawEvents, new Comparator<Object>() {
		    	@Override
		    	public int compare(Object o1, Object o2) {
					int i=-1;
					try{
						FenvebexCustomer ev1 = (FenvebexCustomer)o1;
						FenvebexCustomer ev2 = (FenvebexCustomer)o2;
						i=dateTimeFormater.parse(ev1.birthday).getTime()<dateTimeFormater.parse(ev2.birthday).getTime() ? -1 : 1;
					}catch(ParseException ex){
						CommonBase.DebugLog(null, ex);
						i=0;
					}
					return i;
				}
		    }); 
		    dateFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		    int bannerPlace=Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			int counter=0;
			HashMap<String, Object> bannerDummy = new HashMap<String, Object>();
		    for (Object ovnt : rawEvents) {
				FenvebexCustomer event = (FenvebexCustomer)ovnt;
				// The day-only parser, in UTC, reads just the leading date of the timestamp and
				// ignores the rest, so two specials on the same day share one header.
				Date eventDate =dateFormater.parse(event.birthday);
				if (!dateGroups.containsKey(eventDate)) {
		        	dateGroups.put(eventDate, outputFormater.format(eventDate));
		            events.add(outputFormater.format(eventDate));
		        }
		        events.add(event);
		        counter++;
				if(counter==bannerPlace){
					events.add(bannerDummy);
			    	counter=0;
				}
			}
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return events;
	}

    /**
     * Loads a page of 10 places. Returns the number received and the list, with a shared banner
     * map after every ProximityAdRowInterval places when banners are shown.
     */
    public Object[] GetLocations(String filter, int page){
		Object[] locationsResult=new Object[2];
		try{
			ArrayList locations = new ArrayList();
			ArrayList<FenvebexCustomer> rawLocations = ObderixApi.ProximityProfiles(10, page, "poi", filter, null, true);
		    
		    HashMap<String, Object> bannerDummy = new HashMap<String, Object>();
		    int bannerPlace=Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			int counter=0;
		    for (Object loc : rawLocations) {
		    	locations.add(loc);
		    	counter++;
                if (counter == bannerPlace && CommonBase.ShowListBanners) {
                    locations.add(bannerDummy);
                    counter = 0;
                }
			}
		    locationsResult[0]=rawLocations.size();
		    locationsResult[1]=locations;
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return locationsResult;
	}
	
	/**
	 * Works like GetLocations(filter, page), but sends explicit coordinates and nosort with the
	 * request.
	 */
	public Object[] GetLocations(String filter, String lat, String lng, int page, boolean nosort){
		Object[] locationsResult=new Object[2];
		try{
			ArrayList locations = new ArrayList();
			ArrayList<FenvebexCustomer> rawLocations = ObderixApi.ProximityProfiles(10, page, "poi", filter, null, true, 1L, null, null, lat, lng, nosort);
			HashMap<String, Object> bannerDummy = new HashMap<String, Object>();
		    int bannerPlace=Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString());
			int counter=0;
		    for (Object loc : rawLocations) {
		        locations.add(loc);
		        counter++;
		        if (counter == bannerPlace && CommonBase.ShowListBanners) {
		        	locations.add(bannerDummy);
		            counter = 0;
		        }
			}
		    locationsResult[0]=rawLocations.size();
		    locationsResult[1]=locations;
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return locationsResult;
	}

    /**
     * Returns the API's page of channel profiles. An exception leaves the empty default list,
     * while a null API result is returned as null.
     */
    public ArrayList GetScouts(String filter, int page){
        ArrayList<FenvebexCustomer> scouts=new ArrayList<FenvebexCustomer>();
        try{
        	scouts=ObderixApi.ProximityProfiles(10, page, "channels", filter, null, true);
        }catch(Exception ex){
        	CommonBase.DebugLog(null, ex);
        }
		return scouts;
	}

    /**
     * Passes the page first and the page size of 10 second, the reverse of the ProximityProfiles
     * calls.
     */
    public ArrayList GetGalleries(int page){
        ArrayList galleries=new ArrayList();
        try{ 
        	galleries=ObderixApi.ProximityGalleries(page, 10);
        }catch(Exception ex){
        	CommonBase.DebugLog(null, ex);
        }
		return galleries;
	}

    public ArrayList GetOffers(int page){
		ArrayList<FenvebexCustomer> offers=new ArrayList<FenvebexCustomer>();
		try{
			offers=ObderixApi.ProximityProfiles(10, page, "offers", null, null, true);
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return offers;
	}

    /**
     * Loads public checkins and resolves their location profiles with one Profile call. Each
     * checkin with a matching profile gains locationProfile and distanceString; the others stay
     * unchanged. On failure the checkins loaded so far are returned, possibly only partly
     * enriched.
     */
    public ArrayList GetCheckins(String filter){
		ArrayList checkins=new ArrayList();
		try{
			String profilesToLoad="";
		    checkins = ObderixApi.GetPublicCheckins(filter);
		    for (Object o : checkins) {
		    	profilesToLoad+=((HashMap<String, Object>)o).get("locationId").toString()+",";
		    }
		    if(profilesToLoad.endsWith(","))
    			profilesToLoad=profilesToLoad.substring(0, profilesToLoad.length()-1);
		    ArrayList loadedProfiles=ObderixApi.Profile(profilesToLoad);
		    for (Object o : checkins) {
				HashMap<String, Object> checkin = (HashMap<String, Object>)o;
		        HashMap<String, Object> locationProfile = null;
		        for (Object p : loadedProfiles) {
					if (((HashMap<String, Object>)p).get("identifier").toString().equals(checkin.get("locationId").toString()))
		                locationProfile = (HashMap<String, Object>)p;
				}
				if (locationProfile != null){
					double lat = Double.parseDouble(checkin.get("geo_lat").toString());
		            double lng = Double.parseDouble(checkin.get("geo_lng").toString());
		            Location profileLocation = new Location("reverseGeocoded");
		            profileLocation.setLatitude(lat);
		            profileLocation.setLongitude(lng);
		            // Location.distanceTo gives metres, which GetCountryDistance then formats for
		            // display.
		            float distance = CommonBase.CurrentLocation.distanceTo(profileLocation);
		            String distanceString = CommonBase.GetCountryDistance(String.valueOf(distance));
		            checkin.put("distanceString", distanceString);
		            checkin.put("locationProfile", locationProfile);
		        }
			}
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return checkins;
	}
	
    /**
     * Groups a payload string of ';'-separated entries, each a ','-separated attribute list, by
     * the integer in its second field. The first entry for a position is stored as its flat
     * attribute list, and each later one is appended to that list as a nested list:
     * "img,2,a;txt,2,b" gives {2: [img, 2, a, [txt, 2, b]]}. Entries with fewer than two fields
     * are logged and skipped, and a payload without ';' gives an empty map.
     */
    @SuppressWarnings("unchecked")
	public HashMap<Integer, ArrayList> TransformPayloads(String payload){
        HashMap<Integer, ArrayList> payloads = new HashMap<Integer, ArrayList>();
        try{
        	if (payload.length() > 0 && payload.contains(";"))
            {
        		String[] payloadsSplits=payload.split(";");
        		for(String p: payloadsSplits) {
                    try
                    {
                        if (CommonBase.isNullOrBlank(p)) continue;
                        ArrayList attributeArray = new ArrayList();
                        if (p.length() > 0 && p.contains(",")) {
	                		String[] pAttributes=p.split(",");
	                		for(String a: pAttributes) {
	                			attributeArray.add(a);
	                		}
                        }
                        Integer pos = Integer.parseInt(attributeArray.get(1).toString());
                        if (payloads.containsKey(pos))
                        {
                            ArrayList atts = payloads.get(pos);
                            atts.add(attributeArray);
                            payloads.put(pos, atts);
                        }
                        else
                        {
                            payloads.put(pos, attributeArray);
                        }
                    }
                    catch (Exception e)
                    {
                    	CommonBase.DebugLog(null, e);
                    }
                }
            }
        }catch(Exception ex){
        	CommonBase.DebugLog(null, ex);
        }
        return payloads;
    }
    
    /*
     * CALENDAR	EVENT PROCESS-ROUTINEN
     */
    
    public void AddCalendarEntry(Context ctx, String title, String description, String location, long eventTime) {
        // Inserts an event into the calendar content provider on the fixed calendar_id 2, in the
        // device time zone. Without calendar write permission the insert throws a
        // SecurityException, which is only logged.
        try {
	        String calUriString = "content://com.android.calendar/events";
	        ContentValues values = new ContentValues();
	        values.put("calendar_id", 2);
	        values.put("title", title);
	        values.put("description", description);
	        values.put("eventLocation", location);
	        values.put("eventTimezone", TimeZone.getDefault().getID());
	        values.put("dtstart", eventTime);
	        // HOUR_IN_MILLIS * 3 is 10,800,000 ms, so each event ends three hours after it starts.
	        values.put("dtend", eventTime + DateUtils.HOUR_IN_MILLIS * 3);
	        values.put("allDay", 0);
	        values.put("eventStatus", 1);
	        
	        ctx.getContentResolver().insert(Uri.parse(calUriString), values);
        }catch(Exception ex){
        	CommonBase.DebugLog(null, ex);
        }
    }
    
    /*
     * RANKME - PROCESSROUTINEN
     */
    
    @SuppressWarnings("unchecked")
	public ArrayList GetRankMeProfiles(int limit, int offset){
    	// Loads the latest ranked pictures, resolves their owners with one ExtendedProfile call,
    	// and returns one profile per picture with RankMe_Position and RankMe_Score set. An id is
    	// left out of the request when its text already occurs there. A profile with several
    	// pictures appears once per picture, and since every entry is the same object it carries
    	// the last picture's values.
    	ArrayList list=new ArrayList();
    	try{
    		ArrayList newPics=ObderixApi.GetLatestProfilePics(String.valueOf(limit), String.valueOf(offset));
    		String profileToLoad="";
    		for (Object o : newPics) {
    			HashMap<String, Object> pic=(HashMap<String, Object>)o;
    			if(!profileToLoad.contains(pic.get("ICustomer").toString()))
    				profileToLoad+=pic.get("ICustomer").toString()+",";
    		}
    		if(profileToLoad.endsWith(","))
    			profileToLoad=profileToLoad.substring(0, profileToLoad.length()-1);
    		ArrayList<FenvebexCustomer> profiles=ObderixApi.ExtendedProfile(profileToLoad);
    		for (Object o : newPics) {
    			HashMap<String, Object> pic=(HashMap<String, Object>)o;
    			for (FenvebexCustomer p : profiles) {
    				if(p.identifier.equals(pic.get("ICustomer").toString())){
    					p.RankMe_Position=pic.get("Position").toString();
    					p.RankMe_Score=pic.get("Score").toString();
    					list.add(p);
    					break;
    				}
    			}
    		}
    	}catch(Exception ex){
    		CommonBase.DebugLog(null, ex);
    	}
    	return list;
    }
    
    /**
     * Works like GetRankMeProfiles, but lists each profile once and sorts by RankMe_Position as a
     * number, ascending. When a profile has several pictures, each one overwrites its position and
     * score, so sorting uses the last picture's values.
     */
    public ArrayList<FenvebexCustomer> GetRankMeRankingProfiles(int limit, int offset){
    	ArrayList<FenvebexCustomer> list=new ArrayList<FenvebexCustomer>();
    	try{
    		ArrayList newPics=ObderixApi.GetProfilePicsRanking(String.valueOf(limit), String.valueOf(offset));
    		String profileToLoad="";
    		for (Object o : newPics) {
    			HashMap<String, Object> pic=(HashMap<String, Object>)o;
    			if(!profileToLoad.contains(pic.get("ICustomer").toString()))
    				profileToLoad+=pic.get("ICustomer").toString()+",";
    		}
    		if(profileToLoad.endsWith(","))
    			profileToLoad=profileToLoad.substring(0, profileToLoad.length()-1);
    		ArrayList<String> profileIds=new ArrayList<String>();
    		ArrayList<FenvebexCustomer> profiles=ObderixApi.ExtendedProfile(profileToLoad);
    		for (Object o : newPics) {
    			HashMap<String, Object> pic=(HashMap<String, Object>)o;
    			for (FenvebexCustomer p : profiles) {
    				if(p.identifier.equals(pic.get("ICustomer").toString())){
    					p.RankMe_Position=pic.get("Position").toString();
    					p.RankMe_Score=pic.get("Score").toString();
    					if(!profileIds.contains(p.identifier)){
    						list.add(p);
    						profileIds.add(p.identifier);
    					}
    					break;
    				}
    			}
    		}
    		Collections.sort(list, new Comparator<Object>() {
    		    @Override
    		    public int compare(Object o1, Object o2) {
    		    	int i=0;
    		    	try{
	    		    	FenvebexCustomer p1 = (FenvebexCustomer)o1;
	    		    	FenvebexCustomer p2 = (FenvebexCustomer)o2;
	    		        // A non-numeric position is logged, and the two profiles compare as equal.
	    		        int pos1 = Integer.parseInt(p1.RankMe_Position);
	    		        int pos2 = Integer.parseInt(p2.RankMe_Position);
	    		        if (pos1 > pos2)
	    		        {
	    		            i = 1;
	    		        }
	    		        else if (pos1 == pos2)
	    		        {
	    		            i = 0;
	    		        }
	    		        else
	    		        {
	    		            i = -1;
	    		        }
    		    	}catch(Exception ex){
    		    		CommonBase.DebugLog(null, ex);
    		    	}
    		        return i;
    		    }
    		});
    	}catch(Exception ex){
    		CommonBase.DebugLog(null, ex);
    	}
    	return list;
    }

    /**
     * Uses false for tryCache.
     */
    @SuppressWarnings("unchecked")
	public ProfileListObject FillProfilesList(boolean reset, int count, String reqType, String filter, String param, boolean local, boolean showAd, boolean meansEnd, ProfileListObject profileList)
    {
    	return FillProfilesList(reset, count, reqType, filter, param, local, showAd, meansEnd, false, profileList);
    }
    
    /**
     * Uses 3 as the grid width.
     */
    @SuppressWarnings("unchecked")
    public ProfileListObject FillProfilesList(boolean reset, int count, String reqType, String filter, String param, boolean local, boolean showAd, boolean meansEnd, boolean tryCache, ProfileListObject profileList)
    {
    	return FillProfilesList(reset, count, reqType, filter, param, local, showAd, meansEnd, tryCache, profileList, 3);
    }
    
    @SuppressWarnings("unchecked")
    public ProfileListObject FillProfilesList(boolean reset, int count, String reqType, String filter, String param, boolean local, boolean showAd, boolean meansEnd, boolean tryCache, ProfileListObject profileList, int gridWidth)
    {
        // Fills or extends a profile grid. reset starts a new ProfileListObject; otherwise its
        // ProfileCount serves as the paging offset wherever a source accepts one. reqType selects
        // the source: the rankme ranking, checkin users for param, profiles from
        // GetMessageFlagProfiles for message param, places, or proximity profiles. For the first
        // "user" page, the active filter is recorded as the cached filter unless tryCache is set
        // and both already match. Returns null on any failure, including a ClientSettings without
        // a numeric ProximityAdRowInterval.
        try{
        	ArrayList<FenvebexCustomer> plistLocal = null;
            if (reset)
            {
                profileList = new ProfileListObject();
            }
            profileList.IsCached = false;
            if (reqType.equals("rankme"))
            {
                plistLocal = GetRankMeRankingProfiles(count, profileList.ProfileCount);
            }
            else if (reqType.equals("checkins"))
            {
            	ArrayList checkins = ObderixApi.GetCheckins(param, String.valueOf(count), String.valueOf(profileList.ProfileCount));
				String profilesString="";
				for (Object oCheckin : checkins) {
					HashMap<String, Object> checkin = (HashMap<String, Object>)oCheckin;
					profilesString+=checkin.get("ICustomer").toString()+",";
				}
				if(profilesString.endsWith(","))
					profilesString=profilesString.substring(0, profilesString.length()-1);
				if(!profilesString.equals(""))
					plistLocal = ObderixApi.ExtendedProfile(profilesString);                
            }
            else if (reqType.equals("messagelikes"))
            {
                ArrayList profileIds = ObderixApi.GetMessageFlagProfiles("top", param);
                String profileIdList="";
                for (Object oid :profileIds) {
                	HashMap<String, Object> id = (HashMap<String, Object>)oid;
                	profileIdList+=id.get("profile_id").toString()+",";
                }
                if(profileIdList.endsWith(","))
                	profileIdList=profileIdList.substring(0,profileIdList.length()-1);
                plistLocal = ObderixApi.ExtendedProfile(profileIdList);
            }
            else if (reqType.equals("poi"))
            {
                plistLocal = ObderixApi.ProximityProfiles(count, profileList.ProfileCount, reqType, filter, param, local);
            }
            else if (profileList.ProfileCount == 0 && reqType.equals("user") && tryCache
                    && CommonBase.AppSettings.getString("CACHE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter).equals(CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter)))
            {
                plistLocal = ObderixApi.ProximityProfiles(count, profileList.ProfileCount, reqType, filter, param, local);
            }
            else
            {
                plistLocal = ObderixApi.ProximityProfiles(count, profileList.ProfileCount, reqType, filter, param, local);
                if (profileList.ProfileCount == 0 && reqType.equals("user")){
                	SharedPreferences.Editor editor=CommonBase.AppSettings.edit();
                    editor.putString("CACHE_PROXIMITY_FILTER", CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter));
                    editor.commit();
                }
            }
            int i = (Integer.parseInt(CommonBase.ClientSettings.get("ProximityAdRowInterval").toString())) * gridWidth;
            if (showAd)
            {
                profileList.AddProfilesWithBanners(plistLocal, Math.round(gridWidth*5), gridWidth);
            }
            else
            {
                profileList.AddProfilesWithoutBanners(plistLocal,gridWidth);
            }
            // FetchedDate records when this page was loaded.
            profileList.FetchedDate = new Date();
            return profileList;
        }catch (Exception ex){
        	CommonBase.DebugLog(null, ex);
        }
        return null;
    }
    
    /**
     * Returns up to 24 media entries, newest first, starting at offset. allChats searches every
     * message; bothDirections searches the chat with identifier in both directions; otherwise only
     * messages sent to identifier that have a local image are searched. Each entry is [message
     * identifier, kind, value]: kind "local_image" with the local path, "payload_video" with the
     * identifier again, or "payload_image" with a null value.
     */
    public ArrayList<String[]> GetPreviousChatImages(String identifier, boolean bothDirections, boolean allChats, int offset) {
		ArrayList<String[]> images=new ArrayList<String[]>();
		try{
			 SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			 Cursor c = null;
			 if(allChats)
				 c = db.rawQuery("SELECT local_image, local_video, identifier FROM messages WHERE payload like '%image%' OR payload like '%video%' OR local_image <> '' OR local_video <> '' ORDER BY created_at DESC LIMIT ?,24;", new String[]{String.valueOf(offset)});
			 else if(bothDirections)
			 	c = db.rawQuery("SELECT local_image, local_video, identifier FROM messages WHERE (sender_id=? OR recipient_id=?) AND (payload like '%image%' OR payload like '%video%' OR local_image <> '' OR local_video <> '') ORDER BY created_at DESC LIMIT ?,24;", new String[]{identifier,identifier,String.valueOf(offset)});
			 else
				 c = db.rawQuery("SELECT local_image, local_video, identifier FROM messages WHERE recipient_id=? AND local_image <> '' ORDER BY created_at DESC LIMIT ?,24;", new String[]{identifier,String.valueOf(offset)});
			 
			 if(c!=null){
				 while(c.moveToNext()){
					 String[] image=new String[3];
					 String local_image=c.getString(c.getColumnIndex("local_image"));
					 String local_video=c.getString(c.getColumnIndex("local_video"));
					 String identifier_m=c.getString(c.getColumnIndex("identifier"));
					 if(!local_image.trim().equals("")){
						 image[0]=identifier_m;
						 image[1]="local_image";
						 image[2]=local_image;
					 }else if(!local_video.trim().equals("")){
						 image[0]=identifier_m;
						 image[1]="payload_video";
						 image[2]=identifier_m;
					 }else{
						 image[0]=identifier_m;
						 image[1]="payload_image";
					 }
					 images.add(image);
				 }
			 }
			 if(c!=null)c.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	    return images;
	}
	
	/**
	 * Records a chosen chat image URI, with the current time, in previous_chatimages.
	 */
	public void AddPreviousChatImage(String uriString){
		try{
			 SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			 String query_insert="INSERT INTO previous_chatimages (created, localuri) VALUES (DATETIME('now'), ?);";
			 db.execSQL(query_insert, new String[]{uriString});
			 Log.v("Sync", "Saved previous Chat image: "+uriString);
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	public void RecoverAccount(String identifier){
	}
	
    /**
     * Replaces the statuses table with the server list and returns it as a map from StatusId to
     * StatusName. The list is fetched before the delete, so a failed request leaves the old rows
     * in place; a failure during the inserts leaves the table partly filled.
     */
    public HashMap<String,String> SyncStatusDictionary(){
		HashMap<String, String> resultDict=new HashMap<String, String>();
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			ArrayList statuse = ObderixApi.GetStatus();
			db.execSQL("DELETE FROM statuses;",new String[]{});
			for (Object s: statuse) {
				String StatusId=((HashMap<String, Object>)s).get("StatusId").toString();
				String StatusName=((HashMap<String, Object>)s).get("StatusName").toString();
				db.execSQL("INSERT INTO statuses (StatusId, StatusName) VALUES (?, ?);", new String[]{StatusId, StatusName});
				resultDict.put(StatusId,StatusName);
			}
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return resultDict;
	}
	
	/**
	 * Reads the status map from the local table and calls the API only when that table is empty,
	 * storing the result there for next time.
	 */
	public HashMap<String,String> GetStatusDictionary(){
		HashMap<String, String> resultDict=new HashMap<String, String>();
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT StatusId, StatusName FROM statuses;", new String[]{});
			if(c!=null){
				while(c.moveToNext()){
					resultDict.put(c.getString(c.getColumnIndex("StatusId")),c.getString(c.getColumnIndex("StatusName")));
				}
			}
			if(c!=null)c.close();
			if(resultDict.size()==0){
				ArrayList statuse = ObderixApi.GetStatus();
				for (Object s: statuse) {
					String StatusId=((HashMap<String, Object>)s).get("StatusId").toString();
					String StatusName=((HashMap<String, Object>)s).get("StatusName").toString();
					db.execSQL("INSERT INTO statuses (StatusId, StatusName) VALUES (?, ?);", new String[]{StatusId, StatusName});
					resultDict.put(StatusId,StatusName);
				}
			}else{
				return resultDict;
			}
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return resultDict;
	}
	
	/**
	 * Caches all categories in CommonBase.Categories, which GetCategory then searches without
	 * another request.
	 */
	public void GetCategories(){
		try{
			CommonBase.Categories=ObderixApi.GetCategories();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	public void GetChannelCategories(){
		try{
			CommonBase.ChannelCategories=ObderixApi.GetCategories("channel");
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Looks up a channel category by identifier in CommonBase.ChannelCategories, loading the list
	 * first if it was never loaded. Returns null when the category is absent or on failure.
	 */
	public HashMap<String, Object> GetChannelCategory(String id){
		try{
			if(CommonBase.ChannelCategories==null)
				CommonBase.ChannelCategories=ObderixApi.GetCategories("channel");
			for (Object oCategory : CommonBase.ChannelCategories) {
				HashMap<String, Object> category=(HashMap<String, Object>)oCategory;
				if(category.get("identifier").toString().equals(id))
					return category;
			}
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return null;
	}
	
	public ArrayList GetCategories(String type){
		ArrayList result=null;
		try{
			result=ObderixApi.GetCategories(type);
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return result;
	}

    /**
     * Does the same lookup as GetChannelCategory, over the general list in CommonBase.Categories.
     */
    public HashMap<String, Object> GetCategory(String id){
		try{
			if(CommonBase.Categories==null)
				CommonBase.Categories=ObderixApi.GetCategories();
			for (Object oCategory : CommonBase.Categories) {
				HashMap<String, Object> category=(HashMap<String, Object>)oCategory;
				if(category.get("identifier").toString().equals(id))
					return category;
			}
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return null;
	}
    
    /**
     * Downloads an image and saves it into the device gallery through MediaStore, with an empty
     * title and description, using the current activity's content resolver.
     */
    public void SaveGalleryImage(String url){
    	try{
	    	DownloadResult d=ObderixApi.DownloadWebData(url);
			MediaStore.Images.Media.insertImage(CommonBase.CurrentActivity.getContentResolver(), BitmapFactory.decodeByteArray(d.Data, 0, d.Data.length), "", "");
    	}catch(Exception ex){
    		CommonBase.DebugLog(null, ex);
    	}
    }

    /**
     * Loads up to 50 vouchers. Those whose identifier is in the local vouchers table are marked
     * used, and the rest are counted into CommonBase.ValidVoucherCount. Distances are measured
     * from the selected position, or from the current location when none is selected. Returns null
     * on failure, and the count may have been reset partway.
     */
    public ArrayList<FenvebexVoucher> GetVouchers(){
		try{
			ArrayList<FenvebexVoucher>vouchers = ObderixApi.GetVouchers(0,50);
			ArrayList<String> usedVouchers=new ArrayList<String>();
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT * FROM vouchers;", new String[]{});
			while(c.moveToNext()){
				usedVouchers.add(c.getString(c.getColumnIndex("identifier")));
			}
			c.close();
			Location loc;
			 if(CommonBase.CurrentSelectedPosition == null){
	             loc = CommonBase.CurrentLocation;
	         }else{
	        	 Location l=new Location("SELECTED");
	        	 l.setLatitude(Double.parseDouble(CommonBase.CurrentSelectedPosition.get("geo_lat").toString()));
	        	 l.setLongitude(Double.parseDouble(CommonBase.CurrentSelectedPosition.get("geo_lng").toString()));
	             loc =  l;
	         }
			CommonBase.ValidVoucherCount=0;
			for(FenvebexVoucher v:vouchers){
				if(usedVouchers.contains(v.voucherIdentifier))
					v.used=true;
				else{
					CommonBase.ValidVoucherCount++;
				}
				double lat01 = Double.parseDouble(v.geo_lat);
            	double lng01 = Double.parseDouble(v.geo_lng);
            	// A zero on either axis skips the distance, so a voucher at latitude 0 gets no
            	// distanceString.
            	if (lat01 != 0 && lng01 != 0){
		            Location profileLocation01 = new Location("reverseGeocoded");
		            profileLocation01.setLatitude(lat01);
		            profileLocation01.setLongitude(lng01);
		            float distance01 = loc.distanceTo(profileLocation01);
		            String distanceString01 = CommonBase.GetCountryDistance(String.valueOf(distance01));
		            v.distanceString=distanceString01;
            	}
			}
			return vouchers;
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return null;
	}
	
	/**
	 * Records the voucher as used locally and lowers the valid count, never below 0, then flags
	 * the voucher on the server. A server failure keeps the local record.
	 */
	public void SaveVoucherUsed(String identifier){
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			db.execSQL("INSERT INTO vouchers (identifier, used) VALUES (?, DATETIME('now'));", new String[]{identifier});
			if(CommonBase.ValidVoucherCount>0) CommonBase.ValidVoucherCount--;
			ObderixApi.FlagVoucher(identifier);
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Expires a message locally by setting its expiration date to today. The chat queries keep
	 * only dates after today, so the message disappears from them at once.
	 */
	public void KillMessage(String identifier){
		try{
			 SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			 String query_update="UPDATE messages SET expiration_date = date('now') WHERE identifier = ?;";
			 db.execSQL(query_update, new String[]{identifier});
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Counts new messages from identifier including checkins, unlike
	 * GetConversationNewMessageCount, and returns 0 rather than -1 on failure.
	 */
	public int GetProfileNewMessageCount(String identifier){
		int result=0;
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT COUNT(id) FROM messages WHERE status='new' and sender_id=?;", new String[]{ identifier });
			if(c!=null && c.moveToFirst()){
				result=c.getInt(0);
			}
			if(c!=null) c.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return result;
	}

    /**
     * Resets obderixProfileCounter to 0 whatever versions are passed.
     */
    public void UpdateApp(String lastVersion, String newVersion){
		try
		{
			SharedPreferences.Editor editor=CommonBase.AppSettings.edit();
			editor.putLong("obderixProfileCounter",0);
            editor.commit();
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Returns interests from the local cache, ordered by group sort order as a number so that 10
	 * follows 9. myInterestsOnly matches the ids in MyProfile.interests with the CSV LIKE pattern.
	 * A null interests reads every row. Otherwise interests is a comma-separated id list placed
	 * straight into IN (...), so it must hold plain numbers.
	 */
	public ArrayList<FenvebexInterest> GetInterests(String interests, boolean myInterestsOnly){
		ArrayList<FenvebexInterest>list=new ArrayList<FenvebexInterest>();
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor c;
			if(myInterestsOnly){
				c = db.rawQuery("SELECT * FROM cache_interests WHERE ',' || ? || ',' LIKE '%,' || interestid || ',%' ORDER BY CAST(groupsortorder as integer) ASC;", new String[]{ CommonBase.MyProfile.interests });
			}else if(interests==null){
				c = db.rawQuery("SELECT * FROM cache_interests ORDER BY CAST(groupsortorder as integer) ASC;", new String[]{});
			}else{
				c = db.rawQuery("SELECT * FROM cache_interests WHERE interestid IN ("+interests+") ORDER BY CAST(groupsortorder as integer) ASC;", new String[]{});
			}
			ArrayList<String>existing=new ArrayList<String>();
			while(c.moveToNext()){
				FenvebexInterest wi=new FenvebexInterest();
				wi.identifier=c.getString(c.getColumnIndex("id"));
				wi.InterestId=Integer.parseInt(c.getString(c.getColumnIndex("interestid")));
				wi.Name=c.getString(c.getColumnIndex("name"));
				wi.Group=c.getString(c.getColumnIndex("group"));
				wi.GroupSortOrder=Integer.parseInt(c.getString(c.getColumnIndex("groupsortorder")));
				wi.RadioGroup=c.getString(c.getColumnIndex("radiogroup"));
				wi.SearchEnabled=c.getString(c.getColumnIndex("searchenabled")).equals("Y") ? true : false;
				// For a repeated InterestId only the first row is kept, in the sort order above.
				if(!existing.contains(wi.InterestId.toString())){
					list.add(wi);
					existing.add(wi.InterestId.toString());
				}
			}
			c.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return list;
	}
	
	@SuppressWarnings("unused")
	private HashMap<String, Object> GetInterest(String interestid){
		HashMap<String, Object> result=null;
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT * FROM cache_interests WHERE interestid =?;", new String[]{interestid});
			while(c.moveToNext()){
				for (int i = 0; i < c.getColumnCount(); i++) {
					result.put(c.getColumnName(i), c.getString(i));
				}
			}
			c.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return result;
	}
	
	/**
	 * Returns the name of one cached interest, or null when it is absent or the query fails.
	 */
	public String GetInterestName(String interestid) {
		String result=null;
		try {
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT name FROM cache_interests WHERE interestid = ?;", new String[]{interestid});
			if (c !=null && c.moveToFirst()) {
				result=c.getString(0);
			}else if(c!=null)c.close();
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
		return result;
	}

    /**
     * Replaces the interest cache with the server list. The list is fetched before the delete, so
     * a failed request keeps the old cache, while a null list leaves the cache empty. group is
     * written in brackets because it is an SQL keyword.
     */
    public void SyncInterests(){
		try{
			SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
			ArrayList<FenvebexInterest> interests=ObderixApi.GetInterests(true);
			db.execSQL("DELETE FROM cache_interests;");
			for (FenvebexInterest interest : interests) {
				db.execSQL("INSERT INTO cache_interests (created, interestid, name, [group], radiogroup, groupsortorder, searchenabled) VALUES (DATETIME('now'), ?, ?, ?, ?, ?, ?);", new String[]{interest.InterestId.toString() ,interest.Name, interest.Group, interest.RadioGroup, interest.GroupSortOrder.toString() ,interest.SearchEnabled ? "Y" : "N"});
			}
		}catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
	}

}
