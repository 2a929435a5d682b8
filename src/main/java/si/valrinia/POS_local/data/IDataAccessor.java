/*
 * Names the operations on a remote file store; DataBackup writes backup parts, manifest and
 * sidecar files through UploadWithOverwrite and reads them back with DownloadFile.
 */
package si.valrinia.POS_local.data;

import java.util.ArrayList;

//All cloud providers return the raw File JSON/text
//On error they should throw.
public interface IDataAccessor 
{
	/**
	 * Backups taken on the same day reuse one device-and-date base name, so each run writes over
	 * that day's part names.
	 */
	public void UploadWithOverwrite(String filename, String filedata) throws Exception;
	public void UploadWithoutOverwrite(String filename, String filedata) throws Exception;
	public void UploadWithoutOverwriteHrvoslog(String filename, String filedata) throws Exception;
	public void CreateFolder(String foldername) throws Exception;
	public void AppendTextToFile(String filename, String append) throws Exception;
	public void Delete(String filename) throws Exception;
	public String DownloadFile(String filename) throws Exception;
	public String DownloadTouchscreen(String filename) throws Exception;
	public String DownloadBase64(String filename) throws Exception;
	public ArrayList<String> Search (String namecontains, String extension) throws Exception;
}
