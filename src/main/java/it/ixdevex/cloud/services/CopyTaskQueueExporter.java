/*
 * Saves a CopyTaskQueue to a private app file named after a user and a queue suffix, and restores
 * it from that file. The file holds a JSON array with one object per item, in group order. Saving
 * serializes each item with toJson and overwrites the file; restoring parses the file, appends
 * each rebuilt item to the target with add, and then deletes the file. Failures in either
 * direction are logged and swallowed, so callers get no signal. If a restore fails, the target
 * keeps any items added before the error.
 */
package it.ixdevex.cloud.services;

import android.content.Context;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.FileSystemFactory;
import it.ixdevex.cloud.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CopyTaskQueueExporter
{
    private String username;
    private Context context;


    public CopyTaskQueueExporter(String username, Context context)
    {
        this.username = username;
        this.context = context;
    }

    /**
     * toString(4) pretty-prints with a four-space indent. getBytes uses the platform default
     * charset, the same one that new String uses in restore. MODE_PRIVATE replaces any existing
     * file.
     */
    public void save(String suffix, CopyTaskQueue queue, FileSystemFactory fileSystemFactory)
    {
        try
        {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < queue.getGroupCount(); i++)
            {
                CopyTaskQueueItem item = queue.getGroup(i);
                JSONObject jsonObject = item.toJson(fileSystemFactory);
                jsonArray.put(jsonObject);
            }
            String jsonToSave = jsonArray.toString(4);
            byte[] jsonAsByteArray = jsonToSave.getBytes();
            ByteArrayInputStream in = new ByteArrayInputStream(jsonAsByteArray);
            FileOutputStream out = context.openFileOutput(fileName(suffix), Context.MODE_PRIVATE);
            IOUtils.copy(in, out);
        }
        catch (JSONException e)
        {
            CloudLog.d(this, "Error during save queue " + suffix, e);
        }
        catch (FileNotFoundException e)
        {
            CloudLog.d(this, "Error during save queue " + suffix, e);
        }
        catch (IOException e)
        {
            CloudLog.d(this, "Error during save queue " + suffix, e);
        }
    }


    /**
     * A missing file raises FileNotFoundException, which is an IOException, so a user with no
     * saved history only gets a log line and an unchanged target. The file is deleted only after
     * every item has parsed.
     */
    public void restore(String suffix, CopyTaskQueue target, FileSystemFactory fileSystemFactory)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(fileName(suffix));
            IOUtils.copy(in, out);
            String jsonToRestore = new String(out.toByteArray());
            JSONArray jsonArray = new JSONArray(jsonToRestore);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                CopyTaskQueueItem item = CopyTaskQueueItem.from(jsonObject, fileSystemFactory, context);
                target.add(item);
            }
            context.deleteFile(fileName(suffix));
        }
        catch (JSONException e)
        {
            CloudLog.d(this, "Error during restore queue " + suffix, e);
        }
        catch (IOException e)
        {
            CloudLog.d(this, "Error during restore queue " + suffix);
        }
    }

    /**
     * For example, username u1 with suffix stopped gives u1_stopped.json.
     */
    private String fileName(String queueName)
    {
        return username + "_" + queueName + ".json";
    }
}
