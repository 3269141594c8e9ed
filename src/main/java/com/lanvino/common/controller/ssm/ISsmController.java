package com.lanvino.common.controller.ssm;

/**
 * Server side messages (announcements): periodic check of the SSM server and the state of the
 * current announcement.
 */
public interface ISsmController {

	void scheduleCheck();

	void cancelAllOperations();

	boolean isAnnouncementAvailable();

	boolean isAnnouncementRead();

	void setAnnouncementRead(boolean read);

	String getCurrentAnnouncementLink();
}
