/*
 * Positive-button handler of the chroma confirmation dialog. It turns the radio id in modeId into
 * the RGB32, RGB16 and YUV preference flags, stores all three, clears the activity's ignoreChange
 * and applies the settings through LibAxisHolder.
 */
package com.tellalio.vodbox;

import android.content.DialogInterface;

import app.event.DeviceUtils;
import player.LibAxisHolder;

class ChromaModeClickListener extends ActivitySetting.ChromaModeDialogListener
{
    final ActivitySetting activity;

    ChromaModeClickListener(ActivitySetting activity, int id)
    {
        // activity.super(id) supplies the enclosing instance that the inner base class requires.
        activity.super(id);
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int btnIndex)
    {
        boolean rgb32 = false;
        boolean rgb16 = false;
        boolean yuv = false;
        switch (modeId)
        {
            case R.id.setting_item_play_use_rgb32_select:
            {
                rgb32 = true;
                break;
            }
            case R.id.setting_item_play_use_rgb16_select:
            {
                rgb16 = true;
                break;
            }
            case R.id.setting_item_play_use_yuv_select:
            {
                yuv = true;
                break;
            }
            // An unknown id stores all three flags as false.
            default:
                break;
        }
        DeviceUtils.setRgb32(activity, rgb32);
        DeviceUtils.setRgb16(activity, rgb16);
        DeviceUtils.setYuv(activity, yuv);

        activity.ignoreChange = false;

        LibAxisHolder.applySettings(activity);
    }
}
