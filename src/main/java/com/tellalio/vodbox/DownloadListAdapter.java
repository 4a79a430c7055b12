/*
 * Binds each row of the download list to a recycled view holder and decides from edit mode, the
 * row's DownloadTask and its Content status which of the checkbox, download button and cancel
 * button appear. The row listeners store a position, and bindView updates that position on every
 * getView, so a recycled view always acts on the row it currently shows. The download button
 * checks the network and the mobile-data setting before queuing the item through the
 * DownloadController. The cancel button either dequeues the item or cancels its task. Checkbox
 * changes update the DownloadItem and send UI_EVENT_SET_VIEW_STATE to the given Handler, while
 * setEditMode and setCheckboxDisabled redraw every row.
 */
package com.tellalio.vodbox;

import model.Content;
import app.event.DeviceUtils;
import listener.DownloadController;
import list.DownloadItem;
import util.DialogHelper;
import util.Logger;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter over three parallel lists: items, contents and jobs. They share one index, and each must
 * have at least items.size() entries in the same order.
 */
public class DownloadListAdapter extends BaseAdapter
{

	private boolean logEnabled = true;

	private String logTag = "DownloadListAdapter";

	/**
	 * False shows the download and cancel buttons. True hides them and shows checkboxes on rows
	 * that are not done.
	 */
	private boolean editMode = false;

	/**
	 * When true, every row's checkbox is disabled in both modes.
	 */
	private boolean checkboxDisabled = false;

	private Context context = null;

	/**
	 * The caller's list itself is stored, so changes the caller makes show up after
	 * notifyDataSetChanged.
	 */
	private List<DownloadItem> items = null;

	private List<Content> contents = null;

	private List<ActivityDownloadList.DownloadTask> jobs = null;

	/**
	 * Receives UI_EVENT_SET_VIEW_STATE each time a row's checked state changes.
	 */
	private Handler handler = null;

	/**
	 * Receives onQueued from the download button and onDequeued from the cancel button on a queued
	 * row.
	 */
	private DownloadController controller = null;

	public DownloadListAdapter(Context context, List<DownloadItem> items
			, List<Content> contents, List<ActivityDownloadList.DownloadTask> jobs
			, Handler handler, DownloadController controller)
	{
		this.context = context;
		this.items = items;
		this.contents = contents;
		this.jobs = jobs;
		this.handler = handler;
		this.controller = controller;
	}

	private CheckBoxCheckedListener newCheckListener(final int pos)
	{
		return new CheckBoxCheckedListener(pos);
	}

	/**
	 * Action 0 starts a download and action 1 cancels it, as handled in onClick.
	 */
	private DownloadProcBtnOnClickListener newClickListener(final int pos, final int action)
	{
		return new DownloadProcBtnOnClickListener(pos, action);
	}

	private void bindView(DownloadItemHolder holder, int position)
	{
		// Positions are rebound before setChecked below, so a checked-change event fired while
		// binding updates the new row's item and not the old one.
		holder.bindPosition(position);

		holder.getCheckBox().setChecked(items.get(position).isChecked());

		if (!editMode)
		{
			// edit mode가 아닌 상태
			holder.getCheckBox().setVisibility(View.GONE);

			// Precedence: a READY job shows cancel; a job of type "file_size" shows a
			// disabled download button; otherwise the content status decides, and then an item that
			// is queued for download overrides it with cancel.
			if (jobs.get(position).getStatus() == ActivityDownloadList.DownloadTask.TASK_STATUS_READY)
			{
				// 다운로드 중
				holder.getDownloadButton().setVisibility(View.GONE);

				if (holder.getCancelButton().getVisibility() != View.VISIBLE)
					holder.getCancelButton().setVisibility(View.VISIBLE);
			}
			else if (jobs.get(position).getType().equalsIgnoreCase(ActivityDownloadList.DownloadTask.TASK_TYPE_FILESIZE))
			{
				// 다운로드 파일 정보 요청 중
				holder.getDownloadButton().setVisibility(View.VISIBLE);
				// Disabled so a second download cannot start while the file size is being
				// requested.
				holder.getDownloadButton().setEnabled(false);
				holder.getCancelButton().setVisibility(View.GONE);
			}
			else
			{
				// Statuses are compared ignoring case. A status other than waiting, downloading or
				// done leaves the buttons as the recycled view last had them.
				Content content = contents.get(position);

				if (content.getDownloadStatus().equalsIgnoreCase("waiting"))
				{
					// 다운로드 대기 중
					holder.getDownloadButton().setVisibility(View.VISIBLE);
					// Re-enabled explicitly because a recycled view may still carry the disabled
					// state from a file-size or done row.
					holder.getDownloadButton().setEnabled(true);
					holder.getCancelButton().setVisibility(View.GONE);
				}
				else if (content.getDownloadStatus().equalsIgnoreCase("downloading"))
				{
					// 다운로드 중
					holder.getDownloadButton().setVisibility(View.GONE);

					if (holder.getCancelButton().getVisibility() != View.VISIBLE)
						holder.getCancelButton().setVisibility(View.VISIBLE);
				}
				else if (content.getDownloadStatus().equalsIgnoreCase("done"))
				{
					// 다운로드 완료
					holder.getDownloadButton().setVisibility(View.GONE);
					holder.getCancelButton().setVisibility(View.GONE);
					holder.getDownloadButton().setEnabled(false);
				}

				// Checked last so that a queued item shows cancel whatever its content status is.
				if (items.get(position).isPending())
				{
					// 다운로드 중
					holder.getDownloadButton().setVisibility(View.GONE);

					if (holder.getCancelButton().getVisibility() != View.VISIBLE)
						holder.getCancelButton().setVisibility(View.VISIBLE);
				}
			}
		}
		else
		{
			// edit mode 상태

			if (contents.get(position).getDownloadStatus().equals("done"))
				holder.getCheckBox().setVisibility(View.GONE);
			else
				holder.getCheckBox().setVisibility(View.VISIBLE);

			// 리스트 모드의 버튼을 감춤
			holder.getDownloadButton().setVisibility(View.GONE);
			// Both buttons are hidden in edit mode, so rows can only be checked or unchecked
			// there.
			holder.getCancelButton().setVisibility(View.GONE);
		}

		// Applied after both branches, so the disabled flag holds in list mode and in edit mode.
		holder.getCheckBox().setEnabled(!checkboxDisabled);

		holder.getTitleText().setText(items.get(position).getTitle());
		holder.getSubText().setText(items.get(position).getSubTitle());
		holder.getProgressBar().setProgress((int) items.get(position).getProgress());
		holder.getProgressSizeText().setText(items.get(position).getProgressSize());
		holder.getTotalSizeText().setText(items.get(position).getTotalSize());
		holder.getPercentText().setText(items.get(position).getPercent());

		Content content = contents.get(position);

		// The template is filled with the expiry date as "yyyy-MM-dd HH:mm:ss", or with a single
		// space when there is none, so the label still shows with an empty value.
		String templ = context.getString(R.string.item_text_limit_date1);
		String text = null;

		if (content.getExpiredDate() != null)
			text = String.format(templ, content.formatExpiredDate("yyyy-MM-dd HH:mm:ss"));
		else
			text = String.format(templ, " ");

		holder.getExpiredDateText().setText(text);
	}

	@Override
	public int getCount()
	{
		// A null list gives zero rows.
		return ((items != null) ? items.size() : 0);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DownloadItemHolder holder;

		// A position outside items yields no view.
		if ((position < 0) || (items.size() <= position))
		{
			return null;
		}

		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Passing the parent with false applies its layout params without attaching the row;
			// the ListView attaches it itself.
			convertView = inflater.inflate(R.layout.list_download_item, parent, false);

			holder = new DownloadItemHolder(position, convertView
					, newCheckListener(position)
					, newClickListener(position, 0)
					, newClickListener(position, 1));

			// The holder is cached on the view, so a recycled row skips the findViewById lookups.
			convertView.setTag(holder);
		}
		else if (convertView.getTag() == null)
		{
			// A holder built here is not stored as the tag, so the next reuse of this view builds
			// another one.
			holder = new DownloadItemHolder(position, convertView
					, newCheckListener(position)
					, newClickListener(position, 0)
					, newClickListener(position, 1));
		}
		else
		{
			holder = (DownloadItemHolder) convertView.getTag();
		}

		bindView(holder, position);

		return (convertView);
	}

	@Override
	public DownloadItem getItem(int position)
	{
		// Returns null for a null list or an out-of-range position instead of throwing.
		return (((items != null) && (position >= 0) && (position < items.size())) ? items.get(position) : null);
	}

	public boolean isEditMode()
	{
		return editMode;
	}

	public void setCheckboxDisabled(boolean disabled)
	{
		checkboxDisabled = disabled;

		// Redraws every visible row so the checkbox enabled state changes at once.
		notifyDataSetChanged();
	}

	public void setEditMode(boolean editMode)
	{
		this.editMode = editMode;

		// Redraws every row, which switches all rows between buttons and checkboxes.
		notifyDataSetChanged();
	}

	/**
	 * Caches a row's child views and the three listeners that were attached to them when the
	 * holder was built.
	 */
	private static final class DownloadItemHolder
	{
		private int position = -1;

		private CheckBox checkBox = null;
		private TextView titleText = null, subText = null;
		private ProgressBar progressBar = null;
		private TextView progressSizeText = null,
		                 totalSizeText = null,
		                 percentText = null;

		private ImageButton downloadButton = null,
		                    cancelButton = null;

		private TextView expiredDateText = null;

		private CheckBoxCheckedListener checkListener = null;
		private DownloadProcBtnOnClickListener startListener = null,
		                                       cancelListener = null;

		/**
		 * Views are looked up and listeners attached once. Later binds only change the listeners'
		 * positions and actions.
		 */
		public DownloadItemHolder(int position, View view
				, CheckBoxCheckedListener checkListener
				, DownloadProcBtnOnClickListener startListener
				, DownloadProcBtnOnClickListener cancelListener)
		{
			this.position = position;

			// checkbox
			checkBox = (CheckBox)view.findViewById(R.id.downlaod_list_item_checkbox);

			// title, subtitle
			titleText = (TextView)view.findViewById(R.id.download_list_item_text);
			subText = (TextView)view.findViewById(R.id.download_list_item_text_sub);

			// progress
			progressBar = (ProgressBar)view.findViewById(R.id.download_list_item_progress);
			progressSizeText = (TextView)view.findViewById(R.id.download_list_item_size_text_progress);
			totalSizeText = (TextView)view.findViewById(R.id.download_list_item_size_text_total);
			percentText = (TextView)view.findViewById(R.id.download_list_item_progress_percent_text);

			// buttons
			downloadButton = (ImageButton)view.findViewById(R.id.download_list_item_btn_download);
			cancelButton = (ImageButton)view.findViewById(R.id.download_list_item_btn_cancel);

			// expired date
			expiredDateText = (TextView)view.findViewById(R.id.expired_date);

			this.checkListener = checkListener;
			checkBox.setOnCheckedChangeListener(checkListener);

			this.startListener = startListener;
			downloadButton.setOnClickListener(startListener);

			this.cancelListener = cancelListener;
			cancelButton.setOnClickListener(cancelListener);
		}

		public ImageButton getCancelButton()
		{
			return cancelButton;
		}

		public ImageButton getDownloadButton()
		{
			return downloadButton;
		}

		public CheckBox getCheckBox()
		{
			return checkBox;
		}

		public TextView getExpiredDateText()
		{
			return expiredDateText;
		}

		public ProgressBar getProgressBar()
		{
			return progressBar;
		}

		public TextView getPercentText()
		{
			return percentText;
		}

		public TextView getProgressSizeText()
		{
			return progressSizeText;
		}

		public TextView getTotalSizeText()
		{
			return totalSizeText;
		}

		public TextView getSubText()
		{
			return subText;
		}

		public TextView getTitleText()
		{
			return titleText;
		}

		/**
		 * The actions are reset to 0 and 1 on every bind, so the download button always starts and
		 * the cancel button always cancels.
		 */
		public void bindPosition(int position)
		{
			this.position = position;
			checkListener.setPosition(position);
			startListener.setPosition(position);
			startListener.setAction(0);
			cancelListener.setPosition(position);
			cancelListener.setAction(1);
		}
	}

	private class DownloadProcBtnOnClickListener implements View.OnClickListener
	{
		private int position = -1,
		            action = 0;

		public DownloadProcBtnOnClickListener(int position, int action)
		{
			Logger.log(logEnabled, logTag, "DownloadProcBtnOnClickListener()");

			this.position = position;
			this.action = action;
		}

		/**
		 * A queued row is taken out of the queue through the controller. Otherwise the row is
		 * unchecked and its running DownloadTask is cancelled.
		 */
		private void cancelDownload()
		{
			Logger.log(logEnabled, logTag, "DownloadProcBtnOnClickListener >> cancelDownload() :position: " + position);

			// 다운로드 중인 경우
			if (items.get(position).isPending())
			{
				controller.onDequeued(items.get(position));
			}
			else
			{
				// Unchecks the item before cancelling so the row no longer counts as selected.
				items.get(position).setChecked(false);
				jobs.get(position).cancel(true);
			}
		}

		private void startDownload()
		{
			Logger.log(logEnabled, logTag, "DownloadProcBtnOnClickListener >> startDownload() :position: " + position);

			// The controller decides when the item actually starts; this only hands it over.
			controller.onQueued(items.get(position));
		}

		public void setAction(int action)
		{
			this.action = action;
		}

		public void setPosition(int position)
		{
			this.position = position;
		}

		@Override
		public void onClick(View v)
		{
			Logger.log(logEnabled, logTag, "DownloadProcBtnOnClickListener >> onClick()");

			// Values other than 0 and 1 do nothing.
			switch (action)
			{
				case 0:	// 다운로드
				{
					// 네트워크가 연결된 상태
					if (StarplayerApplication.isNetworkConnected())
					{
						// wifi 연결이거나 모바일 네트워크 다운로드가 허용된 경우
						if (StarplayerApplication.isWifiConnected() || DeviceUtils.isMobileDataAllowed(context))
						{
							// Starts at once on Wi-Fi, or on mobile data when DeviceUtils reports
							// it allowed.
							startDownload();
						}
						else // 모바일 네트워크 사용 경고 후 다운로드
						{
							// On mobile data that is not allowed, a warning is shown and
							// startDownload runs only from its positive button.
							DialogHelper.showDialog(context, false
									, R.string.msg_title_warn_net_mobile
									, R.string.msg_warn_net_mobile_download
									, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											startDownload();
										}
									}, true, null);
						}
					}
					else // 네트워크 연결이 안된 상태
					{
						// With no connection an error dialog is shown and nothing is queued.
						DialogHelper.showDialog(context, true
								, R.string.msg_title_err_connect, R.string.msg_err_connect_not
								, null, false, null);
					}

					break;
				}
				case 1:	// 취소
				{
					cancelDownload();

					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * Copies a checkbox change into the DownloadItem at its current position and notifies the
	 * handler.
	 */
	private class CheckBoxCheckedListener implements CompoundButton.OnCheckedChangeListener
	{
		private int position;

		public CheckBoxCheckedListener(int position)
		{
			super();

			this.position = position;
		}

		public void setPosition(int position)
		{
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// The logged isChecked is read from the item before the update, so it shows the old
			// state.
			Logger.log(logEnabled, logTag, "CheckBoxChecedListener >> onCheckedChanged() Position: " + position + ", isChecked: " + items.get(position).isChecked());

			items.get(position).setChecked(isChecked);
			// UI_EVENT_SET_VIEW_STATE tells the handler a checked state changed. It also fires when
			// bindView's setChecked changes a row's state.
			handler.sendEmptyMessage(ActivityDownloadList.UI_EVENT_SET_VIEW_STATE);
		}
	}
}
