package com.fenvebex.common;

import android.app.Activity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * A profile: user, place (customer_type "poi"; events are places of category 5 or 10) or channel.
 * Fields are public strings copied from the server map key of the same name; lastactivity_minutes
 * and lastactivity_image are derived from lastactivity.
 */
public class FenvebexCustomer extends FenvebexObject implements Serializable
{
    public String customer_type             =null;
    public String category_id               =null;
    public String premiumLevel              =null;
    public String nickname                  =null;
    public String payload                   =null;
    public String gender                    =null;
    public String age                       =null;
    public String height                    =null;
    public String weight                    =null;
    public String mainLanguage              =null;
    public String additionalinfo            =null;
    public String info_url                  =null;
    public String ticketUrl                 =null;
    public String price                     =null;
    public String locationName              =null;
    public String city                      =null;
    public String street                    =null;
    public String geo_lat                   =null;
    public String geo_lng                   =null;
    public String birthday                  =null;
    public String created                   =null;
    public String created_timestamp         =null;
    public String last_visited              =null;
    public String status                    =null;
    public String status_id                 =null;
    public String status_name               =null;
    public String lastactivity              =null;
    public String emailConfirmed            =null;
    public String deleted                   =null;
    public String interests                 =null;
    public String profileauthenticitylevel  =null;
    public String flagstatus                =null;
    public String matching                  =null;
    public String checkedInUsers            =null;
    public String activityCount             =null;
    public String followCount               =null;
    public String avg_top_rating            =null;
    public String distance                  =null;
    public String distance_text             =null;
    public String profileIndex              =null;
    public String RankMe_Position           =null;
    public String RankMe_Score              =null;
    /** Drawable name profile_ico_1..4 by time since the last activity; "-1" = unknown. */
    public String lastactivity_image        ="-1";
    public int lastactivity_minutes         =-1;
    /** True when the profile was built from a full server profile. */
    public boolean IsUpdated                =false;

    public FenvebexCustomer()
    {
    }

    public FenvebexCustomer(HashMap<String,Object> profile)
    {
        ObderixApi.Fill(this, profile);
        lastactivity_minutes = (int)MinutesIdle();
        if(lastactivity_minutes >= 0) lastactivity_image = "profile_ico_" + OnlineState(lastactivity_minutes);
        // As ProfileCache.RefreshStatus words it: the distance the server measured, else the city.
        if(distance_text == null) distance_text = distance != null ? CommonBase.GetCountryDistance(distance) : city;
        IsUpdated = true;
    }

    /** Minutes since the last activity, -1 when it is unknown. */
    private long MinutesIdle()
    {
        Date last = ParseDate(lastactivity);
        return last == null ? -1 : Math.max(0, (new Date().getTime() - last.getTime()) / 60000);
    }

    /** 4 within 10 minutes, 2 within an hour, 3 within a day, else 1 (the buckets of ProfileCache.RefreshStatus). */
    private static int OnlineState(long minutes)
    {
        return minutes < 0 || minutes > 1440 ? 1 : minutes <= 10 ? 4 : minutes <= 60 ? 2 : 3;
    }

    private static Date ParseDate(String value)
    {
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(value);
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Today is the day and month of the birthday.
     */
    public boolean HasBirthday()
    {
        Date date = ParseDate(birthday);
        if(date == null) return false;
        Calendar born = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        born.setTime(date);
        Calendar today = Calendar.getInstance();
        return born.get(Calendar.YEAR) > 1 && born.get(Calendar.MONTH) == today.get(Calendar.MONTH)
            && born.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Drawable profile_ico_1..4 of the online state.
     */
    public int GetLastActivityIcon(Activity activity)
    {
        return new int[] { 0, R.drawable.profile_ico_1, R.drawable.profile_ico_2, R.drawable.profile_ico_3, R.drawable.profile_ico_4 }[OnlineState(MinutesIdle())];
    }

    /**
     * Time since the last activity ("5 minutes ago"); empty when it is unknown.
     */
    public String GetLastActivityText(Activity activity)
    {
        long minutes = MinutesIdle();
        if(minutes < 0 || activity == null) return "";
        if(minutes < 60)
            return String.format(activity.getString(R.string.interval_minutes_ago), String.valueOf(minutes));
        if(minutes < 1440)
            return String.format(activity.getString(R.string.interval_hours_ago), String.valueOf(minutes / 60));
        return String.format(activity.getString(R.string.interval_days_ago), String.valueOf(minutes / 1440));
    }
}
