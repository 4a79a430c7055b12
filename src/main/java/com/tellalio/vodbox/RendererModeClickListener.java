/*
 * Positive-button handler of the renderer confirmation dialog. It converts the radio id in modeId
 * to a renderer mode, stores it and applies the settings through LibAxisHolder.
 */
package com.tellalio.vodbox;

import android.content.DialogInterface;

import app.event.DeviceUtils;
import player.LibAxisHolder;

class RendererModeClickListener extends ActivitySetting.RendererModeDialogListener
{
    final ActivitySetting activity;

    RendererModeClickListener(ActivitySetting activity, int id)
    {
        activity.super(id);
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int btnIndex)
    {
        // SW gives 0, HW gives 2, and anything else, including the AU radio, gives -1.
        int rMode = -1;
        if (modeId == R.id.setting_item_play_use_sw_mode_select)
        {
            rMode = 0;
        }
        else if (modeId == R.id.setting_item_play_use_hw_mode_1_select)
        {
            rMode = 2;
        }
        else
        {
            // AU 모드
            rMode = -1;
        }
        DeviceUtils.setRendererMode(activity, rMode);
        LibAxisHolder.applySettings(activity);
    }
}
