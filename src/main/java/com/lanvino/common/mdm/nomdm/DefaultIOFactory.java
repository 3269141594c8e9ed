/*
 * Provides the plain IOFactory behaviour by passing each call straight to java.io constructors,
 * the given Context, or PreferenceManager, with no state, caching or error handling of its own, so
 * any FileNotFoundException from the underlying call reaches the caller unchanged.
 */
package com.lanvino.common.mdm.nomdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvino.common.mdm.IOFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DefaultIOFactory implements IOFactory
{

    @Override
    public File newFile(String pathname)
    {
        return new File(pathname);
    }

    @Override
    public File newFile(File parent, String child)
    {
        return new File(parent, child);
    }

    @Override
    public File newFile(String parent, String child)
    {
        return new File(parent, child);
    }

    @Override
    public FileInputStream newFileInputStream(String fileName) throws FileNotFoundException
    {
        return new FileInputStream(fileName);
    }

    @Override
    public FileInputStream newFileInputStream(File file) throws FileNotFoundException
    {
        return new FileInputStream(file);
    }

    @Override
    public FileInputStream openInputStream(Context c, String name) throws FileNotFoundException
    {
        // Context.openFileInput resolves the name inside the app's private files directory, so it
        // takes a bare file name rather than a path.
        return c.openFileInput(name);
    }

    @Override
    public FileOutputStream newFileOutputStream(String name) throws FileNotFoundException
    {
        return new FileOutputStream(name);
    }

    @Override
    public FileOutputStream newFileOutputStream(File name) throws FileNotFoundException
    {
        return new FileOutputStream(name);
    }

    @Override
    public FileOutputStream openOutputStream(Context c, String name, int mode) throws FileNotFoundException
    {
        // The mode flags go straight to Context.openFileOutput, which uses them to decide whether
        // an existing file is truncated or appended to.
        return c.openFileOutput(name, mode);
    }
    
    @Override
    public SharedPreferences getSharedPreferences(Context c, String name, int mode)
    {
        return c.getSharedPreferences(name, mode);
    }

    @Override
    public SharedPreferences getDefaultSharedPreferences(Context c)
    {        
        return PreferenceManager.getDefaultSharedPreferences(c);
    }
    
    @Override
    public String getSharedPreferencesRootPath(Context c)
    {
        // Builds the path from the parent of the files directory: a files directory of <data
        // dir>/files gives <data dir>/shared_prefs/, and the trailing slash lets callers append a
        // file name directly.
        return c.getFilesDir().getParent() + "/shared_prefs/";
    }


}
