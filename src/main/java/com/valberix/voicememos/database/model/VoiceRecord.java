package com.valberix.voicememos.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.valberix.voicememos.database.DatabaseHelper;
import com.valberix.voicememos.database.HelperFactory;
import com.valberix.voicememos.utils.LogUtil;
import com.valberix.voicememos.utils.MediaUtil;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A recorded memo: its audio file, times, and the marks loaded by {@link #refresh()}. Copies travel
 * in Intents, so records are equal by id.
 */
@DatabaseTable
public class VoiceRecord implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "VoiceRecord";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String path;
    @DatabaseField
    private long size;
    /**
     * Milliseconds.
     */
    @DatabaseField
    private int duration;
    @DatabaseField
    private Date createdAt;
    @DatabaseField
    private Date updatedAt;
    @DatabaseField
    private Date startedAt;
    @DatabaseField
    private Date stoppedAt;

    /**
     * Not a column: set once RecordService has stored or dropped this record.
     */
    public boolean saved;

    /**
     * One list for the life of the record, ordered by time; the screen's adapters share it.
     */
    private List<PlayerMark> playerMarks = new ArrayList<>();

    /**
     * Reloads this record and its marks from the database.
     *
     * @return true when the record's row exists
     */
    public boolean refresh() {
        try {
            DatabaseHelper helper = HelperFactory.getDatabaseHelper();
            if (helper.getEntityDao(VoiceRecord.class).refresh(this) != 1) {
                return false;
            }
            List<PlayerMark> stored = helper.getEntityDao(PlayerMark.class).queryBuilder()
                    .orderBy("milliseconds", true)
                    .where().eq("voiceRecord_id", new SelectArg(id))
                    .query();
            playerMarks.clear();
            playerMarks.addAll(stored);
            return true;
        } catch (SQLException e) {
            LogUtil.logError(TAG, "Failed to refresh Voice Record", e);
            return false;
        }
    }

    public List<PlayerMark> getPlayerMarks() {
        return playerMarks;
    }

    /**
     * The file size for people, e.g. "512 B", "1.5 KB" or "2.0 MB".
     */
    public String getConvertedSize() {
        if (size < 1024) {
            return size + " B";
        }
        int unit = (int) (Math.log(size) / Math.log(1024));
        return String.format(Locale.US, "%.1f %cB", size / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    /**
     * The marks as text, a line each: "00:01:05 title".
     */
    public String getPlayerMarksSharingContent() {
        StringBuilder content = new StringBuilder();
        for (PlayerMark playerMark : playerMarks) {
            content.append(MediaUtil.mediaHoursTime(playerMark.getMilliseconds()))
                    .append(' ').append(playerMark.getTitle()).append('\n');
        }
        return content.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VoiceRecord && ((VoiceRecord) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public void setStoppedAt(Date stoppedAt) {
        this.stoppedAt = stoppedAt;
    }
}
