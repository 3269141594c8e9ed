package com.lanvino.common.controller.im;

import java.util.concurrent.ConcurrentHashMap;

public interface IImSessionHistory {

	void loadImSessionList(
			ConcurrentHashMap<String, ImSession> aImSessions,
			ImSessionHistoryCallback aResultCb);

	void saveImSessionList();

	/** cancel the load task 
	 * @hide */
	public void cancelLoadTask();

	/**Enumerator of helper values used during history backup.
	 * @hide
	 */
	public enum EFileAction{
		Save,Load;
	}

}
