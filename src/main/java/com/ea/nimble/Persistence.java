/*
 * Holds a component's values in a HashMap that is read whole from its file by Java serialization
 * on construction and written back whole by synchronize. getValue and setValue touch only memory,
 * so changes live only in memory until synchronize runs.
 */
package com.ea.nimble;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A Nimble component's key/value store. Values live in memory until synchronize writes them to
 * the component's file, where a later PersistenceService call reads them back.
 */
public class Persistence
{
    public enum Storage
    {
        DOCUMENT, CACHE, TEMP
    }

    private final File mFile;
    private HashMap<String, Serializable> mContent = new HashMap<String, Serializable>();

    @SuppressWarnings("unchecked")
    Persistence(File file)
    {
        mFile = file;
        // A missing or unreadable file leaves the map empty, so the store starts fresh and the
        // next synchronize overwrites the file.
        if (mFile.exists())
        {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mFile)))
            {
                mContent = (HashMap<String, Serializable>) in.readObject();
            }
            catch (IOException | ClassNotFoundException e)
            {
                Log.Helper.LOGE(this, "Cannot read " + mFile + ": " + e);
            }
        }
    }

    public Serializable getValue(String key)
    {
        return mContent.get(key);
    }

    public void setValue(String key, Serializable value)
    {
        mContent.put(key, value);
    }

    public void synchronize()
    {
        // The whole map is rewritten each time, not only the keys that changed.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mFile)))
        {
            out.writeObject(mContent);
        }
        catch (IOException e)
        {
            Log.Helper.LOGE(this, "Cannot write " + mFile + ": " + e);
        }
    }
}
