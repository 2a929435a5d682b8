package si.valrinia.POS_local.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.touchscreen_sifrant.OwnTouchscreenLayout;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantSync;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.data.sqlite.Meta;

/**
 * Uploads and downloads the live SQLite database, chunked to survive large
 * databases, with a SHA-256 manifest for integrity verification.
 *
 * The database is snapshotted (with `VACUUM INTO` on API 30+, otherwise a
 * checkpointed copy of pos.db) and gzipped before upload.
 */
public class DataBackup
{
	//Globals
	Context ctx;
	IDataAccessor accessor;
	/**
	 * Each part carries up to 512 KB of gzip bytes. After Base64 that is 699052 characters (174763
	 * groups of 4).
	 */
	private static final int CHUNK_SIZE = 512 * 1024; // 512KB per chunk
	/**
	 * This counts attempts, not retries after the first. Waits of 1 s, then 2 s, fall between
	 * them.
	 */
	private static final int MAX_UPLOAD_RETRIES = 3;

	public DataBackup(Context context, IDataAccessor accessor)
	{
		this.accessor = accessor;
		this.ctx = context;
	}

	/**
	 * Uploads in order: database parts, manifest, furs, settings, then optional sidecars. If it
	 * fails before settings are uploaded, the gzipped snapshot is kept under files/backup.
	 */
	public void Backup() throws Exception
	{
		File snapshot = new File(ctx.getCacheDir(), "pos_snapshot.db");
		File gzipSnapshot = new File(ctx.getCacheDir(), "pos_snapshot.db.gz");
		// Leftovers from an earlier run are removed, because VACUUM INTO refuses a target that
		// exists and is not empty.
		if(snapshot.exists())
			snapshot.delete();
		if(gzipSnapshot.exists())
			gzipSnapshot.delete();

		boolean uploaded = false;
		try
		{
			Meta.stamp(ctx);

			SQLiteDatabase db = Database.get(ctx).writable();
			if(Build.VERSION.SDK_INT >= 30)
			{
				// VACUUM INTO (API 30+) writes a self-contained copy.
				java.lang.String vacuum = "VACUUM INTO '" + snapshot.getAbsolutePath() + "'";
				db.execSQL(vacuum);
			}
			else
			{
				// VACUUM INTO needs API 30. On older devices fold the WAL into
				// the main file first, then close the database and copy the file.
				Cursor checkpoint = db.rawQuery("PRAGMA wal_checkpoint(FULL);", null);
				if(checkpoint != null)
					checkpoint.close();

				// The shared handle is closed so the file copied next is settled after the
				// checkpoint.
				Database.get(ctx).close();
				copyFile(ctx.getDatabasePath("pos.db"), snapshot);
			}

			// A damaged snapshot throws here, before anything is compressed or uploaded.
			DatabaseFile.verifyIntegrity(snapshot);

			compressFile(snapshot, gzipSnapshot);
			File fileToUpload = gzipSnapshot;

			//Generate base filename from date
			Date now = new Date();
			// Either "" or the device id plus "_". It prefixes the backup name and every sidecar
			// name.
			java.lang.String deviceCode = "";
			try
			{
				deviceCode = GPersistentFursData.Get("backup").getElectronicDeviceId();
				if(deviceCode != null && !deviceCode.isEmpty())
					deviceCode += "_";
				else
					deviceCode = "";
			}
			catch(Exception e)
			{
				deviceCode = "";
			}
			// Example: device id "X1" gives "X1_" plus eight date digits. A second backup on the
			// same day overwrites the first one's parts and manifest.
			java.lang.String baseName = deviceCode + new SimpleDateFormat("yyyyMMdd").format(now);

			// Store backups under the configured sub-folder (empty = account root).
			java.lang.String prefix = BackupFolder.uploadPrefix();

			List<java.lang.String> checksums = new ArrayList<>();
			int partNum = 0;

			//Read and upload in chunks
			try(FileInputStream fis = new FileInputStream(fileToUpload))
			{
				byte[] buf = new byte[CHUNK_SIZE];
				int length;
				// Parts need not be full; restore only concatenates them in part-number order.
				while((length = fis.read(buf)) != -1)
				{
					// A full chunk reuses buf itself. It must therefore be encoded and hashed
					// before the next read overwrites buf.
					byte[] chunk = length < buf.length ? Arrays.copyOf(buf, length) : buf;
					java.lang.String base64Chunk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
							? Base64.getEncoder().encodeToString(chunk)
							: android.util.Base64.encodeToString(chunk, android.util.Base64.NO_WRAP);

					// Example: prefix "" and base "X1_12345678" give "X1_12345678part0.bak".
					java.lang.String fileName = prefix + baseName + "part" + partNum + ".bak";
					uploadWithRetry(fileName, base64Chunk);

					// The first time we write in the chosen folder, read the part
					// back to check that it landed there; if not, fall back to the
					// account root.
					if(partNum == 0 && !prefix.isEmpty() && !BackupFolder.established())
					{
						Boolean seen = readsBack(fileName, base64Chunk);
						if(Boolean.TRUE.equals(seen))
						{
							BackupFolder.record(true);
						}
						else if(Boolean.FALSE.equals(seen))
						{
							BackupFolder.record(false);
							uploadWithRetry(baseName + "part" + partNum + ".bak", base64Chunk);
							prefix = "";
						}
						// null = could not verify: the folder stays undecided
					}

					// The hash covers the raw gzip bytes, not the Base64 text, matching what
					// restore hashes after decoding.
					checksums.add(sha256Hex(chunk));
					partNum++;
				}
			}

			//Upload manifest
			Map<java.lang.String, Object> manifest = new LinkedHashMap<>();
			// Restore reads only "parts" and "checksums"; totalSize is the gzipped length.
			manifest.put("parts", partNum);
			manifest.put("checksums", checksums);
			manifest.put("totalSize", fileToUpload.length());
			manifest.put("compressed", true);
			accessor.UploadWithOverwrite(prefix + baseName + "_manifest.json", GsonProvider.get().toJson(manifest));

			//Upload furs (only if user has data)
			java.lang.String fursJson = GPersistentString.Get("PREF_FURS_DATA");
			if(!fursJson.isEmpty())
			{
				// Sidecars carry no date and no folder prefix, so each device keeps one copy in
				// the account root, replaced on every backup.
				accessor.UploadWithOverwrite(deviceCode + "furs.json", fursJson);
			}

			//Upload settings
			Map<java.lang.String, java.lang.String> settings = new LinkedHashMap<>();
			settings.put("header", GPersistentString.Get("persistInvoiceHeaderContent"));
			settings.put("footer", GPersistentString.Get("persistInvoiceFooterContent"));
			settings.put("INTEGRACIJA_ELLYPOS", GPersistentString.Get("INTEGRACIJA_ELLYPOS"));
			settings.put("ELLYPOS_URL", GPersistentString.Get("ELLYPOS_URL"));
			settings.put("TERMINAL_ID", GPersistentString.Get("TERMINAL_ID"));
			settings.put("ECR_ID", GPersistentString.Get("ECR_ID"));
			settings.put("ECR_SECRET", GPersistentString.Get("ECR_SECRET"));
			settings.put("TIMEOUT", GPersistentString.Get("TIMEOUT"));
			settings.put("ELLYPOS_NACIN_PLACILA", GPersistentString.Get("ELLYPOS_NACIN_PLACILA"));
			settings.put("printer", GPersistentString.Get("printer"));
			settings.put("printer_name", GPersistentString.Get("printer_name"));
			settings.put("PREF_TOUCHSCREEN_OWN_LAYOUT", OwnTouchscreenLayout.stored());
			accessor.UploadWithOverwrite(deviceCode + "settings.json", GsonProvider.get().toJson(settings));

			// Set after the settings upload. A later failure still throws, but no local copy of
			// the snapshot is kept.
			uploaded = true;

			//Upload table names (only if user has data)
			java.lang.String tableNamesVal = GPersistentString.Get("TABLE_IDX_TO_TABLE_NAME2");
			if(!tableNamesVal.isEmpty())
			{
				accessor.UploadWithOverwrite(deviceCode + "table_names.json", tableNamesVal);
			}

			//Upload seznam_komentarjev (only if user has data)
			java.lang.String commentsVal = GPersistentString.Get("PRESET_COMMENTS_LIST");
			if(!commentsVal.isEmpty())
			{
				accessor.UploadWithOverwrite(deviceCode + "seznam_komentarjev.json", commentsVal);
			}

			// The shared touchscreen layout; a device with its own touchscreen
			// layout does not upload it.
			java.lang.String touchscreenSyncJson = TouchscreenSifrantStore.storedJson();
			if(!touchscreenSyncJson.isEmpty() && !OwnTouchscreenLayout.isOn())
				accessor.UploadWithOverwrite("touchscreen_sifrant.json", touchscreenSyncJson);
		}
		finally
		{
			if(snapshot.exists())
				snapshot.delete();

			// Keep the compressed snapshot in internal storage when the upload
			// did not get through.
			if(!uploaded && gzipSnapshot.exists())
			{
				try
				{
					File dir = new File(ctx.getFilesDir(), "backup");
					if(!dir.exists()) dir.mkdirs();

					// A failed local copy is swallowed so the exception from the upload still
					// propagates. An earlier kept copy of the same name is overwritten.
					copyFile(gzipSnapshot, new File(dir, gzipSnapshot.getName()));
				}
				catch(Exception ignored) {}
			}

			if(uploaded && gzipSnapshot.exists())
				gzipSnapshot.delete();
		}
	}

	/**
	 * backupName is the base name as listed, optionally with a folder, and without "part" or an
	 * extension.
	 */
	public void Restore(java.lang.String backupName) throws Exception
	{
		File tempGz = null;

		List<java.lang.String> files = BackupFolder.list(accessor, BackupFolder.of(backupName));
		// With a sub-folder, the sidecar files are looked up in the whole account.
		List<java.lang.String> all = BackupFolder.of(backupName).isEmpty()
				? files
				: BackupFolder.list(accessor, "");

		List<java.lang.String> parts = new ArrayList<>();
		for(java.lang.String file : files)
		{
			// Any .bak whose name starts with backupName counts as a part.
			if(file.startsWith(backupName) && file.endsWith(".bak"))
				parts.add(file);
		}

		//Sort by part number (robust compare)
		Collections.sort(parts, new Comparator<java.lang.String>() {
			public int compare(java.lang.String a, java.lang.String b) {
				int na = partIndexOf(a);
				int nb = partIndexOf(b);
				// Names without a part number sort as -1, ahead of numbered parts. Equal numbers
				// fall back to name order.
				if(na != nb) return Integer.compare(na, nb);
				return a.compareTo(b);
			}
		});

		boolean hasManifest = false;
		for(java.lang.String file : files)
		{
			if(file.equals(backupName + "_manifest.json"))
			{
				hasManifest = true;
				break;
			}
		}

		//Determine destination path
		java.lang.String destPath = ctx.getDatabasePath("pos.db").getAbsolutePath();
		// The backup is put together and checked here before it replaces pos.db.
		File staged = new File(ctx.getCacheDir(), "restore_staged.db");

		// Open handles and WAL files must not outlive the content being
		// written underneath them.
		DatabaseFile.releaseForOverwrite(ctx);

		try
		{
			if(hasManifest)
			{
				java.lang.String manifestJson = accessor.DownloadFile(backupName + "_manifest.json");
				Type mapType = new TypeToken<Map<java.lang.String, Object>>(){}.getType();
				Map<java.lang.String, Object> manifest = GsonProvider.get().fromJson(manifestJson, mapType);

				List<java.lang.String> checksums = (List<java.lang.String>)manifest.get("checksums");
				// Gson reads JSON numbers as Double, hence the Number check. Without a count, the
				// parts found are used.
				int partCount = (manifest.get("parts") instanceof Number) ? ((Number)manifest.get("parts")).intValue() : parts.size();

				// A manifest lists how many parts exist, so a missing one is
				// detectable: silently skipping it would restore garbage.
				Map<Integer, java.lang.String> byIndex = new HashMap<>();
				for(java.lang.String part : parts)
					byIndex.put(partIndexOf(part), part);

				List<java.lang.String> expected = new ArrayList<>();
				// Parts numbered at or above partCount are ignored.
				for(int i = 0; i < partCount; i++)
				{
					java.lang.String part = byIndex.get(i);
					if(part == null)
						throw new Exception("Backup is incomplete: manifest lists " + partCount + " parts but part " + i + " is missing");

					expected.add(part);
				}

				tempGz = new File(ctx.getCacheDir(), "restore_temp.db.gz");
				if(tempGz.exists())
					tempGz.delete();

				//Download, base64-decode, and verify each part against its checksum
				try(FileOutputStream fos = new FileOutputStream(tempGz))
				{
					for(int partNo = 0; partNo < expected.size(); partNo++)
					{
						java.lang.String partFile = expected.get(partNo);
						java.lang.String fileContent = accessor.DownloadFile(partFile);
						byte[] decoded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
								? Base64.getDecoder().decode(fileContent)
								: android.util.Base64.decode(fileContent, 0);

						// A part that does not match its checksum must not be
						// written: it would silently corrupt the restored database.
						if(checksums != null && partNo < checksums.size())
						{
							java.lang.String actual = sha256Hex(decoded);
							if(!actual.equals(checksums.get(partNo)))
								throw new Exception("Checksum mismatch on " + partFile + " (part " + partNo + "): expected " + checksums.get(partNo) + ", got " + actual);
						}

						fos.write(decoded);
					}
				}

				decompressFile(tempGz, staged);
			}
			else
			{
				//Old backup without manifest: parts are raw (not gzipped), decode directly
				StringBuilder base64 = new StringBuilder();
				for(java.lang.String part : parts)
				{
					java.lang.String content = accessor.DownloadFile(part);
					base64.append(content);
				}

				base64ToFile(base64.toString(), staged.getAbsolutePath());
			}

			// Refuse a file that is not a database or was written by a newer build.
			DatabaseFile.verifyIntegrity(staged);
			DatabaseFile.verifySchema(staged);
			// Copied over pos.db only now; the handles and WAL files were released above.
			copyFile(staged, new File(destPath));

			//Restore furs (if exists, download and store in GPersistentString)
			java.lang.String plain = BackupFolder.bare(backupName);
			// Strips a trailing eight-digit date: "X1_12345678" becomes "X1_", the device-level
			// sidecar prefix.
			java.lang.String base = plain.replaceAll("\\d{8}$", "");
			List<java.lang.String> sidecarScope = all;

			// The device-level name is preferred, then the older per-backup name
			// "<backup>_furs.json".
			java.lang.String fursFile = findFile(sidecarScope, base + "furs.json", plain + "_furs.json");
			if(fursFile != null)
			{
				java.lang.String fursContent = accessor.DownloadFile(fursFile);
				// Stored under a separate key; PREF_FURS_DATA itself is left as it is.
				GPersistentString.Set("PREF_FURS_DATA_RESTORED", fursContent);
			}

			//Restore settings (if exists, download and apply to preferences)
			java.lang.String settingsFile = findFile(sidecarScope, base + "settings.json", plain + "_settings.json");
			if(settingsFile != null)
			{
				java.lang.String settingsJson = accessor.DownloadFile(settingsFile);
				Type mapType = new TypeToken<Map<java.lang.String, java.lang.String>>(){}.getType();
				Map<java.lang.String, java.lang.String> settings = GsonProvider.get().fromJson(settingsJson, mapType);

				if(settings != null)
				{
					// Only keys present in the file are applied; absent ones keep the device's
					// current value.
					if(settings.containsKey("header"))
						GPersistentString.Set("persistInvoiceHeaderContent", settings.get("header"));
					if(settings.containsKey("footer"))
						GPersistentString.Set("persistInvoiceFooterContent", settings.get("footer"));
					if(settings.containsKey("INTEGRACIJA_ELLYPOS"))
						GPersistentString.Set("INTEGRACIJA_ELLYPOS", settings.get("INTEGRACIJA_ELLYPOS"));
					if(settings.containsKey("ELLYPOS_URL"))
						GPersistentString.Set("ELLYPOS_URL", settings.get("ELLYPOS_URL"));
					if(settings.containsKey("TERMINAL_ID"))
						GPersistentString.Set("TERMINAL_ID", settings.get("TERMINAL_ID"));
					if(settings.containsKey("ECR_ID"))
						GPersistentString.Set("ECR_ID", settings.get("ECR_ID"));
					if(settings.containsKey("ECR_SECRET"))
						GPersistentString.Set("ECR_SECRET", settings.get("ECR_SECRET"));
					if(settings.containsKey("TIMEOUT"))
						GPersistentString.Set("TIMEOUT", settings.get("TIMEOUT"));
					if(settings.containsKey("ELLYPOS_NACIN_PLACILA"))
						GPersistentString.Set("ELLYPOS_NACIN_PLACILA", settings.get("ELLYPOS_NACIN_PLACILA"));
					if(settings.containsKey("printer"))
						GPersistentString.Set("printer", settings.get("printer"));
					if(settings.containsKey("printer_name"))
						GPersistentString.Set("printer_name", settings.get("printer_name"));
					if(settings.containsKey("PREF_TOUCHSCREEN_OWN_LAYOUT"))
						OwnTouchscreenLayout.restore(settings.get("PREF_TOUCHSCREEN_OWN_LAYOUT"));
				}
			}

			//Restore table names (only if present)
			java.lang.String tableNamesFile = findFile(sidecarScope, base + "table_names.json", plain + "_table_names.json");
			if(tableNamesFile != null)
			{
				java.lang.String tableNamesJson = accessor.DownloadFile(tableNamesFile);
				if(tableNamesJson != null && !tableNamesJson.isEmpty())
					GPersistentString.Set("TABLE_IDX_TO_TABLE_NAME2", tableNamesJson);
			}

			//Restore seznam_komentarjev (only if present)
			java.lang.String commentsFile = findFile(sidecarScope, base + "seznam_komentarjev.json", plain + "_seznam_komentarjev.json");
			if(commentsFile != null)
			{
				java.lang.String commentsJson = accessor.DownloadFile(commentsFile);
				if(commentsJson != null && !commentsJson.isEmpty())
					GPersistentString.Set("PRESET_COMMENTS_LIST", commentsJson);
			}

			// Adopt the shared touchscreen layout unless this device keeps its own.
			if(!OwnTouchscreenLayout.isOn())
			{
				// This comes from the server's current layout, not from the backup. It is saved
				// only when it was read.
				TouchscreenSifrantSync.ServerLayout onServer = TouchscreenSifrantSync.fetch(accessor);
				if(onServer.wasRead())
					TouchscreenSifrantStore.save(onServer.layout);
			}
		}
		finally
		{
			if(tempGz != null && tempGz.exists())
				tempGz.delete();
			staged.delete();
		}
	}

	// ========== HELPERS ==========

	private static java.lang.String findFile(List<java.lang.String> files, java.lang.String bakName, java.lang.String baseName)
	{
		for(java.lang.String f : files)
		{
			if(f.equals(bakName)) return f;
		}
		for(java.lang.String f : files)
		{
			if(f.equals(baseName)) return f;
		}
		return null;
	}

	// Number after a file's last "part" marker; -1 when it has none.
	private static int partIndexOf(java.lang.String file)
	{
		// The last "part" is used, so a device id containing "part" does not matter.
		// "X_12345678part12.bak" gives 12; digits that overflow int give -1.
		int marker = file.lastIndexOf("part");
		if(marker < 0) return -1;

		int start = marker + "part".length();
		int end = start;
		while(end < file.length() && Character.isDigit(file.charAt(end)))
			end++;

		if(end == start) return -1;

		try
		{
			return Integer.parseInt(file.substring(start, end));
		}
		catch(NumberFormatException e)
		{
			return -1;
		}
	}

	// Reads the first chunk back from the folder: true when it landed there,
	// false when it did not, null on an I/O error, so the caller keeps deciding.
	private Boolean readsBack(java.lang.String planted, java.lang.String content)
	{
		try
		{
			java.lang.String back = accessor.DownloadFile(planted);
			if(back == null || back.isEmpty()) return Boolean.FALSE;

			// Only the first 64 Base64 characters are compared.
			java.lang.String head = content.substring(0, Math.min(64, content.length()));
			return back.startsWith(head);
		}
		catch(java.io.IOException e)
		{
			return null;
		}
		catch(Exception e)
		{
			return Boolean.FALSE;
		}
	}

	private void uploadWithRetry(java.lang.String fileName, java.lang.String content) throws Exception
	{
		java.lang.Exception lastError = null;
		for(int attempt = 0; attempt < MAX_UPLOAD_RETRIES; attempt++)
		{
			try
			{
				accessor.UploadWithOverwrite(fileName, content);
				return;
			}
			catch(java.lang.Exception e)
			{
				lastError = e;
				// There is no sleep after the final attempt, so at most 3 s are spent waiting.
				if(attempt < MAX_UPLOAD_RETRIES - 1)
					Thread.sleep(1000 * (attempt + 1));
			}
		}
		throw new Exception("Upload failed after " + MAX_UPLOAD_RETRIES + " retries: " + fileName, lastError);
	}

	private void compressFile(File input, File output) throws IOException
	{
		try(FileInputStream fis = new FileInputStream(input);
		    GZIPOutputStream gzos = new GZIPOutputStream(new FileOutputStream(output)))
		{
			byte[] buf = new byte[8192];
			int len;
			while((len = fis.read(buf)) > 0)
				gzos.write(buf, 0, len);
		}
	}

	private void decompressFile(File input, File output) throws IOException
	{
		try(GZIPInputStream gzis = new GZIPInputStream(new FileInputStream(input));
		    FileOutputStream fos = new FileOutputStream(output))
		{
			byte[] buf = new byte[8192];
			int len;
			while((len = gzis.read(buf)) > 0)
				fos.write(buf, 0, len);
		}
	}

	private java.lang.String sha256Hex(byte[] data) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] hash = md.digest(data);
		StringBuilder hex = new StringBuilder();
		// 64 lowercase hex characters, the form stored in the manifest.
		for(byte b : hash)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private void base64ToFile(java.lang.String base64Content, java.lang.String outputPath) throws IOException
	{
		byte[] decoded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? Base64.getDecoder().decode(base64Content)
				: android.util.Base64.decode(base64Content, 0);
		try(FileOutputStream fos = new FileOutputStream(outputPath))
		{
			fos.write(decoded);
		}
	}

	private void copyFile(File source, File dest) throws IOException
	{
		try(FileInputStream fis = new FileInputStream(source);
		    FileOutputStream fos = new FileOutputStream(dest))
		{
			byte[] buf = new byte[8192];
			int len;
			while((len = fis.read(buf)) > 0)
				fos.write(buf, 0, len);
		}
	}
}
