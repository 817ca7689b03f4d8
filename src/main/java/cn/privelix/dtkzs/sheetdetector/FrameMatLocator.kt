/*
 * Contract for finding the sheet in one BGR OpenCV frame using stored templates.
 */
package cn.privelix.dtkzs.sheetdetector

import cn.privelix.dtkzs.sheetdetector.model.FrameDetectionResult

import org.opencv.core.Mat

internal interface FrameMatLocator {
    fun locateFrameMat(
        frameBgr: Mat,
        templateRepository: TemplateRepository,
    ): FrameDetectionResult
}
