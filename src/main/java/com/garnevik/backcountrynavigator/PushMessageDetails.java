/*
 * Activity whose onCreate performs only the superclass setup. It sets no layout, and its
 * RecyclerView, message list and adapter fields are not assigned here.
 */
package com.garnevik.backcountrynavigator;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garnevik.backcountrynavigator.customadapter.PushMsgAdapter;
import com.garnevik.backcountrynavigator.utils.PushMsg;

import java.util.List;

public class PushMessageDetails extends AppCompatActivity {
    private RecyclerView.LayoutManager mLayoutManager;
    RecyclerView rvMessage;
    List<PushMsg> msgList;
    PushMsgAdapter pushMsgAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
