/*
 * Packs the app's contact-side records into Parcelables so they can cross to another process: one
 * top-level parcel carries three typed lists, one list for each kind of record. The two static
 * methods only pass the parcel to and from ContactsDB, which does the database work. Each parcel
 * class reads its fields back in exactly the order it wrote them, because a Parcel holds no field
 * names.
 */
package com.lanvino.common.controller.contact.local.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Reads the app's own contact data (softphone addresses, extensions and favourites kept beside
 * the phone's contacts) out for another app to import, and writes such data read from another app
 * in.
 */
public class ContactDbMigrationHelper {

	/** Everything the contacts database holds. */
	public static class ContactDbParcel implements Parcelable {

		/**
		 * readTypedList fills these lists in place, so they have to exist before the Parcel
		 * constructor body runs, and the field initializers ensure that.
		 */
		ArrayList<SoftphoneParcel> softphoneParcels = new ArrayList<SoftphoneParcel>();
		ArrayList<ExtensionParcel> extensionParcels = new ArrayList<ExtensionParcel>();
		ArrayList<FavouritesParcel> favouritesParcels = new ArrayList<FavouritesParcel>();

		ContactDbParcel() {
		}

		protected ContactDbParcel(Parcel aIn) {
			// The read order must match writeToParcel: softphones, then extensions, then
			// favourites. If two of these are swapped, the lists decode into the wrong types.
			aIn.readTypedList(softphoneParcels, SoftphoneParcel.CREATOR);
			aIn.readTypedList(extensionParcels, ExtensionParcel.CREATOR);
			aIn.readTypedList(favouritesParcels, FavouritesParcel.CREATOR);
		}

		@Override
		public void writeToParcel(Parcel aDest, int aFlags) {
			aDest.writeTypedList(softphoneParcels);
			aDest.writeTypedList(extensionParcels);
			aDest.writeTypedList(favouritesParcels);
		}

		@Override
		public int describeContents() {
			// No parcel here carries a file descriptor, so 0 is returned.
			return 0;
		}

		/**
		 * Android rebuilds the parcel through CREATOR; newArray serves for arrays of it.
		 */
		public static final Creator<ContactDbParcel> CREATOR = new Creator<ContactDbParcel>() {
			@Override
			public ContactDbParcel createFromParcel(Parcel aIn) {
				return new ContactDbParcel(aIn);
			}

			@Override
			public ContactDbParcel[] newArray(int aSize) {
				return new ContactDbParcel[aSize];
			}
		};
	}

	/** A softphone address of a contact. */
	public static class SoftphoneParcel implements Parcelable {

		int contactId;
		String softphone;

		SoftphoneParcel() {
		}

		protected SoftphoneParcel(Parcel aIn) {
			// Reads an int, then a string, the same order writeToParcel uses.
			contactId = aIn.readInt();
			softphone = aIn.readString();
		}

		@Override
		public void writeToParcel(Parcel aDest, int aFlags) {
			aDest.writeInt(contactId);
			aDest.writeString(softphone);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<SoftphoneParcel> CREATOR = new Creator<SoftphoneParcel>() {
			@Override
			public SoftphoneParcel createFromParcel(Parcel aIn) {
				return new SoftphoneParcel(aIn);
			}

			@Override
			public SoftphoneParcel[] newArray(int aSize) {
				return new SoftphoneParcel[aSize];
			}
		};
	}

	/** An extension of a contact on an account. */
	public static class ExtensionParcel implements Parcelable {

		int contactId;
		String extensionNumber;
		String extensionDomain;
		String accountId;

		ExtensionParcel() {
		}

		protected ExtensionParcel(Parcel aIn) {
			// Reads the four values in their written order: contact id, number, domain, account
			// id.
			contactId = aIn.readInt();
			extensionNumber = aIn.readString();
			extensionDomain = aIn.readString();
			accountId = aIn.readString();
		}

		@Override
		public void writeToParcel(Parcel aDest, int aFlags) {
			aDest.writeInt(contactId);
			aDest.writeString(extensionNumber);
			aDest.writeString(extensionDomain);
			aDest.writeString(accountId);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<ExtensionParcel> CREATOR = new Creator<ExtensionParcel>() {
			@Override
			public ExtensionParcel createFromParcel(Parcel aIn) {
				return new ExtensionParcel(aIn);
			}

			@Override
			public ExtensionParcel[] newArray(int aSize) {
				return new ExtensionParcel[aSize];
			}
		};
	}

	/** Whether a contact is a favourite. */
	public static class FavouritesParcel implements Parcelable {

		int contactId;
		/**
		 * Written and read as an int, just like the contact id that comes before it.
		 */
		int favourite;

		FavouritesParcel() {
		}

		protected FavouritesParcel(Parcel aIn) {
			contactId = aIn.readInt();
			favourite = aIn.readInt();
		}

		@Override
		public void writeToParcel(Parcel aDest, int aFlags) {
			aDest.writeInt(contactId);
			aDest.writeInt(favourite);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<FavouritesParcel> CREATOR = new Creator<FavouritesParcel>() {
			@Override
			public FavouritesParcel createFromParcel(Parcel aIn) {
				return new FavouritesParcel(aIn);
			}

			@Override
			public FavouritesParcel[] newArray(int aSize) {
				return new FavouritesParcel[aSize];
			}
		};
	}

	/**
	 * Returns whatever ContactsDB gathers, ready to be handed to the importing app.
	 */
	public static ContactDbParcel migrateContactsRead() {
		return ContactsDB.get().migrationReadContacts();
	}

	/**
	 * Passes a parcel read from another app to ContactsDB, which stores its records.
	 */
	public static void migrateContactsWrite(ContactDbParcel aContacts) {
		ContactsDB.get().migrationWriteContacts(aContacts);
	}
}
