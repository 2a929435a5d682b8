package si.valrinia.POS_local.data;

import androidx.core.content.FileProvider;

/**
 * Serves the backup archive to whichever application the shopkeeper chooses on the share sheet.
 */
public class BackupFileProvider extends FileProvider
{
}
