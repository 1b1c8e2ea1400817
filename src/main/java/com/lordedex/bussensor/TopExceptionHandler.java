/*
 * Handles exceptions that no other handler caught. It builds a text report of the exception's
 * stack trace and its direct cause's stack trace, logs it, and writes it to the private file
 * stack.trace through the given activity. It then passes the exception on to whichever handler was
 * the process default when this object was constructed.
 */
package com.lordedex.bussensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class TopExceptionHandler extends Thread 
					implements Thread.UncaughtExceptionHandler 
{
    static final String tag = "Main";
    private Thread.UncaughtExceptionHandler defaultUEH;
    private Activity app = null;

    public TopExceptionHandler(Activity app) 
    {
        // Saved so that, after reporting, the exception still reaches the previous handler and
        // keeps the platform's usual crash handling.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) 
    {
        String report = e.toString()+"\n\n";
        report += "--------- Stack trace ---------\n\n";
        
        StackTraceElement[] arr = e.getStackTrace();
        
        for (int i=0; i<arr.length; i++)
        	report += "    "+arr[i].toString()+"\n";
        
        report += "-------------------------------\n\n";
        
        // The underlying exception, if any, is reported from getCause
        report += "--------- Cause ---------\n\n";
        
        Throwable cause = e.getCause();
        
        // Only the first level of cause is reported; any deeper causes are left out.
        if (cause != null) 
        {
        	report += cause.toString() + "\n\n";
        	
        	arr = cause.getStackTrace();
        	
        	for (int i=0; i<arr.length; i++)
        		report += "    "+arr[i].toString()+"\n";
        }
        
        report += "-------------------------------\n\n";
        
        Log.v (tag, report);

        // A dialog can only be built on a thread with a message loop.
        if (Looper.myLooper() != null)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(app).create();
            alertDialog.setTitle("Exception");
            alertDialog.setMessage(report);
        }

        // Write stack trace to file.
        try
		{
	        // Without MODE_APPEND this replaces any earlier stack.trace, so only the latest report
	        // is kept.
	        FileOutputStream os = app.openFileOutput("stack.trace", Activity.MODE_PRIVATE);
	        try
	        {
	            os.write(report.getBytes());
	        }
	        finally
	        {
	            os.close();
	        }
		}
		catch (IOException ioe) { }
        
        // Reached even if writing the file failed, because the IOException is caught and ignored
        // above.
        defaultUEH.uncaughtException(t, e);
    }
}
