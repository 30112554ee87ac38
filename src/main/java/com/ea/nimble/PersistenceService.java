package com.ea.nimble;

import android.content.Context;

import java.io.File;

/**
 * Hands out each component's Persistence, kept in the running application's storage: the files
 * folder for DOCUMENT, the cache folder for CACHE and TEMP.
 */
public class PersistenceService
{
    public static Persistence getPersistenceForNimbleComponent(String componentId, Persistence.Storage storage)
    {
        Context context = ApplicationEnvironment.getApplicationContext();
        File folder = (storage == Persistence.Storage.DOCUMENT) ? context.getFilesDir() : context.getCacheDir();
        return new Persistence(new File(folder, componentId + "." + storage.name().toLowerCase() + ".dat"));
    }
}
