/*
 * Starts ACRA crash reporting with the form settings in the annotation and keeps the application
 * context in a static field for code that has no Context.
 */
package client.triolan.pult;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey="", formUri = "http://203.0.113.1:8081/crash.aspx")
public class MyApplication extends Application{
    private static Context _context;
    
    @Override
    public void onCreate() {
      super.onCreate();
      ACRA.init(this);
      _context = getApplicationContext();
    }
    
    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
      return _context;   
    }
}
