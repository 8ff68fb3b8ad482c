package com.torneno.designdeploymentsapi.actions.exporthistory;

import com.torneno.dataexport.ByteDroppingOutputStream;
import com.torneno.dataexport.DataExportConstants;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.TimeZone;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams a backing data structure using the Excel xlsx format.
 */
class ExcelStreamer implements Closeable {
    /**
     * Only close() logs; failures from the other methods propagate to the caller.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelStreamer.class);

    private final OutputStream outputStream;
    private final boolean isForIncomingDeployments;
    private final SXSSFWorkbook workbook;
    private final CellStyle dateStyle;
    private final TimeZone timeZone;
    private final RowCreator rowCreator;

    public ExcelStreamer(OutputStream outputStream, boolean isForIncomingDeployments, List<String> columnHeaders, TimeZone timeZone) throws IOException {
        // The header bytes go to the caller's stream before the workbook exists, so the client
        // starts receiving the file at once. Every later write must go through the returned
        // wrapper, not the raw stream.
        this.outputStream = prepareXlsxOutputStream(outputStream);
        this.isForIncomingDeployments = isForIncomingDeployments;
        this.timeZone = timeZone;

        /* Create all the Excel stuff that's reused */
        this.workbook = createWorkbook();
        this.dateStyle = createDateStyle(workbook);
        // One sheet only. The header and every data row share this RowCreator, so row indexes stay
        // consecutive from 0.
        this.rowCreator = new RowCreator(workbook.createSheet());

        /* Append the initial header Row to the Excel file */
        createHeaderRow(columnHeaders, rowCreator, dateStyle, timeZone);
    }

    /**
     * Add one row to the current Excel worksheet. Each row's content is independent of all other rows.
     * @param dataRow The values that should be displayed for the row.
     */
    public void addRow(ExportDataRow dataRow) {
        // A new CellCreator per row restarts the column index at 0. The cell order below must
        // match the columnHeaders list given to the constructor: 11 columns for Outgoing, 15 for
        // Incoming.
        final CellCreator cellCreator = new CellCreator(rowCreator.newRow(), dateStyle, timeZone);
        cellCreator.newStringCell(dataRow.getDeploymentUuid());
        cellCreator.newStringCell(dataRow.getAuditUuid());
        cellCreator.newStringCell(dataRow.getStatus());
        cellCreator.newStringCell(dataRow.getName());
        cellCreator.newStringCell(dataRow.getType());
        cellCreator.newStringCell(dataRow.getSource());
        cellCreator.newStringCell(dataRow.getApplicationName());
        cellCreator.newStringCell(dataRow.getRequestedByUsername());
        cellCreator.newStringCell(dataRow.getRequestedByDisplayName());
        cellCreator.newStringCell(dataRow.getRequestedByEmail());
        cellCreator.newCalendarCell(dataRow.getRequestedOn());

        // This flag must agree with how the rows were built, because the reviewer getters throw
        // IllegalStateException on Outgoing rows.
        if (isForIncomingDeployments) {
            cellCreator.newStringCell(dataRow.getReviewedByUsername());
            cellCreator.newStringCell(dataRow.getReviewedByDisplayName());
            cellCreator.newStringCell(dataRow.getReviewedByEmail());
            cellCreator.newCalendarCell(dataRow.getReviewedOn());
        }
    }

    /**
     * Write the current Excel stream to the downstream {@link OutputStream},
     * which drops as many leading bytes as the XLSX file header already written during setup.
     * {@link #outputStream} is flushed after this write is completed.
     */
    public void finish() throws IOException {
        // The workbook writes the whole file from its first byte. The wrapper drops the first
        // XLSX_FILE_HEADER.length bytes, which were already sent during construction, so they are
        // not sent twice.
        workbook.write(outputStream);
        outputStream.flush();
    }

    /**
     * Attempts to gracefully close all of the resources backing this streamer.
     * Any exceptions are logged but not propagated.
     */
    @Override
    public void close() throws IOException {
        try {
            // dispose removes the temporary storage SXSSF uses for flushed rows. It does not close
            // outputStream, which stays with the caller.
            workbook.dispose();
        } catch (Exception e) {
            LOGGER.error("Failed to clean up resources during Export-to-Excel", e);
        }
    }

    SXSSFWorkbook createWorkbook() {
        // At most 1024 rows stay in memory. Older rows are flushed and can no longer be reached
        // through the sheet, which is fine because rows are only ever appended.
        final int rowAccessWindowSize = 1024;
        return new SXSSFWorkbook(rowAccessWindowSize);
    }

    /**
     * We use "m/d/yy h:mm" which is the format for timestamps commonly seen in the US.
     */
    private static CellStyle createDateStyle(Workbook workbook) {
        final CellStyle dateStyle = workbook.createCellStyle();
        // A built-in format index is used, so no custom format entry is added to the workbook.
        dateStyle.setDataFormat((short) BuiltinFormats.getBuiltinFormat("m/d/yy h:mm"));
        dateStyle.setAlignment(HorizontalAlignment.RIGHT);
        return dateStyle;
    }

    /**
     * Header cells are plain strings. dateStyle and timeZone are passed only because CellCreator's
     * constructor requires them.
     */
    private static void createHeaderRow(List<String> headers, RowCreator rowCreator, CellStyle dateStyle, TimeZone timeZone) {
        final Row headerRow = rowCreator.newRow();
        final CellCreator headerCellCreator = new CellCreator(headerRow, dateStyle, timeZone);
        headers.forEach(headerCellCreator::newStringCell);
    }

    private static class RowCreator {
        private final Sheet sheet;
        private int nextRowNumber;

        RowCreator(Sheet sheet) {
            this.sheet = sheet;
            this.nextRowNumber = 0;
        }

        /**
         * Create a new row in the underlying worksheet, and immediately
         * increment a counter to keep track of the row cursor.
         *
         * @return Row
         */
        Row newRow() {
            // Index 0 is the header row, so the nth data row added sits at index n.
            Row row = sheet.createRow(nextRowNumber);
            nextRowNumber++;
            return row;
        }
    }

    private static class CellCreator {
        private final Row row;
        private final CellStyle dateStyle;
        private final TimeZone timeZone;
        private int nextCellNumber;

        CellCreator(Row row, CellStyle dateStyle, TimeZone timeZone) {
            this.row = row;
            this.dateStyle = dateStyle;
            this.timeZone = timeZone;
            this.nextCellNumber = 0;
        }

        void newStringCell(String stringValue) {
            final Cell cell = newCell();
            cell.setCellValue(stringValue);
        }

        void newCalendarCell(Long timeStampOrNull) {
            final Cell cell = newCell();
            // A null timestamp still takes up a column, so later cells keep their positions.
            cell.setCellValue(toLocalDateTimeOrNull(timeStampOrNull));
            cell.setCellStyle(dateStyle);
        }

        private Cell newCell() {
            final Cell cell = row.createCell(nextCellNumber);
            nextCellNumber++;
            return cell;
        }

        private LocalDateTime toLocalDateTimeOrNull(Long timeStampOrNull) {
            if (timeStampOrNull == null) {
                return null;
            }
            final Instant timeStampInstant = Instant.ofEpochMilli(timeStampOrNull);
            // Epoch millis become wall-clock time in the requested zone, since Excel dates carry
            // no zone. For example, 0 in UTC shows as 1/1/70 0:00, and in America/New_York as
            // 12/31/69 19:00.
            return LocalDateTime.ofInstant(timeStampInstant, timeZone.toZoneId());
        }
    }

    /**
     * Writes the XLSX file header up front, then wraps the stream so that the same
     * number of leading bytes written later are dropped.
     */
    private static OutputStream prepareXlsxOutputStream(OutputStream outputStream) throws IOException {
        // The flush pushes the header bytes out before the potentially slow row generation begins.
        outputStream.write(DataExportConstants.XLSX_FILE_HEADER);
        outputStream.flush();
        return new ByteDroppingOutputStream(outputStream, DataExportConstants.XLSX_FILE_HEADER.length);
    }
}
