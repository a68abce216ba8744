package de.velravik.mietpreisapp.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the rent database, a SQLite file in the given folder, and reads rent figures per city
 * and district from it. Each call opens the file and closes it again.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	/**
	 * Stored in the file; onUpgrade runs only when this number is higher than the file's.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_MIETPREISE = "mietpreise";

	public DataBaseHelper(Context context, String folder, String name) {
		// Passing an absolute path as the name puts the file in the given folder instead of the
		// app's database folder.
		super(context, new File(folder, name).getAbsolutePath(), null, DATABASE_VERSION);
	}

	/**
	 * Creates the database file and its table if they are absent.
	 */
	public void createDataBase() throws IOException {
		try {
			// Opening for writing makes a new file and runs onCreate; only that side effect is
			// wanted, not the handle.
			getWritableDatabase();
		} catch (SQLiteException e) {
			// SQLiteException is unchecked; it is turned into IOException so that callers must
			// handle it.
			throw new IOException("Cannot open database " + getDatabaseName(), e);
		} finally {
			// Closes on success and on failure alike, so no handle stays open.
			close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS leaves a table that is already in the file untouched.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MIETPREISE + " (city TEXT, district TEXT,"
				+ " price_low REAL, price_med REAL, price_high REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// there is only version 1
	}

	/**
	 * Returns the rent figures stored for a district of a city; empty when there are none.
	 */
	public List<Mietpreise> getEntry(String city, String district) {
		List<Mietpreise> entries = new ArrayList<Mietpreise>();
		Cursor cursor = null;
		try {
			// The placeholders bind city and district, so quotes in names need no escaping.
			cursor = getReadableDatabase().rawQuery("SELECT city, district, price_low, price_med, price_high FROM "
					+ TABLE_MIETPREISE + " WHERE city = ? AND district = ?", new String[] { city, district });
			while (cursor.moveToNext()) {
				Mietpreise preis = new Mietpreise();
				// Column indexes follow the SELECT order, from 0 for city to 4 for price_high.
				preis.setCity(cursor.getString(0));
				preis.setDistrict(cursor.getString(1));
				preis.setPriceLow(cursor.getDouble(2));
				preis.setPriceMed(cursor.getDouble(3));
				preis.setPriceHigh(cursor.getDouble(4));
				entries.add(preis);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Closes after every query; the next call opens the file again.
			close();
		}
		return entries;
	}
}
