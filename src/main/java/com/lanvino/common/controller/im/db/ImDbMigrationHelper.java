/*
 * Exports and imports the app's IM databases as Android Parcelables. migrateImRead lists files
 * named IM{user}.db in the app's databases directory and builds one ImDbParcel per user through
 * ImDatabaseHelper. migrateImWrite then picks one of those parcels, chosen by the source app, and
 * writes it into the database of the user from the last finished provisioning request. An
 * ImDbParcel holds session parcels, which hold message parcels, plus metadata parcels, and each
 * writeToParcel must keep the same field order as its reading constructor. The static
 * sImportedDbVersion is set when an ImDbParcel is read, and every ImParcel read after that uses it
 * to decide its layout.
 */
package com.lanvino.common.controller.im.db;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Migration helper for the IM databases
 * - Contains all De/Serializing, Read/Write operations for import/export
 */
public class ImDbMigrationHelper {

    private static final String LOG_TAG = ImDbMigrationHelper.class.getSimpleName();
    /**
     * Marks a version string such as "DB_VERSION:5"; a string without this prefix counts as
     * version 4.
     */
    private static final String DB_VER_PREF = "DB_VERSION:";
    /**
     * Holds the version of the most recently read ImDbParcel; nested ImParcels read after it use
     * this value to decide whether remoteAddr is present.
     */
    private static int sImportedDbVersion = 0; // used to properly deserialize objects

    /**
    * Open given IM Db, read all parameters and sessions and create message parcels out of this
    *
    * @param context context
    *
    * @return Array of ImDbParcels with data representation of given sessions
    */
    public static ArrayList<ImDbParcel> migrateImRead(Context context)
    {
        ArrayList<ImDbParcel> imDbParcels = new ArrayList<>();

        // receive list of existing user accounts from created database
        // due to nature of our reading/writing swimming in db objects through parcels,
        // we should basicly export/import any instance of a user db
        ArrayList<String> users = getListOfImUsers(context);

        // One entry per IM{...}.db file found; with no files the returned list is empty.
        for (String user : users) {
            // pseudo-user maps to the default database
            if(TextUtils.equals(user, "%s")){
                // The parcel's user is recorded as null as well, and migrateImWrite's Bria branch
                // accepts that through its isEmpty check.
                user = null;
            }

            // The database is opened through Controllers.get().base, not the passed context, which
            // is only used to locate the databases directory.
            ImDatabaseHelper imDbHelper = ImDatabaseHelper.getInstance(Controllers.get().base, user);
            ImDbParcel imDbParcel = imDbHelper.migrationReadImSessions();
            // Stamped after reading so the write side can match parcels to users.
            imDbParcel.user = user;
            imDbParcels.add(imDbParcel);
        }

        return imDbParcels;
    }


    /**
    * Check if app we're migrating is using IM Db format compatible with ours
    * if so, re-create retrieved data into our format and insert into our DB
    *
    * @param imDbParcels output from migrateImRead
    * @param importApp identification of app which data we want to import
    *
    * @return always false
     */
    public static boolean migrateImWrite(@NonNull ArrayList<ImDbParcel> imDbParcels,
            @NonNull IMigrateCtrlActions.EMigrateApp importApp)
    {
        Log.d(LOG_TAG, "migrateImWrite - importApp:" + importApp.getPackageName());
        // Stays null when no provisioning request has finished; the Stretto branch then matches
        // only parcels whose user is also null, because TextUtils.equals(null, null) is true.
        String curUser = null;
        ProvisioningCtrl.ProvRequest prov = Controllers.get().provisioning.getLastFinishedProvRequest();
        if (prov != null)
            curUser = prov.username;

        // Bria modes
        if (importApp == IMigrateCtrlActions.EMigrateApp.Bria
                || importApp == IMigrateCtrlActions.EMigrateApp.BriaTablet)
        {
            // Pseudo-user profile can be stored as "%s" or without a name
            for (ImDbParcel imDbParcel : imDbParcels) {
                // Only the first pseudo-user parcel is imported, because of the break; parcels of
                // named users are ignored in these modes.
                if (TextUtils.equals(imDbParcel.user, "%s")  || TextUtils.isEmpty(imDbParcel.user)) {
                    // Reassigned so the pseudo-user's data lands in the current user's database.
                    imDbParcel.user = curUser;
                    ImDatabaseHelper imDbHelper = ImDatabaseHelper.getInstance(Controllers.get().base, imDbParcel.user);
                    imDbHelper.migrationWriteImDb(imDbParcel);
                    break;
                }
            }
        }

        // Stretto
        else if (importApp == IMigrateCtrlActions.EMigrateApp.BriaStretto
                || importApp == IMigrateCtrlActions.EMigrateApp.BriaStrettoTablet) {

            // import only the DB that belongs to the current user
            for (ImDbParcel imDbParcel : imDbParcels) {
                // Case-sensitive match; "Alice" would not match "alice".
                if (TextUtils.equals(imDbParcel.user, curUser)) {
                    ImDatabaseHelper imDbHelper = ImDatabaseHelper.getInstance(Controllers.get().base, imDbParcel.user);
                    imDbHelper.migrationWriteImDb(imDbParcel);
                    break;
                }
            }
        }


        // Every path returns false, so callers cannot tell from this value whether anything was
        // written.
        return  false;
    }

    /**
     * Parses the number after the prefix: "DB_VERSION:5" gives 5, while null or "alice" gives 4; a
     * non-numeric suffix such as "DB_VERSION:" makes Integer.parseInt throw NumberFormatException.
     */
    public static int getDbVersionString(String str){
        return (str != null && str.startsWith(DB_VER_PREF)) ?
                Integer.parseInt(str.substring(DB_VER_PREF.length())) : 4;
    }

    /**
     * Inverse of the parser: 5 gives "DB_VERSION:5".
     */
    public static String getDbVersionString(int ver){
        return DB_VER_PREF + ver;
    }

    private static ArrayList<String> getListOfImUsers(Context context)
    {
        final ArrayList<String> userList = new ArrayList<>();

        // The "databases" directory inside the application's private data directory
        File parent =  new File(context.getFilesDir().getParentFile(), "databases");
        // File.list returns null when the directory does not exist or cannot be read, which the
        // check below handles.
        String[] imDbList = parent.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("IM{") && filename.endsWith("}.db");
            }
        });

        // directory may not exist yet
        if (imDbList == null) {
            return userList;
        }

        // parse through retrieved IM Db filenames -> retrieve account.username
        for (String imDbName : imDbList) {
            // Takes the text between the first "{" and the last "}": "IM{alice}.db" gives "alice",
            // and "IM{%s}.db" gives the pseudo-user "%s".
            userList.add(imDbName.substring(imDbName.indexOf("{") + 1, imDbName.lastIndexOf("}")));
        }

        return userList;
    }


    /**
     * IM message parcel
     *
     */
    public static class ImParcel implements Parcelable {

        long time;
        long modTime;
        String message;
        String extId;
        String serverId;
        String xmppServerId;
        String xmppThreadId;
        String syncRev;
        boolean read;
        boolean pending;
        boolean delivery;
        boolean deleted;
        int type;
        int error;
        String remoteAddr;

        public ImParcel() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields must be written in exactly the order the Parcel constructor reads them, since
            // a Parcel carries no field names.
            dest.writeLong(this.time);
            dest.writeLong(this.modTime);
            dest.writeString(this.message);
            dest.writeString(this.extId);
            dest.writeString(this.serverId);
            dest.writeString(this.xmppServerId);
            dest.writeString(this.xmppThreadId);
            dest.writeString(this.syncRev);
            // Booleans are stored as one byte each, 1 for true and 0 for false, and read back as
            // "not zero".
            dest.writeByte(this.read ? (byte) 1 : (byte) 0);
            dest.writeByte(this.pending ? (byte) 1 : (byte) 0);
            dest.writeByte(this.delivery ? (byte) 1 : (byte) 0);
            dest.writeByte(this.deleted ? (byte) 1 : (byte) 0);
            dest.writeInt(this.type);
            dest.writeInt(this.error);
            // Always written, so every parcel this code writes uses the version 5 layout.
            dest.writeString(this.remoteAddr);
        }

        protected ImParcel(Parcel in) {
            this.time = in.readLong();
            this.modTime = in.readLong();
            this.message = in.readString();
            this.extId = in.readString();
            this.serverId = in.readString();
            this.xmppServerId = in.readString();
            this.xmppThreadId = in.readString();
            this.syncRev = in.readString();
            this.read = in.readByte() != 0;
            this.pending = in.readByte() != 0;
            this.delivery = in.readByte() != 0;
            this.deleted = in.readByte() != 0;
            this.type = in.readInt();
            this.error = in.readInt();

            // Version 4 data ends after error, so remoteAddr stays null there; reading it anyway
            // would consume bytes belonging to the next message.
            if(sImportedDbVersion >= 5)
                this.remoteAddr = in.readString();
        }

        public static final Creator<ImParcel> CREATOR = new Creator<ImParcel>() {
            @Override
            public ImParcel createFromParcel(Parcel source) {
                return new ImParcel(source);
            }

            @Override
            public ImParcel[] newArray(int size) {
                return new ImParcel[size];
            }
        };
    }


    /**
     * Im session parcel
     *
     */
    public static class ImSessionParcel implements Parcelable {

        String extId;
        int type;
        String imAddress;
        String accountId;
        long modTime;
        String displayName;
        int contactId;
        String gcParticipants;
        boolean deleted;
        /**
         * Created up front because readTypedList appends into an existing list.
         */
        ArrayList<ImParcel> messages = new ArrayList<>();

        public ImSessionParcel() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.extId);
            dest.writeInt(this.type);
            dest.writeString(this.imAddress);
            dest.writeString(this.accountId);
            dest.writeLong(this.modTime);
            dest.writeString(this.displayName);
            dest.writeInt(this.contactId);
            dest.writeString(this.gcParticipants);
            dest.writeByte(this.deleted ? (byte) 1 : (byte) 0);
            // Writes the element count followed by each message; the matching readTypedList relies
            // on that count.
            dest.writeTypedList(this.messages);
        }

        protected ImSessionParcel(Parcel in) {
            this.extId = in.readString();
            this.type = in.readInt();
            this.imAddress = in.readString();
            this.accountId = in.readString();
            this.modTime = in.readLong();
            this.displayName = in.readString();
            this.contactId = in.readInt();
            this.gcParticipants = in.readString();
            this.deleted = in.readByte() != 0;
            // Each ImParcel read here consults sImportedDbVersion, which the enclosing ImDbParcel
            // has already set.
            in.readTypedList(this.messages, ImParcel.CREATOR);
        }

        public static final Creator<ImSessionParcel> CREATOR = new Creator<ImSessionParcel>() {
            @Override
            public ImSessionParcel createFromParcel(Parcel source) {
                return new ImSessionParcel(source);
            }

            @Override
            public ImSessionParcel[] newArray(int size) {
                return new ImSessionParcel[size];
            }
        };
    }


    /**
     * Metadata parcel
     *
     */
    public static class ImMetadataParcel implements Parcelable {

        String name;
        String value;

        public ImMetadataParcel() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.value);
        }

        protected ImMetadataParcel(Parcel in) {
            this.name = in.readString();
            this.value = in.readString();
        }

        public static final Creator<ImMetadataParcel> CREATOR = new Creator<ImMetadataParcel>() {
            @Override
            public ImMetadataParcel createFromParcel(Parcel source) {
                return new ImMetadataParcel(source);
            }

            @Override
            public ImMetadataParcel[] newArray(int size) {
                return new ImMetadataParcel[size];
            }
        };
    }


    /**
     * General container of IM Db
     *
     */
    public static class ImDbParcel implements Parcelable {

        /**
         * Kept in "DB_VERSION:<n>" form; the reading constructor replaces any other value with the
         * version 4 string.
         */
        String dbVersion;
        String user;
        ArrayList<ImSessionParcel> sessionParcels = new ArrayList<>();
        ArrayList<ImMetadataParcel> metaParcels = new ArrayList<>();


        public ImDbParcel() {}

        protected ImDbParcel(Parcel in) {

            // Version check
            int startPosition = in.dataPosition();
            // Older parcels start directly with the user string, so this first string may not be a
            // version at all.
            this.dbVersion = in.readString();

            if (TextUtils.isEmpty(dbVersion) || !dbVersion.startsWith(DB_VER_PREF)) {
                // Rewinds so the same string is read again below as user. For example, an old
                // parcel starting with "alice" is rewound and dbVersion becomes "DB_VERSION:4".
                in.setDataPosition(startPosition);
                this.dbVersion = getDbVersionString(4);
            }

            // Must be set before the session list is read, because nested ImParcels choose their
            // layout from this static.
            sImportedDbVersion = getDbVersionString(this.dbVersion);

            this.user = in.readString();
            in.readTypedList(this.sessionParcels, ImSessionParcel.CREATOR);
            in.readTypedList(this.metaParcels, ImMetadataParcel.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Version goes first so the reading constructor can detect the format before anything
            // else.
            dest.writeString(this.dbVersion);
            dest.writeString(this.user);
            dest.writeTypedList(this.sessionParcels);
            dest.writeTypedList(this.metaParcels);
        }

        public static final Creator<ImDbParcel> CREATOR = new Creator<ImDbParcel>() {
            @Override
            public ImDbParcel createFromParcel(Parcel source) {
                return new ImDbParcel(source);
            }

            @Override
            public ImDbParcel[] newArray(int size) {
                return new ImDbParcel[size];
            }
        };
    }
}
