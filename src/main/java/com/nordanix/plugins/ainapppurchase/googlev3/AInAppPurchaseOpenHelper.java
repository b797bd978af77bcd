package com.nordanix.plugins.ainapppurchase.googlev3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchase tokens waiting to be consumed: table unconsumed (id, token), one row per token.
 */
public class AInAppPurchaseOpenHelper extends SQLiteOpenHelper {

	public AInAppPurchaseOpenHelper(Context context) {
		super(context, "ainapppurchase.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// UNIQUE makes a second insert of the same token fail. AUTOINCREMENT ids follow insertion
		// order.
		db.execSQL("CREATE TABLE unconsumed (id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT NOT NULL UNIQUE)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
