/*
 * Writes the report as a PDF when pdf is true, otherwise as a CSV, and returns that file.
 */
package com.brasavia.norquayscale

import android.content.Context
import java.io.File

internal suspend fun writeShareFile(
    pdf: Boolean,
    context: Context,
    report: MoneyReport
): File = if (pdf) Export.writeReportPdf(context, report) else Export.writeReportCsv(context, report)
