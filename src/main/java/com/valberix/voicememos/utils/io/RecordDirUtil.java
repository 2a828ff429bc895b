package com.valberix.voicememos.utils.io;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordDirUtil {

    /**
     * Second precision, so two records started within the same second get the same name.
     */
    public static SimpleDateFormat fileNameDateSimpleFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

    public static String RECORDS_FOLDER = "records";

    /**
     * Cached after the first lookup; later changes to storage state are not seen until the process
     * restarts.
     */
    private static File recordsDir;

    /**
     * Get the folder where system save the records
     * @param context A Activity or Application context
     * @return record dir
     */
    public static File getRecordsDir(Context context) {
        // Uses RECORDS_FOLDER on external storage, the cache dir otherwise
        if (recordsDir == null) {
            // Falls back to the internal cache dir when external storage is not mounted.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                recordsDir = context.getExternalFilesDir(RECORDS_FOLDER);
            } else {
                recordsDir = context.getCacheDir();
            }
            // getExternalFilesDir may return null; then null is cached and returned, and callers
            // of getPath would fail.
            if (recordsDir != null && !recordsDir.exists()) {
                recordsDir.mkdirs();
            }
        }
        return recordsDir;
    }

    /**
     * create the file from record path
     * @param context A Activity or Application context
     * @param path name of file. It create the File instance with {@link #getRecordsDir(Context)}
     * @return record File
     */
    public static File getRecordFile(Context context, String path) {
        return new File(getRecordsDir(context), path);
    }

    /**
     * Creates a new name for a new record
     * @param context A Activity or Application context
     * @return record name
     */
    public static String getNewRecordFileName(Context context) {
        String fileName = fileNameDateSimpleFormat.format(new Date());
        // Full path, not just a name, e.g. ".../records/record_2020_01_31_13_05_09.aac".
        return getRecordsDir(context).getPath() + "/record_" + fileName + ".aac";
    }

    /**
     * Delete a record file by name
     * @param path record path
     * @return true if deleting succeeded or the file does not exist
     */
    public static boolean deleteRecordFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            // False when the file exists but could not be removed.
            return file.delete();
        }
        return true;
    }

}
