package com.fenvebex.common;

import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Client of the server. Every call POSTs form fields (named as the Java parameters, the session
 * token in "session", binary data in Base64) to CommonBase.APIPREFIX + the method name and reads
 * a JSON or text answer; an HTTP error status is handed on as the code or null/false the callers
 * test. Calls block, so they run on worker threads.
 */
public class ObderixApi
{
    private static volatile String _Session = null;

    static void SetSession(String session)
    {
        _Session = session;
    }

    private static class Response
    {
        int Code = 404;
        byte[] Data = new byte[0];

        boolean Ok()
        {
            return Code >= 200 && Code < 300;
        }

        String Text()
        {
            try
            {
                return new String(Data, "UTF-8");
            }
            catch(Exception ex)
            {
                return "";
            }
        }
    }

    private static Response Request(String url, String form)
    {
        Response r = new Response();
        HttpURLConnection c = null;
        try
        {
            c = (HttpURLConnection)new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if(form != null)
            {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = c.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            r.Code = c.getResponseCode();
            InputStream in = r.Code < 400 ? c.getInputStream() : c.getErrorStream();
            if(in != null)
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
                in.close();
                r.Data = buffer.toByteArray();
            }
        }
        catch(Exception ex)
        {
            CommonBase.DebugLog("ObderixApi", ex);
            r.Code = 404;
        }
        finally
        {
            if(c != null) c.disconnect();
        }
        return r;
    }

    /**
     * POSTs name/value pairs; null values are left out.
     */
    private static Response Post(String method, Object... pairs)
    {
        StringBuilder form = new StringBuilder();
        try
        {
            if(_Session != null) form.append("session=").append(URLEncoder.encode(_Session, "UTF-8"));
            for(int i = 0; i + 1 < pairs.length; i += 2)
            {
                Object value = pairs[i + 1];
                if(value == null) continue;
                String text = value instanceof byte[] ? Base64.encodeToString((byte[])value, Base64.NO_WRAP) : value.toString();
                if(form.length() > 0) form.append('&');
                form.append(pairs[i]).append('=').append(URLEncoder.encode(text, "UTF-8"));
            }
        }
        catch(Exception ex)
        {
            CommonBase.DebugLog("ObderixApi", ex);
        }
        return Request(CommonBase.APIPREFIX + method, form.toString());
    }

    private static Object Json(Response r)
    {
        if(!r.Ok()) return null;
        try
        {
            return ToJava(new JSONTokener(r.Text()).nextValue());
        }
        catch(Exception ex)
        {
            CommonBase.DebugLog("ObderixApi", ex);
            return null;
        }
    }

    /**
     * JSON objects become HashMaps, arrays ArrayLists and every other value its text; keys with a
     * JSON null are left out (FenvebexMessage fails on a present null).
     */
    private static Object ToJava(Object json) throws Exception
    {
        if(json instanceof JSONObject)
        {
            JSONObject o = (JSONObject)json;
            HashMap<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = o.keys();
            while(keys.hasNext())
            {
                String key = keys.next();
                if(!o.isNull(key)) map.put(key, ToJava(o.get(key)));
            }
            return map;
        }
        if(json instanceof JSONArray)
        {
            JSONArray a = (JSONArray)json;
            ArrayList<Object> list = new ArrayList<Object>();
            for(int i = 0; i < a.length(); i++) list.add(ToJava(a.get(i)));
            return list;
        }
        return json.toString();
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> Map(Response r)
    {
        Object json = Json(r);
        return json instanceof HashMap ? (HashMap<String, Object>)json : null;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<HashMap<String, Object>> Maps(Response r)
    {
        Object json = Json(r);
        return json instanceof ArrayList ? (ArrayList<HashMap<String, Object>>)json : null;
    }

    private static ArrayList<FenvebexCustomer> Customers(Response r)
    {
        ArrayList<HashMap<String, Object>> maps = Maps(r);
        if(maps == null) return null;
        ArrayList<FenvebexCustomer> list = new ArrayList<FenvebexCustomer>();
        for(HashMap<String, Object> map : maps) list.add(new FenvebexCustomer(map));
        return list;
    }

    private static ArrayList<FenvebexMessage> Messages(Response r)
    {
        ArrayList<HashMap<String, Object>> maps = Maps(r);
        if(maps == null) return null;
        ArrayList<FenvebexMessage> list = new ArrayList<FenvebexMessage>();
        for(HashMap<String, Object> map : maps) list.add(new FenvebexMessage(map));
        return list;
    }

    private static <T> ArrayList<T> Objects(Response r, Class<T> type)
    {
        ArrayList<HashMap<String, Object>> maps = Maps(r);
        if(maps == null) return null;
        ArrayList<T> list = new ArrayList<T>();
        try
        {
            for(HashMap<String, Object> map : maps)
            {
                T item = type.newInstance();
                Fill(item, map);
                list.add(item);
            }
        }
        catch(Exception ex)
        {
            CommonBase.DebugLog("ObderixApi", ex);
            return null;
        }
        return list;
    }

    /**
     * Copies each map value into the public field of the same name (String, Integer/int or
     * boolean fields).
     */
    static void Fill(Object target, Map<String, Object> source)
    {
        for(Field field : target.getClass().getFields())
        {
            Object value = source.get(field.getName());
            if(value == null || Modifier.isStatic(field.getModifiers())) continue;
            try
            {
                Class<?> type = field.getType();
                if(type == String.class)
                    field.set(target, value.toString());
                else if(type == Integer.class || type == int.class)
                    field.set(target, Integer.valueOf(value.toString()));
                else if(type == Boolean.class || type == boolean.class)
                    field.set(target, Boolean.valueOf(value.toString().equals("true")));
            }
            catch(Exception ex)
            {
                CommonBase.DebugLog("ObderixApi", ex);
            }
        }
    }

    private static String DeviceGuid()
    {
        String guid = CommonBase.AppSettings.getString("obderixGuid", "");
        if(guid.equals(""))
        {
            guid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
            editor.putString("obderixGuid", guid);
            editor.putBoolean("obderixHasGuid", true);
            editor.commit();
        }
        return guid;
    }

    /**
     * A session answer keeps its token; otherwise the status code as text.
     */
    private static String Session(Response r)
    {
        if(r.Ok() && r.Text().length() > 3)
        {
            _Session = r.Text();
            return _Session;
        }
        return String.valueOf(r.Ok() ? 404 : r.Code);
    }

    private static int Created(Response r)
    {
        if(r.Ok()) _Session = r.Text();
        return r.Code;
    }

    /* Session and account */

    /** Session of this device's (demo) account; the status code as text when it has none. */
    public static String SessionInit()
    {
        return Session(Post("SessionInit", "guid", DeviceGuid()));
    }

    /** Session of an e-mail account; "421" for a wrong e-mail or password. */
    public static String SessionInit(String email, String password)
    {
        return Session(Post("SessionInit", "email", email, "password", password));
    }

    public static String SessionInit_Facebook(String facebookUserId, String accessToken)
    {
        return Session(Post("SessionInit_Facebook", "facebookUserId", facebookUserId, "accessToken", accessToken));
    }

    /** Facebook sign-up: 201 created (the new session is kept), else 409/414/415. */
    public static int PostNewProfile(String email, String nickname, String facebookId, String facebookToken, String city, String gender, String country)
    {
        return Created(Post("PostNewProfile", "email", email, "nickname", nickname, "facebookId", facebookId,
                "facebookToken", facebookToken, "city", city, "gender", gender, "country", country, "guid", DeviceGuid()));
    }

    /** Demo sign-up of this device: 201 created (the new session is kept), else 409/414. */
    public static int PostNewDemoProfile(String nickname, String city, String country, String lat, String lng, String gender)
    {
        return Created(Post("PostNewDemoProfile", "nickname", nickname, "city", city, "country", country,
                "lat", lat, "lng", lng, "gender", gender, "guid", DeviceGuid()));
    }

    public static boolean PostProfileImage(String imageType, String position, byte[] data)
    {
        return Post("PostProfileImage", "imageType", imageType, "position", position, "data", data).Ok();
    }

    /** Sets a property of my profile ("interests", "email", "password", ...). */
    public static boolean PostCustomerProperty(String name, String value)
    {
        return Post("PostCustomerProperty", "name", name, "value", value).Ok();
    }

    /** Forgot password: a new one is sent to the account of this e-mail address; 200, else 421 for no such account. */
    public static int PostPasswordReset(String email)
    {
        return Post("PostPasswordReset", "email", email).Code;
    }

    /* Profiles */

    /** Full profiles of the comma-separated ids; null ids = my own profile. */
    public static ArrayList<FenvebexCustomer> ExtendedProfile(String ids)
    {
        return Customers(Post("ExtendedProfile", "ids", ids));
    }

    /** The same profiles as plain maps. */
    public static ArrayList<HashMap<String, Object>> Profile(String ids)
    {
        return Maps(Post("Profile", "ids", ids));
    }

    public static ArrayList<FenvebexCustomer> ProximityProfiles(int limit, int offset, String type, String search, String param, boolean local)
    {
        return Customers(Post("ProximityProfiles", Filters(type, "limit", limit, "offset", offset, "type", type, "search", search,
                "param", param, "local", local)));
    }

    /**
     * Around an explicit position. The callers always pass 1L, null, null for the three
     * arguments after local; their meaning is unknown and they are not sent.
     */
    public static ArrayList<FenvebexCustomer> ProximityProfiles(int limit, int offset, String type, String search, String param, boolean local,
            long unknown1, String unknown2, String unknown3, String lat, String lng, boolean nosort)
    {
        return Customers(Post("ProximityProfiles", Filters(type, "limit", limit, "offset", offset, "type", type, "search", search,
                "param", param, "local", local, "lat", lat, "lng", lng, "nosort", nosort)));
    }

    /**
     * Adds the filters the screens keep on the device: for users the community filter (pref
     * ACTIVE_PROXIMITY_FILTER, its online-only switch, and for "custom" the rows of the filter
     * table as filter_<key>), for places the selected category.
     */
    private static Object[] Filters(String type, Object... pairs)
    {
        ArrayList<Object> all = new ArrayList<Object>(Arrays.asList(pairs));
        if("user".equals(type))
        {
            String filter = CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter);
            Collections.addAll(all, "filter", filter, "onlyonline", CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", null));
            if(filter.equals("custom"))
                for(Map.Entry<String, Object> entry : CommonBase.CurrentSync.GetFilter().entrySet())
                    Collections.addAll(all, "filter_" + entry.getKey(), entry.getValue());
        }
        else if("poi".equals(type))
            Collections.addAll(all, "category", CommonBase.LocationCategoryFilter);
        return all.toArray();
    }

    /** A new place or event (categories 5 and 10, birthday = its start): 201 created, else 400/404. */
    public static int PostNewPoi(String nickname, String categoryId, String street, String city, String lat, String lng, String birthday)
    {
        return Post("PostNewPoi", "nickname", nickname, "categoryId", categoryId, "street", street, "city", city,
                "lat", lat, "lng", lng, "birthday", birthday).Code;
    }

    public static ArrayList<FenvebexCustomer> Recommendations(String kind)
    {
        return Customers(Post("Recommendations", "kind", kind));
    }

    public static ArrayList<FenvebexCustomer> GetLatestProfiles(String limit, String offset, int minAge, int maxAge)
    {
        return Customers(Post("GetLatestProfiles", "limit", limit, "offset", offset, "minAge", minAge, "maxAge", maxAge));
    }

    public static ArrayList<FenvebexCustomer> PublicChannels(int offset, int limit)
    {
        return PublicChannels(offset, limit, null);
    }

    public static ArrayList<FenvebexCustomer> PublicChannels(int offset, int limit, String type)
    {
        return Customers(Post("PublicChannels", "offset", offset, "limit", limit, "type", type));
    }

    /** {"statuses":[{identifier, city, lastactivity, geo_lat, geo_lng, status}]} */
    public static JSONObject GetCustomerOnlineStatuses(String ids)
    {
        try
        {
            Response r = Post("GetCustomerOnlineStatuses", "ids", ids);
            return r.Ok() ? new JSONObject(r.Text()) : null;
        }
        catch(Exception ex)
        {
            CommonBase.DebugLog("ObderixApi", ex);
            return null;
        }
    }

    /** FirstLevel, SecondLevel: the "this person is real" votes. */
    public static HashMap<String, Object> GetProfileAuthenticityStatus(String profileId)
    {
        return Map(Post("GetProfileAuthenticityStatus", "profileId", profileId));
    }

    public static boolean PostRankMeScore(String profileId, String position, String score)
    {
        return Post("PostRankMeScore", "profileId", profileId, "position", position, "score", score).Ok();
    }

    /** Maps ICustomer, Position, Score, best ranked first. */
    public static ArrayList GetProfilePicsRanking(String limit, String offset)
    {
        return Maps(Post("GetProfilePicsRanking", "limit", limit, "offset", offset));
    }

    /** Maps ICustomer, Position, Score, newest first. */
    public static ArrayList GetLatestProfilePics(String limit, String offset)
    {
        return Maps(Post("GetLatestProfilePics", "limit", limit, "offset", offset));
    }

    /** Maps ICustomer of the guests checked in at a place or event. */
    public static ArrayList GetCheckins(String profileId, String limit, String offset)
    {
        return Maps(Post("GetCheckins", "profileId", profileId, "limit", limit, "offset", offset));
    }

    /** Maps ICustomer, locationId, geo_lat, geo_lng of current check-ins. */
    public static ArrayList GetPublicCheckins(String search)
    {
        return Maps(Post("GetPublicCheckins", "search", search));
    }

    /** Maps profile_id of the profiles that set the flag on the message. */
    public static ArrayList GetMessageFlagProfiles(String flagType, String messageId)
    {
        return Maps(Post("GetMessageFlagProfiles", "flagType", flagType, "messageId", messageId));
    }

    /** Maps ICustomer, Position of the pictures of profiles near me. */
    public static ArrayList ProximityGalleries(int page, int limit)
    {
        return Maps(Post("ProximityGalleries", "page", page, "limit", limit));
    }

    /* Flags, visits, position, status, settings */

    public static boolean FlagProfile(String profileId, String flagType, String value)
    {
        return Post("FlagProfile", "profileId", profileId, "flagType", flagType, "value", value).Ok();
    }

    public static boolean DeleteFlagProfile(String profileId, String flagType)
    {
        return Post("DeleteFlagProfile", "profileId", profileId, "flagType", flagType).Ok();
    }

    public static boolean FlagMessage(String messageId, String flagType, String value)
    {
        return FlagMessage(messageId, flagType, value, null);
    }

    public static boolean FlagMessage(String messageId, String flagType, String value, String text)
    {
        return Post("FlagMessage", "messageId", messageId, "flagType", flagType, "value", value, "text", text).Ok();
    }

    public static boolean DeleteFlagMessage(String messageId, String flagType)
    {
        return Post("DeleteFlagMessage", "messageId", messageId, "flagType", flagType).Ok();
    }

    public static boolean PostVisitors(String profileId)
    {
        return Post("PostVisitors", "profileId", profileId).Ok();
    }

    public static boolean DeleteVisitors()
    {
        return Post("DeleteVisitors").Ok();
    }

    public static boolean CurrentPosition(String lat, String lng, String city, String street)
    {
        return Post("CurrentPosition", "lat", lat, "lng", lng, "city", city, "street", street).Ok();
    }

    /** 1 = checked in and a voucher granted, 2 = checked in, 0 = checked out or failed. */
    public static int CheckLocation(String profileId, String action, String time)
    {
        Response r = Post("CheckLocation", "profileId", profileId, "action", action, "time", time);
        try
        {
            return r.Ok() ? Integer.parseInt(r.Text().trim()) : 0;
        }
        catch(Exception ex)
        {
            return 0;
        }
    }

    /** Maps StatusId, StatusName. */
    public static ArrayList GetStatus()
    {
        return Maps(Post("GetStatus"));
    }

    public static boolean SetStatus(String statusId)
    {
        return Post("SetStatus", "statusId", statusId).Ok();
    }

    /** My settings, values "true"/"false" (the blackout times as text). */
    public static HashMap<String, Object> GetSettings()
    {
        return Map(Post("GetSettings"));
    }

    public static boolean PostSettings(String key, String value)
    {
        return Post("PostSettings", "key", key, "value", value).Ok();
    }

    public static boolean PushBlackout(String start, String end)
    {
        return Post("PushBlackout", "start", start, "end", end).Ok();
    }

    /** Client settings with ActiveSubscriptions (maps Name, SubscribedTo, Type, ValidThru). */
    public static HashMap<String, Object> GetClientSettings()
    {
        return Map(Post("GetClientSettings"));
    }

    public static HashMap<String, Object> StoreInfo()
    {
        return Map(Post("StoreInfo"));
    }

    public static ArrayList<FenvebexInterest> GetInterests(boolean all)
    {
        return Objects(Post("GetInterests", "all", all), FenvebexInterest.class);
    }

    /** Maps identifier, name. */
    public static ArrayList GetCategories()
    {
        return GetCategories(null);
    }

    public static ArrayList GetCategories(String type)
    {
        return Maps(Post("GetCategories", "type", type));
    }

    /* Wall */

    /**
     * Newest posts first: offsetId = the oldest post shown (older page), topId = the newest shown
     * (only newer ones). The 4th argument is always null in the callers and is not sent.
     */
    public static ArrayList<FenvebexMessage> PublicWallMessages(int limit, String offsetId, String topId, String unknown,
            boolean local, boolean my, boolean follow, boolean highlights)
    {
        return Messages(Post("PublicWallMessages", "limit", limit, "offsetId", offsetId, "topId", topId,
                "local", local, "my", my, "follow", follow, "highlights", highlights));
    }

    /** kind "default" or "local"; a messageId gives that post alone. */
    public static ArrayList<FenvebexMessage> PublicWallMessages(String kind, int limit, String messageId, String offsetId)
    {
        return Messages(Post("PublicWallMessages", "kind", kind, "limit", limit, "messageId", messageId, "offsetId", offsetId));
    }

    public static ArrayList<FenvebexMessage> MyWallMessages(int limit, String unknown, String offsetId)
    {
        return PublicWallMessages(limit, offsetId, null, unknown, false, true, false, false);
    }

    public static ArrayList<FenvebexMessage> FollowWallMessages(int limit, String unknown, String offsetId)
    {
        return PublicWallMessages(limit, offsetId, null, unknown, false, false, true, false);
    }

    /** The posts of one profile, newest first; offsetId = the oldest post shown (older page). */
    public static ArrayList<FenvebexMessage> ProfileWallMessages(String profileId, int limit, String offsetId)
    {
        return Messages(Post("PublicWallMessages", "profileId", profileId, "limit", limit, "offsetId", offsetId));
    }

    /** Comments of a post, oldest first, after offsetId. */
    public static ArrayList<FenvebexMessage> PublicWallComments(int limit, String postId, String offsetId)
    {
        return Messages(Post("PublicWallComments", "limit", limit, "postId", postId, "offsetId", offsetId));
    }

    public static ArrayList<FenvebexRefreshMessage> PublicWallMessagesRefresh(String ids)
    {
        return Objects(Post("PublicWallMessagesRefresh", "ids", ids), FenvebexRefreshMessage.class);
    }

    public static boolean DeleteMessage(String messageId)
    {
        return Post("DeleteMessage", "messageId", messageId).Ok();
    }

    public static boolean DeleteMessages(String ids)
    {
        return Post("DeleteMessages", "ids", ids).Ok();
    }

    /* Private messages */

    /**
     * Sends an outbox item: a private message (RecipientId), a wall post or a comment
     * (CommentForMessage). Answers the new message id, null on failure.
     */
    public static String SendMessage(ObderixMessage m)
    {
        Response r = Post("SendMessage", "City", m.City, "CreatedAt", m.CreatedAt, "Duration", m.Duration,
                "Expiration", m.Expiration, "GeoLat", m.GeoLat, "GeoLng", m.GeoLng, "Street", m.Street, "Guid", m.Guid,
                "Location", m.Location, "MessageType", m.MessageType, "RecipientId", m.RecipientId, "StampId", m.StampId,
                "Text", m.Text, "WoizzTypeId", m.WoizzTypeId, "CommentForMessage", m.CommentForMessage,
                "AdditionalInfo", m.AdditionalInfo, "Audio", m.Audio, "Image", m.Image, "Video", m.Video);
        return r.Ok() ? r.Text() : null;
    }

    /**
     * Ids of all my messages: "<total>;<id>,<id>,..." from offset 0, later pages "<id>,...".
     * The first argument is always false in the callers and is not sent.
     */
    public static String MessagesFullIds(boolean unknown, long offset)
    {
        Response r = Post("MessagesFullIds", "offset", offset);
        return r.Ok() ? r.Text() : null;
    }

    /**
     * My messages (maps with the keys of ObderixSync.SaveMessage): those of idsCsv, or those newer
     * than sinceId, or all of them.
     */
    public static ArrayList MessagesFull(boolean first, boolean extended, String sinceId, String ids)
    {
        return Maps(Post("MessagesFull", "first", first, "extended", extended, "sinceId", sinceId, "ids", ids));
    }

    public static ArrayList<FenvebexMessageStatus> MessageStatus(String ids)
    {
        return Objects(Post("MessageStatus", "ids", ids), FenvebexMessageStatus.class);
    }

    public static boolean PostMessageReceived(String messageId)
    {
        return Post("PostMessageReceived", "messageId", messageId).Ok();
    }

    /** kind "video": the video bytes; "vstream": the stream URL as text. */
    public static DownloadResult GetMessageAttachment(String messageId, String kind)
    {
        return Result(Post("GetMessageAttachment", "messageId", messageId, "kind", kind));
    }

    /**
     * Maps StampId, Name of the stamp catalogue (for ObderixCache.SyncStamps); each stamp's
     * picture is at CommonBase.APIPREFIX + "stamp/" + StampId.
     */
    public static ArrayList GetStamps()
    {
        return Maps(Post("GetStamps"));
    }

    /* Vouchers, message of the day, tooltips, logging */

    public static ArrayList<FenvebexVoucher> GetVouchers(int offset, int limit)
    {
        return Objects(Post("GetVouchers", "offset", offset, "limit", limit), FenvebexVoucher.class);
    }

    public static boolean FlagVoucher(String voucherIdentifier)
    {
        return Post("FlagVoucher", "voucherIdentifier", voucherIdentifier).Ok();
    }

    public static FenvebexTooltip GetTooltip(String controlName)
    {
        HashMap<String, Object> map = Map(Post("GetTooltip", "controlName", controlName));
        if(map == null) return null;
        FenvebexTooltip tooltip = new FenvebexTooltip();
        Fill(tooltip, map);
        return tooltip;
    }

    /** URL of the message of the day; null when there is none. */
    public static String GetMotd()
    {
        Response r = Post("GetMotd");
        return r.Ok() ? r.Text() : null;
    }

    /** Key of the remote log service; null when the server has none. */
    public static String GetLogKey()
    {
        Response r = Post("GetLogKey");
        return r.Ok() ? r.Text() : null;
    }

    /* Downloads */

    private static DownloadResult Result(Response r)
    {
        DownloadResult result = new DownloadResult();
        result.ResponseCode = r.Code;
        result.Data = r.Data;
        return result;
    }

    public static DownloadResult DownloadWebData(String url)
    {
        return Result(Request(url, null));
    }

    public static InputStream DownloadWebDataToStream(String url)
    {
        Response r = Request(url, null);
        return r.Ok() ? new ByteArrayInputStream(r.Data) : null;
    }

    public static File DownloadWebDataToFile(String url)
    {
        Response r = Request(url, null);
        if(!r.Ok()) return null;
        File file = null;
        try
        {
            file = File.createTempFile("download", null);
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                out.write(r.Data);
            }
            finally
            {
                out.close();
            }
            return file;
        }
        catch(Exception ex)
        {
            CommonBase.DebugLog("ObderixApi", ex);
            if(file != null) file.delete();
            return null;
        }
    }

    public static InputStream DownloadProfileImageToStream(String imageType, int position, String profileId)
    {
        return DownloadWebDataToStream(CommonBase.GetProfileImageUrl(profileId, null, position, imageType));
    }
}
