package android.support.v8.util;

import android.os.Environment;

import java.io.File;

/**
 * This class consolidates all methods related to storage.
 */
public class Storage {

    /**
     * Private constructor to avoid any instance of this class.
     */
    private Storage() {
        // Prevent instantiation
    }
   
    /**
     * Checks if the external storage is both present (mounted) and accessible for writing
     * 
     * @return A boolean value set to true whether the external storage is available
     */
    public static boolean isWritable() {
        boolean mExternalStorageWriteable;
        String state = Environment.getExternalStorageState();
        // Only a read-write mount counts here, so read-only media makes this return false.
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
            mExternalStorageWriteable = true;
        } else {
            mExternalStorageWriteable = false;
        }
        return mExternalStorageWriteable;
    }

    /**
     * Checks if the external storage is both present (mounted) and accessible for reading
     * 
     * @return A boolean value set to true whether the external storage is available
     */
    public static boolean isReadable() {
        boolean mExternalStorageReadable;
        String state = Environment.getExternalStorageState();
        // A read-only mount is enough for reading, unlike the stricter check in isWritable.
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state) || 
        		Environment.MEDIA_MOUNTED_READ_ONLY.equalsIgnoreCase(state)) {
            mExternalStorageReadable = true;
        } else {
            mExternalStorageReadable = false;
        }
        return mExternalStorageReadable;
    }
    
    /**
     * Creates a folder if not present, when writable media is available.
     * 
     * @param dest The absolute path of the folder.
     * @return True if writable media is available, whatever the outcome of the creation.
     */
    public static boolean assertDirectory(String dest) {
        boolean folderExist = false;
        // Is writable media available?
        if (isWritable()) {
            try {
                File file = new File(dest);
                if (!file.exists()) {
                    // Creates only the last folder of the path, so parent folders must already
                    // exist.
                    file.mkdir();
                }
            } catch (Exception e) {
                // TODO Report the exception
            }
            // Set even when creation failed or threw, so true only means writable media was
            // present.
            folderExist = true;
        }
        return folderExist;
    }
    
    /**
     * Checks if a file exists on readable media
     * 
     * @param dest The absolute path of the file.
     * @return A boolean value set to true if readable media is available and the file exists
     */
    public static boolean checkFile(String dest) {
        boolean fileExist = false;
        // Is readable media available?
        if (isReadable()) {
            try {
                File file = new File(dest);
                // Unreadable media gives false even if the file would exist.
                fileExist = file.exists();
            } catch (Exception e) {
               // TODO Log the error
            }
        }
        return fileExist;
    }
    
    /**
     * Deletes a file on writable media
     * 
     * @param dest The absolute path of the file.
     * @return A boolean value set to true if the file was deleted
     */
    public static boolean deleteFile(String dest) {
        boolean deleted = false;
        // Is writable media available?
        if (isWritable()) {
            try {
                File file = new File(dest);
                // False when the file is missing or is a non-empty folder, and also when media is
                // not writable.
                deleted = file.delete();
            } catch (Exception e) {
               // TODO Log the error
            }
        }
        return deleted;
    }
}
