/*
 * Command-line tool that inspects and edits APK or ZIP archives in place through the Android
 * 'aapt' tool. main parses the arguments, stores the tools folder prefix in a shared static field,
 * then either lists an archive through aapt or collects matching entry names with java.util.zip
 * and hands them to aapt remove in batches. execCommand starts each external process and either
 * echoes its output or discards it.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Main {

	/**
	 * Prefix joined directly to "aapt", so it must carry its own trailing separator; it is set
	 * only when main gets at least two arguments.
	 */
	public static String androidPlatformToolsPath;

    /**
     * Prints each entry name read through java.util.zip, without calling aapt.
     */
    public static void ListZipEntries(String zipFileName) {

    	ZipFile zf = null;

    	try {

         System.out.println("Contents of zip file: "+ zipFileName);

         zf = new ZipFile(new File(zipFileName));

         Enumeration<? extends ZipEntry> e = zf.entries();
         while (e.hasMoreElements()) {

            ZipEntry ze = e.nextElement();
            String name = ze.getName();

            System.out.println("=>" + name);
         }
    	}
        catch (Exception ex) {
           ex.printStackTrace();
        }
    	finally {
    		try {
    			zf.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Collects every entry under zipPath whose file name passes the filters, then deletes them
     * through aapt remove, at most maxBatchCount names per process.
     */
    public static void RemoveAllFilesFromZipPath(String zipFileName,
                                                 String zipPath,
                                                 ArrayList<String> excludeNameFilters,
                                                 int maxBatchCount) {


    	ArrayList<String> removeList = new ArrayList<String>();
    	ZipFile zf = null;

    	// The trailing slash keeps "assets/kmz" from matching a sibling such as "assets/kmzOld/x".
    	zipPath += '/';
    	
    	try {

         zf = new ZipFile(new File(zipFileName));

         Enumeration<? extends ZipEntry> e = zf.entries();
         while (e.hasMoreElements()) {

            ZipEntry ze = e.nextElement();
            String name = ze.getName();

            if (name.startsWith(zipPath)) {
            	
            	String[] nameSplit = null;
            	
	        	// The path is split only when filters exist; with an empty filter list the loop
	        	// below never reads nameSplit.
	        	if (excludeNameFilters.size() > 0) {
	        		nameSplit = name.split("\\/");
	        	}
	        	
	      		boolean isExcluded = false;
	      		for (int i = 0; i < excludeNameFilters.size(); i++) {
	      			// Case-insensitive substring test on the last path segment only, so filter
	      			// "png" keeps "assets/a/ICON.PNG" but never excludes by folder name.
	      			if (nameSplit[nameSplit.length-1].toUpperCase().contains(excludeNameFilters.get(i).toUpperCase())) {
	            		isExcluded = true;
	            		break;
	      			}
	            }
	      		
	      		if (!isExcluded)
	      			removeList.add(name);
                
            }
         }
    	}
        catch (Exception ex) {
           ex.printStackTrace();
           // On a read failure nothing is removed.
           return;
        }
    	finally {
    		try {
    			zf.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}

    	System.out.println("Removing files from "+ zipFileName);

        ArrayList<String> params = new ArrayList<String>();
        int batchNumber = 0;
        // The inner loop advances i once per name it adds and the i-- undoes the outer i++
        // overshoot, so each pass starts at the first unsent name; 1000 names with batch 400 give
        // batches of 400, 400 and 200.
        for (int i = 0; i < removeList.size(); i++) {

    		params.clear();
            params.add(androidPlatformToolsPath +"aapt");
            params.add("remove");
            params.add("-v");

 		    params.add(zipFileName);

	        for (int batchCount = 0, j = i; j < removeList.size() && batchCount < maxBatchCount; j++, batchCount++) {
	         	System.out.println("Removing:"+ removeList.get(j));
	            params.add(removeList.get(j));
	         	i++;
	        }

	        batchNumber++;
	        i--;

        	// The total is ceil(1000/400.0) = 3 in that example.
        	System.out.println("Processing files batch "+ batchNumber +" of "+ (int)Math.ceil(removeList.size()/(double)maxBatchCount));
            // Later batches are skipped once a process cannot be started.
            if (!execCommand(params, false))
            	return;
        }

    	System.out.println("Finished updating APK / ZIP!");
    }
    
    /**
     * Runs the command without a shell. With withOutput false the process's output is discarded.
     * Returns false when the command could not be run.
     */
    public static boolean execCommand(ArrayList<String> command, boolean withOutput)
    {
        String s = "";

        try {
        	
        	ProcessBuilder procBuilder = new ProcessBuilder(command);
        	// Stderr is merged into the discarded stream, so a silent run keeps no output at all.
        	if (!withOutput)
        		procBuilder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process p = procBuilder.start();

            if (!withOutput) {
            	// The exit code is not read, so true means only that the process started and the
            	// wait finished.
            	p.waitFor();
            	return true;
            }

            // Get the input stream and read from it
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            // Standard output is read to its end before standard error is read.
            while((s = stdInput.readLine()) != null) {
                System.out.println(s);
            }
            while((s = stdError.readLine()) != null) {
                System.out.println(s);
            }

            p.waitFor();
            
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static void execCommand(String command, String params, boolean withOutput)
    {
        String s = "";

        try {
        	
            // Runtime.exec with one string splits it on whitespace, so a path containing spaces
            // arrives as several arguments.
            Process p = Runtime.getRuntime().exec(command +" "+ params);

            if (!withOutput) {
            	p.waitFor();
            	return;
            }
            // Get the input stream and read from it
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            while((s = stdInput.readLine()) != null) {
                System.out.println(s);
            }
            while((s = stdError.readLine()) != null) {
                System.out.println(s);
            }

            p.waitFor();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
    	
        // args[0] is the tools prefix; the command word is args[1] and its operands start at
        // args[2].
        if (args.length > 1)
        	androidPlatformToolsPath = args[0];

        // With fewer than three arguments only the help text is printed; an unknown command word
        // prints nothing.
        if (args.length > 2) {
        	
        	if (args[1].equalsIgnoreCase("-list")) {
        		ArrayList<String> params = new ArrayList<String>();
        		params.add(androidPlatformToolsPath +"aapt");
        		params.add("list");
        		params.add(args[2]);
        		execCommand(params, true);
        	}
        	else 
        	// -removefolder "C:/mobileGPS_1.6.2.apk" "assets/kmz/F/"
        	if (args[1].equalsIgnoreCase("-removefolder")) {
        		// args[2] always exists here, so only the args[3] lookup can fail and set the
        		// error flag.
        		boolean hadArgError = false;
      			String inputApk = "";
        		try {
        			inputApk = args[2];
        		} catch (Exception e) {
        			System.out.println("Expected <inputApkOrZipName> argument!");
        			hadArgError = true;
        		}

        		String targetZipPath = "";

    			try {
    				targetZipPath = args[3];
        		} catch (Exception e) {
        			System.out.println("Expected <zipFolderPathToRemove> argument");
        			hadArgError = true;
        		}
    			
        		if (hadArgError) {
        			System.out.println("Usage: remove <inputApkOrZipName> <zipFolderPathToRemove> [ignoreFileNameContainingThisText1] [ignoreFileNameContainingThisText2] ...");
        			System.out.println("For <zipFolderPathToRemove> don't add '/' char to the end of the folder path. It will be auto-added!");

        			return;
        		}
        		else {
        			
        			ArrayList<String> excludeNameFilters = new ArrayList<String>();
        			
        			// Every argument after the folder path is an exclusion filter.
        			for (int i=4; i< args.length; i++) {
        				excludeNameFilters.add(args[i]);
        			}

	        		// Sends at most 400 entry names to each aapt run.
	        		RemoveAllFilesFromZipPath(inputApk, targetZipPath, excludeNameFilters, 400);
        		}
        		
        		return;
        	}
        }
        else {

	        System.out.println("Apk Extended Assets Tool (by Jorvan) to do various operations on an APK file without unzipping it.\n" +
	        		"WARNING! This tool depends on the 'aapt' tool from Android SdK!\n" +
	        		"Add the Android SDK 'tools' and 'platform-tools' folders to the system search PATH");
	        System.out.println("Usage:\n"+
			"-removefolder <inputApkOrZipName> <zipFolderPathToRemove> [ignoreFileNameContainingThisText1] [ignoreFileNameContainingThisText2] ...\n"+
	        "Warning for <zipFolderPathToRemove>: don't add '/' char to the end of the folder path. It will be auto-added!\n\n" +
	        		
	        "-list <fileApkOrZipName>\n");
        }
  
    }

}
