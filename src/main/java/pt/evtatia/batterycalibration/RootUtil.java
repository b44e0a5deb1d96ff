package pt.evtatia.batterycalibration;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class RootUtil {


/**
 * Check if the device is rooted.
 *
 * @return <code>true</code> if the device is rooted, <code>false</code> otherwise.
 */
public static boolean isDeviceRooted() {
    // Root counts as present only when which finds su.
    return checkRootMethod4();
    
}

/**
 * Fourth method of finding root.
 *
 * @return <code>true</code> if root was detected
 */
private static boolean checkRootMethod4() {
    Process process = null;
    try {
        // which prints su's path if found and nothing otherwise, so any output line means present;
        // any failure reports not rooted.
        process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        if (in.readLine() != null) return true;
        return false;
    }
    catch (Throwable t) {
        return false;
    }
    finally {
    	if (process != null) process.destroy();   	
    }
}



}
