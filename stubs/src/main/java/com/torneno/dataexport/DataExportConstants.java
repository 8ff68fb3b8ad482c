/* Stand-in for the host's data export constants. */
package com.torneno.dataexport;

public final class DataExportConstants {
    /** The first bytes of every xlsx file: the zip local file header signature. */
    public static final byte[] XLSX_FILE_HEADER = {0x50, 0x4B, 0x03, 0x04};

    private DataExportConstants() {
    }
}
