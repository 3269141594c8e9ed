/*
 * Groups every file, stream and SharedPreferences entry point behind one interface, so the
 * implementation handed out by Factories.getIOFactory decides where data is kept. Callers use
 * these methods instead of constructing files and streams themselves.
 */
package com.lanvino.common.mdm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * File, stream and preference access, so that device-management builds can swap in their
 * secure container (see nomdm.DefaultIOFactory for the plain one).
 */
public interface IOFactory
{
	/**
	 * These overloads take the same arguments as the java.io.File constructors, so a direct
	 * constructor call maps to a call here.
	 */
	File newFile(String pathname);

	File newFile(File parent, String child);

	File newFile(String parent, String child);

	FileInputStream newFileInputStream(String fileName) throws FileNotFoundException;

	FileInputStream newFileInputStream(File file) throws FileNotFoundException;

	FileInputStream openInputStream(Context c, String name) throws FileNotFoundException;

	FileOutputStream newFileOutputStream(String name) throws FileNotFoundException;

	FileOutputStream newFileOutputStream(File name) throws FileNotFoundException;

	FileOutputStream openOutputStream(Context c, String name, int mode) throws FileNotFoundException;

	SharedPreferences getSharedPreferences(Context c, String name, int mode);

	SharedPreferences getDefaultSharedPreferences(Context c);

	String getSharedPreferencesRootPath(Context c);
}
