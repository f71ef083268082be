package android.support.v8.util;

import android.support.v4.util.SparseArrayCompat;

import java.util.ArrayList;

/**
 * Static library support version of the utility arrays. Note that it won't support collection
 * other than the ones provided by the Android Support library.
 */
public class SupportArrays {
    private SupportArrays() {}

    /**
     * Checks if all the values from a boolean array are true
     * 
     * @param b The array to test
     * @return True if all values in the array are true. False otherwise
     */
    public static boolean isAllTrue(boolean[] b) {
        boolean ret = false;
        // An empty array has no false item, so it yields true; a null array throws.
        for (boolean item : b) {
            if (item == false) {
                return ret;
            }
        }
        ret = true;
        return ret;
    }

    /**
     * Remove leading 0s from a byte array, keeping at least two bytes
     * 
     * @param arg The array to truncate
     * @return The truncated array, or null on error
     */
    public static byte[] TruncateLeftBytes(byte[] arg) {
        byte[] newbytes;
        try {
            int nb_bytes = 0;
            // The element is read before the length check, so an empty or null array ends in the
            // catch and returns null. For {0,0,0,5} two zeros are skipped and {0,5} is returned.
            while (arg[nb_bytes] == 0 && arg.length - nb_bytes > 2) {
                nb_bytes++;
            }
            newbytes = new byte[arg.length - nb_bytes];
            System.arraycopy(arg, nb_bytes, newbytes, 0, newbytes.length);
        } catch (Exception ex) {
            // TODO Log the error here
            newbytes = null;
        }
        return newbytes;
    }

    /**
     * Keep only the last bytes of a byte array
     * 
     * @param arg The array to truncate
     * @param bytes The length of the array to keep
     * @return The truncated array, or null on error
     */
    public static byte[] TruncateLeftBytes(byte[] arg, int bytes) {
        byte[] newbytes;
        try {
            // A negative count, a count above the array length, or a null array is caught and
            // gives null. For {1,2,3,4} with 2 the result is {3,4}.
            newbytes = new byte[bytes];
            System.arraycopy(arg, arg.length - bytes, newbytes, 0, bytes);
        } catch (Exception ex) {
            // TODO Log the error here
            newbytes = null;
        }
        return newbytes;
    }
    
    /**
     * Converts a SparseArrayCompat to an Array List. Remind to be carefull about the null objects
     * in the source.
     * 
     * @param arg The SparseArrayCompat
     * @param <T> The type of the items of the SparseArrayCompat
     * @return The list of items of the SparseArrayCompat. This array includes both the null items and the
     * non null ones.
     */
    public static <T> ArrayList<T> asList(SparseArrayCompat<T> arg) {
        ArrayList<T> arraylist = null;
        // A null source gives null, not an empty list.
        if (arg != null) {
            arraylist = new ArrayList<T>(arg.size());
            // Items keep ascending key order; the keys themselves are dropped.
            for(int i = 0; i < arg.size(); i++)
                arraylist.add(arg.valueAt(i));
        }
        
        return arraylist;
    }
}
