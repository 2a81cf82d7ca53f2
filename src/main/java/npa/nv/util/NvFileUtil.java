/*
 * Moves zip archives between the app's external files directory and remote endpoints through
 * Apache HttpClient. Downloads POST form fields, save the response body as a .zip file and pass it
 * to UnzipProcess, which extracts entries into NvUnzipFiles while isWithinDirectory rejects paths
 * that leave it; nvDownloadHttpEntity does the same for an entity already received.
 * readFilesFromFolder and deleteFilesFromFolder then select files by a path fragment.
 * CreateZipFilesFromFolder packs NvUploadFolder into one archive through checkFileType and
 * addZipFile, and uploadUsingMultipartEntity posts an archive. Each request uses a fresh client
 * from getNewHttpClient, shut down after that call.
 */
package npa.nv.util;

import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;

import tw.gov.prisalin.callservice.MyApplication;

public class NvFileUtil {

    private static final String TAG = "NV";
    private static final boolean D = false;

    /** 下載、解壓與上傳檔案共用的根目錄(本程式的外部檔案目錄) */
    private static String sdcard() {
        // getExternalFilesDir returns null when external storage is not available, which makes
        // this throw NullPointerException. The trailing slash lets callers append names directly.
        return MyApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    /**
     * Returns true only when the status is 2xx, the body is saved and the archive extracts without
     * a zip or I/O error; any exception yields false.
     */
    public static boolean nvDownloadJson(String fileName, String[][] params, String types) {
        boolean result = false;
        fileName += ".zip";

        try {
            // The policy applies to the calling thread and only logs disk and network access, so
            // running this on the main thread is reported in the log rather than stopped.
            StrictMode.ThreadPolicy.Builder policyBuilder = new StrictMode.ThreadPolicy.Builder();
            policyBuilder.detectDiskReads();
            policyBuilder.detectDiskWrites();
            policyBuilder.detectNetwork();
            policyBuilder.penaltyLog();
            StrictMode.setThreadPolicy(policyBuilder.build());

            File outputFile;
            // Each download overwrites a file of the same name.
            outputFile = new File(sdcard() + fileName);

            HttpClient client = getNewHttpClient();
            HttpPost request = new HttpPost(UtilityLib.nvDownloadJsonURL);

            request.setHeader("User-Agent", "Android");

            List<NameValuePair> postParams = new ArrayList<NameValuePair>();

            // The form body starts with kind=types, then adds one field per params row from
            // elements 0 and 1, so every row needs at least two entries. For example,
            // {{"id","A1"}} with types "X" sends kind=X&id=A1.
            postParams.add(new BasicNameValuePair("kind", types));

            for (int i = 0; i < params.length; i++) {
                String[] param = params[i];
                postParams.add(new BasicNameValuePair(param[0], param[1]));
            }

            request.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));

            HttpParams httpParameters = client.getParams();
            // These keys are HttpClient 4's connect and read timeouts in milliseconds, so each is
            // 30 seconds.
            int timeoutSocket = 30000;
            int timeoutConnection = 30000;
            httpParameters.setParameter("http.connection.timeout", timeoutConnection);
            httpParameters.setParameter("http.socket.timeout", timeoutSocket);

            try {
                HttpResponse response = client.execute(request);

                StatusLine statusLine = response.getStatusLine();

                // Any status outside 200–299, such as 304 or 500, returns false before a file is
                // written; the finally block still shuts down the connection manager.
                if (statusLine.getStatusCode() < HttpStatus.SC_OK || statusLine.getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    return false;
                }

                HttpEntity entity = response.getEntity();
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
                try {
                    entity.writeTo(bos);
                    bos.flush();
                } finally {
                    bos.close();
                }
            } finally {
                client.getConnectionManager().shutdown();
            }

            // Extraction reads the saved archive only after the file stream is closed and the
            // client is shut down.
            result = UnzipProcess(sdcard() + fileName);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Follows the same flow as nvDownloadJson but posts to nvCancelJsonURL; the returned archive
     * is saved under the same name pattern and extracted into NvUnzipFiles.
     */
    public static boolean nvCancelJson(String fileName, String[][] params, String types) {
        boolean result = false;
        fileName += ".zip";

        try {
            StrictMode.ThreadPolicy.Builder policyBuilder = new StrictMode.ThreadPolicy.Builder();
            policyBuilder.detectDiskReads();
            policyBuilder.detectDiskWrites();
            policyBuilder.detectNetwork();
            policyBuilder.penaltyLog();
            StrictMode.setThreadPolicy(policyBuilder.build());

            File outputFile;
            outputFile = new File(sdcard() + fileName);

            HttpClient client = getNewHttpClient();
            HttpPost request = new HttpPost(UtilityLib.nvCancelJsonURL);

            request.setHeader("User-Agent", "Android");

            List<NameValuePair> postParams = new ArrayList<NameValuePair>();

            postParams.add(new BasicNameValuePair("kind", types));

            for (int i = 0; i < params.length; i++) {
                String[] param = params[i];
                postParams.add(new BasicNameValuePair(param[0], param[1]));
            }

            request.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));

            HttpParams httpParameters = client.getParams();
            int timeoutSocket = 30000;
            int timeoutConnection = 30000;
            httpParameters.setParameter("http.connection.timeout", timeoutConnection);
            httpParameters.setParameter("http.socket.timeout", timeoutSocket);

            try {
                HttpResponse response = client.execute(request);

                StatusLine statusLine = response.getStatusLine();

                if (statusLine.getStatusCode() < HttpStatus.SC_OK || statusLine.getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    return false;
                }

                HttpEntity entity = response.getEntity();
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
                try {
                    entity.writeTo(bos);
                    bos.flush();
                } finally {
                    bos.close();
                }
            } finally {
                client.getConnectionManager().shutdown();
            }

            result = UnzipProcess(sdcard() + fileName);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Extracts into sdcard()/NvUnzipFiles, wherever the archive lies, and leaves the archive
     * itself in place. It returns true once every entry has been visited, even if some were
     * skipped, and false on a zip or I/O error; entries already written by then stay on disk.
     */
    private static boolean UnzipProcess(String fName) {
        File fileProcessing = new File(fName);

        String[] fSplit = fName.split("/");
        String strFilePath = "";
        boolean bResult = false;

        for (int i = 0; i < fSplit.length - 1; i++) {
            strFilePath += fSplit[i] + "/";
        }

        ZipFile zf = null;
        try {
            zf = new ZipFile(fileProcessing);

            for (Enumeration entries = zf.entries(); entries.hasMoreElements(); ) {
                // Get the entry name
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();

                // Each entry's stream is opened before the checks below and is closed on every
                // branch.
                BufferedInputStream is = new BufferedInputStream(zf.getInputStream(zipEntry));
                int currentByte;
                byte[] data = new byte[102222];

                String currentFile = strFilePath + zipEntry.getName();
                // Entry names are resolved against NvUnzipFiles, so an existing file with the same
                // relative path is overwritten.
                currentFile = sdcard() + "NvUnzipFiles/" + zipEntry.getName();

                File dest = new File(currentFile);
                File upDirectory = new File(sdcard() + "NvUnzipFiles");

                if (!upDirectory.exists()) {
                    upDirectory.mkdirs();
                }

                // An entry such as ../a.json resolves outside NvUnzipFiles; it is skipped silently
                // and does not change the result.
                if (!isWithinDirectory(upDirectory, dest)) {
                    is.close();
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    is.close();
                    dest.mkdirs();
                    continue;
                }

                // Parent folders are created because an archive may list a file before its
                // directory entry, or without one.
                dest.getParentFile().mkdirs();

                FileOutputStream fos = new FileOutputStream(dest);
                BufferedOutputStream dest2 = new BufferedOutputStream(fos, 102222);

                try {
                    // Copies in chunks of up to 102222 bytes until read returns -1.
                    while ((currentByte = is.read(data, 0, 102222)) != -1) {
                        dest2.write(data, 0, currentByte);
                    }

                    dest2.flush();
                } finally {
                    dest2.close();
                    is.close();
                }
            }

            bResult = true;
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bResult;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The appended
     * separator stops a sibling such as NvUnzipFiles2/a from matching, and means the directory
     * itself does not count as inside. Example: base /s/NvUnzipFiles and entry a/b.json give
     * /s/NvUnzipFiles/a/b.json, which starts with /s/NvUnzipFiles/ and passes.
     */
    private static boolean isWithinDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();

        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Concatenates the UTF-8 text of every regular file directly in the folder whose absolute path
     * contains strFileName, in the unsorted order listFiles gives; subfolders are not searched.
     * The match covers the whole path, so a fragment that also appears in the folder name selects
     * every file. A missing folder makes listFiles return null, so the result is an empty string;
     * a failure midway returns the text gathered so far.
     */
    public static String readFilesFromFolder(String strFolderName, String strFileName) {
        String fileText = "";

        try {
            File fList = new File(sdcard() + strFolderName);
            File[] fileList = fList.listFiles();

            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isFile()) {
                    String strPath = fileList[i].getAbsolutePath();

                    if (strPath.contains(strFileName)) {
                        FileReader file_reader = new FileReader(strPath);

                        InputStreamReader isr = null;
                        try {
                            isr = new InputStreamReader(new FileInputStream(fileList[i]), HTTP.UTF_8);

                            StringBuffer sb = new StringBuffer();

                            char[] b = new char[2048];

                            int n;

                            // Reads 2048 characters at a time; decoding through the reader keeps
                            // multibyte UTF-8 characters intact across chunk boundaries.
                            while ((n = isr.read(b)) != -1) {
                                sb.append(new String(b, 0, n));
                            }

                            fileText += sb.toString();
                        } finally {
                            file_reader.close();
                            if (isr != null) {
                                isr.close();
                            }
                        }
                    }
                } else {
                    fileList[i].isDirectory();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileText;
    }

    /**
     * Deletes the regular files directly in the folder whose absolute path contains strFileName,
     * matched as in readFilesFromFolder. The result appends --is Deleted to each path with no
     * separator between entries, e.g. /s/F/a.json--is Deleted/s/F/b.json--is Deleted, and lists a
     * file even if delete returned false. Any exception, including a missing folder, returns the
     * exception's text instead.
     */
    public static String deleteFilesFromFolder(String strFolderName, String strFileName) {
        String deletedPaths = "";

        try {
            File fList = new File(sdcard() + strFolderName);
            File[] fileList = fList.listFiles();

            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isFile()) {
                    String strPath = fileList[i].getAbsolutePath();

                    if (strPath.contains(strFileName)) {
                        fileList[i].delete();

                        deletedPaths += strPath + "--is Deleted";
                    }
                } else {
                    fileList[i].isDirectory();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            return e.toString();
        }

        return deletedPaths;
    }

    /**
     * Creates sdcard()/fName if needed and replaces fileName inside it with contents encoded as
     * UTF-8; errors are only printed.
     */
    public static void writeTxtFile(String fName, String fileName, String contents) {
        try {
            File folder = new File(sdcard() + fName);

            if (!folder.exists())
                folder.mkdirs();

            FileOutputStream fos = new FileOutputStream(new File(sdcard() + fName, fileName));

            fos.write(contents.getBytes(HTTP.UTF_8));
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Zips the contents of sdcard()/NvUploadFolder into sdcard()/NvUploadZip/NvUploadZip.zip,
     * replacing any earlier archive, whatever the three arguments hold. Top-level entries are
     * named by file name alone, without the NvUploadFolder prefix, and null is returned on every
     * path.
     */
    public static String CreateZipFilesFromFolder(String strFolderName, String strFullPath, String strZipName) {
        try {
            File _folder = new File(sdcard() + "NvUploadZip");

            if (!_folder.exists())
                _folder.mkdirs();

            File files = new File(sdcard() + "NvUploadFolder");

            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(sdcard() + "NvUploadZip", "NvUploadZip.zip")));

            // listFiles returns null when NvUploadFolder is missing, which ends in the catch
            // block.
            for (File file : files.listFiles()) {
                checkFileType(file, zos, file.getName());
            }

            zos.finish();
            zos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure deletes the partly written archive, so an incomplete NvUploadZip.zip is
            // not left behind.
            new File(sdcard() + "NvUploadZip", "NvUploadZip.zip").delete();
        }

        return null;
    }

    /**
     * Walks directories depth first, extending destPath with / and each child's name, so
     * NvUploadFolder/sub/a.txt becomes entry sub/a.txt. Empty directories add no entry, and errors
     * are rethrown so the caller can delete the archive.
     */
    private static void checkFileType(File activeFiles, ZipOutputStream zos, String destPath) throws Exception {
        try {
            if (activeFiles.isDirectory()) {
                for (File tempFile : activeFiles.listFiles()) {
                    checkFileType(tempFile, zos, destPath + "/" + tempFile.getName());
                }
            } else {
                addZipFile(activeFiles, zos, destPath);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Sizes the buffer to the whole file, so the file is held in memory and usually written in a
     * single read.
     */
    private static void addZipFile(File activeFile, ZipOutputStream zos, String destFileName) throws Exception {
        try {
            // at least one byte, so reading an empty file reaches end of stream
            byte[] buffer = new byte[(int) Math.max(activeFile.length(), 1)];

            FileInputStream fis = new FileInputStream(activeFile);

            // putNextEntry closes the previous entry, and finish in the caller closes the last
            // one.
            zos.putNextEntry(new ZipEntry(destFileName));

            int len;

            while ((len = fis.read(buffer)) != -1) {
                zos.write(buffer, 0, len);
            }

            fis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Posts the file at sdcard()/strFolderName/strZipName to nvDownUploadJsonURL as a multipart
     * part named file; if the file does not exist, the request is sent with no parts. Returns the
     * response body as an HttpEntity for any status code, or null on any exception.
     */
    public static Object uploadUsingMultipartEntity(String strFolderName, String strZipName) {
        Object _entity;

        try {
            String strUrl = sdcard() + strFolderName + "/" + strZipName;

            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            File f = new File(strUrl);

            if (f.exists()) {
                multipartEntity.addPart("file", new FileBody(f));
            }

            HttpPost post = new HttpPost(UtilityLib.nvDownUploadJsonURL);

            post.setEntity(multipartEntity);

            HttpClient client = getNewHttpClient();
            BasicHttpContext localContext = new BasicHttpContext();

            HttpParams httpParameters = client.getParams();
            int timeoutSocket = 30000;
            int timeoutConnection = 30000;
            httpParameters.setParameter("http.connection.timeout", timeoutConnection);
            httpParameters.setParameter("http.socket.timeout", timeoutSocket);

            try {
                HttpResponse response = client.execute(post, localContext);
                // BufferedHttpEntity reads the whole body into memory, which keeps it readable
                // after the finally block shuts down the connection manager.
                _entity = new BufferedHttpEntity(response.getEntity());
            } finally {
                client.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();

            _entity = null;
        }

        return _entity;
    }

    /**
     * Saves an entity already received as sdcard()/fileName.zip and extracts it as nvDownloadJson
     * does, without a network request. Returns true only when both steps succeed.
     */
    public static boolean nvDownloadHttpEntity(HttpEntity _entity, String fileName) {
        boolean result = false;
        fileName += ".zip";

        try {
            StrictMode.ThreadPolicy.Builder policyBuilder = new StrictMode.ThreadPolicy.Builder();
            policyBuilder.detectDiskReads();
            policyBuilder.detectDiskWrites();
            policyBuilder.detectNetwork();
            policyBuilder.penaltyLog();
            StrictMode.setThreadPolicy(policyBuilder.build());

            File outputFile;
            outputFile = new File(sdcard() + fileName);

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));

            try {
                _entity.writeTo(bos);
                bos.flush();
            } finally {
                bos.close();
            }

            result = UnzipProcess(sdcard() + fileName);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds an HTTP/1.1 client with UTF-8 content charset and a thread-safe connection manager,
     * registering plain sockets for http on port 80 and NvSSLSocketFactory for https on 443. The
     * key store has the default type and is loaded with null, so it starts empty. If any step
     * throws, a DefaultHttpClient with library defaults, without NvSSLSocketFactory, is returned
     * instead.
     */
    public static HttpClient getNewHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            NvSSLSocketFactory sf = new NvSSLSocketFactory(trustStore);

            HttpParams params = new BasicHttpParams();

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(cm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }
}
