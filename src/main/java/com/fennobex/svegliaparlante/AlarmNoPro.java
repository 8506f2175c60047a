/*
 * Holds one alarm's settings and converts them among three forms: a database row (the Cursor
 * constructor and setValues read it, getValues writes it), a Parcel for intents (the id followed
 * by the same ContentValues), and defaults from the Context constructor. setValues and getValues
 * share one set of column names with AlarmProvider's table, so a field added to one of them must
 * be added to the other two.
 */
package com.fennobex.svegliaparlante;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * One alarm, as AlarmProvider stores it: one row per alarm, one column per field below. It travels
 * between the screens and the alert as the Parcelable extra "intent.extra.alarm_nopro".
 */
public class AlarmNoPro implements Parcelable {

	/** -1 until the alarm is stored. */
	public int id = -1;
	public boolean audiomsg;
	public boolean weather;
	public String city = "";

	int hour, minutes;
	/** -1 in all three means no date; month is zero-based as in Calendar. */
	int year = -1, month = -1, dayofmonth = -1;
	String label = "";
	/**
	 * Stored under the column "phrasetxt", not "text".
	 */
	String text = "";
	int saytime;
	boolean fadeintts;
	int repeattts = 1;
	int degree;
	String audiofilename = "";
	int volumetts = 11;
	float pitch = 1.0f, speed = 1.0f;
	boolean fadein;
	/** 0 ringtone (uri, null for silent), 1 music file (filename). */
	int type;
	String uri;
	String filename = "";

	/**
	 * A new alarm at the current time: the wake-up phrase, said before the time, once, with the
	 * system's default alarm sound.
	 */
	AlarmNoPro(Context context) {
		Calendar c = Calendar.getInstance();
		hour = c.get(Calendar.HOUR_OF_DAY);
		minutes = c.get(Calendar.MINUTE);
		text = context.getString(R.string.wakeUp);
		// When no default alarm sound exists, uri stays null, which sound type 0 treats as silent.
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		uri = sound == null ? null : sound.toString();
	}

	AlarmNoPro(Cursor c) {
		ContentValues v = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, v);
		// The id is read apart from the other columns because getValues leaves it out of the
		// values it writes.
		id = v.getAsInteger(AlarmProvider._ID);
		setValues(v);
	}

	private AlarmNoPro(Parcel p) {
		id = p.readInt();
		// Reads in the same order writeToParcel writes: the id first, then the ContentValues.
		setValues((ContentValues) p.readParcelable(ContentValues.class.getClassLoader()));
	}

	/**
	 * Every int, float and boolean key is unboxed, so each one must be present and non-null, or a
	 * NullPointerException follows; a missing String key leaves its field null instead.
	 */
	private void setValues(ContentValues v) {
		hour = v.getAsInteger("hour");
		minutes = v.getAsInteger("minutes");
		year = v.getAsInteger("year");
		month = v.getAsInteger("month");
		dayofmonth = v.getAsInteger("dayofmonth");
		label = v.getAsString("label");
		text = v.getAsString("phrasetxt");
		saytime = v.getAsInteger("saytime");
		fadeintts = v.getAsBoolean("fadeintts");
		repeattts = v.getAsInteger("repeattts");
		weather = v.getAsBoolean("weather");
		city = v.getAsString("city");
		degree = v.getAsInteger("degree");
		audiomsg = v.getAsBoolean("audiomsg");
		audiofilename = v.getAsString("audiofilename");
		volumetts = v.getAsInteger("volumetts");
		pitch = v.getAsFloat("pitch");
		speed = v.getAsFloat("speed");
		fadein = v.getAsBoolean("fadein");
		type = v.getAsInteger("type");
		uri = v.getAsString("uri");
		filename = v.getAsString("filename");
	}

	/** The row AlarmProvider stores, every column but the id. */
	ContentValues getValues() {
		ContentValues v = new ContentValues();
		v.put("hour", hour);
		v.put("minutes", minutes);
		v.put("year", year);
		v.put("month", month);
		v.put("dayofmonth", dayofmonth);
		v.put("label", label);
		v.put("phrasetxt", text);
		v.put("saytime", saytime);
		v.put("fadeintts", fadeintts);
		v.put("repeattts", repeattts);
		v.put("weather", weather);
		v.put("city", city);
		v.put("degree", degree);
		v.put("audiomsg", audiomsg);
		v.put("audiofilename", audiofilename);
		v.put("volumetts", volumetts);
		v.put("pitch", pitch);
		v.put("speed", speed);
		v.put("fadein", fadein);
		v.put("type", type);
		// A null uri is put as a null value, so a silent alarm comes back as null after a trip
		// through the database or a Parcel.
		v.put("uri", uri);
		v.put("filename", filename);
		return v;
	}

	public String getLabelOrDefault(Context context) {
		// A null or empty label both fall back to the default label text.
		if (label == null || label.length() == 0) {
			return context.getString(R.string.default_label);
		}
		return label;
	}

	public boolean getTtsFadeIn() {
		return fadeintts;
	}

	public int getVolumetts() {
		return volumetts;
	}

	public int getSayTime() {
		return saytime;
	}

	public int getRepeattts() {
		return repeattts;
	}

	public String getText() {
		return text;
	}

	public float getSpeed() {
		return speed;
	}

	public float getPitch() {
		return pitch;
	}

	public boolean getFadeIn() {
		return fadein;
	}

	public int getDegree() {
		return degree;
	}

	public String getAudioFileName() {
		return audiofilename;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// The order here must match the private Parcel constructor, which reads the int before the
		// ContentValues.
		p.writeInt(id);
		p.writeParcelable(getValues(), flags);
	}

	/**
	 * Used by getParcelableExtra to rebuild the "intent.extra.alarm_nopro" extra.
	 */
	public static final Parcelable.Creator<AlarmNoPro> CREATOR = new Parcelable.Creator<AlarmNoPro>() {
		public AlarmNoPro createFromParcel(Parcel p) {
			return new AlarmNoPro(p);
		}

		public AlarmNoPro[] newArray(int size) {
			return new AlarmNoPro[size];
		}
	};
}
