/*
 * Reads xls or xlsx through POI only when the bytes start with PK or D0 CF, and otherwise reads
 * one CSV sheet; save accepts only SaveFormat.PDF and throws IllegalArgumentException on any other
 * value, unlike Aspose.Cells, which saves a workbook to many formats.
 */
package com.aspose.cells;

import com.aspose.StandInText;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Aspose.Cells library's Workbook: reads xls/xlsx (POI) or csv (own small parser)
 * and saves every sheet as a PDF table of the cells' displayed text (OpenPDF).
 */
public class Workbook {

    private final List<List<String[]>> sheets = new ArrayList<>();

    public Workbook(InputStream in) throws Exception {
        byte[] b = in.readAllBytes();
        if (b.length > 1 && (b[0] == 'P' && b[1] == 'K' || b[0] == (byte) 0xD0 && b[1] == (byte) 0xCF)) {
            try (org.apache.poi.ss.usermodel.Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(b))) {
                DataFormatter f = new DataFormatter();
                f.setUseCachedValuesForFormulaCells(true);
                for (Sheet s : wb) {
                    List<String[]> rows = new ArrayList<>();
                    for (Row r : s) {
                        String[] cells = new String[Math.max(r.getLastCellNum(), 0)];
                        for (int c = 0; c < cells.length; c++) cells[c] = f.formatCellValue(r.getCell(c));
                        rows.add(cells);
                    }
                    sheets.add(rows);
                }
            }
        } else {
            sheets.add(csv(StandInText.decode(b)));
        }
    }

    private static List<String[]> csv(String s) {
        List<String[]> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quoted) {
                if (c != '"') cell.append(c);
                else if (i + 1 < s.length() && s.charAt(i + 1) == '"') cell.append(s.charAt(++i));
                else quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',' || c == '\n') {
                row.add(cell.toString().replaceAll("\r$", ""));
                cell.setLength(0);
                if (c == '\n') {
                    rows.add(row.toArray(new String[0]));
                    row.clear();
                }
            } else {
                cell.append(c);
            }
        }
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row.toArray(new String[0]));
        }
        return rows;
    }

    public void save(OutputStream out, int saveFormat) throws Exception {
        if (saveFormat != SaveFormat.PDF) throw new IllegalArgumentException("Unsupported save format: " + saveFormat);
        StandInText.pdf(out, sheets, true, true);
    }
}
