package com.lordedex;

import android.app.Application;
import android.util.Log;

import java.util.GregorianCalendar;

/**
 *  Main class that instantiates the Application with handle functions specific to Application.
 *  Essentially, all of the global access functions/structures should be in this class
 */
public class LordedexApp extends Application {

    final static String tag = "App";

    /**
     * Count of HTTP requests in flight; each inc call must be matched by one dec call.
     */
    private Integer OutstandingHttpRequests = 0;
    /**
     * Service hours on the 24-hour clock, compared against curHour.
     */
    private Integer serviceEndTime   = 24;
    private Integer serviceStartTime = 0;


    // The method isBusInService is used to determine if the bus is in service or not.

    public Boolean isBusInService(){

        // Checks the current hour on the phone against the service hours
        GregorianCalendar cal = new GregorianCalendar();
        // HOUR_OF_DAY runs 0 to 23 in the phone's default time zone, so 2:30 PM gives 14.
        int curHour =  cal.get(GregorianCalendar.HOUR_OF_DAY);

        Log.v(tag,"XXX Current hour is"+String.valueOf(curHour));

        if( (curHour >= serviceEndTime) && (curHour < serviceStartTime)){
            return false;
        }
        return true;
    }

    public Integer getOutstandingHttpRequests(){
        return OutstandingHttpRequests;
    }

    public void incOutstandingHttpRequests(){
        OutstandingHttpRequests++;
    }

    public void decOutstandingHttpRequests(){
        OutstandingHttpRequests--;
    }

}
