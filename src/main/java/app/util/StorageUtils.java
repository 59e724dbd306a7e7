/*
 * Static helpers for an app that keeps its files in one app folder: from Android 11 (R) on, inside
 * a document tree whose Uri is saved in AppPrefs, and below R directly under external storage.
 * getAppRootFile resolves that folder, using ensureAppDirectory to create the subfolder, and
 * createOutputUri, getThumbnailDir, getFileUri and resolveDocumentFile build on it. File contents
 * are XOR-coded with the one-byte XOR_KEY by the copy methods, XorFileOutputStream, XorInputStream
 * and saveEncryptedJpeg; applying the key a second time restores the bytes. Other helpers build
 * the ongoing status notification, map content and document Uris to file paths, and format sizes
 * and durations.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;

import androidx.core.app.NotificationCompat;

import com.lanlera.easyapplocker.AppWatcher;
import com.lanlera.easyapplocker.MainService;
import com.lanlera.easyapplocker.MyAccessibilityService;
import com.lanlera.easyapplocker.MyLockActivity;
import com.lanlera.easyapplocker.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.text.DecimalFormat;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.api.AppPrefs;
import androidx.documentfile.provider.DocumentFile;

public class StorageUtils {
    /**
     * Name of the app folder: below R it has a leading dot, so it is a hidden folder under
     * external storage; from R on it is the folder created inside the picked tree. getAppRootFile
     * also accepts a picked tree named ".ealv" as the app folder itself.
     */
    public static final String appDirName = Build.VERSION.SDK_INT<Build.VERSION_CODES.R? ".ealv": "ealv";


    /** True for a document tree Uri, the kind the folder picker returns. */
    public static boolean isValidTreeUri(Uri uri) {
        return uri != null && android.provider.DocumentsContract.isTreeUri(uri);
    }

    /**
     * Tests writability by creating a real "tmp" text file and deleting it again. Returns false
     * when the entry is missing, is not a directory, or the provider refuses to create the file.
     */
    public static boolean canWriteToDirectory(DocumentFile directory)
    {
        if(directory.exists() && directory.isDirectory()) {
            DocumentFile file = directory.createFile("text/plain", "tmp");
            boolean ok = file != null && file.exists();
            if(ok)file.delete();
            return ok;
        }else{

            return false;
        }
    }


    public static boolean ensureAppDirectory(Context context)
    {
        // The empty default means no tree has been picked yet, so the method falls through to
        // false.
        String dir =AppPrefs.getInstance(context).getBackupFolderUri("");
        if(!TextUtils.isEmpty(dir) ){
            DocumentFile path = DocumentFile.fromTreeUri(context, Uri.parse(dir));
            boolean valid = path != null && path.exists() && path.canWrite();
            // Requires the tree to exist and be writable; a tree the user later revoked or removed
            // fails here.
            if (valid) {
                //make sure the app directory exists:
                if (!path.getName().equals(appDirName)) {
                    // When the picked tree is not itself the app folder, the subfolder is looked
                    // up and created if absent. True is returned once the tree is writable,
                    // whether or not the subfolder existed before.
                    DocumentFile subDir = path.findFile(appDirName);
                    if (subDir != null) {
                        return true;
                    } else {
                        //not exists
                        subDir = path.createDirectory(appDirName);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the quick-lock preference is on and usage-stats permission has been granted.
     * buildStatusNotification uses this as one of two ways the lock can work.
     */
    public static boolean isQuickLockReady(Context context)
    {
        if(AppPrefs.getInstance(context).isQuickLock()){
            if(!AppWatcher.hasUsageStatsPermission(context)){
                return false;
            }
            return true;
        }
        return false;
    }

    private static String uriStringToPath(Context context, String uriString)
    {
        if(TextUtils.isEmpty(uriString))return null;
        if(uriString.startsWith("/"))return uriString;
        String scheme = Uri.parse(uriString).getScheme();
        if(SCHEME_FILE.equalsIgnoreCase(scheme))
            return Uri.parse(uriString).getPath();
        else if(DocumentsContract.isDocumentUri(context, Uri.parse(uriString)))
            return getPathFromTreeUri(Uri.parse(uriString));
        else
            return null;

    }


    /**
     * Maps the document id of the uri (like primary:dir/name) onto the external storage directory.
     * @param uri
     * @return
     */
    private static String getPathFromTreeUri(Uri uri) {
        String docId = DocumentsContract.getDocumentId(uri);
        // A document id has the form volume:relative path. For example, "primary:ealv/x.ealv"
        // splits into ["primary", "ealv/x.ealv"] and becomes the external storage directory +
        // "/ealv/x.ealv". Only the part after the first colon is kept.
        String[] split = docId.split(":");
        if("primary".equalsIgnoreCase(split[0])){
            if(split.length>1){
                return Environment.getExternalStorageDirectory()+"/"+split[1];
            }
            return Environment.getExternalStorageDirectory().getPath();
        }
        // The volume id is only compared and never used, so both branches build the same path. An
        // id such as "1234-ABCD:dir" also maps under the primary external storage directory.
        if(split.length>1){
            return Environment.getExternalStorageDirectory()+"/"+split[1];
        }else{
            return Environment.getExternalStorageDirectory().getPath();
        }
    }

    /**
     * Reports whether the active network is connected, using the older NetworkInfo API. It returns
     * false when there is no active network.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }



    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the same id under which buildStatusNotification posts, so this removes the
        // status notification.
        manager.cancel(1);

    }

    /**
     * Shared by createNotificationChannel and the builder in buildStatusNotification; both must
     * use the same id for the notification to be shown on Android 8 and later.
     */
    private static final String CHANNEL_ID = "channel1";
    /**
     * Registers a low-importance channel with no lights and no badge. Registering the same id
     * again is allowed by the platform, so buildStatusNotification calls this on every build.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Easy AppLock", NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);

    }


    /**
     * Builds the ongoing status notification, posts it under id 1 and also returns it. It shows
     * the "on" state when locking is enabled and at least one way to watch apps is available:
     * quick lock with usage access, or the accessibility service. Otherwise it shows the "off"
     * state.
     */
    public static Notification buildStatusNotification(Context context) {
        Notification notification;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }

        NotificationCompat.Builder builder =  new NotificationCompat.Builder(context, CHANNEL_ID);

        String settingsLabel = context.getString(R.string.settings);
        // The Settings action in both states sends a broadcast with this custom action string.
        // FLAG_UPDATE_CURRENT reuses the same request-code-0 broadcast PendingIntent on each
        // rebuild.
        Intent intent = new Intent("com.lanlera.easyapplocker.open");
        PendingIntent settingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (AppPrefs.getInstance(context).isLockEnabled()&&
                (isQuickLockReady(context) || MyAccessibilityService.isAccessibilityServiceEnabled(context))) {
            // In the on state, tapping opens MyLockActivity with the fromNotify extra.
            // FLAG_CANCEL_CURRENT replaces any earlier activity PendingIntent that used request
            // code 0.
            Intent lockIntent = new Intent(context, MyLockActivity.class);
            lockIntent.putExtra("fromNotify", true);
            PendingIntent lockPendingIntent = PendingIntent.getActivity(context, 0, lockIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

            builder.setContentTitle(context.getString(R.string.lock_on))
                    .setContentText(context.getString(R.string.lock_on_remind))
                    .setContentIntent(lockPendingIntent)
                    .setOngoing(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.drawable.ic_lock)
                    .addAction(R.drawable.ic_settings2, settingsLabel, settingIntent);
        }
        else{
            PendingIntent pi;
            // In the off state the tap target depends on readiness. When neither watching method
            // is available, MyLockActivity is opened with the enable extra. When either method is
            // available, command 6 is sent to MainService instead.
            if (MyAccessibilityService.isAccessibilityServiceEnabled(context) == false && isQuickLockReady(context) == false) {
                Intent enableIntent = new Intent(context, MyLockActivity.class);
                enableIntent.putExtra("fromNotify", true);
                enableIntent.putExtra("enable", true);
                pi = PendingIntent.getActivity(context, 0, enableIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            } else {
                pi = PendingIntent.getService(context, 0, MainService.commandIntent(context, 6), PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            }

            builder.setContentTitle(context.getString(R.string.lock_off))
                    .setContentText(context.getString(R.string.lock_off_remind))
                    .setContentIntent( pi)
                    .setOngoing(true)
                    .addAction(R.drawable.ic_settings2, settingsLabel, settingIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon( R.drawable.ic_lock_off);
        }

        notification = builder.build();
        // This assignment replaces every flag bit set by the builder, leaving FLAG_ONGOING_EVENT
        // as the only one.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // The notification is posted before it is returned, so calling this also updates what is
        // on screen.
        manager.notify(1, notification);

        return notification;
    }


    /**
     * 得到文件输出的相关路径
     * @return 返回该路径
     */
    public static Uri createOutputUri(Context context, String fileName){
        Uri uri;
        // Returns null when the app folder cannot be resolved, for example when no writable tree
        // has been picked on R and later.
        DocumentFile root = getAppRootFile(context);
        if (root == null) return null;
        // uniqueFileName checks for clashes before the suffix is added. On R and later, fileExists
        // appends ".ealv" itself, so the check matches the name that is actually created.
        String uniqueName = uniqueFileName(context, fileName );
        // Below R the folder is a plain file folder and the name is used as given. On R and later,
        // ".ealv" is appended when it is missing, for example "abc" becomes "abc.ealv".
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R) {
            DocumentFile media = root.createFile("application/octet-stream", uniqueName);
            uri = media==null? null: media.getUri();
        }else{
            if(!uniqueName.endsWith(".ealv"))
                uniqueName+=".ealv";
            DocumentFile media = root.createFile("application/octet-stream", uniqueName);
            uri = media==null? null: media.getUri();
        }
        return uri;
    }

    /*
     * 得到Uri所指向的文件的路径
     * 要传入原始的Uri，得到该文件的真实路径
     * @param uri  是一个Uri
     * @return 实际路径
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        String path = null;
        // A file Uri gives its path part directly. A content Uri is resolved in one of three ways,
        // depending on its authority. Any other case leaves path null.
        String scheme = uri.getScheme();
        if(SCHEME_FILE.equals(scheme)){
            return uri.getPath();
        }else
        if(scheme.equalsIgnoreCase(SCHEME_CONTENT)){
            if(isExternalStorageUri(uri) ){
                //external storage
                return uriStringToPath(context, uri.toString());
            } else if(isMediaProviderDocument(uri)){
                // A media document id looks like "image:1234". The part before the colon picks the
                // MediaStore collection, and the part after it is the row id appended to that
                // collection's Uri. The types image, video and audio are handled; any other type
                // gives null.
                String wholeID = DocumentsContract.getDocumentId(uri);
                String id = wholeID.split(":")[1];
                String type = wholeID.split(":")[0];

                final Uri contentUri;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = null;
                }

                return contentUri == null ? null : queryDataPath(context, Uri.withAppendedPath(contentUri, id+""));
            }else if(isMediaUri(uri)){
                //maybe the uri is like: content://media/external/images/media/xxxxx
                return queryDataPath(context, uri);
            }
        }
        return path;
    }


    public static boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    //uri like: content://media/external/images/media/xxxxx
    public static boolean isMediaUri(Uri uri) {
        return "media".equals(uri.getAuthority());
    }

    public static boolean isMediaProviderDocument(Uri uri){
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }



    /**
     * Splits a name into three groups: a lazy base, an optional "(n)" counter and an optional
     * extension from the last dot. Every group after the base is optional, so any string matches.
     * For example, "clip(2).mp4" gives "clip", "2" and ".mp4", "a.b.mp4" gives "a.b", null and
     * ".mp4", and "clip" gives "clip" with no other groups.
     */
    static final Pattern DUPLICATE_NAME_PATTERN = Pattern.compile("(.*?)(?:\\((\\d+)\\))?(\\.[^.]*)?");
    /**
     * Returns the name unchanged when it is free. Otherwise it raises the "(n)" counter until
     * fileExists reports no clash: "clip.mp4" becomes "clip(1).mp4" first, and "clip(2).mp4"
     * becomes "clip(3).mp4" first. Each step queries the folder once, so a name with many numbered
     * copies costs one lookup per copy.
     */
    private static String uniqueFileName(Context context, String name)
    {
        if (fileExists(context, name)) {
            Matcher matcher = DUPLICATE_NAME_PATTERN.matcher(name);
            // Should always match.
            if (matcher.matches()) {
                String baseName = matcher.group(1);
                String firstSuffix = matcher.group(2);
                String extension = matcher.group(3);
                if (extension == null) {
                    extension = "";
                }
                int suffix = firstSuffix != null ? Integer.parseInt(firstSuffix) : 0;
                String newName;
                do {
                    newName = baseName + '(' + ++suffix + ')' + extension;
                } while (fileExists(context, newName));

                name = newName;
            }
        }
        return name;
    }
    
    private static boolean fileExists(Context context, String name) {
        boolean exists = false;
        // On R and later, the lookup is in the tree-based app folder and always adds ".ealv".
        // Below R, it checks the plain name as a java.io.File under external storage.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            DocumentFile docFile = getAppRootFile(context);
            DocumentFile file = docFile.findFile(name+".ealv");
            exists = file != null;
        }else {
            String root = Environment.getExternalStorageDirectory().getPath() + "/" + appDirName;
            File f = new File(root, name);
            exists = f.exists();
        }
        return exists;
    }


    /**
     * Removes only one trailing ".ealv": "a.ealv" becomes "a", and "a.ealv.ealv" becomes "a.ealv".
     * The endsWith check ensures that lastIndexOf finds the trailing copy.
     */
    public static String stripAppSuffix(String name)
    {
        if(name.endsWith(".ealv")) {
            name = name.substring(0, name.lastIndexOf(".ealv"));
        }
        return name;
    }

    public static DocumentFile getAppRootFile(Context context) {
        DocumentFile file=null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            // ensureAppDirectory must succeed first; otherwise no tree is used and the result is
            // null.
            boolean res = ensureAppDirectory(context);
            if(!res) return null;
            String folderUri =AppPrefs.getInstance(context).getBackupFolderUri("");
            if(!TextUtils.isEmpty(folderUri)){
                file = DocumentFile.fromTreeUri(context, Uri.parse(folderUri));
                // A picked tree already named like the app folder is used directly. Otherwise its
                // app subfolder is found or created, and if creation fails the tree root itself is
                // returned.
                if(!file.getName().equals(appDirName) && !file.getName().equals(".ealv")){
                    //not same name, check exists
                    DocumentFile appDir = file.findFile(appDirName);
                    if(appDir==null) {
                        appDir = file.createDirectory(appDirName);
                    }
                    if(appDir!=null){
                        file = appDir;
                    }
                }
            }
        }else {
            // Below R, the folder is created with a single-level mkdir and wrapped as a file-based
            // DocumentFile. The wrapper is returned even if mkdir did not succeed.
            String root = Environment.getExternalStorageDirectory().getPath() + "/" + appDirName;
            File f = new File(root);
            if (!f.exists())
                f.mkdir();
            file = DocumentFile.fromFile(f);
        }
        return file;
    }

    /**
     * 如果缩略图文件夹存在，返回
     * 如果不存在，创建文件夹
     * @param context
     * @return
     */
    public static DocumentFile getThumbnailDir(Context context){
        DocumentFile thumbnail = null;
        // Returns null when the app folder cannot be resolved or the thumbnail folder cannot be
        // created.
        DocumentFile appDocFile = getAppRootFile(context);
        if (appDocFile != null) {
            //get thumbnail:
            thumbnail = appDocFile.findFile("thumbnail");
            if (thumbnail != null) {
                // An entry called thumbnail that is not a directory leads to a createDirectory
                // call under the same name rather than to reuse.
                if (!thumbnail.isDirectory()) {
                    //not exists:
                    thumbnail = appDocFile.createDirectory("thumbnail");
                }
            } else {
                thumbnail = appDocFile.createDirectory("thumbnail");
            }
        }
        return thumbnail;
    }

    private static final String SCHEME_FILE = ContentResolver.SCHEME_FILE;
    private static final String SCHEME_CONTENT = ContentResolver.SCHEME_CONTENT;
    /**
     * Reads the DATA column of the first row only. It returns null when the resolver gives no
     * cursor or the query matches no rows. Images.Media.DATA and MediaColumns.DATA name the same
     * column, so the index lookup finds the projected column.
     */
    private static String queryDataPath(Context context, Uri uri)
    {
        String[] projection = { "_id", MediaStore.MediaColumns.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        String path = null;
        if(cursor!=null){
            if( cursor.moveToFirst()){
                int pathIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                path = cursor.getString(pathIdx);
            }
            cursor.close();
        }
        return path;
    }





    /**
     * Asks PackageManager for the package with no extra info flags. A NameNotFoundException is
     * logged and gives false.
     */
    public static boolean isPackageInstalled(Context context, String packageName)
    {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try
        {
            packageManager.getPackageInfo(packageName, 0);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return installed;
    }

    public static String getPathOf(DocumentFile docFile)
    {
        // A null file gives an empty string rather than null.
        if(docFile==null)return "";
        // A file Uri gives its path directly. Any other Uri is read as a document Uri and mapped
        // by getPathFromTreeUri, so it must carry a document id.
        String scheme = docFile.getUri().getScheme();
        if(ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)){
            return docFile.getUri().getPath();
        }else {
            return getPathFromTreeUri(docFile.getUri());
        }

    }

    /**
     * Writes the object with Java serialization into the app's private files folder, replacing any
     * earlier contents. Errors, including an object that is not Serializable, are only logged, so
     * the caller cannot tell whether the write happened.
     */
    public static void writeObjectToFile(Context context, Object obj, String fileName)
    {
        File filesDir = context.getFilesDir();
        try (FileOutputStream fileOut = new FileOutputStream(new File(filesDir, fileName),false);
             ObjectOutputStream objectOut = new ObjectOutputStream(fileOut))
        {
            objectOut.writeObject(obj);
            objectOut.flush();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads back one object written by writeObjectToFile. A missing file, corrupted data or an
     * unknown class each give null, so the caller must handle null before casting.
     */
    public static Object readObjectFromFile(Context context, String fileName)
    {
        File filesDir = context.getFilesDir();
        Object ret = null;
        try (FileInputStream fileIn = new FileInputStream(new File(filesDir, fileName));
             ObjectInputStream objectInputStream = new ObjectInputStream(fileIn))
        {
            ret = objectInputStream.readObject();
        }
        catch (StreamCorruptedException e)
        {
            e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 返回外部存储的程序目录的File；
     * @return 返回外部存储目录的File对象
     */
    public static File getAppDirectory()
    {
        // Always uses the dotted ".ealv" folder under external storage, whatever the SDK level,
        // unlike appDirName. It creates that folder with a single-level mkdir when it is missing.
        String extern_dir = Environment.getExternalStorageDirectory().getPath();
        String root_dir = extern_dir + "/"+".ealv";
        File file = new File(root_dir);
        if (!file.exists())
            file.mkdir();

        return file;
    }



    /**
     * Takes milliseconds and drops the remainder below one second. For example, 3725000 ms gives
     * 3725 s, which is 1 h, 2 min and 5 s, and is formatted as "1:02:05". Under an hour the
     * minutes are not padded, so 65000 ms gives "1:05" and 5000 ms gives "0:05".
     */
    public static String formatDuration(long duration)
    {
        long total = duration/1000;
        int hour = (int)(total/3600);
        int minute = (int)(total % 3600)/60;
        int second = (int)total % 60;
        StringBuffer sb = new StringBuffer();

        if(hour>0){
            sb.append(hour);
            sb.append(":");
            if(minute<10)
                sb.append("0"+minute);
            else
                sb.append(minute);
            sb.append(":");
            if(second<10)
                sb.append("0"+second);
            else
                sb.append(second);

        }else{

            sb.append(minute);
            sb.append(":");
            if(second<10)
                sb.append("0"+second);
            else
                sb.append(second);
        }

        return sb.toString();
    }

    /**
     * Total RAM in bytes, read once when the class is loaded. It is -1 if /proc/meminfo could not
     * be read.
     */
    public static long totalMemory;

    static {
        totalMemory = readTotalMemory();
    }

    /**
     * The first line of /proc/meminfo, such as "MemTotal:  3823456 kB", splits on whitespace into
     * ["MemTotal:", "3823456", "kB"]. The second field times 1024 gives bytes, here 3915218944.
     * Each field is also logged.
     */
    public static long readTotalMemory()
    {
        String memInfoPath = "/proc/meminfo";
        String firstLine = "";
        long ret = -1;

        try
        {
            FileReader fr = new FileReader(memInfoPath);
            BufferedReader reader = new BufferedReader(fr, 8192);
            firstLine = reader.readLine();

            String[] fields = firstLine.split("\\s+");
            for (String field : fields)
            {
                AppLog.logInfo(firstLine, field + "\t");
            }

            ret = Integer.parseInt(fields[1]) * 1024L;
            // 获得系统总内存，单位是KB，乘以1024转换为Byte
            reader.close();

        }
        catch (IOException e)
        {
            ret = -1;
        }
        return ret;
    }

    /**
     * Builds an eight-character name of five random digits followed by three random lowercase
     * letters, for example "40271kqx".
     */
    public static String randomFileName(int len)
    {
        //
        char ABC[] =
                { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',
                        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };

        //
        char NUM[] =
                { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

        StringBuffer value = new StringBuffer("");

        int idx = 0;

        Random rand = new Random();

        // count runs on across both loops: 0 to 4 add digits, and 5 to 7 add letters.
        int count = 0;

        // five digits followed by three letters
        while (count < 5)
        {

            idx = Math.abs(rand.nextInt(10));
            if (idx >= 0 && idx < NUM.length)
            {
                value.append(NUM[idx]);
                count++;
            }
        }

        while (count < 8)
        {
            idx = Math.abs(rand.nextInt(26));
            if (idx >= 0 && idx < ABC.length)
            {
                value.append(ABC[idx]);
                count++;
            }
        }
        return value.toString();
    }

    /**
     * Deletes files in the cache subfolders images and videos whose last-modified time is more
     * than 7200 seconds (two hours) before now. A missing subfolder gives a null listing and is
     * skipped. Only direct entries are looked at.
     */
    public static void clearOldCacheFiles(Context context)
    {
        long curTime = System.currentTimeMillis();
        File cacheSubDir = new File(context.getCacheDir().getPath() + "/images/");
        File[] cachedFiles = cacheSubDir.listFiles();
        if (cachedFiles != null)
        {
            for (File f : cachedFiles)
            {
                long mTime = f.lastModified();
                // older than two hours
                if (curTime - mTime > (DateUtils.SECOND_IN_MILLIS*7200))
                    f.delete();
            }

        }
        cacheSubDir = new File(context.getCacheDir().getPath() + "/videos/");
        cachedFiles = cacheSubDir.listFiles();
        if (cachedFiles != null)
        {
            for (File f : cachedFiles)
            {
                long mTime = f.lastModified();
                if (curTime - mTime > (DateUtils.SECOND_IN_MILLIS*7200))
                    f.delete();
            }

        }

    }



    /**
     * The whole sequence must match the platform's email address pattern; a partial match gives
     * false.
     */
    public static boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * The caller keeps and closes the descriptor; its file descriptor is valid until then.
     */
    public static ParcelFileDescriptor openRwFileDescriptor(Context context, DocumentFile file)
    {
        ParcelFileDescriptor fd = null;
        try
        {
            // A provider that cannot open the Uri causes a logged FileNotFoundException, and the
            // method returns null.
            fd = context.getContentResolver().openFileDescriptor(file.getUri(), "rw");
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        return fd;
    }

    /**
     * A one-byte key XORed into every byte. Applying it twice restores the data, for example 0x41
     * ^ 0x43 = 0x02 and 0x02 ^ 0x43 = 0x41, so the same helpers both encode and decode.
     */
    public static final int XOR_KEY = 67;

    /**
     * 内部复制。
     * into uri
     * @param context
     * @param fromUri
     * @param toUri
     * @throws IOException
     */
    public static boolean copyXorContent(Context context, Uri fromUri, Uri toUri) throws IOException
    {
        final int BUFFER_SIZE = 1024 * 100;
        byte buffer[] = new byte[BUFFER_SIZE];
        boolean ret = false;
        // The input stream is opened outside the try, so a Uri that cannot be opened throws to the
        // caller instead of returning false.
        InputStream fileIn = context.getContentResolver().openInputStream(fromUri);
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        OutputStream fileOut = null;
        try {
            input = new BufferedInputStream(fileIn );
            fileOut = context.getContentResolver().openOutputStream(toUri);
            output = new BufferedOutputStream(fileOut);
            int n;
            // Copies in chunks of up to 100 KiB. Each chunk is XORed in place and then written,
            // and only the n bytes actually read are touched.
            while ((n = input.read(buffer)) != -1) {
                xorBytes(buffer, 0, n);
                output.write(buffer, 0, n);
            }
            output.flush();
            // True is set only after every chunk has been written and flushed; any exception
            // inside the loop is logged and leaves false.
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Buffered wrappers are closed before the raw streams. An IOException thrown while
            // closing propagates to the caller even after a successful copy.
            if(input!=null)input.close();
            if(output!=null)output.close();
            if(fileOut!=null)fileOut.close();
            if(fileIn!=null)fileIn.close();
        }
        return ret;
    }

    /**
     * 内部复制。
     * into uri
     * @param context
     * @param fromUri
     * @param toUri
     * @throws IOException
     */
    public static boolean copyXorStream(Context context, Uri fromUri, Uri toUri) throws IOException
    {
        final int BUFFER_SIZE = 1024 * 100;
        byte buffer[] = new byte[BUFFER_SIZE];
        boolean res = false;
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        OutputStream fileOut = null;
        // Same steps as copyXorContent: the input is opened before the try, each chunk is XORed
        // and written, and true is returned only after the final flush.
        InputStream fileIn = context.getContentResolver().openInputStream(fromUri);

        try {
            input = new BufferedInputStream(fileIn);

            fileOut = context.getContentResolver().openOutputStream(toUri);
            output = new BufferedOutputStream(fileOut);

            int n;
            while ((n = input.read(buffer)) != -1) {

                xorBytes(buffer, 0, n);
                output.write(buffer,0,n);
            }
            output.flush();
            res = true;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if(null !=input )input.close();
            if(null !=output )output.close();
            if(null !=fileOut )fileOut.close();
            if(null !=fileIn )fileIn.close();
        }
        return res;
    }


    /**
     * XORs len bytes of buf, starting at off, with XOR_KEY.
     * @param buf
     * @param off
     * @param len
     */
    public static void xorBytes(byte[] buf, int off, int len)
    {
        // Covers indexes off to off+len-1. A len of -1 or 0 runs no iterations, which lets
        // XorInputStream pass on an end-of-stream result unchanged.
        for(int i=off;i<off+len;i++){
            buf[i] ^= XOR_KEY;
        }

    }

    /**
     * Encodes bytes on their way to a file descriptor. The array form of write XORs the caller's
     * array in place before writing, so the caller's buffer holds coded bytes afterwards.
     */
    public static class XorFileOutputStream extends FileOutputStream{
        public XorFileOutputStream(FileDescriptor fd) throws FileNotFoundException {
            super(fd);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            xorBytes(b, off, len );
            super.write(b, off, len);
        }
    }

    /**
     * Wraps a stream and XOR-decodes the bytes read from it.
     */
    public static class XorInputStream extends InputStream {
        /**
         * Decodes bytes read from the wrapped stream. skip, mark and reset are delegated without
         * change; this works because XOR with a fixed key does not depend on the byte's position.
         */
        protected volatile InputStream wrapped;
        public XorInputStream(InputStream input) {
            wrapped = input;
        }
        @Override public synchronized void mark(int readlimit) {
            wrapped.mark(readlimit);
        }
        @Override public int read() throws IOException {
            // -1 marks end of stream and is returned as is; any other byte is decoded.
            int b = wrapped.read();
            return b == -1 ? -1 : b ^ XOR_KEY ;
        }

        @Override public synchronized void reset() throws IOException {
            wrapped.reset();
        }
        @Override public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            int bytes = wrapped.read(buffer, byteOffset, byteCount);
            // At end of stream, bytes is -1 and xorBytes does nothing. Otherwise only the bytes
            // actually read are decoded, in place in the caller's buffer.
            xorBytes(buffer, byteOffset, bytes);
            return bytes;
        }
        @Override public int available() throws IOException {
            return wrapped.available();
        }
        @Override public void close() throws IOException {
            wrapped.close();
        }
        @Override public boolean markSupported() {
            return wrapped.markSupported();
        }
        @Override public long skip(long byteCount) throws IOException {
            return wrapped.skip(byteCount);
        }
    }

    /**
     * Writes the bitmap as an XOR-encoded JPEG of quality 100 to the given uri.
     *
     * @return {@code true} if the bitmap was written, or {@code false} if not
     */
    public static boolean saveEncryptedJpeg(Context context, Bitmap bitmap, Uri dstUri)
            throws IOException
    {
        // A null bitmap returns false without opening the target.
        if(bitmap==null) return false;
        boolean res = false;
        OutputStream out = null;
        // Kept until the stream is closed, so the descriptor is not closed under it.
        ParcelFileDescriptor pfd = null;
        try {
            // The descriptor is opened in "rw" mode, and the JPEG is written through
            // XorFileOutputStream so that each byte is encoded on the way out.
            pfd = context.getContentResolver().openFileDescriptor(dstUri,"rw");
            out = new XorFileOutputStream(pfd.getFileDescriptor());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // true is set once compress returns without throwing; its boolean result is not
            // checked.
            res = true;
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // The stream is closed before the descriptor that backs it, and either close may throw
            // to the caller.
            if (out != null) {
                out.close();
            }
            if (pfd != null) {
                pfd.close();
            }
        }

        return res;
    }

    public static Uri getFileUri(Context context, String fileName)
    {
        // The file lives in the thumbnail folder, not the app root. Returns null if that folder is
        // unavailable.
        DocumentFile appDir = getThumbnailDir(context);
        if (appDir == null) return null;
        DocumentFile file = appDir.findFile(fileName);
        // Reuses an existing entry with this name, or creates one. The result is null if creation
        // fails.
        if(file==null || !file.exists()){
            file = appDir.createFile("application/octet-stream", fileName);
        }
        return file == null ? null : file.getUri();
    }

    /**
     * On R and later, only the last path segment is kept. For example,
     * "/storage/emulated/0/.ealv/abc.ealv" is looked up as "abc.ealv" in the app root, or in the
     * thumbnail folder when docIsThumb is true. If that lookup finds nothing, and always below R,
     * the method wraps the path as a plain file DocumentFile, which may point to a file that does
     * not exist.
     */
    public static DocumentFile resolveDocumentFile(Context context, String pathOrUri, boolean docIsThumb)
    {
        DocumentFile absFile = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //handle path in android 11 +:
            String name = new File(pathOrUri).getName();
            absFile = findFileInDir(context, name, docIsThumb);
            //fall back to the path:
            if (absFile == null) {
                absFile = DocumentFile.fromFile(new File(pathOrUri));
            }
        }else{
            absFile = DocumentFile.fromFile(new File(pathOrUri));
        }
        return absFile;
    }


    private static DocumentFile findFileInDir(Context context, String name, boolean docIsThumb)
    {
        DocumentFile file = null;
        // docIsThumb selects the thumbnail folder; otherwise the app root is searched. Both give
        // null when their folder cannot be resolved.
        if(docIsThumb){
            file = findThumbnailFile(context, name);
        }else{
            DocumentFile appDoc = getAppRootFile(context);
            if(appDoc !=null) {
                file = appDoc.findFile(name);
            }
        }
        return file;
    }

    public static DocumentFile findThumbnailFile(Context context, String fileName)
    {
        DocumentFile appDir = getThumbnailDir(context);
        DocumentFile file = null;
        // Returns null when the thumbnail folder is unavailable or holds no entry with this name.
        if(null!=appDir)
            file = appDir.findFile(fileName);
        return file;
    }

    public static String getDecodedName(String encodedFileName)
    {
        // The ".ealv" suffix is removed first, so only the bare name is passed to
        // NameEncoder.decode.
        String name = stripAppSuffix(encodedFileName);
        return NameEncoder.decode(name);
    }


    /**
     * Uses 1000-based limits with 1024-based division. For example, 999 gives "999 B" and 1500
     * gives 1500/1024 ≈ 1.46, which formats as "1 KB". 5000000 gives ≈ 4.77, which formats as "4.8
     * MB". Values from 1048576000 bytes upward use two decimals in GB.
     */
    public static String formatFileSize(long size)
    {
        String fileSizeString = "";
        if (size < 1000) {
            fileSizeString =  size + " B";
        } else if (size < 1024000) {
            fileSizeString =  new DecimalFormat("#").format(size/1024.0) + " KB";
        } else if (size < 1048576000) {
            fileSizeString =  new DecimalFormat("#.0").format(size/(1024.0*1024)) + " MB";
        } else {
            fileSizeString =  new DecimalFormat("#.00").format(size/(1024.0*1024*1024.0)) + " GB";
        }
        return fileSizeString;
    }


}
