/*
 * Shows a horizontal progress dialog while a background task runs, and makes every change to the
 * dialog through one Handler. Show queues a request that displays the dialog and then starts the
 * onRun event on a new thread. That worker reports progress through setProgressPos, and its
 * messages update the bar on the Handler's thread. A value reaching the maximum closes the dialog.
 * Close on an unfinished bar, the cancel button and the back key all run onCancel.
 */
package lornedor.common.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class ProgressBoxDialog {
	
	public boolean hasCanceled;
	
	ProgressDialog mProgressDialog;
	ProgressEvent mOnRun = null;
	ProgressEvent mOnCancel = null;
	ProgressEvent mOnClose = null;
	
	/**
	 * Each given event is pointed at this dialog, so its run(user, dlg) receives the dialog it
	 * belongs to.
	 */
	public ProgressBoxDialog(Context context, String info, String title, 
			ProgressEvent onRun, ProgressEvent onCancel, ProgressEvent onClose) {
		mProgressDialog = new ProgressDialog(context);
		
		if(onRun != null)
			onRun.mDialog = this;
		if(onCancel != null)
			onCancel.mDialog = this;
		if(onClose != null)
			onClose.mDialog = this;
		
		mOnClose = onClose;
		mOnCancel = onCancel;
		mOnRun = onRun;
		
		// The bar spans 0 to 100, so callers pass percentages, and a position of 100 or more
		// closes the dialog.
		mProgressDialog.setMax(100);
		mProgressDialog.setProgress(0);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(title);
		mProgressDialog.setMessage(info);
		mProgressDialog.setIcon(android.R.drawable.btn_star);
		mProgressDialog.setIndeterminate(false);
		
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		if(onCancel != null) {
			mProgressDialog.setCancelable(true);
			// The back key cancels the dialog; onCancel then runs as for the button.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mEventHandler.post(mOnCancel);
				}
			});
			mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == ProgressDialog.BUTTON_NEGATIVE) {
								if(mOnCancel != null)
									mEventHandler.post(mOnCancel);
							}
						}
			});
		}
		else {
			mProgressDialog.setCancelable(false);
		}
		
	}
	
	/**
	 * Queues the request instead of showing at once, so the dialog is shown and the worker started
	 * on the Handler's thread.
	 */
	public void Show()
	{
		mEventHandler.post(new Runnable() {				
			@Override
			public void run() {
				Message msg = mEventHandler.obtainMessage(MSG_ON_PROGRESS_RUN, null);
				mEventHandler.sendMessage(msg);
			}
		});
	}
	
	
	private void DoClose(){
		if(mOnClose != null)
			mOnClose.run();
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
	}
	
	public void setProgressPos(int pos){
		Message msg = mEventHandler.obtainMessage(MSG_SET_PROGRESS_POS, null);
		msg.arg1 = pos;
		mEventHandler.sendMessage(msg);
	}
	public int getProgressPos(){
		if(mProgressDialog != null)
			return mProgressDialog.getProgress();
		else
			return 0;
	}
	/**
	 * Does nothing and returns false when no onCancel event was given; true only means the close
	 * request was queued.
	 */
	public boolean Close()
	{
		if(mProgressDialog != null && mOnCancel!=null) {
			Message msg = mEventHandler.obtainMessage(MSG_CLOSE_PROGRESS, null);
			mEventHandler.sendMessage(msg);
			return true;
		}
		return false;
	}

	public static final int MSG_SET_PROGRESS_POS = 5001;
	public static final int MSG_CLOSE_PROGRESS = 5002;
	public static final int MSG_ON_PROGRESS_RUN = 5003;
	
	/**
	 * Built without a Looper, so it binds to the thread that creates this object; that thread must
	 * have a Looper, and it is where the dialog is changed.
	 */
	private Handler mEventHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_SET_PROGRESS_POS:
				mProgressDialog.setProgress(msg.arg1);				
				// The isShowing check keeps repeated values of 100 or more from running onClose
				// twice. A cancel has already closed the dialog, which then keeps no progress, so
				// after one (hasCanceled, set by the onCancel event) onClose runs when the worker
				// reports 100.
				if(msg.arg1 >= mProgressDialog.getMax()){
					if(mProgressDialog.isShowing() || hasCanceled)
						DoClose();
				}
				break;
			case MSG_CLOSE_PROGRESS:
				if(mProgressDialog.isShowing()){
					// A finished bar, such as 100 of 100, is closed without running onCancel.
					if(mProgressDialog.getProgress() >= mProgressDialog.getMax()){
						DoClose();
					}
					else{//指定的取消线程
						if(mOnCancel != null){
							mOnCancel.run();
							DoClose();
						}
					}
				}
				break;
			case MSG_ON_PROGRESS_RUN:
				mProgressDialog.show();
				if(mOnRun != null){
					new Thread(mOnRun).start();
				}
				break;
			}
		}
	};

	/**
	 * A Runnable that hands its user object and owning dialog to the abstract run; mDialog stays
	 * null unless the event is passed to a ProgressBoxDialog constructor.
	 */
	public static abstract class ProgressEvent implements Runnable{
		private final Object user;
		private ProgressBoxDialog mDialog;
		public ProgressEvent() {
			user = null;
		}
		public ProgressEvent(Object obj) {
			user = obj;
		}
		@Override
		public void run() {
			run(user, mDialog);
		}
		public abstract void run(Object user, ProgressBoxDialog dlg);
	}
}
