/*
 * Stores per-widget settings and one app-wide configuration in a local SQLite database with two
 * tables. Each public method opens the database itself, runs one query or one transaction, and
 * closes it again, so callers need no open or close order. Writes update an existing row first;
 * when no row changed, a private helper inserts one on the same database inside the same
 * transaction. Reads rebuild WidgetInfo and GlobalConfiguration objects from cursor rows, with the
 * action map kept as a serialized string through WidgetInfo's own helpers. Errors are logged and
 * turned into empty, null or false results rather than thrown to the caller.
 */
package com.tordavik.clickcontact.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.tordavik.clickcontact.object.GlobalConfiguration;
import com.tordavik.clickcontact.object.WidgetInfo;
import com.tordavik.clickcontact.tool.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * As a SQLiteOpenHelper, it has onCreate called the first time the file named DATABASE_NAME is
 * opened, and onUpgrade called when DATABASE_VERSION is higher than the version stored in that
 * file.
 */
public class DAO
extends SQLiteOpenHelper
{
   private static final String LOG_TAG = "DAO";
   private static final int DATABASE_VERSION = 1;
   private static String DATABASE_NAME = "clickcontact";
   
   /**
    * getWidgetInfoList reads these columns by index in projection order (id 0, widgetId 1,
    * phoneNumber 2, actionMap 3), so reordering the projection means changing those indexes too.
    */
   private static final String WIDGET_INFO_ID = "id";
   private static final String WIDGET_INFO_WIDGET_ID = "widgetId";
   private static final String WIDGET_INFO_PHONE_NUMBER = "phoneNumber";
   private static final String WIDGET_INFO_ACTION_MAP = "actionMap";
   
   /**
    * getGlobalConfiguration reads id at index 0, installationDate at 1 and activated at 2;
    * activated holds 1 for true and 0 for false.
    */
   private static final String GLOBAL_CONFIGURATION_ID = "id";
   private static final String GLOBAL_CONFIGURATION_INSTALLATION_DATE = "installationDate";
   private static final String GLOBAL_CONFIGURATION_ACTIVATED = "activated";
   
   private static final String WIDGET_INFO_TABLE_NAME = "widget_info";
   /**
    * widgetId has no unique constraint, so one row per widget is kept only because
    * updateWidgetInfo tries an update before it inserts; the autoincrement id is a separate row
    * key.
    */
   private static final String WIDGET_INFO_TABLE_CREATE =
                "CREATE TABLE " + WIDGET_INFO_TABLE_NAME + " (" +
                WIDGET_INFO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                WIDGET_INFO_WIDGET_ID + " int, " +
                WIDGET_INFO_PHONE_NUMBER + " VARCHAR(256), " +
                WIDGET_INFO_ACTION_MAP + " VARCHAR(256) " +
                ");";
   
   private static final String GLOBAL_CONFIGURATION_TABLE_NAME = "global_configuration";
   private static final String GLOBAL_CONFIGURATION_TABLE_CREATE =
                "CREATE TABLE " + GLOBAL_CONFIGURATION_TABLE_NAME + " (" +
                GLOBAL_CONFIGURATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                GLOBAL_CONFIGURATION_INSTALLATION_DATE + " int, " +
                GLOBAL_CONFIGURATION_ACTIVATED + " int " +
                ");";
   
   /**
    * The id column is left out so SQLite assigns it; the three placeholders are bound by index 1
    * to 3 in addWidgetInfo.
    */
   private static final String INSERT_WIDGET_INFO =
           "INSERT into " + WIDGET_INFO_TABLE_NAME + " (" +
           WIDGET_INFO_WIDGET_ID + "," +
           WIDGET_INFO_PHONE_NUMBER + "," +
           WIDGET_INFO_ACTION_MAP +
           " ) " +
           "VALUES (?, ?, ?)";
   
   /**
    * Placeholder 1 takes the installation date and placeholder 2 takes the activated flag as 1 or
    * 0.
    */
   private static final String INSERT_GLOBAL_CONFIGURATION =
           "INSERT into " + GLOBAL_CONFIGURATION_TABLE_NAME + " (" +
           GLOBAL_CONFIGURATION_INSTALLATION_DATE + "," +
           GLOBAL_CONFIGURATION_ACTIVATED +
           " ) " +
           "VALUES (?, ?)";
   
    public DAO(Context context) 
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
       // Runs only when the file has no schema yet, so devices that already have the database
       // never run these CREATE statements again.
       Logger.d(LOG_TAG, "onCreate");
       db.execSQL(WIDGET_INFO_TABLE_CREATE);
       db.execSQL(GLOBAL_CONFIGURATION_TABLE_CREATE);
       getGlobalConfiguration();
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
       // Only logs, so a higher DATABASE_VERSION leaves the existing tables and rows as they are.
       Logger.d(LOG_TAG, "onUpgrade");
    }
    
    public static DAO getDAO(Context context)
    {
       // Returns a new helper on each call rather than a shared one.
       return new DAO(context);
    }
    
    /**
     * Inserts one row on the caller's database and inside the caller's transaction; it neither
     * opens, closes nor commits. executeInsert returns the new row id or -1, so the result is
     * false only for -1. An SQLException propagates to the caller's catch and leaves the
     * transaction uncommitted.
     */
    private boolean addWidgetInfo(SQLiteDatabase sqliteDatabase, WidgetInfo widgetInfo)
    {
       boolean result = true;
       SQLiteStatement insertStmt = null;
       long row = 0;
       try
       {
           insertStmt = sqliteDatabase.compileStatement(INSERT_WIDGET_INFO);
           // Storing widgetId
           insertStmt.bindLong(1, widgetInfo.getWidgetId());
           // Storing PhoneNumber
           if (widgetInfo.getPhoneNumber() != null)
              insertStmt.bindString(2,widgetInfo.getPhoneNumber());
           else
              insertStmt.bindNull(2);
           // Storing actionMap
           insertStmt.bindString(3, WidgetInfo.getSerializedActionMap(widgetInfo.getActionMap()));
           // Inserting widget info
           row = insertStmt.executeInsert();
           Logger.d(LOG_TAG, "addWidgetInfo(): row=" + row);
       }
       finally
       {
          // Closing in finally releases the compiled statement even when binding or the insert
          // throws.
          if(insertStmt != null)
             insertStmt.close();
       }
       result = (row != -1);
       return result;
    }
    
    /**
     * Upserts by widgetId. For example, with widgetId 7 and an existing row, update returns 1 and
     * nothing is inserted; with no row for 7, update returns 0 and addWidgetInfo adds one. A
     * widgetId of 0 or less skips the update and always inserts. Returns true only when the
     * transaction was marked successful.
     */
    public boolean updateWidgetInfo(WidgetInfo widgetInfo)
    {
       boolean result = false;
       // Get the database writable
       SQLiteDatabase sqliteDatabase = null;
       Logger.d(LOG_TAG, "updateWidgetInfo(): WidgetId=" + widgetInfo.getWidgetId() + " PhoneNumber=" + widgetInfo.getPhoneNumber());
       try
       {
          sqliteDatabase = getWritableDatabase();
          if (sqliteDatabase == null)
          {
             Logger.d(LOG_TAG, "updateWidgetInfo(): getWritableDatabase=null");             
             return result;
          }
          // Open transaction
          sqliteDatabase.beginTransaction();
          Logger.d(LOG_TAG, "updateWidgetInfo(): ActionMap=" + WidgetInfo.getSerializedActionMap(widgetInfo.getActionMap()));
          // Store values in content values
          ContentValues values = new ContentValues();
          // A null phone number is stored as SQL NULL, and getString returns null for that column
          // when it is read back.
          if (widgetInfo.getPhoneNumber() != null)
             values.put(WIDGET_INFO_PHONE_NUMBER, widgetInfo.getPhoneNumber());
          else
             values.putNull(WIDGET_INFO_PHONE_NUMBER);
          values.put(WIDGET_INFO_ACTION_MAP,WidgetInfo.getSerializedActionMap(widgetInfo.getActionMap()));
          // Update database
          int row = 0;
          if (widgetInfo.getWidgetId() > 0)
          {
             // The int id is concatenated into the clause, and every row with that widgetId is
             // rewritten if there are several.
             String where = WIDGET_INFO_WIDGET_ID + "=" + widgetInfo.getWidgetId();
             row = sqliteDatabase.update(WIDGET_INFO_TABLE_NAME,values,where,null);
             Logger.d(LOG_TAG, "updateWidgetInfo(): nb updated=" + row);
          }
          // Insert
          if (row != 0 || addWidgetInfo(sqliteDatabase, widgetInfo))
          {
             // Reached when the update changed at least one row or the insert returned a row id;
             // otherwise nothing is marked successful and endTransaction below rolls the changes
             // back.
             sqliteDatabase.setTransactionSuccessful();
             result = true;
          }
       }
       catch (Exception err)
       {
          Logger.d(LOG_TAG, "updateWidgetInfo(): error=" + err);
       }
       finally
       {
          // End transaction
          if (sqliteDatabase != null)
          {
             // The inTransaction check avoids ending a transaction that never began, for example
             // when beginTransaction itself threw. endTransaction commits only if
             // setTransactionSuccessful was called.
             if (sqliteDatabase.inTransaction())
                sqliteDatabase.endTransaction();
             // The database is closed after every call, so the next call reopens it through the
             // helper.
             sqliteDatabase.close();
          }
       }
       return result;
    }
    
    /**
     * Returns the first matching row, or null when none matches. With duplicate widgetIds, which
     * row comes first is up to SQLite, since the query has no ORDER BY.
     */
    public WidgetInfo getWidgetInfo(int widgetId)
    {
       String selection = WIDGET_INFO_WIDGET_ID + " = " + widgetId;
       List<WidgetInfo> widgetInfoList = getWidgetInfoList(selection);
       return (widgetInfoList.size() > 0)?(widgetInfoList.get(0)):(null);
    }
        
    public List<WidgetInfo> getWidgetInfoList()
    {
       return getWidgetInfoList(null);
    }
    
    /**
     * A null selection returns all rows. An exception stops the loop, and the rows read so far are
     * returned, so callers may get a partial or empty list but never null.
     */
    private List<WidgetInfo> getWidgetInfoList(String selection)
    {
       SQLiteDatabase sqliteDatabase = null;
       Cursor cursor = null;
       List<WidgetInfo> widgetInfoList = new ArrayList<WidgetInfo>();
       try
       {
          sqliteDatabase = getReadableDatabase();
          if (sqliteDatabase == null)
          {
             Logger.d(LOG_TAG, "getWidgetInfoList(): getReadableDatabase=null");
             return widgetInfoList;
          }
          // Execuring query
          cursor = sqliteDatabase.query
                (
                      WIDGET_INFO_TABLE_NAME,
                      new String[]
                      {
                         WIDGET_INFO_ID,                         
                         WIDGET_INFO_WIDGET_ID,
                         WIDGET_INFO_PHONE_NUMBER,
                         WIDGET_INFO_ACTION_MAP
                      },
                      selection,
                      null, null, null, null
                );
          Logger.d(LOG_TAG, "getWidgetInfoList(): cursor lenght=" + cursor.getCount());
          // Getting elements
          if (cursor.moveToFirst())
          {
             do
             {
                long id = cursor.getLong(0);
                // Extracting widgetId
                int widgetId = cursor.getInt(1);
                // Extracting PhoneNumber
                String phoneNumber = cursor.getString(2);
                // Extracting the actionMap
                Map<Integer,WidgetInfo.ClicAction> actionMap = WidgetInfo.getActionMap(cursor.getString(3));
                // Adding in the list
                WidgetInfo widgetInfo = new WidgetInfo(widgetId,phoneNumber, actionMap);
                // The row key is set after construction because the constructor takes only the
                // widget fields.
                widgetInfo.setId(id);
                Logger.d(LOG_TAG, "getWidgetInfoList(): WidgetId=" + widgetInfo.getWidgetId() + " PhoneNumber=" + widgetInfo.getPhoneNumber());
                widgetInfoList.add(widgetInfo);
             }
             while (cursor.moveToNext());
          }
       }
       catch (Exception err)
       {
          Logger.d(LOG_TAG, "getWidgetInfoList(): error=" + err);
       }
       finally
       {
          if (cursor != null)
             cursor.close();
          if (sqliteDatabase != null)
             sqliteDatabase.close();
       }
       return widgetInfoList;
    }
    
    /**
     * Removes every row for the widgetId. A widgetId with no rows is not an error: the transaction
     * still commits with a count of 0.
     */
    public void deleteWidgetInfo(int widgetId)
    {   
       SQLiteDatabase sqliteDatabase = null;
       Logger.d(LOG_TAG, "deleteWidgetInfo(): WidgetId=" + widgetId);
       try
       {
          sqliteDatabase = getWritableDatabase();
          if (sqliteDatabase == null)
          {
             Logger.d(LOG_TAG, "deleteWidgetInfo(): getWritableDatabase=null");
             return;
          }
          // Open transaction
          sqliteDatabase.beginTransaction();
          // Remove WidgetInfo
          String where = WIDGET_INFO_WIDGET_ID + "=" + widgetId;
          int row = sqliteDatabase.delete(WIDGET_INFO_TABLE_NAME,where,null);
          Logger.d(LOG_TAG, "deleteWidgetInfo(): nb updated=" + row);
          sqliteDatabase.setTransactionSuccessful();
       }
       catch (Exception err)
       {
          Logger.d(LOG_TAG, "deleteWidgetInfo(): error=" + err);
          err.printStackTrace();
       }
       finally
       {
          if (sqliteDatabase != null)
          {
             if (sqliteDatabase.inTransaction())
                sqliteDatabase.endTransaction();
             sqliteDatabase.close();
          }
       }
       return;
    }
    
    /**
     * The update has no where clause, so it rewrites every row of global_configuration, and it
     * inserts only when the table is empty. This keeps the table at one row as long as inserts go
     * only through here and getGlobalConfiguration.
     */
    public boolean updateGlobalConfiguration(GlobalConfiguration globalConfiguration)
    {
       boolean result = false;
       // Get the database writable
       SQLiteDatabase sqliteDatabase = null;
       Logger.d(LOG_TAG, "updateGlobalConfiguration(): InstallationDate=" + globalConfiguration.getInstallationDate() +
                                                    " isActivated=" + globalConfiguration.isActivated());
       try
       {
          sqliteDatabase = getWritableDatabase();
          if (sqliteDatabase == null)
          {
             Logger.d(LOG_TAG, "updateGlobalConfiguration(): getWritableDatabase=null");             
             return result;
          }
          // Open transaction
          sqliteDatabase.beginTransaction();
          // Store values in content values
          ContentValues values = new ContentValues();
          // Booleans are stored as 1 or 0, and getGlobalConfiguration treats only 1 as true.
          values.put(GLOBAL_CONFIGURATION_ACTIVATED,(globalConfiguration.isActivated())?1:0);
          values.put(GLOBAL_CONFIGURATION_INSTALLATION_DATE,globalConfiguration.getInstallationDate());
          // Update database
          int row = sqliteDatabase.update(GLOBAL_CONFIGURATION_TABLE_NAME,values,null,null);
          Logger.d(LOG_TAG, "updateGlobalConfiguration(): nb updated=" + row);
          // Insert
          if (row != 0 || addGlobalConfiguration(sqliteDatabase, globalConfiguration))
          {
             sqliteDatabase.setTransactionSuccessful();
             result = true;
          }
       }
       catch (Exception err)
       {
          Logger.d(LOG_TAG, "updateGlobalConfiguration(): error=" + err);
       }
       finally
       {
          // End transaction
          if (sqliteDatabase != null)
          {
             if (sqliteDatabase.inTransaction())
                sqliteDatabase.endTransaction();
             sqliteDatabase.close();
          }
       }
       return result;
    }
    
    /**
     * Works like addWidgetInfo: it runs on the caller's database, returns false only when
     * executeInsert returns -1, and lets exceptions propagate.
     */
    private boolean addGlobalConfiguration(SQLiteDatabase sqliteDatabase, GlobalConfiguration globalConfiguration)
    {
       boolean result = false;
       SQLiteStatement insertStmt = null;
       long row = 0;
       try
       {
           insertStmt = sqliteDatabase.compileStatement(INSERT_GLOBAL_CONFIGURATION);
           // Storing installationDate
           insertStmt.bindLong(1,globalConfiguration.getInstallationDate());
           // Storing activated
           insertStmt.bindLong(2,(globalConfiguration.isActivated())?1:0);
           // Inserting global configuration
           row = insertStmt.executeInsert();
           Logger.d(LOG_TAG, "addGlobalConfiguration(): row=" + row);
       }
       finally
       {
          if(insertStmt != null)
             insertStmt.close();
       }
       result = (row != -1);
       return result;
    }
    
    /**
     * Reads only the first row. When the table is empty, it returns GlobalConfiguration's default
     * and tries to store it, ignoring the boolean result of that insert. Any exception makes the
     * method return null.
     */
    public GlobalConfiguration getGlobalConfiguration()
    {    
       SQLiteDatabase sqliteDatabase = null;
       Cursor cursor = null;
       GlobalConfiguration globalConfiguration = null;
       try
       {
          sqliteDatabase = getReadableDatabase();
          if (sqliteDatabase == null)
          {
             Logger.d(LOG_TAG, "getGlobalConfiguration(): getReadableDatabase=null");
             return null;
          }
          // Execuring query
          cursor = sqliteDatabase.query
                (
                      GLOBAL_CONFIGURATION_TABLE_NAME,
                      new String[]
                      {
                         GLOBAL_CONFIGURATION_ID,
                         GLOBAL_CONFIGURATION_INSTALLATION_DATE,
                         GLOBAL_CONFIGURATION_ACTIVATED
                      },
                      null,
                      null, null, null, null
                );
          Logger.d(LOG_TAG, "getGlobalConfiguration(): cursor lenght=" + cursor.getCount());
          // Getting elements
          if (cursor.moveToFirst())
          {
                // Column indexes follow the projection order of the query above.
                long id = cursor.getLong(0);
                // Extracting installationDate
                long installationDate = cursor.getLong(1);
                // Extracting activated
                boolean activated = (cursor.getInt(2) == 1);
                // Creating GlobalConfiguration
                globalConfiguration = new GlobalConfiguration(activated, installationDate);
                globalConfiguration.setId(id);
                Logger.d(LOG_TAG, "getGlobalConfiguration(): installationDate=" + installationDate + " activated=" + activated);
          }
          // Result is empty
          else
          {
             globalConfiguration = GlobalConfiguration.getDefaultGlobalConfiguration();
             // Storing initial configuration
             addGlobalConfiguration(sqliteDatabase, globalConfiguration);
          }
       }
       catch (Exception err)
       {
          Logger.d(LOG_TAG, "getGlobalConfiguration(): error=" + err);
          globalConfiguration = null;
       }
       finally
       {
          if (cursor != null)
             cursor.close();
          if (sqliteDatabase != null)
             sqliteDatabase.close();
       }
       return globalConfiguration;
    }
}
