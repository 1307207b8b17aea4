/*
 * Command-line tool that converts one or more documents to PDF or PDF/A through a native
 * activation library and the OoConvert class. main splits the arguments into leading input paths
 * and dash-prefixed options, and turns the options into conversion settings. It then activates the
 * native library and starts dialog suppression. For each input it derives an output directory and
 * file name and passes both to OoConvert. Each failure ends the process through System.exit with
 * one of the e* codes, and most exits after suppression starts call stopSuppressingDialogs first.
 */
package lorrevia;

import java.io.File;
import java.util.ArrayList;

public class MTPOpenOffice
{
	private  static String strVersion="MTPOpenOffice Version 1.0.003";
    
    // Return values
	static int eSuccess = 0;
	static int eCommandError = 10;
	static int eProcessError = 20;
	static int eFileOpenError = 21;
	static int eNotActivatedError = 22;
	static int eTimeOutError = 23;
	static int eLoadLibraryError = 24;
	static int eUnknownError = 30;
	static int eOOoCompat = 31;
	static int eOOoNFError = 35;
	static int eOOoNFErrorRemote = 36;

	public static void main(String[] args)
	{
	    System.out.println(strVersion);
	    
	    // -----------------------------
	    // Parse command line parameters
	    // -----------------------------
	    
	    if (args.length < 1)
	    {
	    	// No parameters specified
	        System.out.println("Argument missing!");
		    ShowUsage();
	        System.exit(eCommandError);
	    }
	    
		// Reading mtpLibLoaded runs MTP_OoLibrary's static initializer, which tries both native
		// library names; if neither loads, the run ends with code 24 before any native call is
		// made.
		if (!MTP_OoLibrary.mtpLibLoaded) {
			System.exit(eLoadLibraryError);
		}
	    
		try
		{
			System.out.println("MTP Library Version: " + MTP_OoLibrary.getLibraryVersion());
		    
	    	// Read input document path(s)

	    	// Make a list with all files that precede the first command
		    
		    ArrayList<String> paths = new ArrayList<String>();
		    // arg_it is shared by both loops, so the second loop resumes at the dash token where
		    // the first one stopped. Example: 'a.doc b.doc -p out -w' gives the paths a.doc and
		    // b.doc.
		    int arg_it = 0;
		    for (;arg_it < args.length; ++arg_it) {
	    		String curStr = args[arg_it];
	    		// Empty arguments are skipped in both loops, which keeps the charAt(0) tests safe.
	    		if (curStr.length() < 1)
	    			continue;

	    		// New command started ? 
	    		if (curStr.charAt(0) == '-') break;
		    	
	    		paths.add(curStr);
		    }
		    
	        if (paths.isEmpty())
	        {
		    	// No input file specified
		        System.out.println("Input file missing!");
			    ShowUsage();
	 	        System.exit(eCommandError);
	        }

	        // Make a list with commands and parameters
	        ArrayList<String> parsed_args = new ArrayList<String>();
		    String curCmd = "";

		    for (;arg_it < args.length; ++arg_it) {
	    		String curStr = args[arg_it];
	    		if (curStr.length() < 1)
	    			continue;

	    		// A dash token closes the pending command and starts a new one, and any following
	    		// tokens are appended with no separator. So '-p out' becomes '-pout', and
	    		// getParameter later reads the value from index 2. A non-dash argument after the
	    		// first option becomes part of an option value, not an input path.
	    		if (curStr.charAt(0) == '-') {
	    			if (curCmd.length() > 0)
	    			{
	    				parsed_args.add(curCmd);
	    			}
	    			
	    			curCmd = curStr;
	    		} else {
	    			
	    			// Add parameter as part of the command.
	    			// The command now may look like "-b OOo" with
	    			// one or multiple spaces between.
	    			
	    			curCmd += curStr;
	    		}
		    }
	    	
		    // The last command has no later dash token to close it, so it is added here.
		    if (curCmd.length() > 0) {
		    	parsed_args.add(curCmd);
		    }
		    
			String sourceDoc = paths.get(0);		// initialized for error messages
			String targetDoc = sourceDoc;
		    
		    String targetName = "";
		    String targetPath = "";
		    
			// PDF/A is the default format
			Boolean paramUseISO19005_1 = true;
			
			// Overwrite output file
			Boolean overwrite = false;
			
			// All pages per default
			int paramStartPage = 1;
			// With only -s given, the end page stays 999999, so the range runs from the start page
			// to this high page number.
			int paramEndPage = 999999;
			// Set by either -s or -e; only then are paramStartPage and paramEndPage meant to
			// apply.
			Boolean paramOoPageRange = false;
			
			// Screen is default
			Boolean paramOoOptForPrint = false;

			// No bookmarks per default
			Boolean paramOoBookmarks = false;
			
			// License settings
			String licensePath1="";
			String licensePath2="";
			String licensePath3="";
			String licensePath4="";
			int useChinese=0;
		    
			for (int arg = 0; arg < parsed_args.size(); ++arg) {
				
				String option = parsed_args.get(arg);
				
			    if (option.charAt(0) != '-' || option.length() < 2)
			    {
			    	// Unrecognized option
			        showCmdError(option);
			        System.exit(eCommandError);
			    }
			    
				// Only the second character selects the option. For example, '-dout.pdf' yields
				// the name 'out.pdf' and '-wxyz' is still treated as -w.
				char c = option.charAt(1);
				 
				switch(c) {
				 case 'd':
				 	 targetName = getParameter(option);
					 break;
				 case 'p':
				 	 targetPath = getParameter(option);
					 break;
				 case 'w':
      	 		     overwrite = true;
					 break;
				 case 'f':
				 	 {
				 		// The comparison ignores case. PDF switches to plain PDF, PDFA keeps the
				 		// default, and any other value exits with code 10.
				 		String argstr = getParameter(option);
					 	 if (argstr.equalsIgnoreCase("PDF"))
					 	 {
					 		paramUseISO19005_1 = false;
					 	 }
					 	 else if (!argstr.equalsIgnoreCase("PDFA"))
					 	 {
					  	        showCmdError(option);
					  	        System.exit(eCommandError);
					 	 }
				 	 }
				 	 break;
				 case 's':
					 paramStartPage = getNumber(option);
					 paramOoPageRange = true;
					 break;
				 case 'e':
					 paramEndPage = getNumber(option);
					 paramOoPageRange = true;
					 break;
				 case '1':
					 licensePath1 = getParameter(option);
					 break;
				 case '2':
					 licensePath2 = getParameter(option);
					 break;
				 case '3':
					 licensePath3 = getParameter(option);
					 break;
				 case '4':
					 licensePath4 = getParameter(option);
					 break;
				 case 'h':
					 useChinese = 1;
					 break;
				 case 'b':
				 	 {
				 		// The same pattern as -f: only OOO or NO is accepted, case-insensitively,
				 		// and OOO turns bookmarks on.
				 		String argstr = getParameter(option);
					 	 if (argstr.equalsIgnoreCase("OOO"))
					 	 {
					 		paramOoBookmarks = true;
					 	 }
					 	 else if (!argstr.equalsIgnoreCase("NO"))
					 	 {
					  	        showCmdError(option);
					  	        System.exit(eCommandError);
					 	 }
				 	 }
				 	 break;
				 case 'o':
				 	 {
				 		// Only PRINT or SCREEN is accepted, case-insensitively, and PRINT turns on
				 		// print optimization.
				 		String argstr = getParameter(option);
					 	 if (argstr.equalsIgnoreCase("PRINT"))
					 	 {
					 		paramOoOptForPrint = true;
					 	 }
					 	 else if (!argstr.equalsIgnoreCase("SCREEN"))
					 	 {
					  	        showCmdError(option);
					  	        System.exit(eCommandError);
					 	 }
				 	 }
				 	 break;
				 default:
					     showCmdError(option);
				         System.exit(eCommandError);
				}
			}
			
			// Activate first
			MTP_OoLibrary.initializeLibrary(licensePath1, licensePath2, licensePath3, licensePath4, useChinese);
			
			// Check or create the output path

			if (targetPath.length() > 0)
			{
			    // The directory is created once before the loop, so every input shares it; an
			    // existing non-directory at that path ends the run with code 20.
			    File targetFs = new File(targetPath);
			    if (!targetFs.exists()) {
			    	// Generate missing output path
			        targetFs.mkdirs();
			    } else if (!targetFs.isDirectory()) {

			    	// Path is already a file
			        System.out.println("The output path '" + targetFs + "' is already a file!");
			        System.exit(eProcessError);
			    }
			}
			
			// Default extension (used as default filename)
			String newExtension = ".pdf";
			
			// Copy into local variables to make sure that the specified values are not lost
			String usedPath = targetPath;
			String usedName = targetName;
			
			// Suppress dialogs; fails if the library is not activated
			int activateErr = MTP_OoLibrary.startSuppressingDialogs();
			// From here on, the error exits call stopSuppressingDialogs before leaving.
			if (activateErr != 0) {
			    System.out.println("Library not activated, cancelling");
				System.exit(eNotActivatedError);
			}

			// Loop through all to be converted files
			
			for (int ix = 0; ix < paths.size(); ++ix)
			{
				// sourceDoc is updated on each pass, so the error messages and the converter call
				// name the current input.
				sourceDoc = paths.get(ix);
				
			    File sourceFs = new File(sourceDoc);
	
				// Check if source file exists
				if (!sourceFs.canRead())
				{
			        System.out.println("The input file '" + sourceFs + "' cannot be opened!");
					MTP_OoLibrary.stopSuppressingDialogs();
		    		System.exit(eFileOpenError);
				}
				
				// With -p set, usedPath keeps targetPath for every input; otherwise it follows
				// each input's own directory.
				if (targetPath.length() == 0)
				{
					// Default path is input path.
					usedPath = sourceFs.getParent();
			
					// A bare relative name such as 'a.doc' has no parent, so getParent returns
					// null and the run stops with code 20.
					if (usedPath == null) {
						// Input file has no path ???
				        System.out.println("The input file '" + sourceFs + "' has no path!");
						MTP_OoLibrary.stopSuppressingDialogs();
			    		System.exit(eProcessError);
					}
					
				}
				
				if (targetName.length() == 0)
				{
					// Default name is input name.
					String name = sourceFs.getName();
			    	// Only the last dot is cut, so 'report.v2.odt' becomes 'report.v2.pdf'; a name
			    	// with no dot simply gets '.pdf' appended.
			    	int pix = name.lastIndexOf('.');
			    	if (pix != -1)
			    	{
			    		name = name.substring(0,pix);
			    	}
			    	
			    	usedName = name+newExtension;
				}
				else
				{
					// No extension ? Then use default extension
			    	int pix = targetName.lastIndexOf('.');
			    	// usedName already equals targetName from before the loop, so a -d name that
			    	// has an extension is used unchanged. With several inputs, every target then
			    	// gets this same name.
			    	if (pix == -1)
			    	{
			      		// Concatenate default extension
			    		usedName = targetName + newExtension;
			    	}
				}
				
	     		// Compose full name
				targetDoc = usedPath+'/'+usedName;
				
				// Default is with index
				if (!overwrite)
				{
					// The name is replaced by a numbered variant whenever a file already exists at
					// that path.
					targetDoc = indexFile(targetDoc);
				}
				else
				{
					// Error if output path is a directory
		      	    File targetFs = new File(targetDoc);
		      	    // With -w no index is added, and only a directory at the target path is
		      	    // rejected, with code 20.
		      	    if (targetFs.isDirectory())
		      	    {
				        System.out.println("The output file '" + targetFs + "' is a directory!");
						MTP_OoLibrary.stopSuppressingDialogs();
			    		System.exit(eProcessError);
		      	    }
				}
				
				// Convert file
				OoConvert ooc = new OoConvert();
		    	// An exception thrown here leaves the loop, so any remaining inputs are not
		    	// converted and the catch blocks choose the exit code.
		    	ooc.ConvertDocument(sourceDoc, targetDoc, paramUseISO19005_1, paramOoPageRange,
						paramStartPage, paramEndPage, paramOoOptForPrint, paramOoBookmarks);
			}
			
		}
		catch (NoOpenOfficeException e)
		{
			// Print stack trace for support
			e.printStackTrace();
			
			// A set MTP_UNO_URL means a specific OpenOffice instance was named, so this failure
			// reports code 36 instead of 35.
			String unoURL = System.getenv("MTP_UNO_URL");
			if (unoURL != null) {
				System.out.println("cannot connect to OpenOffice as specified by : " + unoURL);
				System.exit(eOOoNFErrorRemote);
			}
			
			System.out.println("OpenOffice not found.");
			MTP_OoLibrary.stopSuppressingDialogs();
	        System.exit(eOOoNFError);
		}
	    catch (Throwable e)
	    {
	    	// Print stack trace for support
	    	e.printStackTrace();
	        // Any other throwable, including a ProcessException from indexFile or the option
	        // parsing, ends the run with code 31.
	        System.out.println("Exception caught.");
			MTP_OoLibrary.stopSuppressingDialogs();
	        System.exit(eOOoCompat);
	    }
	    finally
	    {
			// Reached after the loop completes without an earlier exit, and ends the run with code
			// 0.
			MTP_OoLibrary.stopSuppressingDialogs();
		    
		    System.exit(eSuccess);
	    }
	}

	/**
	 * A value that does not parse ends the run with code 10, so callers never see the initial 0.
	 * Example: '-s12' gives 12. A negative number cannot be passed as a separate token, because
	 * '-s -3' leaves '-s' with no value.
	 */
	private static int getNumber(String option) throws ProcessException {
		int retval = 0;
		
		String value = getParameter(option);
		
		try {
			retval = Integer.parseInt(value);
		} catch (Exception e)
		{
			String msg = "Value not numeric in option: ";
			msg += option;
			System.out.println(msg);
			ShowUsage();
			System.exit(eCommandError);
		}
		
	    return retval;
	}

	private static String getParameter(String option)
	   throws ProcessException
	{
		String msg = "Value missing in option: ";
		msg += option;
		
		// An option of two characters has no value at all. This check also guarantees that retval
		// below is not empty, so charAt(0) is safe.
		if (option.length() < 3)
		{
			System.out.println(msg);
			ShowUsage();
			System.exit(eCommandError);
		}
			
		String retval = option.substring(2);
	
		// Skip leading spaces
		int ix = 0;
		// The loop stops at the first non-blank character or at the end of the string. An
		// all-blank value such as '-p   ' therefore leaves an empty string, which the check below
		// rejects.
		while(retval.charAt(ix) == ' ' || retval.charAt(ix) == '\t')
	    {
	    	++ix;
	    	if (ix >= retval.length())
	    		break;
	    }
	    
		retval = retval.substring(ix);

		if (retval.length() < 1)
		{
			System.out.println(msg);
			ShowUsage();
			System.exit(eCommandError);
		}
		
		return retval;
	}
	
	/**
	 * Example: if /out/a.pdf exists, it tries /out/a0001.pdf, then /out/a0002.pdf, and so on, and
	 * returns the first name that does not exist.
	 */
	public static String indexFile(String targetDoc)
	        throws ProcessException
	{
		// Returns given document name if not yet existing, otherwise
		// returns name with insertion of serial number.
		
	    String retFile = targetDoc;
	    
	    File fs = new File(targetDoc);
	    
	    File directory = fs.getParentFile();
	    String name = fs.getName();
	    String ext = "";
	    int index = 0;
	    
	    // Split off the extension
	    
	    int eix = name.lastIndexOf('.');
	    if (eix != -1) {
	    	ext = name.substring(eix);
	    	
	    	// Remove extension
	    	name = name.substring(0,eix);
	    }
	    	
	    while(true) {
	    	
	        File curFs = new File(retFile);
	        if (!curFs.exists())
	        {
	        	return retFile;
	        }
	        
	        // The counter is tested before it is incremented, so suffixes 1 through 10000 are
	        // tried before the ProcessException is thrown.
	        if (index++ > 9999)
	        {
		    	throw new ProcessException("indexFile aborted: too many files.");
	        }
	
	        String numStr = String.valueOf(index);
            // Numbers are padded with zeros to four digits, so 7 becomes '0007'; 10000 keeps its
            // five digits.
            if (numStr.length() == 1)
            {
            	numStr = "000"+numStr;
            }
            else if (numStr.length() == 2)
            {
            	numStr = "00"+numStr;
            }
            else if (numStr.length() == 3)
            {
            	numStr = "0"+numStr;
            }
	        
	        // The name is rebuilt from the parent directory, the base name, the padded number and
	        // the original extension, joined with '/'.
	        retFile = directory.getPath()+'/'+name+numStr+ext;
	    }
	}

	/**
	 * Only prints the message and the usage text; each caller decides the exit code afterwards.
	 */
	private static void showCmdError(String option)
	{
        String msg = "ERROR Unknown option: ";
        msg += option;
		
        System.out.println(msg);
	    ShowUsage();
	}
	
	/**
	 * The return-value table printed below matches the e* constants at the top of the class.
	 */
	private static void ShowUsage()
	{
	    System.out.println("");
	    System.out.println("Usage:");
	    System.out.println("");
	    System.out.println("MTPOpenOffice docpath_1 [...docpath_n] [options]");
	    System.out.println("");
	    System.out.println("Options:");
	    System.out.println("");
	    System.out.println("-1 path        License path No. 1, without filename");
	    System.out.println("-2 path        License path No. 2, without filename");
	    System.out.println("-3 path        License path No. 3, without filename");
	    System.out.println("-4 path        License path No. 4, without filename");
	    System.out.println("-h             Use Chinese license");
	    System.out.println("");
	    System.out.println("-d name        Name for exported document, default is old name + .pdf.");
	    System.out.println("-p path        Output path, default is the same as the input path.");
	    System.out.println("-w             Overwrite output file, default is creating indexed name.");
	    System.out.println("");
	    System.out.println("-f PDFA | PDF         Output format, default is PDFA.");
	    System.out.println("-s number             Start page of page range.");
	    System.out.println("-e number             End page of page range,");
	    System.out.println("                      default for page range is all pages.");
	    System.out.println("-b OOo | No           Include bookmarks, default is no bookmarks.");
	    System.out.println("-o Screen | Print     Optimize for Screen or Print, default is Screen.");
	    System.out.println("");
	    System.out.println("The options must be separated by at least one space character.");
	    System.out.println("The space between the option and the value can be omitted.");
	    System.out.println("If -d is specified without extension then .pdf is appended.");
	    System.out.println("");
	    System.out.println("Return value:");
	    System.out.println("If successful, the program returns Zero.");
	    System.out.println("");
	    System.out.println("Return values in case of error:");
	    System.out.println("Command line error:                 10...19");
	    System.out.println("Processing error:                   20...29");
	    System.out.println("Open Office error or unknown error: 30...39");
	    System.out.println("");
	    System.out.println("Specific return values:");
	    System.out.println("21       Input file is already open");
	    System.out.println("22       Library not activated");
	    System.out.println("24       Unable to load Activation shared library");
	    System.out.println("35       OpenOffice not found");
	    System.out.println("36       OpenOffice not found - could not connect to given UNO instance");
	    System.out.println("");
	    System.out.println("Copyright 2010 Vendor Software GmbH/Partner Software GmbH");
	    System.out.println("www.vendor.example  info@vendor.example");
	    System.out.println("");
	}
}
