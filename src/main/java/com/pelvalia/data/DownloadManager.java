/*
 * Process-wide queue that runs named DownloadTasks one at a time. Tasks wait on a stack, and
 * whenever the manager is idle, _checkStack pops the top task and downloads it. Each queued task
 * calls update when its state changes. When the current task completes, fails or is cancelled,
 * update returns the manager to idle and starts the next task. Queueing a task with the same name
 * as the running one cancels that run first.
 */
package com.pelvalia.data;

import com.pelvalia.util.Util;

import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

/**
 * Download Manager
 * 
 * Warning : notifications to observers may be raised from a non-ui thread.
 * 
 */
public class DownloadManager implements Observer {

	private static final String				TAG					= DownloadManager.class.getPackage().getName() + "." + DownloadManager.class.getSimpleName();

	public final static int					IDLE					= 0;
	public final static int					IN_WORK					= 1;

	/**
	 * IN_WORK while mCurrentTask is downloading; IDLE otherwise.
	 */
	private int								mState					= IDLE;

	private static DownloadManager			sInstance				= null;

	private static String[]					sStateStrings			= null;

	private Stack<DownloadTask> mTasks = new Stack<DownloadTask>();

	private DownloadTask mCurrentTask;

	public static final String				TASK_USER_LOGIN			= "USER-LOGIN";
	public static final String				TASK_USER_CREATE		= "USER-CREATE";
	public static final String				TASK_USER_RESET_PASS	= "USER-RESET-PASS";
	public static final String				TASK_USER_VERIFY		= "USER-VERIFY";
	public static final String				TASK_USER_LOGOUT		= "USER-LOGOUT";

	private DownloadManager() {
	}

	public static DownloadManager getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadManager();
		}
		return sInstance;
	}

	public int getState() {
		return mState;
	}

	public static void execute(DownloadTask task) {
		if (task != null) {
			// addObserver moves the task to PENDING, which download requires before it will start.
			task.addObserver(getInstance());
			task.download();
		}
	}
	/**
	 * Example: with stack [A, B] and B on top, addToTop(A2), where A2 has A's name, removes A and
	 * gives [B, A2], so A2 runs next.
	 */
	public void addToTop(DownloadTask task) {
	    Util.debug(TAG,"addToTop()");
	    if (task != null) {
            if (mCurrentTask!=null && task.name.equals(mCurrentTask.name)) {
                mCurrentTask.cancel();
                mCurrentTask = null;
            }
            
	        synchronized (mTasks) {
	            
	            Util.debug(TAG,"in synchronized block");
	            int i = _getSameTaskPosition(task.name);
	            if (i != -1) {
	                mTasks.remove(i);
	            }
	            mTasks.push(task);
	            task.addObserver(this);

                _checkStack();
	        }
            
        }
	}
	
	/**
	 * Unlike addToTop, an already queued name keeps its old task. With [A, B], add(A2) inserts at
	 * A's index and gives [A2, A, B], so the old A is still popped before A2. A new name is
	 * appended at the top.
	 */
	public void add(DownloadTask task) {
		if (task != null) {
		    if (mCurrentTask!=null && task.name.equals(mCurrentTask.name)) {
		        mCurrentTask.cancel();
		        mCurrentTask = null;
		    }
			synchronized (mTasks) {
				int i = _getSameTaskPosition(task.name);
				if (i == -1) {
					mTasks.addElement(task);
				} else {
					mTasks.insertElementAt(task, i);
				}
				task.addObserver(this);

				_checkStack();
			}
		}
	}

	public void cancel(DownloadTask task) {
		if (task != null) {
			// Only a running task is interrupted; its CANCELLED notification reaches update, which
			// frees the manager if that task is the current one.
			if (task.getState() == DownloadTask.EXECUTING) {
				task.cancel();
			}
			synchronized (mTasks) {
				mTasks.removeElement(task);
				_checkStack();
			}
		}

	}

	public void cancelAll() {
		synchronized (mTasks) {
			// The stack is emptied before cancelling, so when the CANCELLED notification reaches
			// update there is nothing left to start.
			mTasks.removeAllElements();
			if (mCurrentTask != null) {
				mCurrentTask.cancel();
				mCurrentTask = null;
			}
		}
	}

	/**
	 * Starts the top task only when idle. A call while a task is running leaves that task running.
	 */
	private void _checkStack() {
		// Tasks added while a download runs stay queued until update returns the manager to IDLE.
		if (mState == IDLE && mTasks.empty() == false) {
			synchronized (mTasks) {
				mCurrentTask = mTasks.pop();
				mCurrentTask.download();
				mState = IN_WORK;
			}
		} else if (mState == IDLE) {
			mCurrentTask = null;
			mState = IDLE;
		}
	}

	/**
	 * Returns the index of the first task with this name, counting from the bottom of the stack,
	 * or -1 if there is none.
	 */
	private int _getSameTaskPosition(String name) {
		int result = -1;

		synchronized (mTasks) {
			int count = mTasks.size();

			for (int i = 0; i < count; i++) {
				DownloadTask task = (DownloadTask) mTasks.get(i);
				if (name.equals(task.name)) {
					result = i;
					break;
				}
			}
		}

		return result;
	}

	@Override
	public void update(Observable observable, Object data) {
		DownloadTask task = (DownloadTask) observable;

		// PENDING and EXECUTING notifications are ignored. This method runs on whatever thread
		// changed the task's state, often the download thread.
		if (task.getState() == DownloadTask.COMPLETE || task.getState() == DownloadTask.CANCELLED || task.getState() == DownloadTask.ERROR) {
			synchronized (mTasks) {
				if (task == mCurrentTask || mCurrentTask == null) {
					mCurrentTask = null;
					mState = IDLE;
				}
			}
			_checkStack();
		}
	}
}
