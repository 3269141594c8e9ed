/*
 * A contact record holding names, phone numbers, email, photo URL, presence and subscription state
 * for one of four contact kinds. getDisplayName and getIndexLetter pick first or last name by
 * Utils.mDisplayOrder, while compareTo orders records by Utils.getContactSortOrder and compareFull
 * compares every contact field. The photo is loaded lazily: setAvatarToImageView and
 * loadPhotoBitmapOnDifferentThread start a background thread that downloads photoURL into
 * photoBitmap, guarded by loadingPhotoInProgress, and then notify the given adapter on the main
 * thread. getPhotoBitmap with no adapter instead blocks up to five seconds for that thread's
 * notifyAll. clone copies another record's fields into this one.
 */
package com.lanvino.common.controller.contact.genband;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.common.util.genband.PabAvatarCache;

public class GenbandContactDataObject implements Comparable<GenbandContactDataObject>, IndexedItem {

	/**
	 * Shared by all instances: raised for each adapter-backed load in
	 * loadPhotoBitmapOnDifferentThread and around the download in setAvatarToImageView, lowered
	 * when each finishes, and read to batch adapter refreshes.
	 */
	static int numOfGetPhotoBitmapThreads = 0;
	/**
	 * Set when an image view asks for an avatar while a download for that contact is already
	 * running.
	 */
	private static boolean refreshAdapter = false;

	public enum ContactType {
		ePab,
		eGab,
		eSip,
		eXmpp
	}
	/**
	 * Stays -1 until a constructor that takes an id, setId or clone sets it.
	 */
	private int id = -1;
	private String accountId = null;
	private ContactType type = null;
	private String name;
	private boolean buddy;
	private boolean subscribed = false;
	private String businessPhoneNumber;
	private String emailAddress;
	private String fax;
	private String firstName;
	private String homePhoneNumber;
	private String lastName;
	private String mobile;
	private String pager;
	private String photoURL;
	private Bitmap photoBitmap;
	/**
	 * True while a download thread runs, which stops a second download for this contact and makes
	 * getPhotoBitmap wait; it also takes part in equals and hashCode.
	 */
	private boolean loadingPhotoInProgress = false;
	private String primaryContact;
	private Presence presence;
	private String sopiObjectString;

	/**
	 * Every text field except name, sopiObjectString and accountId starts as an empty string here,
	 * so photo loading is skipped until setPhotoURL gives a non-empty URL.
	 */
	public GenbandContactDataObject() {
		this.subscribed = false;
		this.businessPhoneNumber = "";
		this.emailAddress = "";
		this.fax = "";
		this.firstName = "";
		this.homePhoneNumber = "";
		this.lastName = "";
		this.mobile = "";
		this.pager = "";
		this.photoURL = "";
		this.primaryContact = "";
	}
	
	/**
	 * Fields not passed here, such as photoURL, email and the other phone numbers, stay null;
	 * compareFull then skips them, and no photo download starts because TextUtils.isEmpty treats
	 * null as empty.
	 */
	public GenbandContactDataObject(ContactType type, String name, int id, String accountId, String firstName, String lastName, String mobile, String sopiObjectString) {
		this.type = type;
		this.id = id; 
		this.accountId = accountId;
		this.name = name;
		this.firstName = firstName;
		this.lastName = lastName;
		this.photoBitmap = null;
		this.mobile = mobile;
		this.subscribed = false;
		this.sopiObjectString = sopiObjectString;
	}


	/**
	 * Sets every contact field except presence and the photo bitmap, and leaves sopiObjectString
	 * null.
	 */
	public GenbandContactDataObject(ContactType type, String name, int id, String accountId, boolean buddy, String businessPhoneNumber, String emailAddress,
									String fax, String firstName, String homePhoneNumber, String lastName, String mobile, String pager,
									String photoURL, String primaryContact) {
		this.type = type;
		this.id = id; 
		this.accountId = accountId;
		this.name = name;
		this.buddy = buddy;
		this.businessPhoneNumber = businessPhoneNumber;
		this.emailAddress = emailAddress;
		this.fax = fax;
		this.firstName = firstName;
		this.homePhoneNumber = homePhoneNumber;
		this.lastName = lastName;
		this.mobile = mobile;
		this.pager = pager;
		this.photoURL = photoURL;
		this.photoBitmap = null;
		this.primaryContact = primaryContact;
		this.subscribed = false;
		this.sopiObjectString = null;
	}	
	
	/**
	 * Joins the two name parts in display order, trims them, then appends " | " and name when name
	 * is set; for example, order 2 with last "Doe", first "Jane" and name "jdoe" gives "Doe Jane |
	 * jdoe".
	 */
	public String getDisplayName(){
		String displayName;
		if (Utils.mDisplayOrder == 2)
		{
			displayName = ((getLastName() + " " + getFirstName()).trim()) + (getName() == null ? "" : " | " + getName());
		}
		else
		{
			displayName = ((getFirstName() + " " + getLastName()).trim()) +(getName() == null ? "" : " | " + getName());
		}
		// With both name parts empty and name "", the text is " | ", which trims to "|", so name
		// itself is returned.
		if (TextUtils.isEmpty(displayName) || displayName.trim().equals("|")) {
			displayName = getName();
		}
		// With both name parts empty, the result begins " | ", which is dropped.
		if (displayName != null && displayName.startsWith(" | ")) {
			displayName = displayName.substring(3);
		}
		return displayName;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isBuddy() {
		return buddy;
	}

	public String getBusinessPhoneNumber() {
		return businessPhoneNumber;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getFax() {
		return fax;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getHomePhoneNumber() {
		return homePhoneNumber;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPager() {
		return pager;
	}

	public String getPhotoURL() {
		return photoURL;
	}

	/**
	 * Shows the loaded bitmap at once, or else the default resource. When a URL is set and no
	 * download runs, a thread fills photoBitmap, stores the record through PabAvatarCache and has
	 * the recycler adapter rebind the given position on the main thread.
	 */
	public void setAvatarToImageView(final AbstractRecyclerAdapter adapter, final int position, ImageView imageView, int iDefaultResId) {
		if (imageView != null) {
			int tagId = imageView.getId();
			// Tags the view with the contact name, using the view's own id as the tag key.
			imageView.setTag(tagId, name);

			if (photoBitmap != null) {
				imageView.setImageBitmap(photoBitmap);
			} else {
				imageView.setImageResource(iDefaultResId);
				if (!TextUtils.isEmpty(photoURL)) {
					if (loadingPhotoInProgress) {
						refreshAdapter = true;
					} else {
						final GenbandContactDataObject object = this;
						Runnable getPhoto = new Runnable() {

							@Override
							public void run() {
								loadingPhotoInProgress = true;
								++numOfGetPhotoBitmapThreads;
								photoBitmap = GenbandUtils.getBitmapFromURLv2(photoURL);
								--numOfGetPhotoBitmapThreads;
								loadingPhotoInProgress = false;
								PabAvatarCache.savePabAvatar2Cache(object);

								// Skips the rebind when the adapter now holds no more items than
								// position, since the list can shrink while the download runs.
								if (adapter!= null && adapter.getItemCount() > position) {
									Threading.executeOnMainThread(new Runnable() {
										@Override
										public void run() {
											adapter.notifyItemChanged(position);
										}
									});
								}
							}
						};
						Thread getPhotoThread = new Thread(getPhoto, "LoadPhotoDataThread");
						getPhotoThread.start();
					}
				}
			}
		}
	}
	
	/**
	 * With an adapter, this returns the current bitmap, often null, and leaves the adapter to be
	 * refreshed later. With a null adapter, it blocks the caller until the loader's notifyAll or
	 * five seconds pass, then returns photoBitmap, which is still null after a timeout or a failed
	 * download.
	 */
	public Bitmap getPhotoBitmap(BaseAdapter adapter) {
		Bitmap bitmap;
		if (photoBitmap != null) {
			bitmap = photoBitmap;
		} else {
			loadPhotoBitmapOnDifferentThread(adapter);
			// Waits only when a download is actually running; with an empty URL no thread starts
			// and null is returned at once.
			if (adapter == null && loadingPhotoInProgress) {
				try {
					// wait must hold this object's monitor, the same one the loader locks before
					// notifyAll.
					synchronized (GenbandContactDataObject.this) {
						GenbandContactDataObject.this.wait(5*1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			bitmap = photoBitmap;
		}
		return bitmap;
	}
	
	public Bitmap getLoadedPhotoBitmap() {
		return photoBitmap;
	}
	
	/**
	 * Starts a download only when there is no bitmap, the URL is non-empty and no load is running.
	 * The flag is set here before the thread starts, so a call right after this one does not start
	 * a second download. The returned value is photoBitmap as it is now, which is null when a
	 * download has just begun.
	 */
	public Bitmap loadPhotoBitmapOnDifferentThread(final BaseAdapter adapter) {
		
		if (photoBitmap == null && !TextUtils.isEmpty(photoURL) && !loadingPhotoInProgress) {
			loadingPhotoInProgress = true;
			Runnable getPhoto = new Runnable() {

				@Override
				public void run() {

					try {
						// Any exception from the download is swallowed, so the flag below is still
						// cleared and any waiter is still woken.
						photoBitmap = GenbandUtils.getBitmapFromURLv2(photoURL);
						if (adapter != null) {
							--numOfGetPhotoBitmapThreads; 
							// Refreshes only when the counter falls below 1 or to a multiple of
							// 10; with 25 loads running, refreshes happen as it reaches 20, 10 and
							// 0.
							if (numOfGetPhotoBitmapThreads < 1 || (numOfGetPhotoBitmapThreads % 10) == 0) {
								Threading.executeOnMainThread(new Runnable() {
									public void run() {
										adapter.notifyDataSetChanged();
									}
								});
							}
						}
					} catch (Exception e) {
					}				
					loadingPhotoInProgress = false;
					// Only loads without an adapter notify, matching getPhotoBitmap, which waits
					// only when its adapter is null.
					if (adapter == null) {
						synchronized (GenbandContactDataObject.this) {
							GenbandContactDataObject.this.notifyAll();
						}
					}
				}
			};
			Thread getPhotoThread = new Thread(getPhoto, "GetPhotoThread");
			// Raised only for adapter loads, to pair with the decrement inside run, which also
			// happens only when the adapter is non-null.
			if (adapter != null) {
				++numOfGetPhotoBitmapThreads;
			}
			getPhotoThread.start();
		}
		return photoBitmap;
	}

	public String getPrimaryContact() {
		return primaryContact;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setBuddy(boolean buddy) {
		this.buddy = buddy;
	}

	public void setBusinessPhoneNumber(String businessPhoneNumber) {
		this.businessPhoneNumber = businessPhoneNumber;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setHomePhoneNumber(String homePhoneNumber) {
		this.homePhoneNumber = homePhoneNumber;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setPager(String pager) {
		this.pager = pager;
	}

	public void setPhotoURL(String photoURL) {
		this.photoURL = photoURL;
	}

	public void setPrimaryContact(String primaryContact) {
		this.primaryContact = primaryContact;
	}

	public Presence getPresence() {
		return presence;
	}

	public void setPresence(Presence presence) {
		this.presence = presence;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	/**
	 * Sort order 2 compares last name, then first name. Any other order compares first, then last.
	 * Name breaks ties. A field that is null on either side is skipped.
	 */
	@Override
	public int compareTo(@NonNull GenbandContactDataObject another) {
		
		int rc = 0;
		
		// The sort order setting is separate from Utils.mDisplayOrder, which getDisplayName and
		// getIndexLetter use, so sorting and display can follow different name orders.
		if (Utils.getContactSortOrder() == 2) {
			if (lastName != null && another.getLastName() != null) {
				rc = lastName.compareToIgnoreCase(another.getLastName());
				if(rc != 0){
					return rc;
				}
			} 
			
			if (firstName != null && another.getFirstName() != null) {
				rc = firstName.compareToIgnoreCase(another.getFirstName());
				if(rc != 0){
					return rc;
				}
			}
			
		} else {
			if (firstName != null && another.getFirstName() != null) {
				rc = firstName.compareToIgnoreCase(another.getFirstName());
				if(rc != 0){
					return rc;
				}
			} 
			
			if (lastName != null && another.getLastName() != null) {
				rc = lastName.compareToIgnoreCase(another.getLastName());
				if(rc != 0){
					return rc;
				}
			}
		}
		
		// A null name leaves rc at 0, since any earlier non-zero result has already returned.
		if (name != null) {
			rc = name.compareToIgnoreCase(another.getName());
		}
		return rc;
	
	}
	
	/**
	 * Compares this record's name with the buddy's display name, ignoring case; a null name counts
	 * as equal.
	 */
	public int compareTo(SipBuddy another) {
		return (name == null ? 0 : name.compareToIgnoreCase(another.getDisplayName()));
	}

	/**
	 * Compares ten string fields in a fixed order, ignoring case, and skips a field that is null
	 * on this side; the buddy flag then decides, with a non-buddy before a buddy. Unlike equals,
	 * it ignores id, accountId, name, type and the loading flag. For example, two records alike
	 * except that this one is a buddy give 1.
	 */
	public int compareFull(GenbandContactDataObject another) {

		int rc = 0;

		if (businessPhoneNumber != null) {
			rc = businessPhoneNumber.compareToIgnoreCase(another.businessPhoneNumber);
			if (rc != 0)
				return rc;
		}
		if (emailAddress != null) {
			rc = emailAddress.compareToIgnoreCase(another.emailAddress);
			if (rc != 0)
				return rc;
		}
		if (fax != null) {
			rc = fax.compareToIgnoreCase(another.fax);
			if (rc != 0)
				return rc;
		}
		if (firstName != null) {
			rc = firstName.compareToIgnoreCase(another.firstName);
			if (rc != 0)
				return rc;
		}
		if (homePhoneNumber != null) {
			rc = homePhoneNumber.compareToIgnoreCase(another.homePhoneNumber);
			if (rc != 0)
				return rc;
		}
		if (lastName != null) {
			rc = lastName.compareToIgnoreCase(another.lastName);
			if (rc != 0)
				return rc;
		}
		if (mobile != null) {
			rc = mobile.compareToIgnoreCase(another.mobile);
			if (rc != 0)
				return rc;
		}
		if (pager != null) {
			rc = pager.compareToIgnoreCase(another.pager);
			if (rc != 0)
				return rc;
		}
		if (photoURL != null) {
			rc = photoURL.compareToIgnoreCase(another.photoURL);
			if (rc != 0)
				return rc;
		}
		if (primaryContact != null) {
			rc = primaryContact.compareToIgnoreCase(another.primaryContact);
			if (rc != 0)
				return rc;
		}

		if (buddy) {
			if (!another.buddy) {
				rc = 1;
			} else {
				rc = 0;
			}
		} else if (another.buddy) {
			rc = -1;
		} else {
			rc = 0;
		}

		return rc;
	}
	
	/**
	 * Overwrites this record's fields with the other's, but sopiObjectString and
	 * loadingPhotoInProgress are left as they were. Presence is deep-copied through the Presence
	 * copy constructor only when clonePresence is true and the other has one; otherwise it is set
	 * to null.
	 */
	public void clone(GenbandContactDataObject genbandContactDataObject, boolean clonePresence) {
		id = genbandContactDataObject.id; 
		accountId = genbandContactDataObject.accountId;
		type = genbandContactDataObject.type;
		name = genbandContactDataObject.name;
		buddy = genbandContactDataObject.buddy;
		businessPhoneNumber = genbandContactDataObject.businessPhoneNumber;
		emailAddress = genbandContactDataObject.emailAddress;
		fax = genbandContactDataObject.fax;
		firstName = genbandContactDataObject.firstName;
		homePhoneNumber = genbandContactDataObject.homePhoneNumber;
		lastName = genbandContactDataObject.lastName;
		mobile = genbandContactDataObject.mobile;
		pager = genbandContactDataObject.pager;
		// Keep the already loaded bitmap when the photo URL is unchanged and the other object has none
		if (!TextUtils.isEmpty(photoURL) && TextUtils.equals(photoURL, genbandContactDataObject.photoURL)) {
			if (photoBitmap == null || genbandContactDataObject.photoBitmap != null) {
				photoBitmap = genbandContactDataObject.photoBitmap;
			} 
		} else {
			photoBitmap = genbandContactDataObject.photoBitmap;
		} 
		photoURL = genbandContactDataObject.photoURL;

		primaryContact = genbandContactDataObject.primaryContact;
		subscribed = genbandContactDataObject.subscribed;
		if (clonePresence && genbandContactDataObject.presence != null) {
			presence = new Presence(genbandContactDataObject.presence);
		} else {
			presence = null;
		}
	}

	public String getSopiObjectString() {
		return sopiObjectString;
	}

	public void setSopiObjectString(String sopiObjectIDs) {
		this.sopiObjectString = sopiObjectIDs;
	}

	public int getId() {
		return id;
	}

	public void setId(int _id) {
		this.id = _id;
	}


	public ContactType getType() {
		return type;
	}

	public void setType(ContactType _type) {
		this.type = _type;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setPhotoBitmap(Bitmap aPhotoBitmap) {
		this.photoBitmap = aPhotoBitmap;
	}

	/**
	 * Hashes the same fields equals compares, so equal records hash alike; 1231 and 1237 are the
	 * values Boolean.hashCode gives for true and false. Because loadingPhotoInProgress is
	 * included, the hash changes while a photo downloads.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accountId == null) ? 0 : accountId.hashCode());
		result = prime * result + (buddy ? 1231 : 1237);
		result = prime * result + ((businessPhoneNumber == null) ? 0 : businessPhoneNumber.hashCode());
		result = prime * result + ((emailAddress == null) ? 0 : emailAddress.hashCode());
		result = prime * result + ((fax == null) ? 0 : fax.hashCode());
		result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
		result = prime * result + ((homePhoneNumber == null) ? 0 : homePhoneNumber.hashCode());
		result = prime * result + id;
		result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
		result = prime * result + ((loadingPhotoInProgress == false) ? 1237 : 1231);
		result = prime * result + ((mobile == null) ? 0 : mobile.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((pager == null) ? 0 : pager.hashCode());
		result = prime * result + ((photoURL == null) ? 0 : photoURL.hashCode());
		result = prime * result + ((primaryContact == null) ? 0 : primaryContact.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		}

		GenbandContactDataObject other = (GenbandContactDataObject) obj;
		if (accountId == null) {
			if (other.accountId != null) {
				return false;
			}
		} else if (!accountId.equals(other.accountId)) {
			return false;
		}
		if (buddy != other.buddy) {
			return false;
		}
		if (businessPhoneNumber == null) {
			if (other.businessPhoneNumber != null) {
				return false;
			}
		} else if (!businessPhoneNumber.equals(other.businessPhoneNumber)) {
			return false;
		}
		if (emailAddress == null) {
			if (other.emailAddress != null) {
				return false;
			}
		} else if (!emailAddress.equals(other.emailAddress)) {
			return false;
		}
		if (fax == null) {
			if (other.fax != null) {
				return false;
			}
		} else if (!fax.equals(other.fax)) {
			return false;
		}
		if (firstName == null) {
			if (other.firstName != null) {
				return false;
			}
		} else if (!firstName.equals(other.firstName)) {
			return false;
		}
		if (homePhoneNumber == null) {
			if (other.homePhoneNumber != null) {
				return false;
			}
		} else if (!homePhoneNumber.equals(other.homePhoneNumber)) {
			return false;
		}
		if (id != other.id) {
			return false;
		}
		if (lastName == null) {
			if (other.lastName != null) {
				return false;
			}
		} else if (!lastName.equals(other.lastName)) {
			return false;
		}
		if (loadingPhotoInProgress != other.loadingPhotoInProgress) {
			return false;
		}
		if (mobile == null) {
			if (other.mobile != null) {
				return false;
			}
		} else if (!mobile.equals(other.mobile)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (pager == null) {
			if (other.pager != null) {
				return false;
			}
		} else if (!pager.equals(other.pager)) {
			return false;
		}
		if (photoURL == null) {
			if (other.photoURL != null) {
				return false;
			}
		} else if (!photoURL.equals(other.photoURL)) {
			return false;
		}
		if (primaryContact == null) {
			if (other.primaryContact != null) {
				return false;
			}
		} else if (!primaryContact.equals(other.primaryContact)) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Lists every field except photoBitmap.
		return "GenbandContactDataObject [id=" + id + ", accountId=" + accountId + ", name=" + name + ", buddy=" + buddy + ", subscribed="
				+ subscribed + ", businessPhoneNumber=" + businessPhoneNumber + ", emailAddress=" + emailAddress + ", fax=" + fax
				+ ", firstName=" + firstName + ", homePhoneNumber=" + homePhoneNumber 
				+ ", lastName=" + lastName + ", mobile=" + mobile + ", pager=" + pager + ", photoURL=" + photoURL + ", primaryContact="
				+ primaryContact + ", presence=" + presence + ", sopiObjectString=" + sopiObjectString + ", type=" + type
				+ ", loadingPhotoInProgress=" + loadingPhotoInProgress + "]";
	}

	/**
	 * Returns character that should be used when this data is placed in indexer
	 *
	 * @return Character used as index letter
	 */
	@Override
	public char getIndexLetter() {
		// Stays a space when the chosen name is null or blank; the other name part is not tried.
		char indexValue = ' ';

		if (Utils.mDisplayOrder == 2)
		{
			if (getLastName() != null && !getLastName().trim().isEmpty()){
				indexValue = getLastName().trim().charAt(0);
			}
		} else
		{
			if (getFirstName() != null && !getFirstName().trim().isEmpty()) {
				indexValue = getFirstName().trim().charAt(0);
			}
		}

		// Return capital letter if this is a character letter
		if (Character.isLetter(indexValue)) {
			indexValue = Character.toUpperCase(indexValue);
		}

		return indexValue;
	}
}
