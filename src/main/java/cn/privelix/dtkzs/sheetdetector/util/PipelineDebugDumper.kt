/*
 * Writes per-frame debug dumps of an image pipeline to disk. init picks a root folder (external
 * app files dir, else internal), writes a README and prunes old session folders; beginFrameSession
 * then creates a timestamped folder, writes a manifest and a latest_session pointer, and binds the
 * new Session to the calling thread. Callers write images, overlays and JSON through Session and
 * the overlay helpers, then call endSession on that same thread to flush the decision log and a
 * completion marker. New sessions share one global rate limit, and most writes catch and log their
 * own failures instead of throwing into the caller.
 */
package cn.privelix.dtkzs.sheetdetector.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * 前端侧调试导出器。
 *
 * 把每一次裁剪的中间结果落盘到：
 *   <外部或内部 files 目录>/received_dump_frontend/front_<时间戳>_<标签>/
 *
 * 文件以数字前缀编号（如 01_full_frame.jpg、02c_polygon_geometry_check.json），
 * 便于在电脑上直接对比各阶段结果与过滤阈值。
 */
object PipelineDebugDumper {

    private const val TAG = "PipelineDebugDumper"

    /** 调试开关：true 时所有 dumper 写盘；false 时静默 */
    @Volatile
    var enabled: Boolean = true

    /** dump 根目录，由 init 设置 */
    @Volatile
    private var rootDir: File? = null

    /** 上次导出时间戳，避免导出过于频繁 */
    @Volatile
    private var lastSessionAtMs: Long = 0L

    /** 两个新 session 之间的最小间隔（毫秒） */
    private const val MIN_INTERVAL_MS = 1500L

    /** 保留最近 60 个 session，超出后删除最旧的，避免占用过多磁盘 */
    private const val MAX_SESSIONS_KEEP = 60

    /** 当前线程正在使用的 session */
    private val activeSession = ThreadLocal<Session>()

    fun init(context: Context) {
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // filesDir is used instead.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val root = File(base, "received_dump_frontend")
        // The mkdirs result is not checked; rootDir is set either way, and a missing root only
        // shows up later as a failed session mkdir.
        if (!root.exists()) root.mkdirs()
        rootDir = root
        Log.i(TAG, "frontend debug dump root = ${root.absolutePath}")
        writeReadme(root)
        // Pruning runs only here, so during one process run the number of session folders can grow
        // past MAX_SESSIONS_KEEP until the next init.
        pruneOldSessions(root)
    }

    /**
     * Returns null when dumping is disabled, when init has not set rootDir, when the folder cannot
     * be created, or when less than MIN_INTERVAL_MS has passed; e.g. last session at 10,000 ms, a
     * call at 11,200 gets null (1,200 < 1,500) while one at 11,500 proceeds.
     */
    fun beginFrameSession(tag: String = "frame"): Session? {
        if (!enabled) return null
        val now = System.currentTimeMillis()
        if (now - lastSessionAtMs < MIN_INTERVAL_MS) return null
        val root = rootDir ?: return null
        // Millisecond resolution in the name makes folders sort chronologically by name and keeps
        // two sessions at least 1.5 s apart from colliding.
        val folderName = "front_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(now))}_$tag"
        val dir = File(root, folderName)
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "failed to mkdir ${dir.absolutePath}")
            return null
        }
        // The timestamp is advanced only after the folder exists, so a failed mkdir does not block
        // the next attempt.
        lastSessionAtMs = now
        val session = Session(dir)
        session.saveText(
            "00_dump_manifest.json",
            "{\"kind\":\"frontend_frame_dump\",\"session\":\"${dir.name}\",\"tag\":\"$tag\",\"createdAtMs\":$now,\"path\":\"${escapeJson(dir.absolutePath)}\",\"schema\":\"frontend_polygon_warp_v1\"}"
        )
        writeLatestSession(root, dir, tag, now)
        // The session is visible only to this thread; current and endSession called from another
        // thread will not find it.
        activeSession.set(session)
        return session
    }

    /**
     * Null on threads that never began a session or have already called endSession.
     */
    fun current(): Session? = activeSession.get()

    fun endSession() {
        // finish writes the decision log and completion marker; with no active session this does
        // nothing and the remove only clears the slot.
        activeSession.get()?.finish()
        activeSession.remove()
    }

    /**
     * 仅保留最近 [MAX_SESSIONS_KEEP] 个 session 目录，超出部分按修改时间删除。
     * 防止长时间运行后 dump 文件夹无限增长。
     */
    private fun pruneOldSessions(root: File) {
        runCatching {
            // listFiles returns null if the root cannot be read; the return then leaves
            // pruneOldSessions entirely, since runCatching is inline.
            val sessions = root.listFiles { f -> f.isDirectory } ?: return
            if (sessions.size <= MAX_SESSIONS_KEEP) return
            // Oldest first by modification time, so with 65 folders the first 5 are taken for
            // deletion.
            val sorted = sessions.sortedBy { it.lastModified() }
            val toDelete = sorted.take(sessions.size - MAX_SESSIONS_KEEP)
            for (dir in toDelete) {
                // Only direct children are deleted; the folder's own delete succeeds only if that
                // leaves it empty.
                dir.listFiles()?.forEach { it.delete() }
                dir.delete()
            }
        }.onFailure { Log.w(TAG, "pruneOldSessions failed", it) }
    }

    private fun writeLatestSession(root: File, dir: File, tag: String, createdAtMs: Long) {
        runCatching {
            // Overwritten on every new session, so it always names the most recently created dump
            // folder.
            File(root, "latest_session.json").writeText(
                "{\"session\":\"${dir.name}\",\"tag\":\"$tag\",\"createdAtMs\":$createdAtMs,\"path\":\"${escapeJson(dir.absolutePath)}\"}"
            )
        }.onFailure { Log.w(TAG, "writeLatestSession failed", it) }
    }

    /**
     * Rewritten on every init; the threshold values in the text are fixed strings and do not track
     * the real gate settings.
     */
    private fun writeReadme(root: File) {
        runCatching {
            File(root, "README_frontend_dump.md").writeText(
                buildString {
                    appendLine("# Frontend Received Dump")
                    appendLine()
                    appendLine("This directory mirrors the backend received_dump style for the Android frontend.")
                    appendLine()
                    appendLine("Typical files:")
                    appendLine()
                    appendLine("- `00_dump_manifest.json`: dump metadata and absolute phone path.")
                    appendLine("- `01_full_frame.jpg`: camera frame used as NCNN input.")
                    appendLine("- `02_ncnn_roi_overlay.jpg`: full frame with NCNN bbox.")
                    appendLine("- `02b_ncnn_mask_polygon_overlay.jpg`: full frame with NCNN polygon.")
                    appendLine("- `02c_polygon_geometry_check.json`: polygon geometry gate.")
                    appendLine("- `03_warped_candidate.jpg`: polygon-warped card before quality/vote rejection.")
                    appendLine("- `02d_warp_quality_check.json`: corner/edge/dark/blur/small-box quality gate, including current required thresholds.")
                    appendLine("- `02e_quality_vote_check.json`: consecutive-frame vote metrics.")
                    appendLine("- `11_pinned_preview.jpg`: image actually eligible to send to backend.")
                    appendLine("- `12_pipeline_status.json`: final simplified stage/reason.")
                    appendLine("- `decision_log.txt`: short readable decision log.")
                    appendLine("- `99_dump_complete.json`: marker that the dump finished.")
                    appendLine()
                    appendLine("`latest_session.json` points to the newest dump directory.")
                    appendLine()
                    appendLine("Current quality gate note:")
                    appendLine("- Corner markers remain strict: `cornerMarkerCount >= requiredCornerMarkerCount` (currently 4).")
                    append("- Edge support is intentionally loose for testing: `edgeSupportCount >= requiredEdgeSupportCount` (currently 1).")
                }
            )
        }.onFailure { Log.w(TAG, "writeReadme failed", it) }
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes are not doubled; e.g. a\"b
     * becomes a\\\"b.
     */
    private fun escapeJson(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    /** 单次导出的会话对象，把文件写入会话目录并记录决策日志 */
    class Session(val dir: File) {
        // Decision lines are buffered in memory and reach disk only when finish runs.
        private val log = StringBuilder()

        // Each line is also mirrored to logcat, prefixed with the session folder name.
        fun appendLog(line: String) {
            log.append(line).append('\n')
            Log.d(TAG, "[${dir.name}] $line")
        }

        // Always encodes JPEG whatever extension the name has; quality follows Bitmap.compress, 0
        // to 100.
        fun saveBitmap(name: String, bitmap: Bitmap, quality: Int = 88) {
            runCatching {
                FileOutputStream(File(dir, name)).use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
                }
            }.onFailure { Log.w(TAG, "saveBitmap failed name=$name", it) }
        }

        fun saveMatBgr(name: String, mat: Mat, quality: Int = 88) {
            // Empty mats are skipped silently, with no file and no log.
            if (mat.empty()) return
            val rgba = Mat()
            runCatching {
                // matToBitmap reads channels in RGB order, so BGR and gray inputs are converted to
                // RGBA first; a 4-channel mat is copied as is and treated as already RGBA.
                when (mat.channels()) {
                    1 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA)
                    3 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_BGR2RGBA)
                    else -> mat.copyTo(rgba)
                }
                val bmp = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888)
                try {
                    Utils.matToBitmap(rgba, bmp)
                    saveBitmap(name, bmp, quality)
                } finally {
                    // The temporary bitmap is recycled after encoding to free its pixel memory at
                    // once rather than waiting for GC.
                    bmp.recycle()
                }
            }.onFailure { Log.w(TAG, "saveMatBgr failed name=$name", it) }
            // Released outside runCatching so the native buffer is freed even when conversion or
            // saving failed.
            rgba.release()
        }

        fun saveText(name: String, content: String) {
            runCatching {
                File(dir, name).writeText(content)
            }.onFailure { Log.w(TAG, "saveText failed name=$name", it) }
        }

        internal fun finish() {
            // decision_log.txt is written only if appendLog was called at least once; the
            // completion marker below is always written.
            if (log.isNotEmpty()) {
                saveText("decision_log.txt", log.toString())
            }
            val now = System.currentTimeMillis()
            val path = dir.absolutePath
            saveText(
                "99_dump_complete.json",
                "{\"completedAtMs\":$now,\"path\":\"${escapeJson(path)}\"}"
            )
        }
    }

    /** 在原图副本上画归一化矩形 [left, top, right, bottom] 并保存 */
    fun saveBitmapWithNormalizedRect(
        session: Session,
        name: String,
        source: Bitmap,
        normalizedRect: List<Double>,
        rectColor: Int = Color.RED,
        strokeWidth: Float = 6f,
        quality: Int = 80,
    ) {
        runCatching {
            // Drawing happens on a mutable ARGB copy so the caller's bitmap is left unchanged; the
            // copy is recycled in finally after saving.
            val overlay = source.copy(Bitmap.Config.ARGB_8888, true)
            try {
                val canvas = Canvas(overlay)
                val paint = Paint().apply {
                    color = rectColor
                    style = Paint.Style.STROKE
                    this.strokeWidth = strokeWidth
                    isAntiAlias = true
                }
                // Missing entries default to 0.0 and values are not clamped; e.g. [0.1, 0.2, 0.9,
                // 0.8] on a 1000×500 bitmap gives left 100, top 100, right 900, bottom 400.
                val left = ((normalizedRect.getOrNull(0) ?: 0.0) * source.width).toFloat()
                val top = ((normalizedRect.getOrNull(1) ?: 0.0) * source.height).toFloat()
                val right = ((normalizedRect.getOrNull(2) ?: 0.0) * source.width).toFloat()
                val bottom = ((normalizedRect.getOrNull(3) ?: 0.0) * source.height).toFloat()
                canvas.drawRect(left, top, right, bottom, paint)
                session.saveBitmap(name, overlay, quality)
            } finally {
                overlay.recycle()
            }
        }.onFailure {
            Log.w(TAG, "saveBitmapWithNormalizedRect failed name=$name", it)
        }
    }
    /**
     * Draw polygon boundary with [nx1, ny1, nx2, ny2, nx3, ny3, nx4, ny4].
     */
    fun saveBitmapWithNormalizedQuad(
        session: Session,
        name: String,
        source: Bitmap,
        normalizedQuad: List<Double>,
        quadColor: Int = Color.MAGENTA,
        strokeWidth: Float = 6f,
        quality: Int = 80,
    ) {
        // Any size other than 8 falls back to the rectangle path, which reads the first four
        // values as left, top, right, bottom, so a 4-value bbox still draws.
        if (normalizedQuad.size != 8) {
            saveBitmapWithNormalizedRect(
                session = session,
                name = name,
                source = source,
                normalizedRect = normalizedQuad,
                rectColor = quadColor,
                strokeWidth = strokeWidth,
                quality = quality,
            )
            return
        }
        runCatching {
            val overlay = source.copy(Bitmap.Config.ARGB_8888, true)
            try {
                val canvas = Canvas(overlay)
                val paint = Paint().apply {
                    color = quadColor
                    style = Paint.Style.STROKE
                    this.strokeWidth = strokeWidth
                    isAntiAlias = true
                }
                val points = ArrayList<Pair<Float, Float>>(4)
                for (i in 0 until 4) {
                    // Vertex i comes from indices 2i and 2i+1, scaled by the bitmap's width and
                    // height.
                    val x = (normalizedQuad[i * 2] * source.width).toFloat()
                    val y = (normalizedQuad[i * 2 + 1] * source.height).toFloat()
                    points.add(x to y)
                }
                for (i in points.indices) {
                    val (x1, y1) = points[i]
                    // The modulo links the last vertex back to the first, closing the outline.
                    val (x2, y2) = points[(i + 1) % points.size]
                    canvas.drawLine(x1, y1, x2, y2, paint)
                    // Each vertex gets a stroked ring of radius 0.9 × strokeWidth, since the paint
                    // style is STROKE.
                    canvas.drawCircle(x1, y1, strokeWidth * 0.9f, paint)
                }
                session.saveBitmap(name, overlay, quality)
            } finally {
                overlay.recycle()
            }
        }.onFailure {
            Log.w(TAG, "saveBitmapWithNormalizedQuad failed name=$name", it)
        }
    }

    /** 在 BGR mat 副本上画闭合多边形和编号顶点并保存 */
    fun saveMatWithQuad(
        session: Session,
        name: String,
        sourceBgr: Mat,
        points: List<Point>,
        color: Scalar = Scalar(0.0, 255.0, 0.0),
        thickness: Int = 4,
    ) {
        // Empty sources are skipped; the clone below keeps the caller's mat unmodified.
        if (sourceBgr.empty()) return
        val overlay = sourceBgr.clone()
        try {
            // With fewer than two points nothing is drawn and the plain copy is still saved.
            if (points.size >= 2) {
                // MatOfPoint holds native memory, hence the release in finally right after
                // polylines; true closes the polygon.
                val contour = MatOfPoint(*points.toTypedArray())
                try {
                    Imgproc.polylines(
                        overlay,
                        listOf(contour),
                        true,
                        color,
                        thickness,
                        Imgproc.LINE_AA,
                        0,
                    )
                } finally {
                    contour.release()
                }
                // Each vertex gets a filled dot of radius 2 × thickness (thickness -1 means
                // filled) and a 0-based index label placed 8 px right of and above it.
                points.forEachIndexed { index, point ->
                    Imgproc.circle(overlay, point, thickness * 2, color, -1, Imgproc.LINE_AA, 0)
                    Imgproc.putText(
                        overlay,
                        index.toString(),
                        Point(point.x + 8.0, point.y - 8.0),
                        Imgproc.FONT_HERSHEY_SIMPLEX,
                        0.6,
                        color,
                        2,
                    )
                }
            }
            // saveMatBgr converts BGR to RGBA before encoding, so colors come out right.
            session.saveMatBgr(name, overlay)
        } finally {
            overlay.release()
        }
    }

    /**
     * Draw circle markers on a BGR mat.
     */
    fun saveMatWithCircles(
        session: Session,
        name: String,
        sourceBgr: Mat,
        centers: List<Point>,
        radii: List<Double>,
        color: Scalar = Scalar(0.0, 255.0, 255.0),
        thickness: Int = 3,
    ) {
        if (sourceBgr.empty()) return
        val overlay = sourceBgr.clone()
        try {
            // Radii pair with centers by index; a missing radius or one of 1.0 or less becomes 12,
            // e.g. three centers with radii [30.0, 0.5] draw 30, 12 and 12.
            centers.forEachIndexed { index, center ->
                val radius = radii.getOrNull(index)?.takeIf { it > 1.0 } ?: 12.0
                Imgproc.circle(overlay, center, radius.toInt(), color, thickness, Imgproc.LINE_AA, 0)
                // A filled 3 px dot marks the exact center inside the ring.
                Imgproc.circle(overlay, center, 3, color, -1, Imgproc.LINE_AA, 0)
                Imgproc.putText(
                    overlay,
                    index.toString(),
                    Point(center.x + 8.0, center.y - 8.0),
                    Imgproc.FONT_HERSHEY_SIMPLEX,
                    0.6,
                    color,
                    2,
                )
            }
            session.saveMatBgr(name, overlay)
        } finally {
            overlay.release()
        }
    }

    /** 把 double 保留 2 位小数输出，方便 stage 之间数值对比 */
    fun fmt(scale: Double): String = String.format(Locale.US, "%.2f", scale)
}
