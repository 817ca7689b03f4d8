/*
 * Declares how a sheet is located within a bitmap using the template.
 */
package cn.privelix.dtkzs.sheetdetector

import android.graphics.Bitmap

import cn.privelix.dtkzs.sheetdetector.model.FrameDetectionResult

interface SheetLocator {
    fun locateFrame(bitmap: Bitmap, templateRepository: TemplateRepository): FrameDetectionResult
}
