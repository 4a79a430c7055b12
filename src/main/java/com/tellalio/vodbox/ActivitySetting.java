/*
 * Shows and edits playback, storage and device-registration settings, reading and writing them
 * through DeviceUtils preferences. onCreate binds the widgets and their listeners, and every
 * onResume runs initSettings, which copies stored values into the widgets while the initializing
 * flag keeps the check listeners from writing back. Most toggles persist at once, while renderer,
 * chroma, base-player, registration and clear-data changes first go through a confirmation dialog.
 * Before flipping a toggle in code, the screen sets the shared ignoreChange flag, so the next
 * change callback skips its action and clears the flag. Registration requests report back through
 * a Handler that shows a result dialog and reverts the toggle on failure.
 */
package com.tellalio.vodbox;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import kr.co.tellalio.libaxis.util.AxisUtil;

import model.AccountInfo;
import app.event.AppEventCtrl;
import app.event.DeviceUtils;
import event.ResponseParser;
import process.AppTerminator;
import storage.StorageInfo;
import storage.StorageManager;
import util.DeviceBlacklist;
import util.DialogHelper;
import util.Logger;

public class ActivitySetting extends ActivityCustomGesture
{
    /**
     * Seek-step choices in spinner order. SeekUnitSelectListener stores seekUnitValues[position],
     * and initSettings maps a stored value back to its index, so position 2 and value 10
     * correspond. A stored value that is not in this table maps to index 8, one past the end.
     */
    public static final int[] seekUnitValues = new int[]{3, 5, 10, 20, 30, 60, 120, 180};

    /**
     * True from construction and again for the whole of initSettings. Every check-change listener
     * tests it, so loading stored values into the widgets neither writes them back nor opens
     * dialogs. The two spinner listeners do not test it.
     */
    private boolean initializing = true;

    /**
     * One-shot suppression flag. Code that flips a toggle programmatically sets it first, and the
     * toggle and chroma listeners then skip their action and reset it to false. It is
     * package-private so ChromaModeClickListener can clear it. The renderer radio listeners
     * neither read nor reset it.
     */
    boolean ignoreChange = false;
    /**
     * Set only when the user confirms clearing app data. onDestroy then ends the whole process
     * instead of just closing this screen.
     */
    private boolean dataCleared = false;

    private ToggleButton continuePlayToggle;
    private ToggleButton fixLandscapeToggle;
    private ToggleButton useGestureToggle;
    private ToggleButton limitMobileToggle;
    private ToggleButton useBasePlayerToggle;
    private RadioButton auModeRadio;
    private RadioButton swModeRadio;
    private RadioButton hwModeRadio;
    private RadioButton rgb32Radio;
    private RadioButton rgb16Radio;
    private RadioButton yuvRadio;
    private ToggleButton deviceRegistToggle;
    private Spinner seekUnitSpinner;
    private Spinner storagePathSpinner;

    public ActivitySetting()
    {
        Logger.log(true, "ActivitySetting", "Constructor");
    }

    /**
     * Inner (non-static) base for the chroma confirmation listener, so subclasses in other files
     * must pass an ActivitySetting through activity.super(id). modeId holds the view id of the
     * radio that opened the dialog.
     */
    abstract class ChromaModeDialogListener implements DialogInterface.OnClickListener
    {
        protected int modeId;

        public ChromaModeDialogListener(int id)
        {
            modeId = id;
        }
    }

    /**
     * Same shape as ChromaModeDialogListener, used for renderer-mode confirmation; modeId is the
     * id of the chosen radio.
     */
    abstract class RendererModeDialogListener implements DialogInterface.OnClickListener
    {
        protected int modeId;

        public RendererModeDialogListener(int id)
        {
            modeId = id;
        }
    }

    /**
     * Builds the callback for a registration request. action is "register_device_id" or
     * "unregister_device_id" and decides the dialog titles and which registration state is stored.
     * msg.what -1 means the request failed, and 0 carries a List of ResponseParser.ResponseItem in
     * msg.obj, of which only the first item is read.
     */
    private Handler createDeviceHandler(final String action)
    {
        return new DeviceRegistHandler(action)
        {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg)
            {
                // Stays true unless a branch below shows its own dialog; if it is still true at
                // the end, the generic failure dialog is shown.
                boolean failed = true;
                switch (msg.what)
                {
                    // request failed
                    case -1:
                    {
                        // Reverts the toggle to its state before the request. Setting ignoreChange
                        // first makes deviceRegistListener skip this flip instead of starting
                        // another request.
                        ignoreChange = true;
                        int title_rsc = R.string.setting_title_device_regist;
                        if (action.equalsIgnoreCase("unregister_device_id"))
                        {
                            title_rsc = R.string.setting_title_device_unregist;
                        }
                        deviceRegistToggle.setChecked(!deviceRegistToggle.isChecked());
                        // msg.obj is not read for a failed request, so only the generic failure
                        // text is available.
                        DialogHelper.showDialog(ActivitySetting.this, true, title_rsc, R.string.setting_msg_device_event_fail, null, false, null);
                        break;
                    }

                    // response received
                    case 0:
                    {
                        List<ResponseParser.ResponseItem> result = (List<ResponseParser.ResponseItem>)msg.obj;
                        // An empty list or a null first item counts as failure: the toggle is
                        // reverted and the generic failure dialog is shown.
                        if (result.size() > 0 && result.get(0) != null)
                        {
                            ResponseParser.ResponseItem item = result.get(0);
                            // Code 0 is success. The toggle keeps the position the user chose, and
                            // only the stored state and a confirmation dialog follow.
                            if (item.getCode() == 0)
                            {
                                // 성공적으로 처리됨.
                                if (action.equalsIgnoreCase("unregister_device_id"))
                                {
                                    failed = false;
                                    // registerDeviceId records the new state; the toggle already
                                    // shows it because the user flipped it before the request was
                                    // sent.
                                    StarplayerApplication.registerDeviceId(false);
                                    DialogHelper.showDialog(ActivitySetting.this, false, R.string.setting_title_device_unregist, R.string.setting_msg_device_unregistered, null, false, null);
                                }
                                else
                                {
                                    failed = false;
                                    StarplayerApplication.registerDeviceId(true);
                                    DialogHelper.showDialog(ActivitySetting.this, false, R.string.setting_title_device_regist, R.string.setting_msg_device_registered, null, false, null);
                                }
                            }
                            else if (item.getCode() == 2)
                            {
                                // Code 2 is handled only for unregistering. The device is marked
                                // unregistered, contents are deleted through deleteContents with
                                // the current auth info, and then the server message is shown. For
                                // a register request with code 2, or when the message is null,
                                // failed stays true and the generic failure dialog follows.
                                if (action.equalsIgnoreCase("unregister_device_id"))
                                {
                                    StarplayerApplication.registerDeviceId(false);
                                    StarplayerApplication.deleteContents(StarplayerApplication.getAuthInfo(), false);
                                    String msg_str = item.getMessage();
                                    if (msg_str != null)
                                    {
                                        int title_rsc = R.string.setting_title_device_regist;
                                        if (action.equalsIgnoreCase("unregister_device_id"))
                                        {
                                            title_rsc = R.string.setting_title_device_unregist;
                                        }
                                        String title_str = ActivitySetting.this.getString(title_rsc);
                                        DialogHelper.showDialog(ActivitySetting.this, true, title_str, msg_str, null, false, null);
                                        failed = false;
                                    }
                                }
                            }
                            else
                            {
                                // Any other code is a refusal. The toggle is marked for revert
                                // below, and the server's message is shown if present; otherwise
                                // the generic failure dialog is shown.
                                ignoreChange = true;
                                String msg_str = item.getMessage();
                                if (msg_str != null)
                                {
                                    int title_rsc = R.string.setting_title_device_regist;
                                    if (action.equalsIgnoreCase("unregister_device_id"))
                                    {
                                        title_rsc = R.string.setting_title_device_unregist;
                                    }
                                    String title_str = ActivitySetting.this.getString(title_rsc);
                                    DialogHelper.showDialog(ActivitySetting.this, true, title_str, msg_str, null, false, null);
                                    failed = false;
                                }
                            }
                        }
                        else
                        {
                            // 응답값이 비어있을 경우 실패 처리.
                            ignoreChange = true;
                        }

                        // Reads the shared field, which is set above for an empty result or an
                        // unrecognized code. deviceRegistListener swallows the flip back and
                        // clears the flag.
                        if (ignoreChange)
                        {
                            // 실패한 경우 토글 상태를 변경
                            deviceRegistToggle.setChecked(!deviceRegistToggle.isChecked());
                        }

                        if (failed)
                        {
                            int title_rsc = R.string.setting_title_device_regist;
                            if (action.equalsIgnoreCase("unregister_device_id"))
                            {
                                title_rsc = R.string.setting_title_device_unregist;
                            }
                            DialogHelper.showDialog(ActivitySetting.this, true, title_rsc, R.string.setting_msg_device_event_fail, null, false, null);
                        }
                        break;
                    }
                }
                // Runs for every message, including what values other than -1 and 0, which pass
                // through the switch untouched.
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Static Handler base that only carries the action string. Its implicit no-arg Handler
     * constructor binds to the Looper of the creating thread. createDeviceHandler is called from
     * dialog button callbacks, so handleMessage runs on the UI thread and may touch views.
     */
    private static class DeviceRegistHandler extends Handler
    {
        protected String action;

        public DeviceRegistHandler(String type)
        {
            action = type;
        }
    }

    /**
     * The back button is visible only when no auth info is present; it closes the screen with the
     * fade transition added in finish().
     */
    private View.OnClickListener backListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ActivitySetting.this.finish();
            }
        };
    }

    private View.OnClickListener downloadMenuListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.log(true, "ActivitySetting", "genMenuBtnDownloadClickListener >>> onClick");
                // go to DownloadList
                gotoDownloadList();
            }
        };
    }

    private View.OnClickListener lectureMenuListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // go to lecture list.
                gotoLectureList();
            }
        };
    }

    private View.OnClickListener helpMenuListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.log(true, "ActivitySetting", "genMenuBtnHelpClickListener >>> onClick");
                gotoHelp();
            }
        };
    }

    /**
     * Positive action of the register confirmation. It sends the request through AppEventCtrl with
     * the app_event_waiting string, and the result arrives in the handler built by
     * createDeviceHandler.
     */
    private DialogInterface.OnClickListener registerClickListener()
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                new AppEventCtrl(ActivitySetting.this).registDeviceId(createDeviceHandler("register_device_id"), "lecture", ActivitySetting.this.getString(R.string.app_event_waiting));
            }
        };
    }

    /**
     * Copies stored preferences into every widget. onResume calls it, so returning to this screen
     * re-syncs values changed elsewhere or left out of step by a declined dialog. It must run
     * after onCreate has bound the widget fields. It also rewrites the chroma and external-player
     * preferences so that exactly one flag of each group is stored.
     */
    private void initSettings()
    {
        initializing = true;
        boolean logging = true;
        Logger.log(logging, "ActivitySetting", "initSettings");

        // Each simple toggle mirrors one DeviceUtils flag. Any listener callback this setChecked
        // causes skips its write because initializing is true.
        boolean isContinuePlay = DeviceUtils.isContinuePlay(this);
        continuePlayToggle.setChecked(isContinuePlay);

        boolean isLandscape = DeviceUtils.isFixLandscape(this);
        fixLandscapeToggle.setChecked(isLandscape);

        boolean isUseGesture = DeviceUtils.isUseGesture(this);
        useGestureToggle.setChecked(isUseGesture);

        boolean isLimitMobile = DeviceUtils.isLimitMobile(this);
        limitMobileToggle.setChecked(isLimitMobile);

        boolean isUseBasePlayer = DeviceUtils.isUseBasePlayer(this);
        useBasePlayerToggle.setChecked(isUseBasePlayer);

        // Renderer mode -1 selects AU, 0 selects SW, and 1 or 2 select HW; any other stored value
        // leaves the radios as they are. RendererModeClickListener writes 2 for HW, so 1 is
        // accepted here but not written by that listener.
        int mode = DeviceUtils.getRendererMode(this);
        switch (mode)
        {
            // AU 모드
            case -1:
                auModeRadio.setChecked(true);
                swModeRadio.setChecked(false);
                hwModeRadio.setChecked(false);
                break;

            case 0:
                auModeRadio.setChecked(false);
                swModeRadio.setChecked(true);
                hwModeRadio.setChecked(false);
                break;

            case 1:
            case 2:
                auModeRadio.setChecked(false);
                swModeRadio.setChecked(false);
                hwModeRadio.setChecked(true);
                break;
        }

        // Chroma flags are normalized by priority: RGB32, then RGB16, then YUV, with RGB32 as the
        // default when none is set. For example, stored rgb16=true and yuv=true yields RGB16 only,
        // and yuv is written back as false.
        boolean isRGB32 = DeviceUtils.isRgb32(this);
        boolean isRGB16 = DeviceUtils.isRgb16(this);
        boolean isYUV = DeviceUtils.isYuv(this);
        if (isRGB32)
        {
            isRGB16 = false;
            isYUV = false;
        }
        else if (isRGB16)
        {
            isRGB32 = false;
            isYUV = false;
        }
        else if (isYUV)
        {
            isRGB32 = false;
            isRGB16 = false;
        }
        else
        {
            isRGB32 = true;
            isRGB16 = false;
            isYUV = false;
        }
        DeviceUtils.setRgb32(this, isRGB32);
        DeviceUtils.setRgb16(this, isRGB16);
        DeviceUtils.setYuv(this, isYUV);

        // The radios mirror the normalized flags. Any chroma listener callback fired here takes
        // its skip branch and clears ignoreChange.
        rgb32Radio.setChecked(isRGB32);
        rgb16Radio.setChecked(isRGB16);
        yuvRadio.setChecked(isYUV);

        // The same normalization is applied to two player flags that have no widget on this
        // screen. Allow-external wins, use-second stays true only when allow-external is false,
        // and if both are false allow-external becomes true.
        boolean isAllowExternalPlayer = DeviceUtils.isAllowExternalPlayer(this);
        boolean isUseSecondPlayer = DeviceUtils.isUseSecondPlayer(this);
        if (isAllowExternalPlayer)
        {
            isUseSecondPlayer = false;
        }
        else
        {
            if (isUseSecondPlayer)
            {
                isAllowExternalPlayer = false;
            }
            else
            {
                isAllowExternalPlayer = true;
                isUseSecondPlayer = false;
            }
        }
        DeviceUtils.setAllowExternalPlayer(this, isAllowExternalPlayer);
        DeviceUtils.setUseSecondPlayer(this, isUseSecondPlayer);

        // The toggle is only ever set to checked here. With no auth info or an unregistered
        // account, it keeps whatever state it already had.
        AccountInfo authInfo = StarplayerApplication.getAuthInfo();
        if (authInfo != null)
        {
            if (authInfo.isRegistered())
            {
                Logger.log(logging, "ActivitySetting", "Device registered: " + authInfo.isRegistered());
                deviceRegistToggle.setChecked(authInfo.isRegistered());
            }
        }

        // Linear search of seekUnitValues; for example, a stored 20 gives index 3. A value not in
        // the table leaves the index at 8, the table length, which SeekUnitSelectListener would
        // not store because it accepts only positions below 8.
        int seekUnit = DeviceUtils.getSeekUnit(this);
        int seekIndex = seekUnitValues.length;
        for (int i = 0; i < seekUnitValues.length; i++)
        {
            if (seekUnit == seekUnitValues[i])
            {
                seekIndex = i;
                break;
            }
        }
        seekUnitSpinner.setSelection(seekIndex);

        // The spinner labels are the storage names. The selected index is the last entry whose
        // path matches the stored path name ignoring case, or 0 when none matches.
        // StoragePathSelectListener indexes a freshly fetched list by position, so it relies on
        // getStorageList returning entries in this same order.
        List<StorageInfo> storageInfo = StorageManager.getStorageList(this);
        List<String> storageTypeList = new ArrayList<String>();
        int spinnerIndex = 0;
        String storagePathName = DeviceUtils.getStoragePathName(this);
        for (int storageindex = 0; storageindex < storageInfo.size(); storageindex++)
        {
            StorageInfo info = storageInfo.get(storageindex);
            storageTypeList.add(info.getName());
            if (storagePathName.equalsIgnoreCase(info.getPath()))
            {
                spinnerIndex = storageindex;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, storageTypeList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adapter is rebuilt on every call. Setting it and the selection can reach
        // StoragePathSelectListener, which then stores the selected entry's paths again.
        storagePathSpinner.setAdapter(adapter);
        storagePathSpinner.setSelection(spinnerIndex);

        // The check listeners become live again only after every widget holds its stored value.
        initializing = false;
    }

    /**
     * Positive action of the unregister confirmation. It mirrors registerClickListener with the
     * unregister action and no extra type argument.
     */
    private DialogInterface.OnClickListener unregisterClickListener()
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                new AppEventCtrl(ActivitySetting.this).unregistDeviceId(createDeviceHandler("unregister_device_id"), ActivitySetting.this.getString(R.string.app_event_waiting));
            }
        };
    }

    /**
     * Only the newly checked radio reacts; unchecked events are ignored, so one selection opens
     * one confirmation dialog. swModeListener and hwModeListener follow the same rule.
     */
    private CompoundButton.OnCheckedChangeListener auModeListener()
    {
        return new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!initializing && isChecked)
                {
                    changeRendererMode(R.id.setting_item_play_use_au_mode_select);
                }
            }
        };
    }

    /**
     * The clear-data button only asks for confirmation; the deletion itself happens in the
     * positive listener of confirmClearAppData.
     */
    private void bindClearDataButton()
    {
        View btnClear = findViewById(R.id.btn_app_data_clear);

        btnClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmClearAppData();
            }
        });
    }

    /**
     * On confirm, deletes the internal data directory, marks dataCleared and finishes the screen,
     * so onDestroy later calls exitProcess. Cancel only dismisses the dialog.
     */
    private void confirmClearAppData()
    {
        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                AxisUtil.deleteDir(StarplayerApplication.getInternalDataPath());
                dialog.cancel();
                // Must be set before finish() so that onDestroy sees it.
                dataCleared = true;
                finish();
            }
        };

        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        };

        DialogHelper.showDialog(ActivitySetting.this, false, null, getString(R.string.msg_clear_app_data), confirm, true, cancel);
    }

    /**
     * Shows the renderer-mode confirmation. Only its positive button has a listener, which stores
     * the mode for id and applies it. Declining changes no preference, and the next initSettings
     * restores the radios from storage.
     */
    private void changeRendererMode(int id)
    {
        Logger.log(true, "ActivitySetting", "changeRendererMode id: " + id);

        DialogInterface.OnClickListener listener = new RendererModeClickListener(this, id);
        DialogHelper.showDialog(ActivitySetting.this, false, 0, R.string.setting_msg_change_starplayer_renderer_mode, listener, false, null);
    }

    /**
     * Pattern shared by the simple toggles: persist only when not initializing and not suppressed,
     * then always clear ignoreChange so that one suppression covers exactly one callback.
     */
    private CompoundButton.OnCheckedChangeListener continuePlayListener()
    {
        return new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!initializing)
                {
                    if (!ignoreChange)
                    {
                        DeviceUtils.setContinuePlay(ActivitySetting.this, isChecked);
                    }
                }
                ignoreChange = false;
            }
        };
    }

    /**
     * Instead of persisting a value, a user flip starts the register or unregister flow. The
     * toggle position stands for the requested state until the server answers.
     */
    private CompoundButton.OnCheckedChangeListener deviceRegistListener()
    {
        return new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!initializing)
                {
                    if (!ignoreChange)
                    {
                        registerOrUnregisterDevice(isChecked);
                    }
                }
                ignoreChange = false;
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener fixLandscapeListener()
    {
        return new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!initializing)
                {
                    if (!ignoreChange)
                    {
                        DeviceUtils.setFixLandscape(ActivitySetting.this, isChecked);
                    }
                }
                ignoreChange = false;
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener hwModeListener()
    {
        return new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!initializing && isChecked)
                {
                    changeRendererMode(R.id.setting_item_play_use_hw_mode_1_select);
                }
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener limitMobileListener()
    {
        return new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!initializing)
                {
                    if (!ignoreChange)
                    {
                        DeviceUtils.setLimitMobile(ActivitySetting.this, isChecked);
                    }
                }
                ignoreChange = false;
            }
        };
    }

    /**
     * Chroma counterpart of changeRendererMode. On confirm, ChromaModeClickListener stores the
     * chosen flags and clears ignoreChange.
     */
    private void changeChromaMode(int id)
    {
        Logger.log(true, "ActivitySetting", "changeChromaMode id: " + id);

        DialogInterface.OnClickListener listener = new ChromaModeClickListener(this, id);
        DialogHelper.showDialog(ActivitySetting.this, false, 0, R.string.setting_msg_change_starplayer_chroma_mode, listener, false, null);
    }

    /**
     * Fires on both check and uncheck. Suppressed or initializing events only clear ignoreChange.
     */
    private CompoundButton.OnCheckedChangeListener rgb16Listener()
    {
        return new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!initializing && !ignoreChange)
                {
                    // The stored flag decides, not isChecked, because it still holds the old mode
                    // until the dialog is confirmed. If RGB16 is already stored, the event is
                    // dropped, so unchecking the current mode's radio opens no dialog.
                    if (DeviceUtils.isRgb16(ActivitySetting.this))
                    {
                        Logger.log(true, "ActivitySetting", "radioPlayUseRgb16CheckChangeListener return");
                        ignoreChange = false;
                        return;
                    }
                    else
                    {
                        changeChromaMode(R.id.setting_item_play_use_rgb16_select);
                    }
                }
                else
                {
                    Logger.log(true, "ActivitySetting", "radioPlayUseRgb16CheckChangeListener skip");
                    ignoreChange = false;
                }

            }
        };
    }

    /**
     * Same logic as rgb16Listener, applied to the RGB32 flag.
     */
    private CompoundButton.OnCheckedChangeListener rgb32Listener()
    {
        return new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!initializing && !ignoreChange)
                {
                    if (DeviceUtils.isRgb32(ActivitySetting.this))
                    {
                        Logger.log(true, "ActivitySetting", "radioPlayUseRgb32CheckChangeListener return");
                        ignoreChange = false;
                        return;
                    }
                    else
                    {
                        changeChromaMode(R.id.setting_item_play_use_rgb32_select);
                    }
                }
                else
                {
                    Logger.log(true, "ActivitySetting", "radioPlayUseRgb32CheckChangeListener skip");
                    ignoreChange = false;
                }
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener swModeListener()
    {
        return new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!initializing && isChecked)
                {
                    changeRendererMode(R.id.setting_item_play_use_sw_mode_select);
                }
            }
        };
    }

    /**
     * Turning the base player on needs confirmation and is stored only from the dialog's positive
     * button, while turning it off is stored at once. If the dialog is declined, the toggle stays
     * checked but the stored value is unchanged until initSettings runs again.
     */
    private CompoundButton.OnCheckedChangeListener useBasePlayerListener()
    {
        return new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!initializing)
                {
                    if (!ignoreChange)
                    {
                        if (isChecked)
                        {
                            DialogHelper.showDialog(ActivitySetting.this, false, 0, R.string.setting_msg_use_base_player, new ConfirmClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    DeviceUtils.setUseBasePlayer(ActivitySetting.this, true);
                                }
                            }, false, null);
                        }
                        else
                        {
                            DeviceUtils.setUseBasePlayer(ActivitySetting.this, isChecked);
                        }
                    }
                }
                ignoreChange = false;
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener useGestureListener()
    {
        return new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!initializing)
                {
                    if (!ignoreChange)
                    {
                        DeviceUtils.setUseGesture(ActivitySetting.this, isChecked);
                    }
                }
                ignoreChange = false;
            }
        };
    }

    /**
     * Same logic as rgb16Listener, applied to the YUV flag.
     */
    private CompoundButton.OnCheckedChangeListener yuvListener()
    {
        return new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!initializing && !ignoreChange)
                {
                    if (DeviceUtils.isYuv(ActivitySetting.this))
                    {
                        Logger.log(true, "ActivitySetting", "radioPlayUseYuvCheckChangeListener return");
                        ignoreChange = false;
                        return;
                    }
                    else
                    {
                        changeChromaMode(R.id.setting_item_play_use_yuv_select);
                    }
                }
                else
                {
                    Logger.log(true, "ActivitySetting", "radioPlayUseYuvCheckChangeListener skip");
                    ignoreChange = false;
                }
            }
        };
    }

    /**
     * Checks connectivity before asking anything. When offline, it shows an error and flips the
     * toggle back with ignoreChange set, so deviceRegistListener does not re-enter this method.
     */
    private void registerOrUnregisterDevice(boolean isChecked)
    {
        if (!StarplayerApplication.isNetworkConnected())
        {
            DialogHelper.showDialog(this, true, R.string.msg_title_err_connect, R.string.msg_err_connect_not, null, false, null);

            ignoreChange = true;
            deviceRegistToggle.setChecked(!deviceRegistToggle.isChecked());
            return;
        }

        int title_rsc = -1;
        int message_rsc = -1;
        DialogInterface.OnClickListener accept = null;
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Declining reverts the toggle; ignoreChange keeps that flip from reopening this
                // dialog.
                ignoreChange = true;
                deviceRegistToggle.setChecked(!deviceRegistToggle.isChecked());
            }
        };

        if (isChecked)
        {
            title_rsc = R.string.setting_title_device_regist;
            message_rsc = R.string.setting_msg_device_confirm_regist;
            accept = registerClickListener();
        }
        else
        {
            title_rsc = R.string.setting_title_device_unregist;
            message_rsc = R.string.setting_msg_device_confirm_unregist;
            accept = unregisterClickListener();
        }
        // Accept runs registerClickListener or unregisterClickListener, which send the request;
        // the result reaches the handler from createDeviceHandler.
        DialogHelper.showDialog(ActivitySetting.this, true, title_rsc, message_rsc, accept, true, cancel);
    }

    /**
     * Ends the whole process after app data was cleared. When called from onDestroy after the
     * confirm handler's finish(), isFinishing() is already true, so AppTerminator is skipped and
     * only the finalizer setting and System.exit(0) run.
     */
    private void exitProcess()
    {
        if (!isFinishing())
        {
            AppTerminator.terminate(this);
        }

        // finalizer 까지 강제 구동 후 프로세스 종료.
        System.runFinalizersOnExit(true);

        System.exit(0);
    }

    /**
     * Runs the base gesture handling first, then treats mode 4 as a jump to the download list.
     */
    @Override
    public void onCustomGesture(int mode, float beginX, float beginY, float endX, float endY)
    {
        super.onCustomGesture(mode, beginX, beginY, endX, endY);

        switch (mode)
        {
            case 4:
            {
                // go to DownloadList
                gotoDownloadList();
                break;
            }
        }
    }

    /**
     * The menu targets clear any activities above an existing instance of the target and finish
     * this screen, so settings does not stay behind them.
     */
    private void gotoSiteList()
    {
        Logger.log(true, "ActivitySetting", "gotoActivitySiteList");

        Intent intentSiteList = new Intent(ActivitySetting.this, ActivitySiteList.class);
        intentSiteList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentSiteList);
        finish();
    }

    private void gotoLectureList()
    {
        Logger.log(true, "ActivitySetting", "gotoActivityLectureList");

        Intent intentLectureList = new Intent(ActivitySetting.this, ActivityLectureList.class);
        intentLectureList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentLectureList);
        finish();
    }

    private void gotoDownloadList()
    {
        Logger.log(true, "ActivitySetting", "gotoActivityDownloadList");

        Intent intentDownloadList = new Intent(ActivitySetting.this, ActivityDownloadList.class);
        intentDownloadList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentDownloadList);
        finish();
    }

    /**
     * Help is reordered to the front if it is already open, and this screen is not finished, so
     * returning from help lands back here.
     */
    private void gotoHelp()
    {
        Logger.log(true, "ActivitySetting", "gotoActivityHelp");
        Intent intentHelp = new Intent(ActivitySetting.this, ActivityHelp.class);
        intentHelp.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intentHelp);
    }

    /**
     * Each finish() call here, including those from the navigation methods and onBackPressed, gets
     * the fade transition; overridePendingTransition is called right after super.finish() for that
     * reason.
     */
    @Override
    public void finish()
    {
        Logger.log(true, "ActivitySetting", "finish");
        super.finish();

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void finishActivity(int requestCode)
    {
        Logger.log(true, "ActivitySetting", "finishActivity(" + requestCode + ")");
        super.finishActivity(requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.log(true, "ActivitySetting", "onActivityResult(" + requestCode + ", " + resultCode + ", " + data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 인증 정보가 없을 때만 뒤로가기로 화면을 닫음.
    @Override
    public void onBackPressed()
    {
        // super.onBackPressed() is never called, so when auth info is present the back key does
        // nothing and the menu bar is the way out.
        if (StarplayerApplication.getAuthInfo() == null)
        {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.log(true, "ActivitySetting", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setting);

        ((ImageButton)findViewById(R.id.setting_btn_back)).setOnClickListener(backListener());
        ((ImageButton)findViewById(R.id.menu_btn_home)).setOnClickListener(homeMenuListener());
        ((ImageButton)findViewById(R.id.menu_btn_lecture)).setOnClickListener(lectureMenuListener());
        ((ImageButton)findViewById(R.id.menu_btn_download)).setOnClickListener(downloadMenuListener());
        // The settings menu entry is this screen, so it is disabled and shown with its selected
        // image.
        ImageButton settingButton = (ImageButton)findViewById(R.id.menu_btn_setting);
        settingButton.setEnabled(false);
        settingButton.setImageResource(R.drawable.menu_btn_setting_on);
        ((ImageButton)findViewById(R.id.menu_btn_help)).setOnClickListener(helpMenuListener());

        // These fields must be bound before initSettings, which onResume calls after this method.
        continuePlayToggle = (ToggleButton)findViewById(R.id.setting_item_play_continue);
        fixLandscapeToggle = (ToggleButton)findViewById(R.id.setting_item_play_fix_landscape);
        useGestureToggle = (ToggleButton)findViewById(R.id.setting_item_play_use_gesture);
        limitMobileToggle = (ToggleButton)findViewById(R.id.setting_item_play_limit_net_mobile);
        useBasePlayerToggle = (ToggleButton)findViewById(R.id.setting_item_play_use_baseplayer);
        deviceRegistToggle = (ToggleButton)findViewById(R.id.setting_btn_device_regist);
        seekUnitSpinner = (Spinner)findViewById(R.id.setting_item_play_seek_unit);
        storagePathSpinner = (Spinner)findViewById(R.id.setting_item_storage_path_select);

        auModeRadio = (RadioButton)findViewById(R.id.setting_item_play_use_au_mode_select);
        swModeRadio = (RadioButton)findViewById(R.id.setting_item_play_use_sw_mode_select);
        hwModeRadio = (RadioButton)findViewById(R.id.setting_item_play_use_hw_mode_1_select);
        rgb32Radio = (RadioButton)findViewById(R.id.setting_item_play_use_rgb32_select);
        rgb16Radio = (RadioButton)findViewById(R.id.setting_item_play_use_rgb16_select);
        yuvRadio = (RadioButton)findViewById(R.id.setting_item_play_use_yuv_select);

        // Listeners are attached now but stay inactive while initializing is true.
        continuePlayToggle.setOnCheckedChangeListener(continuePlayListener());
        fixLandscapeToggle.setOnCheckedChangeListener(fixLandscapeListener());
        useGestureToggle.setOnCheckedChangeListener(useGestureListener());
        limitMobileToggle.setOnCheckedChangeListener(limitMobileListener());
        useBasePlayerToggle.setOnCheckedChangeListener(useBasePlayerListener());
        deviceRegistToggle.setOnCheckedChangeListener(deviceRegistListener());

        // The spinner listeners keep a reference to this activity so they can restore its last
        // valid selection in onNothingSelected.
        seekUnitSpinner.setOnItemSelectedListener(new SeekUnitSelectListener(this));
        storagePathSpinner.setOnItemSelectedListener(new StoragePathSelectListener(this));

        auModeRadio.setOnCheckedChangeListener(auModeListener());
        swModeRadio.setOnCheckedChangeListener(swModeListener());
        hwModeRadio.setOnCheckedChangeListener(hwModeListener());
        rgb32Radio.setOnCheckedChangeListener(rgb32Listener());
        rgb16Radio.setOnCheckedChangeListener(rgb16Listener());
        yuvRadio.setOnCheckedChangeListener(yuvListener());

        // The version label comes from the package manager; if the package lookup fails, the
        // unknown-version string is shown instead.
        TextView version_text_view = (TextView)findViewById(R.id.setting_app_version);
        String versionName = "";
        try
        {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            versionName = pkgInfo.versionName;
            versionName = String.format(getString(R.string.setting_item_version), versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.logError(true, "ActivitySetting", e);
            versionName = getString(R.string.setting_item_version_unknown);
        }
        version_text_view.setText(versionName);

        // Without auth info the screen runs standalone: the menu bar and registration toggle are
        // hidden and the back button is shown. With auth info it is the reverse, plus the
        // base-player row is shown and the storage-path row hidden; in the no-auth case the
        // storage row's visibility is left to the layout.
        if (StarplayerApplication.getAuthInfo() == null)
        {
            findViewById(R.id.menu_bar).setVisibility(View.GONE);

            View deviceView = findViewById(R.id.setting_btn_device_regist);
            deviceView.setVisibility(View.GONE);

            View backView = findViewById(R.id.setting_btn_back);
            backView.setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.menu_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_device_regist).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_btn_back).setVisibility(View.GONE);
            findViewById(R.id.setting_use_baseplayer).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_storage_path).setVisibility(View.GONE);
        }

        // Hides the setting_use_starplayer row when Build.MODEL matches, ignoring case, any entry
        // of the three DeviceBlacklist arrays. Once a match is found, the remaining arrays are
        // skipped.
        boolean includedBlackList = false;
        for (int index = 0; index < DeviceBlacklist.excludedModels1.length; index++)
        {
            if (Build.MODEL.equalsIgnoreCase(DeviceBlacklist.excludedModels1[index]))
            {
                findViewById(R.id.setting_use_starplayer).setVisibility(View.GONE);
                includedBlackList = true;
                break;
            }
        }
        if (!includedBlackList)
        {
            for (int index = 0; index < DeviceBlacklist.excludedModels2.length; index++)
            {
                if (Build.MODEL.equalsIgnoreCase(DeviceBlacklist.excludedModels2[index]))
                {
                    findViewById(R.id.setting_use_starplayer).setVisibility(View.GONE);
                    includedBlackList = true;
                    break;
                }
            }
        }
        if (!includedBlackList)
        {
            for (int index = 0; index < DeviceBlacklist.excludedModels3.length; index++)
            {
                if (Build.MODEL.equalsIgnoreCase(DeviceBlacklist.excludedModels3[index]))
                {
                    findViewById(R.id.setting_use_starplayer).setVisibility(View.GONE);
                    break;
                }
            }
        }
        bindClearDataButton();
        // Listeners stay inert until onResume runs initSettings, which clears this flag after
        // loading the stored values.
        initializing = true;
    }

    /**
     * Marker base for the base-player confirm listener; it adds nothing to
     * DialogInterface.OnClickListener.
     */
    private abstract class ConfirmClickListener implements DialogInterface.OnClickListener
    {
        ConfirmClickListener() {}
    }

    @Override
    protected void onDestroy()
    {
        Logger.log(true, "ActivitySetting", "onDestroy");
        // Checked before super.onDestroy(). exitProcess calls System.exit, so when data was
        // cleared the super call is not reached.
        if (dataCleared)
        {
            exitProcess();
        }
        super.onDestroy();
    }

    /**
     * Home leads to the site list through gotoSiteList, which also finishes this screen.
     */
    private View.OnClickListener homeMenuListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.log(true, "ActivitySetting", "genMenuBtnHomeClickListener >>> onClick");
                // go to List of sites.
                gotoSiteList();
            }
        };
    }

    @Override
    protected void onPause()
    {
        Logger.log(true, "ActivitySetting", "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart()
    {
        Logger.log(true, "ActivitySetting", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        Logger.log(true, "ActivitySetting", "onResume");
        // Only requests landscape; nothing here requests another orientation when the option is
        // off.
        if (DeviceUtils.isFixLandscape(this))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onResume();

        // Records this screen's launch intent with the application before the widgets are
        // re-synced.
        StarplayerApplication.setIntent(this.getIntent());

        // Runs on every resume, so stored values are shown again and the listeners are re-armed.
        initSettings();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Logger.log(true, "ActivitySetting", "onSaveInstanceState(" + outState + ")");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        Logger.log(true, "ActivitySetting", "onStart");
        super.onStart();
    }

    /**
     * Remembers the last valid spinner position so onNothingSelected can restore it. It does not
     * test initializing, so selections made by initSettings are handled like user picks.
     */
    private static class StoragePathSelectListener implements AdapterView.OnItemSelectedListener
    {
        protected int selectedPosition = 0;
        protected ActivitySetting activity = null;

        public StoragePathSelectListener(ActivitySetting activityInstance)
        {
            activity = activityInstance;
        }

        public int getSelectedPosition()
        {
            return selectedPosition;
        }

        public void setSelectedPosition(int position)
        {
            selectedPosition = position;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // The list is fetched again and indexed by position, in the order initSettings used
            // for the adapter. Out-of-range positions are ignored.
            List<StorageInfo> storageInfo = StorageManager.getStorageList(activity);
            if (position >= 0 && position < storageInfo.size())
            {
                setSelectedPosition(position);

                // The real path goes into the path-name preference, which initSettings matches to
                // choose the spinner entry.
                String path = storageInfo.get(position).getPath();
                DeviceUtils.setStoragePathName(activity, path);

                // For entries whose name contains 外장, the stored storage path becomes the internal
                // storage path plus "/Ex", while the path-name preference keeps the real path.
                if (storageInfo.get(position).getName().contains("외장"))
                {
                    path = AxisUtil.getInternalStorage().getPath() + "/Ex";
                }
                DeviceUtils.setStoragePath(activity, path);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
            // 선택된 위치를 다시 설정.
            activity.storagePathSpinner.setSelection(getSelectedPosition());
        }
    }

    /**
     * Maps a spinner position to seekUnitValues and stores the result. Like the storage listener,
     * it does not test initializing.
     */
    private static class SeekUnitSelectListener implements AdapterView.OnItemSelectedListener
    {
        /**
         * Last valid selection, restored when nothing is selected.
         */
        protected int position = 0;
        protected ActivitySetting activity = null;

        public SeekUnitSelectListener(ActivitySetting activityInstance)
        {
            activity = activityInstance;
        }

        public int getPosition()
        {
            return position;
        }

        public void setPosition(int selectedPosition)
        {
            position = selectedPosition;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // The position parameter shadows the field, and setPosition copies it into the field.
            // For example, position 4 stores 30, while 8, the index initSettings uses for an
            // unknown value, is not stored.
            if (position >= 0 && position < seekUnitValues.length)
            {
                setPosition(position);

                int seekUnit = seekUnitValues[position];
                DeviceUtils.setSeekUnit(activity, seekUnit);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
            // 선택된 위치를 다시 설정.
            activity.seekUnitSpinner.setSelection(getPosition());
        }
    }
}
