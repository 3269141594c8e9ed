package com.lanvino.common.controller.contact.local.data;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import com.lanvino.common.controller.contact.local.ContactsController_new;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

//
// This class starts one AsyncTask worker
// to go through the queue of work.
//
class AsyncPhotoLoader extends AsyncTask<Void, Void, Void>
{
	// Instance is currently running, if Instance is null we are not running
	static AsyncPhotoLoader Instance = null;
	static ReentrantLock InstanceLock = new ReentrantLock();

	private ConcurrentLinkedQueue<WorkUnit> mWork = new ConcurrentLinkedQueue<WorkUnit>();

	private Handler mHandler;

	/**
	 * Artifact to hold work for this task
	 */
	static class WorkUnit
	{
		public WeakReference<ImageView> mIv;
		public WeakReference<ContactDataBase> mContactData;

		public WorkUnit(final WeakReference<ImageView> aIv, final WeakReference<ContactDataBase> aContactData)
		{
			mIv = aIv;
			mContactData = aContactData;
		}
	}

	/**
	 * Queue the specified work or get Task going if idle
	 * 
	 * @param aIv
	 * @param aContactData
	 */
	public synchronized static void queueWork(final WeakReference<ImageView> aIv, final WeakReference<ContactDataBase> aContactData)
	{
		// The worker holds InstanceLock while it decides to exit. Adding work under the same lock
		// means new work either reaches a live worker or creates a fresh one.
		boolean start = false;
		InstanceLock.lock();
		try
		{
			if (Instance == null)
			{
				Instance = new AsyncPhotoLoader();
				start = true;
			}
			Instance.mWork.add(new WorkUnit(aIv, aContactData));
			if (Instance.mHandler == null)
			{
				// The Handler binds to the Looper of the thread that queues the first work for
				// this instance, and image updates are posted back there.
				Instance.mHandler = new Handler();
			}
			if (start)
			{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					// Runs on the thread pool instead of the serial default executor, so photo
					// loading does not queue behind other AsyncTasks.
					Instance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					Instance.execute();
				}
			}
		}
		finally
		{
			InstanceLock.unlock();
		}
	}

	@Override
	protected Void doInBackground(Void... aVoids)
	{
		while (!mWork.isEmpty())
		{
			// Once we've locked the lock, we can't change the instance being
			// unlock it so just work till we can swap
			if (InstanceLock.isHeldByCurrentThread())
			{
				InstanceLock.unlock();
			}

			WorkUnit lWork = mWork.poll();

			final ContactDataBase lContactData = lWork.mContactData.get();
			final ImageView lIv = lWork.mIv.get();

			// The view may have been rebound to another contact since queueing. The tag holds a
			// boxed Integer id, so equals compares id values.
			if (lContactData == null || lIv == null || !lIv.getTag().equals(lContactData.getId()))
			{
				continue;
			}
			lContactData.setPhoto(ContactsController_new.loadSmallPictureForContactId(lContactData.getId()));
			if (lContactData.getPhoto() == null)
			{
				lContactData.setHasPhoto(false);
			}
			else
			{
				lContactData.setHasPhoto(true);
			}

			// You come down to the lock. If you get the lock before a queue
			// does, there is no more work. You
			// get to kill the static Instance (make it null) and end. If you
			// try to queue work after you set
			// the static to null then we allocate a new object.
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The view is checked again on the Handler thread, because it can be rebound
					// between the load and this post.
					if (lContactData.getPhoto() != null && lIv != null && lIv.getTag().equals(lContactData.getId()))
					{
						lIv.setImageBitmap(lContactData.getPhoto());
					}
				}
			});

			if (mWork.isEmpty())
			{
				// The lock is taken while the queue looks empty. If queueWork added an item just
				// before that, the loop goes on and the lock is released at the top of the loop.
				InstanceLock.lock();
			}
		}

		// The exit path always clears Instance under the lock, whether or not the loop took it.
		if (!InstanceLock.isHeldByCurrentThread())
		{
			InstanceLock.lock();
		}
		try
		{
			Instance = null;
		}
		finally
		{
			InstanceLock.unlock();
		}

		return null;
	}
}
