package com.garnevik.backcountrynavigator;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.trailmaps.TrailMapFactory;
import com.garnevik.backcountrynavigator.trailmaps.TrailMapQueries;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

import java.util.ArrayList;

/**
 * Shows the stored attributes of a trail ("trail" extra, a Paths row) or point of interest ("poi"
 * extra, a WayPoints row) of the trail map file given in the "Path" extra, one "column: value" line
 * each; empty values are left out. The title is the entry's name.
 */
public class AttributesDisplayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);

        Intent intent = getIntent();
        SQLiteDatabase db = TrailMapFactory.openExisting(intent.getStringExtra("Path"));
        ArrayList<String> lines = new ArrayList<>();
        if (db != null) {
            Cursor cursor;
            if (intent.hasExtra("trail")) {
                cursor = TrailMapQueries.getTrailDetailMap(db, intent.getLongExtra("trail", -1));
            } else {
                cursor = db.rawQuery("SELECT * FROM WayPoints WHERE PointID=?",
                        new String[]{String.valueOf(intent.getLongExtra("poi", -1))});
            }
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB)
                        continue;
                    String value = cursor.getString(i);
                    if (value == null || value.length() == 0)
                        continue;
                    String column = cursor.getColumnName(i);
                    if (column.equalsIgnoreCase("name"))
                        setTitle(value);
                    lines.add(column + ": " + value);
                }
            }
            cursor.close();
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }
}
