/*
 * Builds and migrates the app's SQLite schema from string resources: R.string.tables holds a
 * comma-separated list of table names, and each table's statements live in resources named
 * create_, clear_, drop_ or alter_ followed by that name, found at runtime with getIdentifier.
 * onCreate runs the create statements, ClearCacheTables the clear statements, and onUpgrade picks
 * per table between drop-and-recreate, create-then-alter, or create-if-missing. SQL failures in
 * these methods are logged through CommonBase.DebugLog rather than thrown.
 */
package com.fenvebex.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database helper class.
 */
public class DbHelper extends SQLiteOpenHelper {
    private Context _Ctx = null;
    // Database version 
    public final static int DATABASE_VERSION = 86;
    private SQLiteDatabase sqliteDb;

    /**
     * Constructor for the database.
     * 
     * @param context
     */
    public DbHelper(Context context) {        
    	// Create the database containing everything for this platform
        super(context, (CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.Obderix) ? "obderix" : ((CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.MyEnergy) ? "myenergy" : "lbeach"), null, DATABASE_VERSION);
		
    	// The name passed to super above comes from CommonBase.ENVIRONMENT, so each of the three
    	// branches of that expression opens a separate database file.
    	_Ctx = context;
    }
    
    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    	super(context, name, factory, version);
    	
    	_Ctx = context;
    }
    
    /***
     * Clear cache tables
     ***/
    public void ClearCacheTables(SQLiteDatabase db) {
    	// Each listed table needs a clear_ resource: getIdentifier returns 0 for an unknown name,
    	// getString then throws, and the outer catch logs it and skips every later table. A blank
    	// statement is skipped quietly.
    	try {
	    	String[] tables = _Ctx.getResources().getString(R.string.tables).split(",");
	    	
	    	for(String tableName : tables) {
	    		// The list is split on commas without trimming, so an entry messages looks up
	    		// clear_messages, while a space after a comma becomes part of the looked-up name.
	    		int sqlId = _Ctx.getResources().getIdentifier("clear_" + tableName, "string", _Ctx.getPackageName());
		    	
	    		if(!CommonBase.isNullOrBlank(_Ctx.getResources().getString(sqlId))) {
		    		Log.v("DbHelper", "EXECUTING clear_" + tableName);
		    		db.execSQL(_Ctx.getResources().getString(sqlId));
		    	}
	    	}
    	}catch(Exception e) {
    		CommonBase.DebugLog("DbHelper", e);
    	}
    }

    
    /**
     * Create the database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	try {
	    	String[] tables = _Ctx.getResources().getString(R.string.tables).split(",");
	    	
	    	for(String tableName : tables) {
	    		int sqlId = _Ctx.getResources().getIdentifier("create_" + tableName, "string", _Ctx.getPackageName());
		    	
	    		if(!CommonBase.isNullOrBlank(_Ctx.getResources().getString(sqlId))) {
		    		Log.v("DbHelper", "EXECUTING create_" + tableName);
		    		db.execSQL(_Ctx.getResources().getString(sqlId));
		    	}
	    	}
    	}catch(Exception e) {
    		CommonBase.DebugLog("DbHelper", e);
    	}
    }
    
    /**
     * LIKE in SQLite ignores ASCII case and treats underscore as a wildcard, so the returned name
     * is compared again with equals to require an exact, case-sensitive match.
     */
    private boolean hasTable(SQLiteDatabase db, String pTable) {
    	boolean bExists=false;
    	 String mySql = "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE '" + pTable + "'";
         Cursor c = db.rawQuery(mySql, null);
         if (c != null) {
             if (c.moveToFirst()) {
                 if (pTable.equals(c.getString(0)))
                     bExists = true;
             }
             c.close();
         }         
         return bExists;
    }
    
    /**
     * Upgrade the database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Per table, a non-blank drop_ statement wins and is followed by create_; otherwise a
    	// non-blank alter_ runs after an attempted create_; otherwise create_ runs only when the
    	// table is absent.
    	try {
    		Log.v(DbHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ".");
    	
    		String[] tables = _Ctx.getResources().getString(R.string.tables).split(",");
	    	
	    	for(String tableName : tables) {
	    		int sqlDropId = _Ctx.getResources().getIdentifier("drop_" + tableName, "string", _Ctx.getPackageName());
	    		int sqlAlterId = _Ctx.getResources().getIdentifier("alter_" + tableName, "string", _Ctx.getPackageName());
		    	int sqlCreateId = _Ctx.getResources().getIdentifier("create_" + tableName, "string", _Ctx.getPackageName());
		    	
		    	if(!CommonBase.isNullOrBlank(_Ctx.getResources().getString(sqlDropId))) {
		    		Log.v("DbHelper", "EXECUTING drop_" + tableName);
		    		db.execSQL(_Ctx.getResources().getString(sqlDropId));
		    		
		    		if(!CommonBase.isNullOrBlank(_Ctx.getResources().getString(sqlCreateId))) {
		    			Log.v("DbHelper", "EXECUTING create_" + tableName);
		    			db.execSQL(_Ctx.getResources().getString(sqlCreateId));
		    		}
		    	} else if(!CommonBase.isNullOrBlank(_Ctx.getResources().getString(sqlAlterId))) {
		    		// create_ errors are ignored here so an already existing table still receives
		    		// its alter statements.
		    		try {
			    		// Ensure the created table
			    		db.execSQL(_Ctx.getResources().getString(sqlCreateId));
		    		}catch(Exception innerEx) {
		    			CommonBase.DebugLog("DbHelper", innerEx);
		    		}
		    		Log.v("DbHelper", "EXECUTING alter_" + tableName);
		    		
		    		String tableUpdates = _Ctx.getResources().getString(sqlAlterId);
		    		
		    		// Several statements are joined with -:- because execSQL runs one statement
		    		// per call; 'ALTER TABLE t ADD a-:-ALTER TABLE t ADD b' yields two calls, each
		    		// in its own try so one failure does not stop the rest.
		    		if(tableUpdates.contains("-:-")) {
		    			for(String updateString : tableUpdates.split("-:-")) {
		    				try {
		    					db.execSQL(updateString);
		    				}catch(Exception innerEx) {
					    			CommonBase.DebugLog("DbHelper", innerEx);
					    	}
		    			}
		    		} else {
		    			try {
		    				db.execSQL(tableUpdates);
		    			}catch(Exception innerEx) {
			    			CommonBase.DebugLog(null, innerEx);
			    		}
		    		}
		    	} else if (!hasTable(db, tableName)) {
		    		if(!CommonBase.isNullOrBlank(_Ctx.getResources().getString(sqlCreateId))) {
		    			Log.v("DbHelper", "EXECUTING create_" + tableName);
		    			db.execSQL(_Ctx.getResources().getString(sqlCreateId));
		    		}
		    	}
		    	
	    	}
    	}catch(Exception e) {
    		// Because the exception is swallowed, onUpgrade returns normally and SQLiteOpenHelper
    		// still records newVersion, so the remaining tables are not retried on the next open.
    		CommonBase.DebugLog("DbHelper", e);
    	}
    }
    
    
    public SQLiteDatabase getDatabase() {
    	return sqliteDb;
    }
    
    
    @Override
    public void close() {
    }    
}
