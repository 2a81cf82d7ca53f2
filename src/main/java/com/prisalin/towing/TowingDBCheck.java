/*
 * Provides a SQLite database shipped in the app's assets. If TowingData.db is not yet in the app's
 * databases directory, the constructor copies it there from assets, then opens it into the db
 * field. Callers query the database through getCursor and release it with closeCursor, which
 * closes both the last cursor and the database. A separate group of methods runs JDBC statements
 * on a test table through a Connection supplied by the caller and never touches the db field.
 */
package com.prisalin.towing;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TowingDBCheck {
		/**
		 * File paths are built by plain concatenation with DB_NAME, so DB_PATH must end in a
		 * slash.
		 */
		String DB_PATH = "/data/data/tw.gov.prisalin.callservice/databases/";
	
		String DB_NAME = "TowingData.db";
	
		private Cursor cursor;
		private Context thisCtx;
		private SQLiteDatabase db;
	    
	    
	    /**
	     * Any failure while copying or opening is printed and swallowed, leaving db null. In that
	     * case getDB returns null and getCursor throws NullPointerException.
	     */
	    public TowingDBCheck( Context ctx )
	    {

	    	this.thisCtx = ctx;
	        
	    	try{
		        
		        File dbFile = new File(DB_PATH + DB_NAME);
				File dir = new File(DB_PATH);
				
				// 首次執行時由assets複製資料庫
				if(!dbFile.exists())
				{
					// mkdir creates only the last directory, so the parent directories of DB_PATH
					// must already exist.
					if(!dir.exists()) 
		            {        	
		                dir.mkdir();
		            }    			
		                
		            OutputStream dbOut = null;
		            InputStream dbIn = null;
		            
		            dbIn = this.thisCtx.getAssets().open(DB_NAME);		            	
		            
		            dbOut = new FileOutputStream(DB_PATH + DB_NAME);                   
		            
		            try 
		            {
		                // Copies the asset in 1024-byte chunks. read returns -1 at the end of the
		                // asset, which ends the loop.
		                byte[] buffer = new byte[1024];
		                int length;
		                while ((length = dbIn.read(buffer)) > 0) {
		                    dbOut.write(buffer, 0, length);
		                }
		        
		                dbOut.flush();
		            } 
		            catch(Exception ex)
		            {
		                // Deletes the half-written file before rethrowing, so the next
		                // construction finds no file and retries the copy instead of opening a
		                // truncated database.
		                dbFile.delete();
		                throw ex;
		            }
		            finally
		            {		                	
		                dbOut.close();                
		        	
		                if (dbIn != null) {
		                    dbIn.close();
		                }
		            }
				};			
	
	    		// Runs after a fresh copy or when the file already existed, and opens that file
	    		// for reading and writing.
	    		db = SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, null);
	    	
	    	}
            catch (Exception ex)
            {
           	
           	 ex.printStackTrace();
            }		    	
	    	
	    }

	    
	    public SQLiteDatabase getDB()
	    {
	    	return db;
	    }
	    
	    /**
	     * Each call overwrites the cursor field, so closeCursor closes only the most recent
	     * cursor.
	     */
	    public Cursor getCursor(String query)
	    {
	    
	    	cursor = db.rawQuery(query, null);

	    	return cursor;
	    }
	    

	    
	    
	    /**
	     * Also closes the database, so getCursor cannot be used again on this object until DBTest
	     * reopens db.
	     */
	    public void closeCursor()
	    {
	    	cursor.close();
	    	db.close();
	    }
	    
		public void DBTest()
	    {
	    	// This opens a new handle on the same file when the db field has none open.
	    	if (db == null || !db.isOpen()) {
	    		db = SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, null);
	    	}
	    	// Requires a Caution table in the database file. The first column of its first row is
	    	// read as a blob and decoded as UTF-8.
	    	Cursor c = db.rawQuery( "select * from Caution",null);
	    	if(c.getCount() > 0)
	    	{
	    		c.moveToFirst();
	    		byte[] blob;
	    		try {
					blob = c.getBlob(0);
					String source = new String(blob, "utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	};
	    	
	    	c.close();
	    }
	    
	    /**
	     * Drops any earlier test table and creates it again with id and name columns. The caller
	     * owns the connection and must close it.
	     */
	    public void createTable(Connection connection) throws SQLException {
	        //建立新表test，包含id(整數)和name(字串)兩個欄位
	        String sql = "DROP TABLE IF EXISTS test ;";
	        sql += "create table test (id integer, name string); ";
	        Statement stmt = connection.createStatement();
	        try {
	            stmt.executeUpdate(sql);
	        } finally {
	            stmt.close();
	        }
	    }
	    
	    public void dropTable(Connection connection) throws SQLException {
	        //刪除表格test
	        String sql = "drop table test ";
	        Statement stmt = connection.createStatement();
	        try {
	            stmt.executeUpdate(sql);
	        } finally {
	            stmt.close();
	        }
	    }
	    
	    public void insert(Connection connection,int id,String name) throws SQLException {
	        //新增筆紀錄到test
	        String sql = "insert into test (id,name) values(?,?)";
	        // Placeholders are 1-based: index 1 takes id and index 2 takes name, matching the
	        // column order in the SQL.
	        PreparedStatement pStmt = connection.prepareStatement(sql);
	        try {
	            pStmt.setInt(1, id);
	            pStmt.setString(2, name);
	            pStmt.executeUpdate();
	        } finally {
	            pStmt.close();
	        }
	    }
	    
	    public void update(Connection connection,int id,String name) throws SQLException {
	        //更新表格紀錄，set指定更新欄位和值，where指定過濾條件
	        String sql = "update test set name = ? where id = ?";
	        // Binding follows the placeholder order in the SQL, name first and id second. For id 5
	        // and name "x", this runs update test set name = 'x' where id = 5.
	        PreparedStatement pStmt = connection.prepareStatement(sql);
	        try {
	            pStmt.setString(1, name);
	            pStmt.setInt(2, id);
	            pStmt.executeUpdate();
	        } finally {
	            pStmt.close();
	        }
	    }
	    
	    public void delete(Connection connection,int id) throws SQLException {
	        //where指定過濾條件刪除表格紀錄
	        String sql = "delete from test where id = ?";
	        // Deleting an id that is not present affects zero rows and raises no error.
	        PreparedStatement pStmt = connection.prepareStatement(sql);
	        try {
	            pStmt.setInt(1, id);
	            pStmt.executeUpdate();
	        } finally {
	            pStmt.close();
	        }
	    }
	    
	    public void selectAll(Connection connection) throws SQLException {
	        //查詢表格中所有紀錄
	        String sql = "select * from test";
	        Statement stmt = connection.createStatement();
	        try {
	            // Nested finally blocks close the result set before the statement, even if
	            // iteration throws.
	            ResultSet rs = stmt.executeQuery(sql);
	            try {
	                while (rs.next()) {
	                }
	            } finally {
	                rs.close();
	            }
	        } finally {
	            stmt.close();
	        }
	    }
}
