/*
 * Stores the SDK's local state in an SQLite database: a saved account row, a setup row of login
 * flags and a position, and a table of in-app purchase records. Every public method brackets its
 * work with openDatabase and closeDatabase, whose shared counter keeps the one SQLiteDatabase open
 * while calls nest, as when saveAccount calls getAccountInfo. The setters read the existing row
 * first, then either update it by its _id or insert it with a fixed _id, so these methods keep at
 * most one account row and one setup row. Purchase records are keyed by purchase data plus
 * signature and are read back per Session user and game.
 */
package com.fenranix.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenranix.lib.provision.Session;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on databases created with an older
	 * value.
	 */
	private static int databaseVersion = 5 ;
	private static String databaseName = "IcanSDK.db" ;
	/**
	 * Shared instance created on the first getInstance call, so every caller uses the same open
	 * counter and handle.
	 */
	private static DbHelper instance = null ;
	
	private SQLiteDatabase database ;
	/**
	 * Number of callers currently holding the database; openDatabase adds one and closeDatabase
	 * removes one.
	 */
	private AtomicInteger openCount = new AtomicInteger() ;
	
	/**
	 * Later calls ignore their context argument and return the instance built from the first one.
	 */
	public static DbHelper getInstance(Context context){
		if(instance==null){
			instance = new DbHelper(context) ;
		}
		return instance ;
	}
	
	public DbHelper(Context context) {
		super(context, databaseName, null, databaseVersion);
	}

	// Reference-counted: the database is opened by the first caller and closed by the last one
	public synchronized SQLiteDatabase openDatabase(){
		// Only the step from 0 to 1 opens the database; nested callers get the handle already
		// open. Example: saveAccount opens (count 1), its getAccountInfo opens (2) and closes (1),
		// so the handle is still open for the update that follows.
		if(openCount.incrementAndGet()==1){
	        database = this.getWritableDatabase() ;
		}
		return database ;
	}
	
	public synchronized void closeDatabase(){
		// Closing only when the count returns to 0 keeps the handle valid for outer callers still
		// using it.
		if(openCount.decrementAndGet()==0){
			database.close();
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade rerun this method on an existing database without failing
		// on tables that are already there.
		String sql = "CREATE TABLE IF NOT EXISTS account" ;
		sql += " ( _id VARCHAR(32) PRIMARY KEY, account VARCHAR(100), password VARCHAR(100) );" ;
		db.execSQL(sql) ;
		sql = "CREATE TABLE IF NOT EXISTS setup" ;
		sql += " ( _id VARCHAR(32) PRIMARY KEY," ;
		sql += " autologin VARCHAR(1)," ;
		sql += " savepassword VARCHAR(1)," ;
		// Flags and position are one-character text; getSetupInfo treats only "1" as true for the
		// flags.
		sql += "position VARCHAR(1));" ;
		db.execSQL(sql) ;
		sql = "CREATE TABLE IF NOT EXISTS transaction_info" ;
		sql += " (";
		sql += "_id INTEGER PRIMARY KEY,";
		sql += "game_id VARCHAR(255),";
		sql += "account VARCHAR(255),";
		sql += "to_account VARCHAR(255),";
		sql += "sid VARCHAR(255),";
		sql += "platform VARCHAR(1),";
		sql += "transaction_receipt VARCHAR(4000),";
		sql += "inapp_purchase_data VARCHAR(4000),";
		sql += "inapp_data_signature VARCHAR(4000),";
		sql += "product_id VARCHAR(255),";
		sql += "extra VARCHAR(255),";
		// Saved as yyyy-MM-dd HH:mm:ss text, so comparing the strings follows time order, which
		// deleteTransactionsBefore relies on.
		sql += "createdate DATETIME";
		sql += ");" ;
		db.execSQL(sql) ;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Creates any table the old version lacked; tables that already exist keep their old
		// columns, so the position column is added separately below.
		onCreate(db) ;
		// When setup already has position, for example because onCreate just created it, the ALTER
		// fails and the catch lets the upgrade continue.
		try{
			String sql = "ALTER TABLE setup ADD COLUMN position VARCHAR(1)";
			db.execSQL(sql) ;
		}catch(Exception e){
			e.printStackTrace() ;
		}
		try {
			String sql = "CREATE TABLE IF NOT EXISTS transaction_info" ;
			sql += " (";
			sql += "_id INTEGER PRIMARY KEY,";
			sql += "game_id VARCHAR(255),";
			sql += "account VARCHAR(255),";
			sql += "to_account VARCHAR(255),";
			sql += "sid VARCHAR(255),";
			sql += "platform VARCHAR(1),";
			sql += " transaction_receipt VARCHAR(4000),";
			sql += " inapp_purchase_data VARCHAR(4000),";
			sql += "inapp_data_signature VARCHAR(4000),";
			sql += "product_id VARCHAR(255),";
			sql += "extra VARCHAR(255),";
			sql += "createdate DATETIME";
			sql += ");" ;
			db.execSQL(sql) ;
		} catch (Exception e) {
			e.printStackTrace() ;
		}
	}
	
	public AccountInfo getAccountInfo(){
		String sql = "SELECT _id, account, password FROM account" ;
		openDatabase() ;
		Cursor cursor = database.rawQuery(sql, null);
		AccountInfo accountInfo = new AccountInfo() ;
		// Each row overwrites the previous values, so the last row wins. With no rows the result
		// has a null id, which callers use as the test for "no saved account".
		if (cursor.moveToFirst()) {
			do {
				String _id = cursor.getString(0) ;
				String account = cursor.getString(1) ;
				String password = cursor.getString(2) ;
				accountInfo.setId(_id);
				accountInfo.setAccountName(account);
				accountInfo.setAccountPassword(password) ;
			} while (cursor.moveToNext());
		}
		cursor.close() ;
		closeDatabase() ;
		return accountInfo;
	}
	
	public void saveAccount(String account, String password){
		openDatabase() ;
	    ContentValues values = new ContentValues();
	    values.put("account", account);
	    values.put("password", password);
	    // This nested call opens and closes the database itself. The outer openDatabase above
	    // keeps the count above zero, so the database stays open for the update.
	    AccountInfo accountInfo = this.getAccountInfo() ;
		if(accountInfo.getId()!=null){
	        database.update("account", values, "_id = ?", new String[] {accountInfo.getId()});
		}else{
		    // Fixed key, so later calls find this row and update it instead of inserting another.
		    values.put("_id", "account");
		    database.insert("account", null, values);
		}
		closeDatabase() ;
	}
	
	public void setAutoLogin(boolean autoLogin){
		openDatabase() ;
	    ContentValues values = new ContentValues();
	    if(autoLogin){
		    values.put("autologin", "1");
	    }else{
		    values.put("autologin", "0");
	    }
	    SetupInfo setupInfo = this.getSetupInfo() ;
		if(setupInfo.getId()!=null){
	        database.update("setup", values, "_id = ?", new String[] {setupInfo.getId()});
		}else{
			// In a newly inserted row, the setup columns not set here stay null until their own
			// setter runs.
			values.put("_id", "setup");
		    database.insert("setup", null, values);
		}
		closeDatabase() ;
	}
	
	public void setSavePassword(boolean savePassword){
		openDatabase() ;
	    ContentValues values = new ContentValues();
	    if(savePassword){
		    values.put("savepassword", "1");
	    }else{
		    values.put("savepassword", "0");
	    }
	    SetupInfo setupInfo = this.getSetupInfo() ;
		if(setupInfo.getId()!=null){
	        database.update("setup", values, "_id = ?", new String[] {setupInfo.getId()});
		}else{
			values.put("_id", "setup");
		    database.insert("setup", null, values);
		}
		closeDatabase() ;
	}
	
	public void setPosition(int position){
		openDatabase() ;
		ContentValues values = new ContentValues();
		// Zero or negative positions are stored as 1, e.g. setPosition(0) writes "1" and
		// setPosition(3) writes "3".
		if(position>0){
			values.put("position", String.valueOf(position));
		}else{
			values.put("position", "1");
		}
		SetupInfo setupInfo = this.getSetupInfo() ;
		if(setupInfo.getId()!=null){
			database.update("setup", values, "_id = ?", new String[] {setupInfo.getId()});
		}else{
			values.put("_id", "setup");
			database.insert("setup", null, values);
		}
		closeDatabase() ;
	}
	
	public void saveSetup(boolean autoLogin, boolean savePassword){
		
		openDatabase() ;
	    ContentValues values = new ContentValues();
	    if(autoLogin){
		    values.put("autologin", "1");
	    }else{
		    values.put("autologin", "0");
	    }
	    if(savePassword){
		    values.put("savepassword", "1");
	    }else{
		    values.put("savepassword", "0");
	    }
	    SetupInfo setupInfo = this.getSetupInfo() ;
	    if(setupInfo.getId()!=null){
	        database.update("setup", values, "_id = ?", new String[] {setupInfo.getId()});
	    }else{
    		values.put("_id", "setup");
		    database.insert("setup", null, values);
	    }
	    closeDatabase() ;
	}
	
	public SetupInfo getSetupInfo(){
		String sql = "SELECT _id, autologin, savepassword,position FROM setup" ;
		openDatabase() ;
		Cursor cursor = database.rawQuery(sql, null);
		SetupInfo setupInfo = new SetupInfo() ;
		// Only the first row is read. An empty table gives a SetupInfo with a null id and null
		// flags.
		if (cursor.moveToFirst()) {
			String _id = cursor.getString(0) ;
			String autologin = cursor.getString(1) ;
			String savepassword = cursor.getString(2) ;
			String position = cursor.getString(3) ;
			setupInfo.setId(_id);
			// Anything other than "1", including null, reads as false.
			if(autologin!=null&&autologin.equals("1")){
				setupInfo.setAutoLogin(true);
			}else{
				setupInfo.setAutoLogin(false);
			}
			if(savepassword!=null&&savepassword.equals("1")){
				setupInfo.setSavePassword(true);
			}else{
				setupInfo.setSavePassword(false);
			}
			// An absent or empty position leaves the field at 0, which SetupInfo.getPosition
			// reports as 1.
			if(position!=null&&position.length()>0 ) {
				setupInfo.setPosition(Integer.valueOf(position));
			}
		}
		cursor.close() ;
		closeDatabase() ;
		return setupInfo ;
	}
	
	// get Account
	public String getAccountName(){
		AccountInfo accountInfo = this.getAccountInfo() ;
		String accountName = null ;
		if(accountInfo.getId()!=null){
			accountName = accountInfo.getAccountName() ;
		}
		return accountName ;
	}
	
	public String getAccountPassword(){
		// The password is returned whenever a setup row exists, whatever its savepassword value.
		SetupInfo setupInfo = this.getSetupInfo() ;
		if(setupInfo.getId()!=null){
			AccountInfo accountInfo = this.getAccountInfo() ;
			String accountPassword = null ;
			if(accountInfo.getId()!=null){
				accountPassword = accountInfo.getAccountPassword() ;
			}
			return accountPassword ;
		}
		return null ;
	}
	
	// get Setup
	public boolean isAutoLogin(){
		SetupInfo setupInfo = this.getSetupInfo() ;
		// A missing setup row or a null flag both read as false.
		if(setupInfo.getId()!=null){
			Boolean autoLogin = setupInfo.getAutoLogin() ;
			if(autoLogin!=null&&autoLogin){
				return true ;
			}
		}
		return false ;
	}
	/**
	 * Returns null only when there is no setup row. Otherwise it returns the TRUE or FALSE that
	 * getSetupInfo always sets once a row exists.
	 */
	public Boolean getSavePassword(){
		SetupInfo setupInfo = this.getSetupInfo() ;
		if(setupInfo!=null&&setupInfo.getId()!=null){
			Boolean savepassword = setupInfo.getSavePassword() ;
			if(savepassword!=null&&savepassword){
				return true ;
			}else{
				return savepassword;
			}
		}
		return null ;
	}
	
	public int getPosition(){
		SetupInfo setupInfo = this.getSetupInfo() ;
		// Defaults to 1 when there is no setup row; the zero check repeats the mapping
		// SetupInfo.getPosition already applies.
		int position = 1 ;
		if(setupInfo.getId()!=null){
			position = setupInfo.getPosition() ;
			if(position==0) {
				position = 1;
			}
		}
		return position ;
	}
	
	public void saveTransaction(String to_account,String sid, String productId, String extra,String purchase_data, String data_signature) {
		openDatabase() ;
		// Duplicate check: a purchase already stored with the same data and signature is not
		// inserted again.
		Cursor cursor = database.rawQuery("select * from transaction_info where inapp_purchase_data=? and inapp_data_signature=?",
				new String[]{purchase_data,data_signature});
		boolean exists = false;
		if (cursor.moveToFirst()) {
			do {
				exists = true;
			} while (cursor.moveToNext());
		}
		if(!exists) {
			// Insert failures are logged and ignored; the cursor is still closed and the count
			// released below.
			try {
				ContentValues values = new ContentValues();
				// User and game come from Session at save time. getTransactions filters on the
				// same Session values, so records saved under another user or game are not
				// returned.
				values.put("game_id", Session.getGameId());
				values.put("account", Session.getUserId());
				values.put("to_account", to_account);
				values.put("sid",sid);
				values.put("platform","G");
				values.put("product_id",productId);
				values.put("extra",extra);
				values.put("inapp_purchase_data", purchase_data);
				values.put("inapp_data_signature", data_signature);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				values.put("createdate", dateFormat.format(new Date()));
				database.insert("transaction_info", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close() ;
		closeDatabase() ;
	}

	/**
	 * Removes the records that match the same data and signature pair saveTransaction uses as its
	 * duplicate key.
	 */
	public void deleteTransaction(String inapp_purchase_data, String inapp_data_signature) {
		openDatabase() ;
		database.delete("transaction_info","inapp_purchase_data=? and inapp_data_signature=?",
				new String[]{inapp_purchase_data,inapp_data_signature});
		closeDatabase();
	}

	public void deleteTransactionsBefore(String beforeDate) {
		openDatabase() ;
		// Compares text, so beforeDate must use the same zero-padded layout as createdate. Rows
		// whose createdate is equal to it are deleted too.
		database.delete("transaction_info","createdate<=?", new String[]{beforeDate});
		closeDatabase();
	}

	public List<TransactionInfo> getTransactions() {
		openDatabase() ;
		try {
			// Newest first, so the 20-row cap below keeps the most recent purchases.
			Cursor cursor = database.rawQuery("select game_id, account, to_account," +
					"sid, platform," +
					"inapp_purchase_data, inapp_data_signature," +
					"product_id, extra, createdate from transaction_info where account=? and game_id=? order by createdate desc",
					new String[]{Session.getUserId(), Session.getGameId()});
			List<TransactionInfo> transactionList = new ArrayList<>();
			if (cursor.moveToFirst()) {
				int count = 0;
				do {
					// at most 20 of the newest transactions
					if (count >= 20) {
						break;
					}
					TransactionInfo trInfo = new TransactionInfo();
					trInfo.setGameId(cursor.getString(0));
					trInfo.setAccount(cursor.getString(1));
					trInfo.setToAccount(cursor.getString(2));
					trInfo.setSid(cursor.getString(3));
					trInfo.setPlatform(cursor.getString(4));
					trInfo.setPurchaseData(cursor.getString(5));
					trInfo.setSignature(cursor.getString(6));
					trInfo.setProductId(cursor.getString(7));
					trInfo.setExtra(cursor.getString(8));
					trInfo.setCreateDate(cursor.getString(9));
					transactionList.add(trInfo);
					count++;
				} while (cursor.moveToNext());
			}
			cursor.close();
			closeDatabase();
			return transactionList;
		}catch(Exception e){
			closeDatabase();
			e.printStackTrace();
			return null;
		}
	}
}
