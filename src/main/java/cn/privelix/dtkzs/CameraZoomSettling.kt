/*
 * Blocks frame analysis while a zoom change is in progress and for settleMs after the newest
 * request finishes. begin returns a revision that must be passed to finish, and all methods are
 * synchronized.
 */
package cn.privelix.dtkzs

class CameraZoomSettling(
    private val settleMs: Long = 450L,
) {
    private var revision = 0L
    private var changing = false
    private var settleUntilMs = 0L

    @Synchronized
    fun begin(): Long {
        revision += 1
        changing = true
        return revision
    }

    @Synchronized
    fun finish(request: Long, nowMs: Long) {
        // A finish for an older revision is ignored, so a superseded zoom cannot end the pause
        // early.
        if (request != revision) return
        changing = false
        settleUntilMs = nowMs + settleMs
    }

    @Synchronized
    fun blocksAnalysis(nowMs: Long): Boolean = changing || nowMs < settleUntilMs
}
