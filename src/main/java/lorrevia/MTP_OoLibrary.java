/*
 * Loads the native activation library, first under its plain name and then under the 64-bit name,
 * and exposes its functions as static native methods. mtpLibLoaded records whether either load
 * succeeded.
 */
package lorrevia;

public class MTP_OoLibrary {
	
	public static boolean mtpLibLoaded;
	
    static {
    	mtpLibLoaded = false;
    	
        String mtpLibName = "MTPOpenOffice";
        String mtpLibName64 = "MTPOpenOffice-64bit";
    	
    	try {
            System.loadLibrary(mtpLibName);
            mtpLibLoaded = true;
        } catch (Error err) {
        	// continue
        }
    	
    	if (!mtpLibLoaded) {
	    	try {
	            System.loadLibrary(mtpLibName64);
	            mtpLibLoaded = true;
	        } catch (Error err) {
	        	// continue
	        }
    	}
        // Load errors are caught, so class initialization still completes; callers check
        // mtpLibLoaded instead.
        if (!mtpLibLoaded) {
	    	System.out.println(
	    			"failed to load native library (tried '" + System.mapLibraryName(mtpLibName) + "' and '" + System.mapLibraryName(mtpLibName64) + "')"
	    	);
        }
    }
    
    public static native int initializeLibrary(String szLicPath1, String szLicensePath2, String szLicensePath3, String szLicensePath4, int useChinese);
    public static native int getLibraryVersion();
    public static native int startSuppressingDialogs();
    public static native int stopSuppressingDialogs();
}
