/*
 * Connects a Flutter UI to Android storage: a MethodChannel sends named calls to handlers that
 * list media through MediaStore, walk folders on disk or a granted document tree, read thumbnails
 * and image bytes, copy, save and delete files, and check or request storage and tree permissions.
 * Handlers that answer at once return lists, JSON text or bytes through the call's Result. Scans
 * run as coroutines on a main-thread scope and stream one map per file through the EventChannel
 * sink, and some end with a fixed string event. That sink exists only after the Dart side listens,
 * so streaming calls rely on that listen happening first. The shared fields scanType, rootDir and
 * sourceTag decide which files a scan keeps and how it tags them, and the tree scan relies on the
 * grant taken through the picker flow.
 */
package com.teltatia.huifu

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import com.google.gson.Gson
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps scan state in fields shared by every channel call, so a call that sets scanType or rootDir
 * changes how later scans behave until it is set again.
 */
class MainActivity: FlutterActivity() {

    /**
     * Both names must match the channel names opened on the Dart side: events go out on the first
     * and method calls come in on the second.
     */
    private val EVENT_CHANNEL = "shujuhuifu2023event"
    private val CHANNEL = "shujuhuifu2023"
    private var LOG_TAG = "shujuhuifu2023:"
    /**
     * Set by onListen and kept after onCancel, so it holds the last sink the Dart side gave; it
     * stays null until the first listen.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Picks what scans emit: 1 images, 2 video, 3 audio, 4 documents; processScannedFile and
     * searchFilesRecursive branch on it, the deep scan reads it to decide how many folders to
     * walk, and getImageMediaList forces it to 1.
     */
    var scanType = 1
    /**
     * Set true when the scan scope is closed or the image list ends with scanType 3, and reset to
     * false when an image list starts.
     */
    var scanFinished = false
    /**
     * Base folder for the deep scan and the substring tested in the image filter; it stays empty
     * until the setRootdir call stores a path.
     */
    var rootDir = ""
    /**
     * Goes out as the "nowst" field of video, audio and document rows from the deep scan, naming
     * the folder group the row came from.
     */
    var sourceTag = ""
    /**
     * One map filled again for every image row and sent after each fill; keys are overwritten
     * rather than cleared, so a "finish" key set at the end of one run stays in the rows of later
     * runs.
     */
    var resultMap= mutableMapOf<String, Any>()
    /**
     * The encoded form of the tree primary:Android/data, where %3A is ":" and %2F is "/". The
     * picker opens at it, the grant check compares with it, and the tree scan reads it.
     */
    var documentTreeUri = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata"
    /**
     * Records the folder the deep scan is walking at the moment; it is replaced before each
     * folder.
     */
    var currentDir: File? = null
    /**
     * Main-dispatcher scope for every launched scan, so scan code runs on the UI thread and relies
     * on its delays to let other work through; it is var because closing a scan replaces it.
     */
    private var scope= CoroutineScope(Dispatchers.Main)
    /**
     * Registers plugins, then the event stream handler, then the method dispatcher that turns each
     * call name into one handler.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        //注册监听事件
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVENT_CHANNEL).setStreamHandler(
            object : EventChannel.StreamHandler {
                // Stores the sink that every streaming method writes to; events sent before this
                // runs have no sink.
                override fun onListen(event: Any?, eventSink: EventChannel.EventSink?) {
                    setEventSink(sink = eventSink)
                    Log.d(LOG_TAG, "event 初始化成功")

                }

                // Only logs, so the stored sink is not cleared when Dart stops listening.
                override fun onCancel(listener: Any?) {
                    Log.d(LOG_TAG, "cancelling listener")
                }
            }
        )
        // Runs on the main thread for each incoming call; most branches pass the Result on so the
        // handler itself sends the single reply.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                //获取本地视频媒体列表
                "getVideoMediaList" -> result.success(getVideoMediaList())
                //获取本地音频媒体列表
                "getAudioMediaList" -> result.success(getAudioMediaList())
                //获取本地图片媒体列表
                "getImageStoreData" -> { result.success(getImageMediaList()) }
                //获取其他本地文件列表
                "getFileMediaList" -> {
                    result.success(getFileMediaList())
                }

                //深度扫描结束
                "_mainScopeclose" -> {
                    // Cancelling stops a running scan at its next delay, since delay checks for
                    // cancellation; a cancelled scope cannot launch again, so a fresh one replaces
                    // it for later scans.
                    scope.cancel()
                    scope = CoroutineScope(Dispatchers.Main)
                    scanFinished=true
                    // Tells the Dart side the scan is over even though the cancelled coroutine
                    // never reached its own end marker.
                    eventSink!!.success("扫描结束")

                }

                //保存文件到相册
                "savexiangce" -> { saveImageToGallery(call.argument<Any>("path").toString(),call.argument<Any>("name").toString(), result) }
                //保存视频到相册
                "savexiangcevideo" -> { saveVideoToGallery(call.argument<Any>("path").toString(), result) }

                "copyFile" -> {copyFile(call.argument<String>("sourceFilePath"),call.argument<String>("destinationFilePath"),result)}
                "deleteFiles" -> { deleteFile(call.argument<String>("sourceFilePath"),result) }
                "scanallDocmentT" -> { scanType = call.argument<String>("type")!!.toInt(); scanAllDocuments(result) }



                //第一次获取文件发送权限
                "getckdataPermission" -> { getDataPermission(result) }
                "checkdataPermission" -> { checkDataPermission(result) }
                "checkdataPermission111" -> { checkDataPermission(result) }
                "hasRequestStoragePermission" -> {result.success(hasStoragePermission())}
                "getRequestStoragePermission" ->
                {
                    // requestPermissions returns at once and the user answers later, so the value
                    // sent back below is the grant state at call time, which is still false on a
                    // first request.
                    if (!hasStoragePermission()) {
                        val permissions = arrayOf<String>(
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        // Request code 100 tags this request among the activity's permission
                        // answers.
                        ActivityCompat.requestPermissions(activity,permissions,100)

                    }
                    // Answers with the current read-permission state, not the dialog's outcome.
                    result.success(hasStoragePermission())
                }

                //获取视频和图片缩略图
                "getFileThumbVideo" -> {getFileThumbVideo(call.argument<Any>("path").toString(),result)}
                "getThumbImage" -> {getThumbImage(call.argument<Any>("pid").toString(),result)}
                "getThumbVideo" -> {getThumbVideo(call.argument<Any>("pid").toString(),result)}
                "getDocmentThumbVideo" -> {getDocumentThumbVideo(call.argument<Any>("path").toString(),result)}
                "getVideoFirstFrame" -> {getVideoFirstFrame(Uri.parse(call.argument<String>("path")),result)}
                "getDocumentFilebyte" -> {getDocumentFileBytes(call.argument<Any>("path").toString(),result)}
                "readdcImage" -> {readDcImage(call.argument<Any>("path").toString(),result)}
                "getFileImagebyte" -> {getFileImageBytes(call.argument<Any>("path").toString(),result)}
                "getFileImagebyte100" -> {getFileImageBytes100(call.argument<Any>("path").toString(),result)}
                "getMyWrod" -> {getDocumentFiles(call.argument<String>("folderPath"),result)}
                "getMyImages" -> {getImageFiles(call.argument<String>("folderPath"),result)}
                "getMyVideos" -> {getVideoFiles(call.argument<String>("folderPath"),result)}
                "getMyAudio" -> {getAudioFiles(call.argument<String>("folderPath"),result)}
                "deepScans" -> { scanType = call.argument<String>("type")!!.toInt(); deepScans()}
                "getDeviceinfo" -> { getDeviceInfo() }

                //创建文件夹
                "hasDirectory" -> {hasDirectory(call.argument<String?>("folderpath"),call.argument<String?>("foldername"),result)}
                "getExternalStorageDirectories" -> {result.success(getExternalStorageDirectories())}
                "createDirectory" -> {createDirectory(call.argument<String?>("createfolderpath"),call.argument<String?>("foldername"),result)}
                "setRootdir" -> {
                    // Stores the folder that the deep scan walks under and that the image filter
                    // compares paths with; the reply carries no data.
                    rootDir = call.argument<Any>("dir").toString()
                    result.success("")}
                else -> result.notImplemented()
            }
        }
    }
    /**
     * Reads block counts for the primary shared storage and sends total, used and free space in
     * whole MiB as one event map. For example, 4096-byte blocks and 2,000,000 total blocks give
     * 8,192,000,000 bytes, and 8,192,000,000 / 1,048,576 truncates to 7812.
     */
    private suspend fun getStorageInfo() {

        //内部存储
        val internalStorage=Environment.getExternalStorageDirectory()
        val stat = StatFs(internalStorage.path)
        val blockSize: Long = stat.blockSizeLong
        // Each delay suspends for 10 ms, giving the main thread room for other work between reads.
        delay(10)
        val totalBlocks : Long = stat.getBlockCountLong()
        delay(10)
        val availableBlocks = stat.availableBlocksLong
        delay(10)
        val totalSpace = totalBlocks * blockSize
        val availableSpace = availableBlocks * blockSize
        // Used space counts every block not available to apps, so blocks reserved by the file
        // system show up as used.
        val usedSpace = totalSpace - availableSpace
        val map = mutableMapOf<String, Any>()
        // Integer division drops the remainder, so under 1 MiB free reads as 0.
        val totalSpaceMB = totalSpace / (1024 * 1024) // 总空间（MB）
        val usedSpaceMB = usedSpace / (1024 * 1024)   // 已使用空间（MB）
        val availableSpaceMB = availableSpace / (1024 * 1024) // 未使用空间（MB）
        map["totalSize"] = totalSpaceMB
        map["usedSize"] = usedSpaceMB
        map["availableSize"] = availableSpaceMB

        println("总空间：$totalSpaceMB MB")
        println("已使用空间：$usedSpaceMB MB")
        println("未使用空间：$availableSpaceMB MB")
        // Sent as an event rather than a call reply, because the getDeviceinfo call returns before
        // this coroutine runs.
        eventSink!!.success(map)

    }


    //用户选择文件夹目录 授权
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun getDataPermission(result: MethodChannel.Result)
    {
        // The tree URI is wrapped as a DocumentFile only to hand its URI to the picker as the
        // starting folder.
        val dataUri =Uri.parse(documentTreeUri)
        //打开目录选择
        val dataDir = DocumentFile.fromTreeUri(context, dataUri)
        //调用系统文件管理器进行授权
        val intent = Intent("android.intent.action.OPEN_DOCUMENT_TREE")
        // The persistable flag lets the grant the user gives be kept by onActivityResult past this
        // process's lifetime.
        intent.flags =(Intent.FLAG_GRANT_READ_URI_PERMISSION
                or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        // Opens the picker at Android/data. The request code 101 marks this picker's result,
        // which onActivityResult takes.
        intent.putExtra("android.provider.extra.INITIAL_URI",dataDir!!.uri)
        startActivityForResult(intent,101)
        // Answers right away; the grant arrives later through onActivityResult, so the Dart side
        // must check it again with checkdataPermission.
        result.success("");

    }
    // The picker's answer: the grant on the chosen tree is kept across restarts.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker gives a result code other than RESULT_OK or no data, and then nothing
        // is persisted.
        val treeUri = data?.data
        if (requestCode == 101 && resultCode == RESULT_OK && treeUri != null) {
            // The grant is taken on whatever tree the user picked, so checkDataPermission reports
            // true only if that pick was exactly the Android/data tree.
            contentResolver.takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }
    //检查用户是否是授权该目录
    private fun checkDataPermission(result:MethodChannel.Result)
    {
        // Lists every tree grant this app still holds from earlier picker runs.
        val persistedUriPermissions = context.contentResolver.persistedUriPermissions
        for (permission in persistedUriPermissions) {
            // The comparison is on the exact encoded string documentTreeUri. A grant on any other
            // tree, even a parent one, does not match.
            if (permission.isReadPermission && permission.uri.toString() == documentTreeUri) {
                // 应用程序已获得 /data 目录的读取权限
              result.success(true)
                // Returns after the first matching grant so the Result is answered only once.
                return
            }
        }
// 应用程序未获得 /data 目录的读取权限
        result.success(false)

    }
    //检查文件夹是否存在
    fun hasDirectory(folderPath:String?,folderName:String?,result: MethodChannel.Result){
        // File(parent, child) joins the two parts; with a null folderPath the name is resolved on
        // its own, relative to the process working folder.
        val folder = folderName?.let { File(folderPath, it) }
        result.success(folder!!.exists())

    }
    //判断是否有读取存储权限
    private fun hasStoragePermission() : Boolean
    {
        // Only the read permission is tested; the write permission asked for alongside it does not
        // affect the answer.
        val permission = ContextCompat.checkSelfPermission(context,android.Manifest.permission.READ_EXTERNAL_STORAGE)
        return permission == PackageManager.PERMISSION_GRANTED
    }
    /**
     * Walks rootDir's Download and cache folders for every scan type, and for type 3 also Sounds
     * and one more folder, passing each file to processScannedFile and sending the end-of-scan
     * string when done.
     */
    private suspend fun scanRootDirFolders() {
        //扫描下载目录下的文件:
        // 创建文件集合，准备递归遍历文件路径
        Log.e(LOG_TAG, "扫描下载")
        // Paths are built from rootDir as text, so the scan relies on setRootdir having run first.
        var path="$rootDir/Download"
        sourceTag="Download"
        val downloadDirectory=File(path)
        currentDir=downloadDirectory
        // walk() is a lazy top-down sequence over the whole subtree; the filter keeps files only,
        // so folders are never passed on.
        val downloadFiles = downloadDirectory.walk().filter { it.isFile }
        for (file in downloadFiles) {
            processScannedFile(file)
            // The 10 ms suspension lets the UI run between files and is where a cancel from the
            // close call stops the walk.
            delay(10)
        }
        Log.e(LOG_TAG, "扫描缓存")
        path="${rootDir}/cache"
        sourceTag="cache"
        //扫描缓存下的文件
        val cacheDir = File(path)
        currentDir=cacheDir
        val cacheFiles = cacheDir.walk().filter { it.isFile }

        for (file in cacheFiles) {
            processScannedFile(file)
            delay(10)
        }
        // Only audio scans go on to the extra folders; for example, type 2 scans Download and
        // cache, then sends the end string here.
        if(scanType != 3)
        {
            eventSink!!.success("扫描结束")
            return
        }
        //扫描音频缓存数据
        Log.e(LOG_TAG, "扫描音频")
        path="${rootDir}/Sounds"
        // The audio folders reuse the cache tag, so Dart sees only the two tags Download and
        // cache.
        sourceTag="cache"
        val audioDir = File(path)
        currentDir=audioDir
        val audioFiles = audioDir.walk().filter { it.isFile }
        for (file in audioFiles) {
            processScannedFile(file)
            delay(10)
        }
        //扫描音频缓存数据
        Log.e(LOG_TAG, "扫描音频")
        sourceTag="cache"
        path="${rootDir}/netease"
        // 扫描netease下的文件
        val neteaseDir = File(path)
        currentDir=neteaseDir
        val neteaseFiles = neteaseDir.walk().filter { it.isFile }
        for (file in neteaseFiles) {
            processScannedFile(file)
            delay(10)
        }

        // End marker for the audio path; the same string the early return and the close call send.
        eventSink!!.success("扫描结束")
    }

    // 处理扫描到的文件
    fun processScannedFile(it: File) {
        // Wraps the whole body so that a file whose metadata cannot be read is dropped without
        // stopping the walk.
        try {
            // 过滤和处理扫描到的文件
            val filePath = it.path
            if (scanType == 1) {
                if (filePath.endsWith("jpg") || filePath.endsWith("png") || filePath.endsWith("jpeg")) {
                    // 处理jpg文件
                    //如果是图片
                    //图片分辨率
                    val exifInterface = ExifInterface(it.absolutePath)
                    //图片的宽度
                    val width = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                    //图片的高度
                    val height = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                    // Files whose EXIF gives no width read 0 and are not sent.
                    if(width>0)
                    {
                        val map= mapOf(
                            "displayName" to it.name,
                            "filepath" to it.path,
                            "width" to width,
                            "height" to height,
                            "addTime" to it.lastModified(),
                            "size" to it.length(),
                            "choise" to false
                        )
                        eventSink!!.success(map)
                    }

                }
            }
            if (scanType == 2) {
                if (filePath.endsWith(".mp4") || filePath.endsWith(".avi") || filePath.endsWith(".mkv")) {
                    // Opens the file just long enough to read its duration, then releases the
                    // native retriever.
                    val retriever = MediaMetadataRetriever()
                    // 传入视频文件
                    try {
                        retriever.setDataSource(it.path)
                    } catch (e: RuntimeException) {
                        e.printStackTrace()
                        retriever.release()
                        // A file the retriever cannot open is skipped after release, instead of
                        // reaching the outer catch.
                        return
                    }
                    //提取元数据中的视频时长（以毫秒为单位）
                    val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    retriever.release()
                    if(it.extension.length>0)
                    {
                        val map= mapOf(
                            "displayName" to it.name,
                            "filepath" to it.path,
                            "extension" to it.extension,
                            "addTime" to it.lastModified(),
                            "size" to it.length(),
                            "choise" to false,
                            "nowst" to sourceTag,
                            "duration" to (duration?.toLong() ?: 0) / 1000
                        )
                        eventSink!!.success(map)
                    }

                }
            }
            if (scanType == 3) {
                if((it.isFile && it.extension == "mp3") || it.extension == "wav" || it.extension == "flac" || it.extension == "m4a")
                {
                    // Audio duration goes out unconverted, as the raw millisecond text, and a
                    // missing value becomes the text "null".
                    val retriever = MediaMetadataRetriever()
                    //传入音频文件
                    retriever.setDataSource(it.path)
                    //提取元数据中的音频时长
                    val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    retriever.release()

                    val map= mapOf(
                        "displayName" to it.name,
                        "filepath" to it.path,
                        "extension" to it.extension,
                        "addTime" to it.lastModified(),
                        "size" to it.length(),
                        "choise" to false,
                        "nowst" to sourceTag,
                        "duration" to duration.toString()
                    )
                    eventSink!!.success(map)
                }


            }
            // Document rows carry the extension under "type" rather than "extension", unlike the
            // video and audio rows.
            if (scanType == 4) {
                if (filePath.endsWith("txt") || filePath.endsWith("pdf") || filePath.endsWith("doc") || filePath.endsWith(
                        "docx"
                    ) || filePath.endsWith("xls") || filePath.endsWith("xlsx") || filePath.endsWith("zip") || filePath.endsWith(
                        "ppt"
                    ) || filePath.endsWith("pptx")
                ) {
                    val map= mapOf(
                        "displayName" to it.name,
                        "filepath" to it.path,
                        "addTime" to it.lastModified(),
                        "type" to it.extension,
                        "title" to title,
                        "nowst" to sourceTag,
                        "choise" to false,
                        "size" to it.length(),
                    )
                    eventSink!!.success(map)

                }
            }

        } catch (e: Exception) {
            // 处理扫描文件过程中可能发生的异常
        }
    }
    // 递归遍历授权目录，把扫描到的文件信息发送给前端
    suspend fun searchFilesRecursive(dir: DocumentFile, deferred: CompletableDeferred<Unit>) {
        // listFiles asks the document provider for the children of this folder in one query.
        val files: Array<DocumentFile> = dir.listFiles()
        for (file in files) {
            val urlMap = mapOf("dcurl" to file.uri.toString())
            eventSink!!.success(urlMap)
            if (file.isDirectory) {
                // Recursion finishes the whole subfolder before the loop moves on, so the walk
                // order is depth first.
                searchFilesRecursive(file, deferred)
                // Suspends briefly after each subfolder so the main thread can handle other work
                // and a cancel can stop the walk.
                delay(5)
            } else try {
                val mimeType = file.type
                //扫描视频数据
                if (scanType == 2) {
                    if (mimeType != null && mimeType.startsWith("video/")) {
                        println("当前视频url${file.uri}")
                        val map = mapOf(
                            "displayName" to file.name.toString(),
                            "filepath" to file.uri.toString(),
                            "nowst" to "cache",
                            "addTime" to file.lastModified().toString(),
                            "size" to file.length().toString(),
                            "duration" to getVideoDurationMs(file) / 1000
                        )
                        eventSink!!.success(map)

                    }
                }

                //扫描音频数据
                if (scanType == 3) {
                    if (mimeType != null && mimeType.startsWith("audio/")) {
                        val map = mapOf(
                            "displayName" to file.name.toString(),
                            "filepath" to file.uri.toString(),
                            "addTime" to file.lastModified(),
                            "size" to file.length().toString(),
                            "nowst" to "cache",
                            "duration" to 0
                        )
                        eventSink!!.success(map)
                    }
                }
                //扫描文档数据
                if (scanType == 4) {
                    // Only text/ MIME types count as documents here, so files the provider types
                    // as application/, such as PDFs, are not sent by this walk.
                    if (mimeType != null && mimeType.startsWith("text/")) {
                        val map = mapOf(
                            "displayName" to file.name.toString(),
                            "filepath" to file.uri.toString(),
                            "addTime" to file.lastModified(),
                            "type" to file.type.toString(),
                            "title" to title,
                            "nowst" to "cache",
                            "size" to file.length()
                        )
                        eventSink!!.success(map)
                    }
                }
                // Suspends after every file for the same reasons as after folders.
                delay(5)


            } catch (e: IOException) {
                println("文件错误:$e")
            }
        }
            // Only the call made for the root tree completes the deferred, once the whole tree is
            // done. Nested calls share the same deferred but never complete it; the root is the
            // one DocumentFile without a parent.
            if (dir.parentFile == null) {
                deferred.complete(Unit)
            }
        }
    //获取内部存储和外部存储
    private fun getExternalStorageDirectories(): ArrayList<String> {
        val results = ArrayList<String>()
        // Passing null asks for the base files folder rather than a typed subfolder.
        for (file in context.getExternalFilesDirs(null)) {
            results.add(file.absolutePath)
        }
        return results
    }

    /**
     * Reads a video's length in milliseconds through its content URI, for example 125400 for a
     * clip a little over two minutes.
     */
    fun getVideoDurationMs(documentFile: DocumentFile):Long
    {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(applicationContext, documentFile.uri)
        } catch (e: RuntimeException) {
            // A video the retriever cannot open counts as 0 ms, like one without a duration.
            retriever.release()
            return 0
        }
        // A missing duration key gives 0, and text that is not a number would throw from toLong.
        val duration =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
        retriever.release()
        return duration
    }
    //将流写到空文件中
    private fun copyStreamToTempFile(inputStream: InputStream): File {
        val tempFile = File.createTempFile("temp", null) // 创建临时文件
        val outputStream = FileOutputStream(tempFile)
        // use closes both streams once the copy ends, even when it fails partway.
        inputStream.use { input ->
            outputStream.use { output ->
                input.copyTo(output) // 将流的内容复制到临时文件中
            }
        }
        outputStream.close()
        return tempFile
    }
    //读取视频第一帧
    @SuppressLint("Recycle")
    fun getVideoFirstFrame(videoUri: Uri,result: MethodChannel.Result) {
        val retriever = MediaMetadataRetriever()
        var bitmap: Bitmap? = null
        try {
            val tempUriInputStream = contentResolver.openInputStream(videoUri)
            if(tempUriInputStream != null)
            {
                val tempFile=copyStreamToTempFile(tempUriInputStream)
                retriever.setDataSource(tempFile.absolutePath)
                // frameAtTime lets the retriever pick a representative frame rather than the exact
                // first one.
                bitmap = retriever.frameAtTime
                // Deletes the copy as soon as the frame is in memory.
                tempFile.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            retriever.release()
        }
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect here.
        bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, stream)
        result.success(stream.toByteArray())

    }
    /**
     * Launches the storage read on the scan scope; the sizes come back later as an event, not as
     * this call's reply.
     */
    fun getDeviceInfo()
    {
        scope.launch {
            getStorageInfo()
        }
    }
    /**
     * Runs the whole deep scan on the main-thread scope; it moves forward between its delays and
     * stops if the close call cancels the scope.
     */
    fun deepScans() {
            scope.launch {
                withContext(Dispatchers.Main) {
                    scanRootDirFolders()
                }
            }
        }

    //扫描授权目录下的文档
    fun scanAllDocuments(result: MethodChannel.Result) {
        // fromTreeUri builds the root DocumentFile, the only one in the walk with no parent, which
        // is what lets the root call complete the deferred.
        val directory = DocumentFile.fromTreeUri(context, Uri.parse(documentTreeUri))
        scope.launch {
            val deferred = CompletableDeferred<Unit>()
            searchFilesRecursive(
                directory!!, deferred
            )
            // 等待目录扫描完成之后才执行其他的操作
            deferred.await()

            // Sent only after every folder in the tree has been walked.
            eventSink!!.success("目录扫描结束")
            println("目录扫描结束")
        }
        result.success("")
    }

    //获取音频媒体列表
    @SuppressLint("Range")
    private fun getAudioMediaList():String {
        var resolver=activity.contentResolver
        var list =  mutableListOf<Map<String, Any>>()
        val projection = arrayOf(MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.MIME_TYPE)
        // No selection and no sort order, so rows come in the provider's default order.
        val cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,projection,null,null,null)
        while (cursor!!.moveToNext()){
            val id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
            val displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
            val filepath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
            val type = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE))
            // DATE_ADDED holds seconds since the epoch and is sent as text; DURATION is
            // milliseconds.
            val addTime = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED))
            val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))
            val title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))
            list.add(mapOf("mediaId" to id,
                "displayName" to displayName,
                "filepath" to filepath,
                "addTime" to addTime,
                "type" to type,
                "title" to title,
                "duration" to duration,
                "choise" to false,
            ))
        }
        cursor.close()
        var json = Gson().toJson(list )
        return  json
    }
    //获取视频媒体列表
    @SuppressLint("Range")
    private fun getVideoMediaList():String {
        var resolver=activity.contentResolver
        var list =  mutableListOf<Map<String, Any>>()
        val projection = arrayOf(MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.TITLE, )
        val cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,projection,null,null,null)
        while (cursor!!.moveToNext()){
            val id = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID))
            val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
            val filepath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
            val displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME))
            val songName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE))
            val addTime = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED))
            // For example, 125400 ms becomes "125.40"; the default locale sets the decimal mark,
            // so some locales give "125,40".
            val duraString= String.format("%.2f",duration/1000.0)
            list.add(mapOf("mediaId" to id,
                "displayName" to displayName,
                "filepath" to filepath,
                "duration" to duraString,
                "title" to displayName,
                "songName" to songName,
                "addTime" to addTime,
                "choise" to false,
            ))
        }
        cursor.close()
        var json = Gson().toJson(list )
        return json
    }
    //获取图片媒体列表
    private fun getImageMediaList():String {
        // Resets the shared state so an older finished flag does not linger and the scan type
        // reads as images.
        scanFinished = false
        scanType = 1

        // Local class that holds the projection and the two steps, query then process, so the
        // coroutine below can run them in order.
        class ImageListCollector {
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE
            )

            /**
             * Queries the image table, sends each row that passes the filter, and at scanType 3
             * sends a finish map.
             */
            suspend fun find(){

                val collections = MediaStore.Images.Media.getContentUri("external")
                val selection = "${MediaStore.Images.Media.DATA} LIKE ?"
                // "%" matches every image row that has a path.
                var cursor = contentResolver.query(collections,projection, selection,arrayOf("%"), null)
                process(cursor)
                // The safe call closes the cursor only when the query gave one.
                cursor?.close()

                // The finish event and flag are set only when scanType reads 3 as the walk ends.
                if(scanType==3)
                {
                    resultMap["finish"]="1"
                    eventSink!!.success(resultMap)
                    scanFinished=true
                }

            }
            /**
             * Reads each row, loads its EXIF size from the file path, and sends the shared map for
             * rows that pass the filter.
             */
            suspend fun process(cursor: Cursor?){
                while (cursor!!.moveToNext()){

                    val id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID))
                    val displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
                    val filepath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                    // DATE_TAKEN is in milliseconds, unlike the seconds in DATE_ADDED used by the
                    // other lists.
                    val addTime = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN))
                    val title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE))
                    val type = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE))

                    // newstatus is fixed at cache, so the first test below depends only on the
                    // file existing and its width.
                    val newstatus="cache"
                    val exifInterface = ExifInterface(filepath)
                    //图片的宽度
                    val width = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                    //图片的高度
                    val height = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                    // A row is emitted if any one of three tests holds: the file exists with a
                    // positive EXIF width, its last-modified time in seconds is above the fixed
                    // threshold, or its path does not contain rootDir.
                    if((File(filepath).exists() && width>0 && newstatus=="cache") ||(File(filepath).lastModified() / 1000 > 1680967221) || (filepath.indexOf(rootDir)<0)) {
                            // For example, a file under rootDir with EXIF width 0 and a modified
                            // time at or below the threshold fails all three tests and is skipped,
                            // while the same file with width 1080 passes the first.
                            resultMap["displayName"] = displayName
                            resultMap["filepath"] = filepath
                            resultMap["addTime"] = addTime
                            resultMap["type"] = type
                            resultMap["title"] = title
                            resultMap["nowst"] = newstatus
                            resultMap["width"] = width
                            resultMap["height"] = height
                            resultMap["choise"] = false
                            // Checks for a sink before sending, so this scan runs even when Dart
                            // is not listening.
                            if(eventSink!=null)
                                eventSink!!.success(resultMap)
                            // 100 ms per sent row, so 600 matching images take at least a minute
                            // to arrive.
                            delay(100)
                    }


                }
            }
        }
        // Launches the collector on the main scope; the returned empty string reaches Dart before
        // any row.
        scope.launch {
            withContext(Dispatchers.Main) {
                ImageListCollector().find()


            }
        }
        return ""
    }
    //获取媒体列表
    @SuppressLint("Range")
    private fun getFileMediaList():String {
        var resolver=activity.contentResolver
        var list =  mutableListOf<Map<String, Any>>()
        // A null projection asks for all columns, which is what lets the loop look up columns by
        // their raw names.
        val fileCursor = resolver.query(
            MediaStore.Files.getContentUri("external"),
            null, null, null,
            null)
        while (fileCursor!!.moveToNext()) {
            val displayName =
                fileCursor.getString(fileCursor.getColumnIndex("_display_name"))
            val filepath =
                fileCursor.getString(fileCursor.getColumnIndex("_data"))
            if (displayName.endsWith("txt") || displayName.endsWith("pdf") || displayName.endsWith("doc") || displayName.endsWith("docx") || displayName.endsWith("xls")|| displayName.endsWith("xlsx")|| displayName.endsWith("zip") || displayName.endsWith("ppt")|| displayName.endsWith("pptx"))
            {
                // Rows whose path contains the fixed folder text are left out.
                if(!filepath.contains("示例应用"))
                {
                    val type =
                        fileCursor.getString(fileCursor.getColumnIndex("mime_type"))
                    val id = fileCursor.getString(fileCursor.getColumnIndex("_id"))
                    val addTime = fileCursor.getString(fileCursor.getColumnIndex("date_added"))
                    val title = fileCursor.getString(fileCursor.getColumnIndex("title"))
                    // _size is in bytes.
                    val size = fileCursor.getLong(fileCursor.getColumnIndex("_size"))
                    list.add(
                        mapOf(
                            "mediaId" to id,
                            "displayName" to displayName,
                            "filepath" to filepath,
                            "addTime" to addTime,
                            "type" to type,
                            "title" to title,
                            "size" to size,
                            "choise" to false,
                        )
                    )
                }

            }
        }
        fileCursor.close()
        var json = Gson().toJson(list )
        return json
    }
    //获取视频缩略图
    private fun getThumbVideo(pid:String,result: MethodChannel.Result) {
        val resolver = activity.contentResolver
        // pid must be the numeric MediaStore id; text that is not a number throws from toLong.
        val bitmap: Bitmap? = MediaStore.Video.Thumbnails.getThumbnail(
            resolver, pid.toLong(),
            MediaStore.Video.Thumbnails.MINI_KIND, null)
        val thumbnailBytes = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, thumbnailBytes)
        result.success(thumbnailBytes.toByteArray())
        return
    }
    //获取图片缩略图
    private fun getThumbImage(pid:String,result: MethodChannel.Result) {
        val resolver = activity.contentResolver
        val bitmap: Bitmap? = MediaStore.Images.Thumbnails.getThumbnail(
            resolver, pid.toLong(),
            MediaStore.Images.Thumbnails.MINI_KIND, null)
        val thumbnailBytes = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, thumbnailBytes)
        result.success(thumbnailBytes.toByteArray())
        return

    }
    //保存图片到相册
    fun saveImageToGallery(path:String,name:String,result: MethodChannel.Result) {
        val options = BitmapFactory.Options()
        val bitmap: Bitmap = BitmapFactory.decodeFile(path, options)

        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            val dcim = Environment.DIRECTORY_DCIM
            // RELATIVE_PATH places the entry under DCIM; this column exists only from API 29.
            put(MediaStore.Images.Media.RELATIVE_PATH, dcim)
        }

        val resolver = context.contentResolver
        val uri: Uri? = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

        uri?.also {
            val stream: OutputStream? = resolver.openOutputStream(it)
            stream?.use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            }
        }
        MediaScannerConnection.scanFile(
            context,
            arrayOf(uri?.path),
            null,
            null
        )
        // Replies "ok" once the steps above return.
        result.success("ok")
    }
    //保存视频文件到相册
    fun saveVideoToGallery(path: String, result: MethodChannel.Result) {

        val videoFile = File(path)

        val contentValues = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.name)
            // The MIME type is fixed at video/mp4 whatever the file's real format.
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
        }

        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)

        uri?.let {
            // Streams the file straight into the entry without decoding, so the data stays
            // unchanged.
            resolver.openOutputStream(it)?.use { outputStream ->
                videoFile.inputStream().use { fileInputStream ->
                    fileInputStream.copyTo(outputStream)
                }
            }
        }
        MediaScannerConnection.scanFile(
            context,
            arrayOf(uri?.path),
            null,
            null
        )
        result.success("ok")
    }
    //获取文档列表
    fun getDocumentFiles(folderPath: String?,result: MethodChannel.Result) {
        val folder = File(folderPath)
        val list =  mutableListOf<Map<String, Any>>()
        if (folder.isDirectory) {
            val files = folder.listFiles()!!
            for (file in files) {
                // extension is the text after the last dot and is compared case-sensitively, so
                // "PDF" does not match "pdf".
                val extension = file.extension
                if ((file.isFile && extension == "txt") ||
                    extension == "pdf" ||
                    extension == "doc" ||
                    extension == "docx" ||
                    extension == "xls" ||
                    extension == "xlsx" ||
                    extension == "ppt" ||
                    extension == "pptx" ||
                    extension == "zip") {
                    list.add(
                        mapOf(
                        "displayName" to file.name,
                        "filepath" to file.path,
                        "extension" to file.extension,
                        "addTime" to file.lastModified(),
                        "size" to file.length(),
                        "choise" to false,
                    ))

                }

            }
        }
        result.success(list)

    }

    //获取视频列表
    fun getVideoFiles(folderPath: String?,result: MethodChannel.Result) {
        val folder = File(folderPath)
        var list =  mutableListOf<Map<String, Any>>()
        if (folder.isDirectory) {
            val files = folder.listFiles()!!
            for (file in files) {
                val fileName = file.name
                if ((file.isFile && fileName.endsWith(".mp4")) || fileName.endsWith(".avi") || fileName.endsWith(".mkv")) {
                    val retriever = MediaMetadataRetriever()
                    // 传入视频文件
                    retriever.setDataSource(file.path)
                    //提取元数据中的视频时长（以毫秒为单位）
                    val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    retriever.release()
                    list.add(mapOf(
                        "displayName" to file.name,
                        "filepath" to file.path,
                        "extension" to file.extension,
                        "addTime" to file.lastModified(),
                        "size" to file.length(),
                        "choise" to false,
                        "duration" to (duration?.toLong() ?: 0) / 1000
                    )
                    )
                }
            }

        }
        result.success(list)
    }


    // 获取该目录下所有音频文件
    fun getAudioFiles(folderPath: String?,result: MethodChannel.Result) {
        val folder = File(folderPath)
        val list =  mutableListOf<Map<String, Any?>>()

        if (folder.isDirectory) {

            val files = folder.listFiles()!!
            for (file in files) {

                if (file.isFile && file.extension == "mp3" || file.extension == "wav" || file.extension == "flac" || file.extension == "m4a") {
                    val retriever = MediaMetadataRetriever()
                    //传入音频文件
                    retriever.setDataSource(file.path)
                    //提取元数据中的音频时长
                    val duration =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    retriever.release()


                    list.add(mapOf(
                        "displayName" to file.name,
                        "filepath" to file.path,
                        "extension" to file.extension,
                        "addTime" to file.lastModified(),
                        "size" to file.length(),
                        "choise" to false,
                        "duration" to duration.toString()
                    ))
                }

            }
        }
        result.success(list)
    }

    //获取图片流列表
    fun getImageFiles(folderPath: String?,result:MethodChannel.Result) {
        val folder = File(folderPath)
        val list =  mutableListOf<Map<String, Any>>()
        if (folder.isDirectory) {
            val files = folder.listFiles()!!
            for (file in files) {
                val fileName = file.name
                if ((file.isFile && fileName.endsWith(".jpg")) || fileName.endsWith(".png") || fileName.endsWith(".jpeg") || fileName.endsWith(".gif")) {
                    //如果是图片
                    //图片分辨率
                    eventSink!!.success("")
                    // An empty-string event goes out just before this for each matching image.
                    val exifInterface = ExifInterface(file.absolutePath)
                    //图片的宽度
                    val width = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)

                    //图片的高度
                    val height = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                    list.add(mapOf(
                        "displayName" to file.name,
                        "filepath" to file.path,
                        "extension" to file.extension,
                        "height" to height,
                        "width" to width,
                        "addTime" to file.lastModified(),
                        "size" to file.length(),
                        "choise" to false

                    )
                    )
                }
            }

        }
        result.success(list)


    }
    /**
     *
     * 图片读取为bytes
     */
    private fun getFileImageBytes(imagePath:String,result: MethodChannel.Result)
    {

        // Picks a JPEG quality from the file size so large images come back smaller; for example,
        // a 2,500,000-byte file is above 2,000,000 but not 3,000,000 and gets 30.
        val file = File(imagePath)
        var quality=10;
        if(file.length()>4000000)
            quality=10
        else if(file.length()>3000000)
            quality=20
        else if(file.length()>2000000)
            quality=30
        else if(file.length()>1000000)
            quality=70
        else
        quality=100
        // Decodes at full size; a file that cannot be decoded gives a null bitmap and an empty
        // byte array.
        val options = BitmapFactory.Options()
        val bitmap: Bitmap? = BitmapFactory.decodeFile(imagePath, options)
        val thumbnailBytes = ByteArrayOutputStream()
        // The output is JPEG whatever the source format.
        bitmap?.compress(Bitmap.CompressFormat.JPEG, quality, thumbnailBytes)
        result.success(thumbnailBytes.toByteArray())
        return
    }
    /**
     * Same decoding as getFileImageBytes but always at quality 100, for callers that need the full
     * image.
     */
    private fun getFileImageBytes100(imagePath:String,result: MethodChannel.Result)
    {

        val options = BitmapFactory.Options()
        val bitmap: Bitmap? = BitmapFactory.decodeFile(imagePath, options)
        val thumbnailBytes = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, thumbnailBytes)
        result.success(thumbnailBytes.toByteArray())
        return
    }
    /**
     * Decodes an image from a content URI and replies with JPEG bytes at quality 10, small enough
     * for list previews.
     */
    fun getDocumentFileBytes(path:String,result: MethodChannel.Result)
    {
     val file = DocumentFile.fromSingleUri(this.context, Uri.parse(path))
        val contentResolver = this.context.contentResolver
        // use closes the input stream once decodeStream returns.
        val bitmap: Bitmap? = contentResolver.openInputStream(file!!.uri).use { BitmapFactory.decodeStream(it) }
        val thumbnailBytes = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 10, thumbnailBytes)
        result.success(thumbnailBytes.toByteArray())
        return
    }
    /**
     * Reads the nearest sync frame to time zero from a video path and replies with it as JPEG at
     * quality 10.
     */
    private fun getFileThumbVideo(videoPath:String,result: MethodChannel.Result){
        //创建缩略图
        ThumbnailUtils.createVideoThumbnail(videoPath,MediaStore.Video.Thumbnails.MINI_KIND )
        val mediaMetadataRetriever=MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(videoPath)
        // OPTION_CLOSEST_SYNC picks the key frame nearest the given time, which is faster to
        // decode than an exact frame.
        val bitmap=mediaMetadataRetriever.getFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        mediaMetadataRetriever.release()
        val thumbnailBytes = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 10, thumbnailBytes)
        result.success(thumbnailBytes.toByteArray())
    }
    /**
     * Reads a representative frame from a content URI video and replies with JPEG bytes at quality
     * 10.
     */
    private fun getDocumentThumbVideo(videoPath:String,result: MethodChannel.Result){
        //读取视频帧作为缩略图
        val mediaMetadataRetriever=MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(context, Uri.parse(videoPath))
        val bitmap=mediaMetadataRetriever.getFrameAtTime()
        mediaMetadataRetriever.release()
        val thumbnailBytes = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 10, thumbnailBytes)
        result.success(thumbnailBytes.toByteArray())
    }
    /***
     * 图片读取为bytes
     */
    fun readDcImage(imagePath:String?,result: MethodChannel.Result)
    {
        val contentResolver = this.context.contentResolver
        try {
            val bitmap: Bitmap? = contentResolver.openInputStream(Uri.parse(imagePath)).use { BitmapFactory.decodeStream(it) }
            val thumbnailBytes = ByteArrayOutputStream()
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, thumbnailBytes)
            result.success(thumbnailBytes.toByteArray())
            return
        } catch (e: IOException) {
            // A missing document makes openInputStream throw FileNotFoundException, which is an
            // IOException, so this branch sends null.
            result.success(null)
            e.printStackTrace()
        }

        return
    }
    /**
     * 复制文件
     * @param sourceFile 源文件
     * @param targetFile 目标文件
     */
    
    @SuppressLint("Recycle")
    private fun copyFile(sourceFile: String?, targetFile: String?,result: MethodChannel.Result) {
        if(sourceFile!!.contains("externalstorage"))
        {
            val file = DocumentFile.fromSingleUri(this.context, Uri.parse(sourceFile))
            val contentResolver = this.contentResolver
            val inputStream: InputStream? =  contentResolver.openInputStream(file!!.uri)
            // FileOutputStream creates or empties the target before the source is read, so a null
            // input stream leaves an empty file behind.
            val fos = FileOutputStream(targetFile)
            if(inputStream!=null)
            {
                // 缓冲数组
                val b = ByteArray(1024)

                // 新建文件输入流并对它进行缓冲
                val input = BufferedInputStream(inputStream, 1024)

                // 新建文件输出流并对它进行缓冲
                val output = BufferedOutputStream(fos, 1024)

                var len = 0

                // inputStream.read(b）,输出缓存
                input.use { output.use {
                // also stores each read count in len before the test; read returns -1 at end of
                // stream, which ends the loop.
                while (input.read(b, 0, b.size).also { len = it } != -1) {
                    output.write(b, 0, len)
                }
                output.flush()
                output.close()
                input.close()
                } }
            }
            fos.close()
            result.success("ok")
            return
        }
        val source = File(sourceFile)
        val target = File(targetFile!!)
        // Overwrite is on, so an existing target is replaced; a missing source throws
        // NoSuchFileException.
        source.copyTo(target, true)
        result.success("ok")
    }
    /**
     * 创建文件夹
     * @param createfolderpath 文件夹基础目录
     * @param foldername 文件夹名字
     */
    fun createDirectory(createfolderpath:String?,foldername:String?,result: MethodChannel.Result){
        val folder = foldername?.let { File(createfolderpath, it) }
        if (!folder!!.exists()) {
            folder.mkdirs()
        }
        // The path is sent whether or not mkdirs succeeded.
        result.success(folder.absolutePath)
    }
    /**
     * Deletes either a document URI, chosen by the same "externalstorage" test as copyFile, or a
     * plain file; the reply is true in every branch, whatever delete returned.
     */
    private fun deleteFile(filePath:String?,result: MethodChannel.Result){
        if(filePath!!.contains("externalstorage"))
        {
            val documentFile = DocumentFile.fromSingleUri(context, Uri.parse(filePath))
            documentFile!!.delete()
        }else{
            val file = File(filePath)
            //判断文件是否存在
            if (file.exists()) {
                file.delete()
            }
        }
        result.success(true)
    }
    //保存事件回调
    private fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }
}
