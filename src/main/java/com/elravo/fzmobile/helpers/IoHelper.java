/*
 * Persists app data in two private stores: string key/value pairs in the "default"
 * SharedPreferences file, and Serializable objects written with Java serialization to
 * internal-storage files named by the key. Property writes are synchronized on the class and
 * committed synchronously. Object loading rethrows failures, while object saving only logs them.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IoHelper {

    private final static Logger logger = Logger.getLogger(IoHelper.class.getName());

    private static String SHARED_PREFERENCES_NAME = "default";

    public static synchronized void setProperty(Context context, String key, String value) {
        // commit() writes to disk on the calling thread before returning, unlike apply().
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static synchronized void removeProperty(Context context, String key) {
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T loadObject(Context context, String key) throws FileNotFoundException, IOException, ClassNotFoundException {
        try (FileInputStream fis = context.openFileInput(key);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // Unchecked cast: a stored object of another type fails only later, with a
            // ClassCastException at the caller's assignment.
            return (T) ois.readObject();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Unable to load object", e);
            throw e;
        } catch (ClassNotFoundException e) {
            logger.log(Level.SEVERE, "Unable to load object", e);
            throw e;
        }
    }

    public static String getProperty(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void removeObject(Context context, String key) {
        context.deleteFile(key);
    }

    public static void saveObject(Context context, String key, Serializable object) {
        try (FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(object);
        } catch (IOException e) {
            // Failures are only logged; callers get no signal that the object wasn't saved.
            logger.log(Level.SEVERE, "Unable to save object", e);
        }
    }

}
