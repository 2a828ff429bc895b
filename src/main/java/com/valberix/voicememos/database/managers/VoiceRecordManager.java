/*
 * Creates, lists and deletes voice records, keeping a record's row, its audio file and its player
 * marks in step. Creation stamps the record, measures its file and saves it with its marks.
 * Deletion removes the file first and changes the database only when that succeeds.
 */
package com.valberix.voicememos.database.managers;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.valberix.voicememos.database.HelperFactory;
import com.valberix.voicememos.database.model.PlayerMark;
import com.valberix.voicememos.database.model.VoiceRecord;
import com.valberix.voicememos.utils.LogUtil;
import com.valberix.voicememos.utils.io.RecordDirUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class VoiceRecordManager {

    public static String TAG = "VoiceRecordManager";

    private static VoiceRecordManager voiceRecordManager;
    private Context context;

    /**
     * The first call's context is kept; later calls return the stored instance whatever context
     * they pass.
     */
    public static VoiceRecordManager getInstance(Context context) {
        if (voiceRecordManager == null) {
            voiceRecordManager = new VoiceRecordManager(context);
        }
        return voiceRecordManager;
    }

    public VoiceRecordManager(Context context) {
        this.context = context;
    }

    /**
     * Runs on the caller's thread. The size is read from the file at the record's path, and
     * java.io.File.length gives 0 for a missing file. Only the record's own save can reach the
     * catch below, because addEntityList logs its own failures.
     */
    public void createVoiceRecord(VoiceRecord voiceRecord, List<PlayerMark> playerMarks) {
        try {
            voiceRecord.setCreatedAt(new Date());
            voiceRecord.setUpdatedAt(voiceRecord.getCreatedAt());
            voiceRecord.setSize(new File(voiceRecord.getPath()).length());
            HelperFactory.getDatabaseHelper().addEntity(VoiceRecord.class, voiceRecord);
            HelperFactory.getDatabaseHelper().addEntityList(PlayerMark.class, playerMarks);
        } catch (SQLException e) {
            LogUtil.logError(TAG, "Failed to create Voice Record", e);
        }

    }

    public List<VoiceRecord> getRecords() {
        // Passing false sorts createdAt in descending order, so the newest recording comes first.
        return HelperFactory.getDatabaseHelper().getEntityList(VoiceRecord.class, "createdAt", false);
    }

    public void deleteVoiceRecord(VoiceRecord voiceRecord) {
        try {
            // When the file cannot be deleted, neither the record row nor its marks are touched.
            if(RecordDirUtil.deleteRecordFile(voiceRecord.getPath())) {
                // Mark cleanup starts its own thread, so the record row below may be deleted
                // before its marks are.
                cleanPlayerMarks(voiceRecord);
                HelperFactory.getDatabaseHelper().getEntityDao(VoiceRecord.class).delete(voiceRecord);
            } else {
                LogUtil.logError(TAG, "Failed to delete Voice Record File.");
            }

        } catch (SQLException e) {
            LogUtil.logError(TAG, "Failed to delete Voice Record", e);
        }
    }

    public void cleanPlayerMarks(final VoiceRecord voiceRecord) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Dao<PlayerMark, Integer> dao = HelperFactory.getDatabaseHelper().getEntityDao(PlayerMark.class);
                    DeleteBuilder<PlayerMark,Integer> deleteBuilder = dao.deleteBuilder();
                    // Matches every mark whose voiceRecord_id column equals this record's id, so
                    // all of the record's marks go in one delete.
                    deleteBuilder.where().eq("voiceRecord_id", voiceRecord.getId());
                    dao.delete(deleteBuilder.prepare());
                } catch (SQLException e) {
                    LogUtil.logError(TAG, "Failed to clean Player Marks", e);
                }
            }
        }).start();

    }
}
