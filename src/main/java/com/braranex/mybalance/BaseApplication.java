/*
 * Installs a process-wide handler for uncaught errors when the application starts. The handler
 * logs the error through Util.LogError under a tag, then passes it on to the handler that was
 * installed before, so the usual crash handling still runs.
 */
package com.braranex.mybalance;

import android.app.Application;

import com.braranex.mybalance.fragment.MainFragment;
import com.braranex.mybalance.utility.Util;

public class BaseApplication extends Application
{
    /**
     * Public and starts as null. The code shown here never assigns it.
     */
    public MainFragment oMainFragment = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            // The platform's handler, which ends the app, still runs after the error is logged.
            final Thread.UncaughtExceptionHandler oDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
            {
                @Override
                public void uncaughtException(Thread thread, Throwable ex)
                {
                    try
                    {
                        // Only Exception subclasses are logged, because LogError takes an
                        // Exception. Errors such as OutOfMemoryError skip the logging and go
                        // straight to the previous handler.
                        if(ex!=null && ex instanceof Exception)
                            Util.LogError(getApplicationContext(), (Exception)ex, "uncaughtException-I");
                    }
                    catch (Exception e)
                    {
                        // If the first logging attempt throws, that failure is logged under its
                        // own tag.
                        Util.LogError(getApplicationContext(), e, "uncaughtException-II");
                    }
                    if (oDefaultHandler != null)
                        oDefaultHandler.uncaughtException(thread, ex);
                }
            });
        }
        catch (Exception ex){
            Util.LogError(getApplicationContext(), ex, "BaseApplication-onCreate");
        }
    }
}
