/*
 * Stores map points in an SQLite file through one shared instance. Points go into the line table,
 * grouped by parent_id: add and addOne insert them with info left null, updateinfo later sets info
 * for a whole group, select reads one group back, and getTen pages through the groups. del, delIn
 * and delAll remove line rows, and addMarker writes to the separate marker table.
 */
package com.brilenor.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brilenor.bean.LatLng;

import java.util.ArrayList;
import java.util.List;

public class ResultDao {

    private SQLiteOpenHelper helper;
    private SQLiteDatabase writer;
    private SQLiteDatabase reader;
    /**
     * Built by the first getInstance call with that caller's Context; later calls return the same
     * object and ignore the Context they pass.
     */
    private static ResultDao instance;

    public static ResultDao getInstance(Context context){
        if(instance == null){
            instance = new ResultDao(context);
        }
        return instance;
    }

    private ResultDao(Context context) {

       // onCreate runs only when latlng.db does not yet exist; onUpgrade is empty, so raising the
       // version number would leave existing tables unchanged.
       helper = new SQLiteOpenHelper(context, "latlng.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {

                // Coordinates and times are stored as text, and type holds one character; the
                // inserts below bind values by column position in this order.
                db.execSQL("create table line (id integer primary key autoincrement, parent_id varchar(15),lat varchar(20),lng varchar(20),time varchar(20),type varchar(1),info varchar(20))");
                db.execSQL("create table marker (id integer primary key autoincrement, name varchar(20), lat varchar(20),lng varchar(20),time varchar(20),type varchar(1),info varchar(100))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            }
        };

        writer = helper.getWritableDatabase(); // 获取可读写的数据库
        reader = helper.getReadableDatabase(); // 获取可读的数据库
}

    /**
     * Same insert as add but taking separate values and opening the database through the helper on
     * each call; id comes from autoincrement and info stays null until updateinfo.
     */
    public void addOne(String parent_id,String lat,String lng,String time,String type){
        SQLiteDatabase writableDatabase = helper.getWritableDatabase();
        String sql = "insert into line values(null,?,?,?,?,?,null)";
        writableDatabase.execSQL(sql, new Object[]{parent_id, lat, lng, time, type});
    }
/*****************************************************************************
 *
 * 添加数据
 *
 **********************************************************************************/
    // 添加一个坐标点
    public void add(LatLng latLng) {
        String sql = "insert into line values(null,?,?,?,?,?,null)";
        writer.execSQL(sql, new Object[]{latLng.getParent_id(),latLng.getLat(), latLng.getLng(), latLng.getTime(),latLng.getType()});
    }
/**************************************************************************************
 *
 * 根据Parent_id获取所有的数据
 *
 **********************************************************************************/

// 获取所有坐标
public List<LatLng> select(String parent_id) {

    // time and info are not copied into the LatLng, so those stay unset; a parent_id with no rows
    // gives an empty list.
    Cursor cursor = reader.rawQuery("select * from line where parent_id=?", new String[]{parent_id});

    List<LatLng> dataResult = new ArrayList<>();
    while (cursor.moveToNext()){
        LatLng lt = new LatLng();
        int _id = cursor.getInt(cursor.getColumnIndex("id"));
        String lat = cursor.getString(cursor.getColumnIndex("lat"));
        String lng = cursor.getString(cursor.getColumnIndex("lng"));
        String _parent_id = cursor.getString(cursor.getColumnIndex("parent_id"));
        String type = cursor.getString(cursor.getColumnIndex("type"));

        lt.setId(String.valueOf(_id));
        lt.setLat(lat);
        lt.setLng(lng);
        lt.setParent_id(_parent_id);
        lt.setType(type);
        dataResult.add(lt);
    }
    cursor.close();
    return dataResult;
}


/********************************************************************************
 *
 * 分页获取数据
 *
 *
 ************************************************************************/

    // 按limit获取数据，通过parent_id去重，
    public List<String[]> getTen(String start,String count) {
        // One row per parent_id. SQLite takes info and time from one row of each group. LIMIT ?,?
        // is offset then row count, so start "10", count "10" returns the 11th to 20th groups.
        Cursor cursor = reader.rawQuery("select parent_id,info from line group by parent_id order by time desc limit ?,?",new String[]{start,count});
        // Each element holds parent_id at index 0 and info at index 1.
        List<String[]> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            String[] tmp = new String[2];
            String parent_id = cursor.getString(cursor.getColumnIndex("parent_id"));
            String info = cursor.getString(cursor.getColumnIndex("info"));
            tmp[0] = parent_id;
            tmp[1] = info;
            result.add(tmp);
        }
        cursor.close();
        return result;
    }


/**************************************************************

        相关数据库操作
 
        ********************************************************************************/

// 删除指定parent_id的数据
public void del(String parent_id) {
    String sql = "delete from line where parent_id=?";
    // Removes every point of that group; an unknown parent_id changes nothing.
    writer.execSQL(sql, new Object[]{parent_id});
}

public void delIn(String parent_id){
    String sql = "delete from line where parent_id in(?)";
    writer.execSQL(sql,new Object[]{parent_id});
}

// 更新相应的数据
public void updateinfo(String parent_id, String new_info) {
        // Sets info on every row sharing parent_id, so getTen returns the new info for that group
        // whichever row it picks.
        String sql = "update line set info=? where parent_id=?";
        writer.execSQL(sql, new String[]{new_info, parent_id});
    }

public void delAll() {

        // Clears only the line table; marker rows stay.
        String sql = "delete from line";

        writer.execSQL(sql);

    }



/***********************************************************************************************

 * Marker 数据库操作

 *

 ************************************************************************************************/
// 添加一条数据
    public void addMarker(String name,String lat,String lng,String time,String type,String info){
        SQLiteDatabase writableDatabase = helper.getWritableDatabase();
        // Binds all six values in table column order: name, lat, lng, time, type, info.
        String sql = "insert into marker values(null,?,?,?,?,?,?)";
        writableDatabase.execSQL(sql, new Object[]{name, lat, lng, time, type,info});
    }



}
