/*
 * Turns a string-keyed map into a message whose fields are kept as text, parses its creation time
 * as UTC, and maps message_type to a wall type constant. Update() repeats the date and type work
 * for messages that were not filled by the map constructor, then computes the distance from the
 * manually selected or device position to the message's coordinates. The _Updated flag links the
 * two: it is set only when the map constructor or Update() finishes without an exception, and once
 * it is set Update() does nothing. AsyncProfileLoad fills in the sender and place profiles from
 * ProfileCache on a background thread.
 */
package com.fenvebex.common;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Static _CurrentLocation is not part of the serialized state; every instance field is.
 */
public class FenvebexMessage extends FenvebexObject implements Serializable
{
    /**
     * The public string fields below hold map values converted with toString(), or null when the
     * key is absent, so counts and flags such as topcount or is_public stay as text.
     */
    public String sender_id                 =null;
    public String sender_name               =null;
    public String topcount                  =null;
    public String comment_count             =null;
    public String ilike                     =null;
    /**
     * Derived from created_at by the map constructor or Update(); it stays null until one of them
     * parses it.
     */
    public Date created_at_date             =null;
    public String geo_lat                   =null;
    public String geo_lng                   =null;
    public String created_at                =null;
    public String payload                   =null;
    public String publicUser                =null;
    public String textPayload               =null;
    public String htmlPayload               =null;
    public String additionalinfo            =null;
    public String sender_payload            =null;
    public String nickname                  =null;
    public String message_type              =null;
    public String category_id               =null;
    public String deleted                   =null;
    public String duration                  =null;
    public String location                  =null;
    public String recipient_id              =null;
    public String street                    =null;
    public String city                      =null;
    public String poi_id                    =null;
    public String is_public                 =null;
    /**
     * Copied from the map by the constructor, but Update() replaces it with a formatted distance
     * or null.
     */
    public String distance                  =null;
	public String expiration_date           =null;
	public String poi_name                  =null;
	public String child_id                  =null;
    public String woizz_type_id             =null;
    public String extended_recipient_id     =null;
    public String extended_recipient_type   =null;
    public String ifollow                   =null;
    public String reported                  =null;
    public String reportType                =null;
    public String justFetched               =null;
    public String stampId                   =null;
    public String i_customerstatus          =null;
    public String i_parent                  =null;
    public String checkedIn                 =null;
    public String checkedOut                =null;
    public String locationId                =null;
    public ArrayList<FenvebexCustomer> Profiles = null;
    /**
     * Set by the map constructor when the map has a profile entry, and replaced by
     * AsyncProfileLoad from ProfileCache.
     */
    public FenvebexCustomer Profile          =null;
    /**
     * Set only by AsyncProfileLoad, and only when poi_id is not null, empty or "0".
     */
    public FenvebexCustomer PoiProfile       =null;

    /**
     * True once parsing finished without an exception; while it is true, Update() returns at once.
     */
    private boolean _Updated                     =false;
	/**
	 * Shared by all messages and overwritten by each Update() that gets past the date and type
	 * steps.
	 */
	private static Location _CurrentLocation    =null;

    /**
     * All string fields are copied before any parsing, so a later failure still leaves them set;
     * any exception skips the remaining steps, goes to CommonBase.DebugLog, and leaves _Updated
     * false.
     */
    public FenvebexMessage(HashMap<String,Object> msg)
    {
        try
        {
            identifier              =getField(msg,"identifier");
            sender_id               =getField(msg,"sender_id");
            sender_name             =getField(msg,"sender_name");
            topcount                =getField(msg,"topcount");
            comment_count           =getField(msg,"comment_count");
            ilike                   =getField(msg,"ilike");
            geo_lat                 =getField(msg,"geo_lat");
            geo_lng                 =getField(msg,"geo_lng");
            created_at              =getField(msg,"created_at");
            payload                 =getField(msg,"payload");
            publicUser              =getField(msg,"publicUser");
            textPayload             =getField(msg,"textPayload");
            htmlPayload             =getField(msg,"htmlPayload");
            additionalinfo          =getField(msg,"additionalinfo");
            sender_payload          =getField(msg,"sender_payload");
            nickname                =getField(msg,"nickname");
            message_type            =getField(msg,"message_type");
            category_id             =getField(msg,"category_id");
            deleted                 =getField(msg,"deleted");
            duration                =getField(msg,"duration");
            location                =getField(msg,"location");
            recipient_id            =getField(msg,"recipient_id");
            street                  =getField(msg,"street");
            city                    =getField(msg,"city");
            poi_id                  =getField(msg,"poi_id");
            is_public               =getField(msg,"is_public");
            distance                =getField(msg,"distance");
            expiration_date         =getField(msg,"expiration_date");
            poi_name                =getField(msg,"poi_name");
            child_id                =getField(msg,"child_id");
            woizz_type_id           =getField(msg,"woizz_type_id");
            extended_recipient_id   =getField(msg,"extended_recipient_id");
            extended_recipient_type =getField(msg,"extended_recipient_type");
            ifollow                 =getField(msg,"ifollow");
            reported                =getField(msg,"reported");
            reportType              =getField(msg,"reportType");
            justFetched             =getField(msg,"justFetched");
            stampId                 =getField(msg,"stampId");
            i_customerstatus        =getField(msg,"i_customerstatus");
            i_parent                =getField(msg,"i_parent");
            checkedIn               =getField(msg,"checkedIn");
            checkedOut              =getField(msg,"checkedOut");
            locationId              =getField(msg,"locationId");

            //Format date
            SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Timestamps are read as UTC, so the resulting Date does not depend on the device time
            // zone.
            inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
            created_at_date = inputFormater.parse(created_at);

            // A null message_type throws here; a value not in this chain leaves WallType at
            // whatever it already held.
            if(message_type.equals("newsposting"))
                WallType=PublicWallTypes.TYPE_NEWSPOSTING;
            else if(message_type.equals("userposting"))
                WallType=PublicWallTypes.TYPE_USERPOSTING;
            else if(message_type.equals("visit"))
                WallType=PublicWallTypes.TYPE_VISIT;
            else if(message_type.equals("checkin"))
            {
                Log.v("ObderixSync", "Checkin category: "+category_id);
                // Category strings "10" and "5" give an event check-in; any other category, for
                // example "7", gives a location check-in, and a null category_id throws.
                if(category_id.equals("10") || category_id.equals("5"))
                    WallType=PublicWallTypes.TYPE_CHECKIN_EVENT;
                else
                    WallType=PublicWallTypes.TYPE_CHECKIN_LOCATION;
            }
            else if(message_type.equals("poicreation"))
                WallType=PublicWallTypes.TYPE_POICREATION;
            else if(message_type.equals("poiposting"))
                WallType=PublicWallTypes.TYPE_POIPOSTING;
            else if(message_type.equals("statusupdate"))
                    WallType=PublicWallTypes.TYPE_STATUSUPDATE;
            else if(message_type.equals("userrecommendation"))
                WallType=PublicWallTypes.TYPE_USERRECOMMENDATION;
            else if(message_type.equals("poirecommendation"))
                WallType=PublicWallTypes.TYPE_POIRECOMMENDATION;
            else if(message_type.equals("eventupdate"))
                WallType=PublicWallTypes.TYPE_EVENTUPDATE;
            else if(message_type.equals("eventadd"))
                WallType=PublicWallTypes.TYPE_EVENTADD;
            else if(message_type.equals("profileupdate"))
                WallType=PublicWallTypes.TYPE_PROFILEUPDATE;
            else if(message_type.equals("postinglike"))
                WallType=PublicWallTypes.TYPE_POSTINGLIKE;
            else if(message_type.equals("postingcomment"))
                WallType=PublicWallTypes.TYPE_POSTINGCOMMENT;

            // The profile value must be a HashMap; otherwise the cast throws and the exception
            // ends the constructor.
            if(msg.containsKey("profile"))
            {
                Profile = new FenvebexCustomer((HashMap<String,Object>) msg.get("profile"));
            }

            // Reached only when every step above succeeded, which stops Update() from reparsing or
            // computing a distance for this message.
            _Updated=true;


        }
        catch(Exception ex)
        {
            CommonBase.DebugLog("FenvebexMessage", ex);
        }
    }

    /**
     * Leaves every field null and _Updated false, so the next Update() call tries to parse
     * created_at and message_type.
     */
    public FenvebexMessage()
    {

    }

    /**
     * Only sets the wall type; a later successful Update() overwrites it when message_type matches
     * a known value.
     */
    public FenvebexMessage(int type)
    {
        WallType=type;
    }

    /**
     * Converts through toString(), so an Integer 42 comes back as "42"; a key mapped to null
     * throws NullPointerException.
     */
    private String getField(HashMap<String,Object> msg, String key)
    {
        if(msg.containsKey(key))
            return msg.get(key).toString();
        else
            return null;
    }

	//A manually selected position takes precedence over the device location
	private static Location CurrentLocation()
    {
        Location location =null;

        if(CommonBase.CurrentSelectedPosition==null)
        {
            // Update() treats a null result as having no position.
            location=CommonBase.CurrentLocation;
        }
        else
        {
            // Builds a fresh Location on each call from the string form of the selected geo_lat
            // and geo_lng; a missing or non-numeric entry throws.
            location= new Location("SELECTED");
            location.setLatitude(Double.parseDouble(CommonBase.CurrentSelectedPosition.get("geo_lat").toString()));
            location.setLongitude(Double.parseDouble(CommonBase.CurrentSelectedPosition.get("geo_lng").toString()));
        }

        return location;
    }

    /**
     * Any exception is swallowed without logging and leaves _Updated false, so a later call starts
     * over from the date step.
     */
    public void Update()
    {
        try
        {

            if(!_Updated)
            {
                //Format date
                SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
                created_at_date = inputFormater.parse(created_at);

                // Same mapping as in the map constructor; a new message type has to be added to
                // both chains.
                if(message_type.equals("newsposting"))
                    WallType=PublicWallTypes.TYPE_NEWSPOSTING;
                else if(message_type.equals("userposting"))
                    WallType=PublicWallTypes.TYPE_USERPOSTING;
                else if(message_type.equals("visit"))
                    WallType=PublicWallTypes.TYPE_VISIT;
                else if(message_type.equals("checkin"))
                {
                    Log.v("ObderixSync", "Checkin category: "+category_id);
                    if(category_id.equals("10") || category_id.equals("5"))
                        WallType=PublicWallTypes.TYPE_CHECKIN_EVENT;
                    else
                        WallType=PublicWallTypes.TYPE_CHECKIN_LOCATION;
                }
                else if(message_type.equals("poicreation"))
                    WallType=PublicWallTypes.TYPE_POICREATION;
                else if(message_type.equals("poiposting"))
                    WallType=PublicWallTypes.TYPE_POIPOSTING;
                else if(message_type.equals("statusupdate"))
                    WallType=PublicWallTypes.TYPE_STATUSUPDATE;
                else if(message_type.equals("userrecommendation"))
                    WallType=PublicWallTypes.TYPE_USERRECOMMENDATION;
                else if(message_type.equals("poirecommendation"))
                    WallType=PublicWallTypes.TYPE_POIRECOMMENDATION;
                else if(message_type.equals("eventupdate"))
                    WallType=PublicWallTypes.TYPE_EVENTUPDATE;
                else if(message_type.equals("eventadd"))
                    WallType=PublicWallTypes.TYPE_EVENTADD;
                else if(message_type.equals("profileupdate"))
                    WallType=PublicWallTypes.TYPE_PROFILEUPDATE;
                else if(message_type.equals("postinglike"))
                    WallType=PublicWallTypes.TYPE_POSTINGLIKE;
                else if(message_type.equals("postingcomment"))
                    WallType=PublicWallTypes.TYPE_POSTINGCOMMENT;

                // Refreshes the shared static location from the selected position or the device
                // location.
                _CurrentLocation=CurrentLocation();

                // A coordinate of exactly 0.0 on either axis counts as no position, so distance
                // becomes null.
                if(_CurrentLocation!=null && _CurrentLocation.getLatitude()!=0.0 && _CurrentLocation.getLongitude()!=0.0)
                {
                    // A null or non-numeric geo_lat or geo_lng throws here and aborts Update()
                    // before _Updated is set.
                    double lat01 = Double.parseDouble(geo_lat);
                    double lng01 = Double.parseDouble(geo_lng);

                    if(lat01!=0.0 && lng01!=0.0)
                    {
                        Location profileLocation01 = new Location("reverseGeocoded");
                        profileLocation01.setLatitude(lat01);
                        profileLocation01.setLongitude(lng01);

                        // distanceTo returns meters as a float; for example 1520.5 is passed to
                        // GetCountryDistance as "1520.5", and its result replaces the raw value in
                        // distance.
                        float distance01 = _CurrentLocation.distanceTo(profileLocation01);
                        distance=String.valueOf(distance01);

                        distance=CommonBase.GetCountryDistance(String.valueOf(distance01));
                    }
                    else
                    {
                        distance=null;
                    }
                }
                else
                {
                    distance=null;
                }

                _Updated=true;
            }
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Loads profiles for the message passed as the first parameter, which need not be the
     * enclosing instance; it returns null and onPostExecute is empty, so results show up only in
     * that message's Profile and PoiProfile fields.
     */
    public class AsyncProfileLoad extends AsyncTask
    {
        private FenvebexMessage _Message =null;

        @Override
        protected Object doInBackground(Object... params)
        {
            try
            {
                // The first parameter must be a FenvebexMessage; anything else throws and is only
                // logged.
                _Message = (FenvebexMessage)params[0];
                // Replaces any Profile the map constructor built.
                _Message.Profile=ProfileCache.GetProfile(_Message.sender_id,false,false);

                // Skips the place lookup when poi_id is null, empty or "0"; for example poi_id "0"
                // leaves PoiProfile unchanged.
                if(_Message.poi_id!=null && !_Message.poi_id.equals("") && !_Message.poi_id.equals("0"))
                {
                    _Message.PoiProfile=ProfileCache.GetProfile(_Message.poi_id,false,false);
                }
            }
            catch(Exception ex)
            {
                // The error is only logged and the task still returns null, so a failed sender
                // lookup also skips the place lookup.
                Log.e("Obderix -> Community", "Error: "+ex.getMessage());
            }

            return  null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Object result) {

        }
    }
}
