/*
 * Stores voting history entries in a local SQLite table and reads them all back in one list.
 * SQLiteOpenHelper runs onCreate the first time the database is opened and onUpgrade when
 * DATABASE_VERSION changes. The upgrade drops and recreates the table, discarding stored rows.
 * addHistoryItem and getAllHistory are synchronized on the instance, so calls through one helper
 * do not interleave.
 */
package com.drarivex.shared.engine.tec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarivex.shared.engine.types.VotingHistoryItem;

import java.util.LinkedList;
import java.util.List;

public class VotingHistoryDB extends SQLiteOpenHelper
{

	/**
	 * Raising this value runs onUpgrade on existing databases, which deletes all stored history.
	 */
	private static final int    DATABASE_VERSION = 1;
	private static final String DATABASE_NAME    = "XF_IAV";

	private static final String TABLE_HISTORY  = "history";

	private static final String KEY_ID           = "id";
	private static final String KEY_TYPE         = "type";
	private static final String KEY_DATETIME     = "datetime";
	private static final String KEY_VOTES        = "votes";
	private static final String KEY_VOTE_LEFT    = "votes_left";
	private static final String KEY_CONTESTANT   = "contestant";
	private static final String KEY_USER         = "user";
	private static final String KEY_TEXT         = "text";
	private static final String KEY_ERROR        = "error";

	public VotingHistoryDB(final Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		// This column order fixes the cursor indexes 0 to 8 that getAllHistory reads by position.
		// The id column is filled by AUTOINCREMENT.
		String CREATE_HISTORY_TABLE    = "CREATE TABLE " + TABLE_HISTORY + " ( " + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_TYPE + " STRING, " + KEY_DATETIME + " LONG, " + KEY_VOTES + " INTEGER, " + KEY_VOTE_LEFT + " INTEGER, " + KEY_CONTESTANT + " STRING, " + KEY_USER + " STRING, " + KEY_TEXT + " STRING, " + KEY_ERROR + " STRING)";

		db.execSQL(CREATE_HISTORY_TABLE);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);

		onCreate(db);
	}

	public synchronized void addHistoryItem(VotingHistoryItem voting)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// The enum's toString is stored here and getAllHistory restores it with valueOf, so both
		// must use the constant's name.
		values.put(KEY_TYPE, voting.mType.toString());
		values.put(KEY_DATETIME, voting.mDatetime);
		values.put(KEY_VOTES, voting.mVotes);
		values.put(KEY_VOTE_LEFT, voting.mVotesLeft);
		values.put(KEY_CONTESTANT, voting.mContestant);
		values.put(KEY_USER, voting.mUser);
		values.put(KEY_TEXT, voting.mText);
		values.put(KEY_ERROR, voting.mError);

		// mID is not written, so SQLite generates the row id and the item's own id is ignored.
		db.insert(TABLE_HISTORY, null, values);
	}

	public synchronized List<VotingHistoryItem> getAllHistory()
	{
		List<VotingHistoryItem> history = new LinkedList<VotingHistoryItem>();

		// SELECT * returns columns in table-definition order, which lets the loop read them by
		// fixed index.
		String query = "SELECT  * FROM " + TABLE_HISTORY;
		SQLiteDatabase db = this.getWritableDatabase();

		if (db != null)
		{
			Cursor c = db.rawQuery(query, null);
			try
			{
			// On an empty table moveToFirst is false, so an empty list is returned.
			if (c != null && c.moveToFirst())
			{
				do
				{
					VotingHistoryItem v = new VotingHistoryItem();
					v.mID = Integer.parseInt(c.getString(0));
					v.mType = VotingHistoryItem.TECVotingItemType.valueOf(c.getString(1));
					v.mDatetime = Long.parseLong(c.getString(2));
					v.mVotes = Integer.parseInt(c.getString(3));
					v.mVotesLeft = Integer.parseInt(c.getString(4));
					v.mContestant = c.getString(5);
					v.mUser = c.getString(6);
					v.mText = c.getString(7);
					v.mError = c.getString(8);

					history.add(v);
				}
				while (c.moveToNext());
			}
			}
			finally
			{
				// Closing the cursor in finally releases it even when parsing a row throws.
				if (c != null)
				{
					c.close();
				}
			}
		}

		return history;
	}
}
