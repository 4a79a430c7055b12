/*
 * Lists the current site's finished downloads and plays a tapped one, with a button bar that opens
 * the other screens. onCreate only wires listeners, while onResume rebuilds the data each time the
 * screen comes to the front. The lectures field and the adapter's title list are filled together
 * in the same order, so one row position indexes both.
 */
package com.tellalio.vodbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

import java.util.ArrayList;
import java.util.List;

import model.Content;
import util.Logger;

/**
 * The current site's finished lectures, a title per row. A tap plays the lecture.
 */
public class ActivityLectureList extends Activity {

    /**
     * Kept parallel to the adapter's titles: index i in both is the same content, and onItemClick
     * relies on that.
     */
    private List<Content> lectures = new ArrayList<Content>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log(true, "ActivityLectureList", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_list_lecture);

        // This screen's own button is disabled instead of linking to itself.
        findViewById(R.id.menu_btn_lecture).setEnabled(false);
        findViewById(R.id.menu_btn_home).setOnClickListener(openListener(ActivitySiteList.class));
        findViewById(R.id.menu_btn_download).setOnClickListener(openListener(ActivityDownloadList.class));
        findViewById(R.id.menu_btn_setting).setOnClickListener(openListener(ActivitySetting.class));
        findViewById(R.id.menu_btn_help).setOnClickListener(openListener(ActivityHelp.class));

        ((ListView) findViewById(R.id.lecture_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid here because onResume fills lectures and titles in one
                // loop.
                Content content = lectures.get(position);
                // Hands the player the stored resume position and total play time, so playback can
                // continue where it stopped.
                ActivityVideoPlayer.start(ActivityLectureList.this, content.getPlayUri(), content.getTitle(),
                        content.getLastPlayPosition(), content.getTotalPlayTime(), content.getLimitTerm(), Boolean.FALSE);
            }
        });
    }

    private View.OnClickListener openListener(final Class<?> screen) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityLectureList.this, screen);
                // If the target screen is already in the task, the screens above it are closed and
                // it is brought back instead of a new copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        };
    }

    @Override
    protected void onResume() {
        Logger.log(true, "ActivityLectureList", "onResume");
        super.onResume();
        // Records this screen's intent as the app's last intent each time it returns to the front.
        StarplayerApplication.setIntent(getIntent());

        // Cleared first so that coming back to the screen does not append the same lectures again.
        lectures.clear();
        List<String> titles = new ArrayList<String>();
        List<Content> contents = StarplayerApplication.getAllDownloadedContents();
        // getAllDownloadedContents returns null when there is no current site; the null test in
        // the loop condition then leaves the list empty.
        for (int i = 0; contents != null && i < contents.size(); i++) {
            // Only "done" matches, ignoring case; waiting and downloading contents stay out of the
            // list.
            if ("done".equalsIgnoreCase(contents.get(i).getDownloadStatus())) {
                lectures.add(contents.get(i));
                titles.add(contents.get(i).getTitle());
            }
        }
        ((ListView) findViewById(R.id.lecture_list)).setAdapter(
                new ArrayAdapter<String>(this, R.layout.list_lecture_item, titles));
    }
}
