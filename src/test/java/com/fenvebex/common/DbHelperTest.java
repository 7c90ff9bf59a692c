/*
 * Checks that DbHelper creates every table named in the comma-separated tables string, both on a
 * fresh database and when it upgrades an older file. The check queries sqlite_master by name, so
 * it proves each table exists but not its columns.
 */
package com.fenvebex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local database that DbHelper builds from the schema strings of res/values/db.xml. */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		CommonBase.Init(ctx);
	}

	/**
	 * Returns whether any row matched, and closes the cursor before returning.
	 */
	private static boolean hasTable(SQLiteDatabase db, String name) {
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { name });
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}

	@Test
	public void freshDatabaseHasEveryTableOfTheSchema() {
		SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
		for (String table : ctx.getString(R.string.tables).split(","))
			assertTrue(table, hasTable(db, table));
	}

	@Test
	public void upgradeAddsMissingTablesAndKeepsRows() {
		// Builds an old file by hand with only the messages table and one row. It is marked one
		// version below DATABASE_VERSION, so opening it through DbHelper takes the upgrade path,
		// not create.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("old"), null);
		old.execSQL(ctx.getString(R.string.create_messages));
		old.execSQL("INSERT INTO messages (identifier, textPayload) VALUES ('7', 'kept')");
		old.setVersion(DbHelper.DATABASE_VERSION - 1);
		old.close();

		// After the upgrade every table must exist and row 7 must still read "kept", so the
		// upgrade may add tables but must not rebuild messages.
		SQLiteDatabase db = new DbHelper(ctx, "old", null, DbHelper.DATABASE_VERSION).getWritableDatabase();
		for (String table : ctx.getString(R.string.tables).split(","))
			assertTrue(table, hasTable(db, table));
		Cursor c = db.rawQuery("SELECT textPayload FROM messages WHERE identifier='7'", null);
		assertTrue(c.moveToFirst());
		assertEquals("kept", c.getString(0));
		c.close();
	}
}
