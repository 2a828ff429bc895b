/*
 * Persisted timeline mark: ORMLite maps each annotated field to a column of its table, keeping the
 * owning VoiceRecord as a foreign key. compareTo ranks marks on the millisecond offset alone, and
 * generateTitle turns that offset into readable text through MediaUtil. Colour and title are plain
 * values that the caller sets, and nothing here checks them.
 */
package com.valberix.voicememos.database.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valberix.voicememos.utils.MediaUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * A coloured mark at a moment of a voice record; marks sort by their time.
 */
@DatabaseTable
public class PlayerMark implements Serializable, Comparable<PlayerMark> {

    private static final long serialVersionUID = 1L;

    /**
     * Left at 0 on a new mark; the database assigns it when the DAO creates the row.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private long milliseconds;
    @DatabaseField
    private int color;
    @DatabaseField
    private String title;
    /**
     * Stored in the column voiceRecord_id.
     */
    @DatabaseField(foreign = true)
    private VoiceRecord voiceRecord;
    @DatabaseField
    private Date createdAt;
    @DatabaseField
    private Date updatedAt;

    /**
     * ORMLite builds the marks it reads through this no-argument constructor.
     */
    public PlayerMark() {
    }

    public PlayerMark(long milliseconds) {
        this.milliseconds = milliseconds;
    }

    /**
     * The title of a mark made at the given time, e.g. "01 min 05 s".
     */
    public static String generateTitle(long milliseconds, Context context) {
        return MediaUtil.mediaHoursTimeTitle(milliseconds, context);
    }

    @Override
    public int compareTo(PlayerMark other) {
        // Long.compare rather than subtraction, so offsets far apart cannot overflow an int
        // result; two marks at the same millisecond compare as 0.
        return Long.compare(milliseconds, other.milliseconds);
    }

    public long getMilliseconds() {
        return milliseconds;
    }

    public void setMilliseconds(long milliseconds) {
        this.milliseconds = milliseconds;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVoiceRecord(VoiceRecord voiceRecord) {
        this.voiceRecord = voiceRecord;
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
}

