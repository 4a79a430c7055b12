/*
 * Asks the platform storage service for its volumes and wraps each usable location in a
 * StorageInfo labelled from string resources, for a caller to offer as download targets.
 */
package storage;

import android.content.Context;
import android.os.storage.StorageVolume;

import com.tellalio.vodbox.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.tellalio.libaxis.util.AxisUtil;

/**
 * The storages a download can go to: the internal (primary shared) storage first, then each
 * mounted removable volume.
 */
public class StorageManager {

    public static List<StorageInfo> getStorageList(Context context) {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        // Added before any volume is examined, so the list is never empty and index 0 is always
        // internal storage.
        list.add(new StorageInfo(context.getString(R.string.storage_internal), AxisUtil.getInternalStorage().getPath()));
        android.os.storage.StorageManager sm =
                (android.os.storage.StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : sm.getStorageVolumes()) {
            // A removable volume with no directory, such as one not mounted, is skipped because it
            // has no path to offer.
            if (volume.isRemovable() && volume.getDirectory() != null) {
                // Every removable volume gets the same label, so such entries differ only by path.
                list.add(new StorageInfo(context.getString(R.string.storage_external), volume.getDirectory().getPath()));
            }
        }
        return list;
    }
}
